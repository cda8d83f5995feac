/*
 * Defines a hostile boss mob with a boss bar, ranged combat and an optional village invasion
 * target. invasionCenter is saved to and read from NBT. While it is set, the mob walks back toward
 * it when idle and may target iron golems and villagers. The boss bar follows health in aiStep and
 * tracks players as they start and stop seeing the mob. Natural spawns are limited to the surface,
 * one in five attempts, and no living copy within 128 blocks.
 */
package com.galdetra;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.RangedAttackGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class DeidaraEntity extends Monster implements VillageInvader, RangedAttackMob {
    /**
     * Null means the mob is not invading; isVillageInvader and both invasion-only target goals
     * depend on this.
     */
    private BlockPos invasionCenter;
    @Override public BlockPos getInvasionCenter() { return invasionCenter; }
    @Override public boolean isVillageInvader() { return invasionCenter != null; }
    @Override public void startVillageInvasion(BlockPos center) {
        this.invasionCenter = center.m_7949_();
        m_21530_();
    }
    @Override public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // The position is stored as a single packed long and read back with the matching unpacking
        // call.
        if (invasionCenter != null) tag.m_128356_("InvasionCenter", invasionCenter.m_121878_());
    }
    @Override public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // A missing tag resets the center to null, so loading never keeps a stale center.
        invasionCenter = tag.m_128441_("InvasionCenter") ? BlockPos.m_122022_(tag.m_128454_("InvasionCenter")) : null;
    }
    private final ServerBossEvent bossEvent = new ServerBossEvent(Component.m_237115_("entity.galdetra.deidara"), BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.PROGRESS);
    private int nextJutsu;

    public DeidaraEntity(EntityType<? extends DeidaraEntity> type, Level level) { super(type, level); this.m_21530_(); this.m_21559_(false); this.f_21364_ = 30; }
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_().m_22268_(Attributes.f_22276_, 125.0D)
                .m_22268_(Attributes.f_22279_, 0.34D).m_22268_(Attributes.f_22277_, 48.0D)
                .m_22268_(Attributes.f_22281_, 6.0D).m_22268_(Attributes.f_22283_, 4.0D)
                .m_22268_(Attributes.f_22284_, 6.0D).m_22268_(Attributes.f_22278_, 0.25D);
    }

    @Override
    protected void m_8099_() {
        f_21345_.m_25352_(0, new FloatGoal(this));
        // Ranged goal at speed 1.1, 70 ticks between attacks, within 24 blocks. The attack itself
        // is delegated in m_6504_.
        f_21345_.m_25352_(2, new RangedAttackGoal(this, 1.1D, 70, 24.0F));
        // Walks back to the invaded village while no target is set
        f_21345_.m_25352_(4, new Goal() {
            {
                // The MOVE flag makes this goal compete with the stroll goal at priority 5, which
                // it beats while active.
                m_7021_(EnumSet.of(Goal.Flag.MOVE));
            }

            @Override
            public boolean m_8036_() {
                // Runs only with a center set, no current target, and more than 3 blocks from the
                // center.
                return invasionCenter != null && m_5448_() == null && !invasionCenter.m_203195_(m_20182_(), 3.0D);
            }

            @Override
            public void m_8037_() {
                // Re-paths when navigation is done or every 20 ticks, aiming at the block's center
                // (+0.5 on x and z).
                if (m_21573_().m_26571_() || f_19797_ % 20 == 0) {
                    m_21573_().m_26519_(invasionCenter.m_123341_() + 0.5D, invasionCenter.m_123342_(), invasionCenter.m_123343_() + 0.5D, 1.0D);
                }
            }

            @Override
            public void m_8041_() {
                // Clears the path so the mob does not keep walking after the goal ends.
                m_21573_().m_26573_();
            }
        });
        f_21345_.m_25352_(5, new RandomStrollGoal(this, 0.9D));
        f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 12.0F));
        f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
        // Hurt-by retaliation comes first, then players. Golems and villagers are targeted only
        // while invading, and the four named NPC types share priority 3 with golems.
        f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
        f_21346_.m_25352_(3, new NearestAttackableTargetGoal<>(
                this, IronGolem.class, 10, true, false, target -> isVillageInvader()));
        f_21346_.m_25352_(4, new NearestAttackableTargetGoal<>(
                this, Villager.class, 10, true, false, target -> isVillageInvader()));
        f_21346_.m_25352_(3, new NearestAttackableTargetGoal<>(this, NarutoEntity.class, true));
        f_21346_.m_25352_(3, new NearestAttackableTargetGoal<>(this, KakashiEntity.class, true));
        f_21346_.m_25352_(3, new NearestAttackableTargetGoal<>(this, TsunadeEntity.class, true));
        f_21346_.m_25352_(3, new NearestAttackableTargetGoal<>(this, HinataEntity.class, true));
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        if (!m_9236_().f_46443_) {
            if (m_6084_()) { }
            bossEvent.m_6456_(m_5446_());
            // Progress is the first value over the second: 62.5 of 125 shows 0.5.
            bossEvent.m_142711_(m_21223_() / m_21233_());
        }
    }

    /**
     * Viewers are added to the boss bar here and dropped from it in the next hook.
     */
    @Override public void m_6457_(ServerPlayer player) { super.m_6457_(player); bossEvent.m_6543_(player); }
    @Override public void m_6452_(ServerPlayer player) { super.m_6452_(player); bossEvent.m_6539_(player); }

    private final List<ClayMine> mines = new ArrayList<>();

    private static final class ClayMine {
        final Vec3 position; int age;
        ClayMine(Vec3 position) { this.position = position; }
    }

    @Override
    public void m_6504_(LivingEntity target, float distanceFactor) {
        // Target and distance factor are ignored; all ranged behaviour comes from
        // NpcSupplementalJutsus.tickCombat.
        NpcSupplementalJutsus.tickCombat(this);
    }
    /**
     * Technique clones whose owner id is this mob's UUID count as allies, in addition to the
     * inherited rule.
     */
    @Override public boolean m_7307_(Entity other) { return other instanceof TechniqueCloneEntity clone && m_20148_().equals(clone.m_21805_()) || super.m_7307_(other); }

    public static boolean checkDeidaraSpawnRules(EntityType<? extends DeidaraEntity> type, ServerLevelAccessor level,
                                                 MobSpawnType reason, BlockPos pos, RandomSource random) {
        // Non-natural spawn reasons use only the standard monster check.
        if (reason != MobSpawnType.NATURAL && reason != MobSpawnType.CHUNK_GENERATION) return Monster.m_219013_(type, level, reason, pos, random);
        // Natural and chunk-generation spawns need y equal to the motion-blocking-no-leaves height
        // (open surface), the monster check, a 1 in 5 roll, and no living DeidaraEntity in a box
        // inflated by 128.
        return level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos).m_123342_() == pos.m_123342_() &&
                Monster.m_219013_(type, level, reason, pos, random) && random.m_188503_(5) == 0 &&
                level.m_6443_(DeidaraEntity.class, new AABB(pos).m_82400_(128.0D), LivingEntity::m_6084_).isEmpty();
    }
}
