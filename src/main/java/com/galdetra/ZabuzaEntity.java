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
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

public final class ZabuzaEntity extends Monster implements VillageInvader, RangedAttackMob {

    // --- Village-invasion directive (virtual village invader) -----------------
    /** The village block this Zabuza was sent to ransack, or null when not raiding. */
    private BlockPos invasionCenter;

    @Override public BlockPos getInvasionCenter() { return invasionCenter; }
    @Override public boolean isVillageInvader() { return invasionCenter != null; }

    /** Send this Zabuza to invade the village whose center is {@code center} —
     *  kill villagers and attack golems nearby. Drives the goal below toward it. */
    @Override
    public void startVillageInvasion(BlockPos center) {
        // Stored when the raid starts; while it is non-null the invasion goal and the golem and
        // villager target goals are active.
        this.invasionCenter = center.m_7949_();
        this.m_21530_(); // keep the raider from despawning
    }

    // Persist the directive across world reloads so a raid survives a quit/relaunch.
    @Override
    public void m_7380_(net.minecraft.nbt.CompoundTag tag) {
        super.m_7380_(tag);
        // Written only when set. On load a missing key reads back as null, so a save without it
        // never resumes a raid.
        if (invasionCenter != null) tag.m_128356_("InvasionCenter", invasionCenter.m_121878_());
    }

    @Override
    public void m_7378_(net.minecraft.nbt.CompoundTag tag) {
        super.m_7378_(tag);
        // Rebuilds the position from the same packed long written above, so the two calls must
        // stay a matching pair.
        invasionCenter = tag.m_128441_("InvasionCenter")
                ? BlockPos.m_122022_(tag.m_128454_("InvasionCenter")) : null;
    }

    private final ServerBossEvent bossEvent = new ServerBossEvent(Component.m_237115_("entity.galdetra.zabuza"),
            BossEvent.BossBarColor.BLUE, BossEvent.BossBarOverlay.PROGRESS);
    private int nextJutsu = 0;

