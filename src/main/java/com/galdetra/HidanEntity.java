/*
 * Defines a hostile boss mob that holds a scythe, shows a red boss bar and heals fully on each
 * kill. It can be switched into a village invasion. startVillageInvasion stores a center that
 * survives saving and loading. While the center is set, a movement goal walks the mob back to it
 * when it has no target, and target goals for iron golems and villagers become active. Natural
 * spawns must be on the surface, win a one-in-five roll and find no other living Hidan nearby.
 */
package com.galdetra;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

public final class HidanEntity extends Monster implements VillageInvader {
    /**
     * Null means the mob is not invading, and every invasion check in this class reads this field.
     */
    private BlockPos invasionCenter;

    @Override
    public BlockPos getInvasionCenter() {
        return invasionCenter;
    }

    @Override
    public boolean isVillageInvader() {
        return invasionCenter != null;
    }

    @Override
    public void startVillageInvasion(BlockPos center) {
        invasionCenter = center.m_7949_();
        m_21530_();
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // The key is written only when a center is set, so a mob saved without an invasion loads
        // back with null.
        if (invasionCenter != null) tag.m_128356_("InvasionCenter", invasionCenter.m_121878_());
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        invasionCenter = tag.m_128441_("InvasionCenter")
                ? BlockPos.m_122022_(tag.m_128454_("InvasionCenter")) : null;
    }
    /**
     * m_6457_, m_6452_, m_8107_ and m_214076_ below keep the bar's viewers and progress up to
     * date.
     */
    private final ServerBossEvent bossEvent = new ServerBossEvent(
            Component.m_237115_("entity.galdetra.hidan"), BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.PROGRESS);

    public HidanEntity(EntityType<? extends HidanEntity> type, Level level) {
        super(type, level);
        m_21530_();
        m_21559_(false);
        // Every Hidan starts with the triple blade scythe in its main hand.
        m_8061_(EquipmentSlot.MAINHAND, GaldeTra.TRIPLE_BLADE_SCYTHE.get().m_7968_());
        m_21409_(EquipmentSlot.MAINHAND, 2.0F);
        f_21364_ = 30;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 100.0)
                .m_22268_(Attributes.f_22279_, 0.34)
                .m_22268_(Attributes.f_22277_, 48.0)
                .m_22268_(Attributes.f_22281_, 1.0)
                .m_22268_(Attributes.f_22283_, 4.0)
                .m_22268_(Attributes.f_22284_, 6.0)
                .m_22268_(Attributes.f_22278_, 0.25);
    }

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        // Melee at priority 2 outranks the invasion goal at 4, so chasing a target takes
        // precedence over walking to the center. The invasion goal starts only when a center is
        // set, m_5448_() is null and the m_203195_ check with 3 fails. Its tick paths to the
        // middle of the center block (x + 0.5, z + 0.5). It does this when the navigation reports
        // m_26571_ or on every twentieth tick.
        this.f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.25, true)); this.f_21345_.m_25352_(4, new Goal() { { m_7021_(EnumSet.of(Flag.MOVE)); } @Override public boolean m_8036_() { return invasionCenter != null && m_5448_() == null && !invasionCenter.m_203195_(m_20182_(), 3); } @Override public void m_8037_() { if (m_21573_().m_26571_() || f_19797_ % 20 == 0) m_21573_().m_26519_(invasionCenter.m_123341_() + 0.5, invasionCenter.m_123342_(), invasionCenter.m_123343_() + 0.5, 1.0); } @Override public void m_8041_() { m_21573_().m_26573_(); } }); this.f_21345_.m_25352_(5, new RandomStrollGoal(this, 0.9));
        this.f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 12.0F));
        this.f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
        // Golems and villagers count as targets only while isVillageInvader() is true. Players and
        // the four named ninja types are targeted at any time.
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this)); this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true)); this.f_21346_.m_25352_(3, new NearestAttackableTargetGoal<>(this, IronGolem.class, 10, true, false, target -> isVillageInvader())); this.f_21346_.m_25352_(4, new NearestAttackableTargetGoal<>(this, Villager.class, 10, true, false, target -> isVillageInvader())); this.f_21346_.m_25352_(3, new NearestAttackableTargetGoal<>(this, NarutoEntity.class, true));
        this.f_21346_.m_25352_(3, new NearestAttackableTargetGoal<>(this, KakashiEntity.class, true));
        this.f_21346_.m_25352_(3, new NearestAttackableTargetGoal<>(this, TsunadeEntity.class, true));
        this.f_21346_.m_25352_(3, new NearestAttackableTargetGoal<>(this, HinataEntity.class, true));
    }

    @Override
    public boolean m_214076_(ServerLevel level, LivingEntity victim) {
        boolean result = super.m_214076_(level, victim);
        // When m_6084_() holds and the victim is another entity, the mob heals by m_21233_(). The
        // bar is then set to m_21223_() over m_21233_(), so 40 over 100 gives 0.4.
        if (m_6084_() && victim != this) {
            m_5634_(m_21233_());
            bossEvent.m_142711_(m_21223_() / m_21233_());
            level.m_8767_(ParticleTypes.f_123750_, m_20185_(), m_20186_() + 1.2, m_20189_(), 10, 0.4, 0.5, 0.4, 0.02);
        }
        return result;
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        // The bar's name and progress are refreshed on every call, but only where the level's
        // f_46443_ flag is false.
        if (!m_9236_().f_46443_) {
            bossEvent.m_6456_(m_5446_());
            bossEvent.m_142711_(m_21223_() / m_21233_());
        }
    }

    @Override
    public void m_6457_(ServerPlayer player) {
        super.m_6457_(player);
        // The bar's audience follows these two callbacks: m_6457_ adds the player through m_6543_,
        // and m_6452_ removes them through m_6539_.
        bossEvent.m_6543_(player);
    }

    @Override
    public void m_6452_(ServerPlayer player) {
        super.m_6452_(player);
        bossEvent.m_6539_(player);
    }

    public static boolean checkHidanSpawnRules(EntityType<? extends HidanEntity> type, ServerLevelAccessor level, MobSpawnType reason, BlockPos pos, RandomSource random) {
        // Spawn reasons other than NATURAL and CHUNK_GENERATION need only Monster.m_219013_.
        // Natural and chunk spawns also need pos to be at the MOTION_BLOCKING_NO_LEAVES height and
        // m_188503_(5) to return 0, a one-in-five chance. They also need no living HidanEntity in
        // the one-block box at pos grown by 128 on each side, which is 257 blocks across.
        if (reason != MobSpawnType.NATURAL && reason != MobSpawnType.CHUNK_GENERATION) return Monster.m_219013_(type, level, reason, pos, random);return level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos).m_123342_() == pos.m_123342_() && Monster.m_219013_(type, level, reason, pos, random) && random.m_188503_(5) == 0 && level.m_6443_(HidanEntity.class, new AABB(pos).m_82400_(128), LivingEntity::m_6084_).isEmpty();
    }
}
