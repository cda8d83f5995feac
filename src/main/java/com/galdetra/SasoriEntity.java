/*
 * A hostile boss mob that fights at range and can be switched into an invasion mode tied to one
 * block position. startVillageInvasion stores that center, the save and load pair carry it across
 * reloads, and while it is set the golem and villager target goals are allowed to fire and a
 * movement goal walks the mob back to the center whenever it has no target. On the server, a boss
 * bar is refreshed every tick with the mob's name and health fraction, and the two ServerPlayer
 * hooks forward each player to it. checkSasoriSpawnRules restricts natural spawns.
 */
package com.galdetra;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.BossEvent;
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

/** Sasori boss: a ranged jutsu user that can lead a village invasion. */
public final class SasoriEntity extends Monster implements VillageInvader, RangedAttackMob {
    /**
     * Null means not invading. Only startVillageInvasion and the load method write it, and
     * isVillageInvader, the return goal and the golem and villager target filters all depend on
     * whether it is null.
     */
    private BlockPos invasionCenter;

    @Override public BlockPos getInvasionCenter() { return invasionCenter; }
    @Override public boolean isVillageInvader() { return invasionCenter != null; }
    /**
     * A later call replaces the center. Nothing shown clears it, so the mob stays an invader until
     * it is loaded from a tag without the key.
     */
    @Override public void startVillageInvasion(BlockPos center) { invasionCenter = center.m_7949_(); m_21530_(); }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // The key is written only when a center is set, so on load an absent key means no
        // invasion.
        if (invasionCenter != null) tag.m_128356_("InvasionCenter", invasionCenter.m_121878_());
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // An absent key yields null, which also overwrites any center set before loading.
        invasionCenter = tag.m_128441_("InvasionCenter") ? BlockPos.m_122022_(tag.m_128454_("InvasionCenter")) : null;
    }

    /**
     * Refreshed only server-side in m_8107_, with progress set to health over max health: for
     * example, 40 of 100 gives 0.4.
     */
    private final ServerBossEvent bossEvent = new ServerBossEvent(Component.m_237115_("entity.galdetra.sasori"), BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.PROGRESS);
    private int nextJutsu;
    private int flameTicks;

    public SasoriEntity(EntityType<? extends SasoriEntity> type, Level level) {
        super(type, level);
        m_21530_();
        m_21559_(false);
        f_21364_ = 30;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_().m_22268_(Attributes.f_22276_, 100).m_22268_(Attributes.f_22279_, .34)
                .m_22268_(Attributes.f_22277_, 48).m_22268_(Attributes.f_22281_, 6).m_22268_(Attributes.f_22283_, 4).m_22268_(Attributes.f_22284_, 6).m_22268_(Attributes.f_22278_, .25);
    }

    @Override
    protected void m_8099_() {
        f_21345_.m_25352_(0, new FloatGoal(this));
        // Priority 2 outranks the return goal (4) and wandering (5), so an attack in progress wins
        // over walking home. Each shot this goal fires goes through m_6504_.
        f_21345_.m_25352_(2, new RangedAttackGoal(this, 1.1, 90, 12));
        // While invading and without a target, walk back toward the invasion center.
        f_21345_.m_25352_(4, new Goal() {
            { m_7021_(EnumSet.of(Flag.MOVE)); }

            @Override public boolean m_8036_() {
                // The goal is eligible only while a center exists, no target is set and the mob is
                // not yet within 3 blocks of the center. Acquiring a target therefore hands
                // control back to the attack goal.
                return invasionCenter != null && m_5448_() == null && !invasionCenter.m_203195_(m_20182_(), 3);
            }

            @Override public void m_8037_() {
                // Re-paths to the block's middle (+.5 on x and z) when navigation reports done, or
                // on every 20th tick. This retries a stalled path without rebuilding it each tick.
                if (m_21573_().m_26571_() || f_19797_ % 20 == 0)
                    m_21573_().m_26519_(invasionCenter.m_123341_() + .5, invasionCenter.m_123342_(), invasionCenter.m_123343_() + .5, 1);
            }

            // Clears the path so the mob does not keep walking toward the center after the goal
            // ends.
            @Override public void m_8041_() { m_21573_().m_26573_(); }
        });
        f_21345_.m_25352_(5, new RandomStrollGoal(this, .9));
        f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 12));
        f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
        // Retaliation at priority 1 comes before hunting players at 2.
        f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
        // Iron golems and villagers are only targeted during a village invasion.
        f_21346_.m_25352_(3, new NearestAttackableTargetGoal<>(this, IronGolem.class, 10, true, false, target -> isVillageInvader()));
        f_21346_.m_25352_(4, new NearestAttackableTargetGoal<>(this, Villager.class, 10, true, false, target -> isVillageInvader()));
        // These four target types are hunted whether or not an invasion is running, at the same
        // priority as golems.
        f_21346_.m_25352_(3, new NearestAttackableTargetGoal<>(this, NarutoEntity.class, true));
        f_21346_.m_25352_(3, new NearestAttackableTargetGoal<>(this, KakashiEntity.class, true));
        f_21346_.m_25352_(3, new NearestAttackableTargetGoal<>(this, TsunadeEntity.class, true));
        f_21346_.m_25352_(3, new NearestAttackableTargetGoal<>(this, HinataEntity.class, true));
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        // The client copy skips this, so the boss bar is driven from server state only.
        if (!m_9236_().f_46443_) { bossEvent.m_6456_(m_5446_()); bossEvent.m_142711_(m_21223_() / m_21233_()); }
    }

    @Override public void m_6457_(ServerPlayer player) { super.m_6457_(player); bossEvent.m_6543_(player); }
    @Override public void m_6452_(ServerPlayer player) { super.m_6452_(player); bossEvent.m_6539_(player); }

    /**
     * Both target and power are ignored; what is cast is decided by
     * NpcSupplementalJutsus.tickCombat from the mob itself.
     */
    @Override
    public void m_6504_(LivingEntity target, float power) {
        // Ranged attacks are handled by the shared NPC jutsu logic.
        NpcSupplementalJutsus.tickCombat(this);
    }

    /**
     * Returns without firing if no projectile is created. Otherwise it sets this mob as owner and
     * the kind, moves the projectile to m_146892_, and launches it along aim at the given speed
     * with zero spread.
     */
    private void shoot(int kind, Vec3 aim, float speed) {
        var projectile = GaldeTra.CANON_JUTSU_PROJECTILE.get().m_20615_(m_9236_());
        if (projectile == null) return;
        projectile.m_5602_(this); projectile.setKind(kind); projectile.m_146884_(m_146892_());
        projectile.m_6686_(aim.f_82479_, aim.f_82480_, aim.f_82481_, speed, 0); m_9236_().m_7967_(projectile);
    }

    public static boolean checkSasoriSpawnRules(EntityType<? extends SasoriEntity> type, ServerLevelAccessor level, MobSpawnType reason, BlockPos pos, RandomSource random) {
        if (reason == MobSpawnType.NATURAL || reason == MobSpawnType.CHUNK_GENERATION) {
            // Natural spawns: only on the surface, rarely, and never within 128 blocks of another Sasori.
            if (level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos).m_123342_() != pos.m_123342_()) return false;
            if (!Monster.m_219013_(type, level, reason, pos, random)) return false;
            // Rejects four of the five possible values, so a spawn that passes the other checks
            // succeeds about one time in five.
            if (random.m_188503_(5) != 0) return false;
            // The search box extends 128 blocks in every direction from the block, so its corners
            // reach farther than 128. Only living Sasori count.
            return level.m_6443_(SasoriEntity.class, new AABB(pos).m_82400_(128), LivingEntity::m_6084_).isEmpty();
        }
        // Other spawn reasons skip the surface, rarity and spacing checks.
        return Monster.m_219013_(type, level, reason, pos, random);
    }
}