    public ZabuzaEntity(EntityType<? extends ZabuzaEntity> type, Level level) {
        super(type, level);
        // Persistent boss: never despawns.
        this.m_21530_();
        this.m_21559_(false);
        // The Kubikiribōchō: Zabuza's signature zanbatō, always dropped on death.
        this.m_8061_(EquipmentSlot.MAINHAND, GaldeTra.KUBIKIRIBOCHO.get().m_7968_());
        this.m_21409_(EquipmentSlot.MAINHAND, 2.0f);
        this.f_21364_ = 40; // experience reward
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 100.0D)
                .m_22268_(Attributes.f_22279_, 0.34D)
                .m_22268_(Attributes.f_22277_, 48.0D)
                .m_22268_(Attributes.f_22281_, 1.0D)
                .m_22268_(Attributes.f_22283_, 4.0D)
                .m_22268_(Attributes.f_22284_, 6.0D)
                .m_22268_(Attributes.f_22278_, 0.25D);
    }

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.15D, true));
        // Village-invasion goal (priority 4, before the ambient roaming goals below, so
        // an assigned Zabuza drives to its raid site ahead of strolling). `canUse()`
        // self-gates to "has an invasionCenter, not already there, and no target".
        this.f_21345_.m_25352_(4, new Goal() {
            { this.m_7021_(EnumSet.of(Goal.Flag.MOVE)); }
            @Override public boolean m_8036_() {
                // A live target blocks this goal, so fighting always wins over walking. Being
                // within 3.0 of the center counts as arrived.
                return invasionCenter != null && m_5448_() == null
                        && !invasionCenter.m_203195_(ZabuzaEntity.this.m_20182_(), 3.0);
            }
            @Override public void m_8037_() {
                // Re-path when idle or once a second.
                if (ZabuzaEntity.this.m_21573_().m_26571_() || (ZabuzaEntity.this.f_19797_ % 20 == 0)) {
                    // The + 0.5 aims at the middle of the block rather than its corner.
                    ZabuzaEntity.this.m_21573_().m_26519_(invasionCenter.m_123341_() + 0.5,
                            invasionCenter.m_123342_(), invasionCenter.m_123343_() + 0.5, 1.0D);
                }
            }
            // Stops the path when the goal ends, so the raider does not keep walking to the site
            // after picking up a target.
            @Override public void m_8041_() { ZabuzaEntity.this.m_21573_().m_26573_(); }
        });
        this.f_21345_.m_25352_(5, new RandomStrollGoal(this, 0.9D));
        this.f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 12.0f));
        this.f_21345_.m_25352_(7, new RandomLookAroundGoal(this));

        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
        // Village-invasion targets: golems and villagers are only hunted while raiding.
        this.f_21346_.m_25352_(3,
                new NearestAttackableTargetGoal<>(this, IronGolem.class, 10, true, false,
                        target -> isVillageInvader()));
        // Villagers sit one priority below golems, so golems are chosen first.
        this.f_21346_.m_25352_(4,
                new NearestAttackableTargetGoal<>(this, Villager.class, 10, true, false,
                        target -> isVillageInvader()));
        this.f_21346_.m_25352_(3, new NearestAttackableTargetGoal<>(this, NarutoEntity.class, true));
        this.f_21346_.m_25352_(3, new NearestAttackableTargetGoal<>(this, KakashiEntity.class, true));
        this.f_21346_.m_25352_(3, new NearestAttackableTargetGoal<>(this, TsunadeEntity.class, true));
        this.f_21346_.m_25352_(3, new NearestAttackableTargetGoal<>(this, HinataEntity.class, true));
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        if (!this.m_9236_().f_46443_) {
            if (this.m_6084_() && !this.m_21525_()) {
                // At zero with no usable target the cooldown stays 0, and the cast check runs
                // again every tick.
                if (jutsuCooldown > 0) {
                    jutsuCooldown--;
                } else if (this.m_5448_() != null && this.m_5448_().m_6084_()
                        && this.m_20280_(this.m_5448_()) <= 28 * 28 && this.m_142582_(this.m_5448_())) {
                    // Cast a jutsu at a visible target within 28 blocks.
                    m_6504_(this.m_5448_(), 1.0f);
                    // 90 ticks is 4.5 seconds at 20 ticks a second.
                    jutsuCooldown = 90;
                }
            }
            bossEvent.m_6456_(this.m_5446_());
            // The bar shows the health fraction, for example 50 of 100 gives 0.5. It is refreshed
            // every server tick.
            bossEvent.m_142711_(this.m_21223_() / this.m_21233_());
        }
    }

    @Override
    public void m_6457_(ServerPlayer player) { super.m_6457_(player); bossEvent.m_6543_(player); }

    @Override
    public void m_6452_(ServerPlayer player) { super.m_6452_(player); bossEvent.m_6539_(player); }

    /**
     * Not saved, so after a reload the first cast again waits 40 ticks.
     */
    private int jutsuCooldown = 40;

    /** Ranged attack: delegates to the shared NPC jutsu combat logic. */
    public void m_6504_(LivingEntity target, float multiplier) {
        // target and multiplier are ignored. The shared logic gets only this entity.
        NpcSupplementalJutsus.tickCombat(this);
    }

    /** Natural-spawn rules for Zabuza. Sparse, surface-only, and at most one living
     *  Zabuza nearby. Other spawn reasons use the plain monster rules. */
    public static boolean checkZabuzaSpawnRules(EntityType<? extends ZabuzaEntity> type,
                                                 ServerLevelAccessor level,
                                                 MobSpawnType reason, BlockPos pos, RandomSource random) {
        // Spawns that are not natural skip the surface, odds and uniqueness checks.
        if (reason != MobSpawnType.NATURAL && reason != MobSpawnType.CHUNK_GENERATION) {
            return Monster.m_219013_(type, level, reason, pos, random);
        }
        // Only the topmost motion-blocking block, not counting leaves, qualifies, so caves and
        // overhangs are excluded.
        if (level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos).m_123342_() != pos.m_123342_()) {
            return false;
        }
        if (!Monster.m_219013_(type, level, reason, pos, random)) return false;
        // Roughly one draw in five passes. The entity search runs last as the costliest check. Its
        // box is the spawn block grown by 128 on every side, a cube 257 blocks across rather than
        // a sphere.
        if (random.m_188503_(5) != 0) return false;
        // No other living Zabuza within 128 blocks.
        return level.m_6443_(ZabuzaEntity.class,
                new AABB(pos).m_82400_(128.0D), LivingEntity::m_6084_).isEmpty();
    }
}
