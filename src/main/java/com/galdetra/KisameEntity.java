/*
 * A boss-style hostile mob that can be tied to a village invasion through a stored center
 * position, which is kept across the entity's tag save and load. That center drives a return-home
 * goal and, through isVillageInvader, decides whether iron golems and villagers become targets. On
 * the server, each tick counts down a jutsu cooldown, fires the ranged hook at a close, visible
 * target, and mirrors name and health into a red boss bar. Players are added to and removed from
 * that bar by the two player hooks. Natural spawns are restricted much more tightly than other
 * spawn reasons.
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
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

public final class KisameEntity extends Monster implements VillageInvader, RangedAttackMob {
    /**
     * Null means the entity is not part of an invasion; the return goal and both village target
     * predicates read this field each time they run.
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
    public void startVillageInvasion(final BlockPos center) {
        this.invasionCenter = center.m_7949_();
        this.m_21530_();
    }

    @Override
    public void m_7380_(final CompoundTag tag) {
        super.m_7380_(tag);
        // The key is written only for invaders, so the read below can treat a missing key as "no
        // invasion" and restore null.
        if (invasionCenter != null) {
            tag.m_128356_("InvasionCenter", invasionCenter.m_121878_());
        }
    }

    @Override
    public void m_7378_(final CompoundTag tag) {
        super.m_7378_(tag);
        invasionCenter = tag.m_128441_("InvasionCenter") ? BlockPos.m_122022_(tag.m_128454_("InvasionCenter")) : null;
    }

    /**
     * One bar per entity, so every player added to it sees this entity's own name and health.
     */
    private final ServerBossEvent bossEvent = new ServerBossEvent(Component.m_237115_("entity.galdetra.kisame"), BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.PROGRESS);
    private int nextJutsu;

    public KisameEntity(final EntityType<? extends KisameEntity> type, final Level level) {
        super(type, level);
        this.m_21530_();
        this.m_21559_(false);
        this.m_8061_(EquipmentSlot.MAINHAND, GaldeTra.SAMEHADA.get().m_7968_());
        this.m_21409_(EquipmentSlot.MAINHAND, 2.0F);
        this.f_21364_ = 40;
    }

    /**
     * Seven attribute values layered over the Monster base builder; any attribute not listed keeps
     * the base value.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 175.0)
                .m_22268_(Attributes.f_22279_, 0.34)
                .m_22268_(Attributes.f_22277_, 48.0)
                .m_22268_(Attributes.f_22281_, 1.0)
                .m_22268_(Attributes.f_22283_, 4.0)
                .m_22268_(Attributes.f_22284_, 6.0)
                .m_22268_(Attributes.f_22278_, 0.25);
    }

    /**
     * Lower numbers take precedence. The melee goal at 2 beats the return goal at 4, which in turn
     * displaces strolling at 5, so Kisame heads home only when it has nothing to fight.
     */
    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.15, true));
        // Without a target, walk back toward the invasion center.
        this.f_21345_.m_25352_(4, new Goal() {
            {
                // Claiming MOVE is what lets this goal push out the stroll goal while it runs,
                // instead of both steering navigation.
                m_7021_(EnumSet.of(Goal.Flag.MOVE));
            }

            @Override
            public boolean m_8036_() {
                // Runs only for an invader with no current target that is not within the 3.0
                // radius of its center. Gaining a target or reaching the center ends it.
                return invasionCenter != null && KisameEntity.this.m_5448_() == null && !invasionCenter.m_203195_(KisameEntity.this.m_20182_(), 3.0);
            }

            @Override
            public void m_8037_() {
                // Re-paths when the previous path has finished, or once every 20 ticks. Aiming at
                // +0.5 on x and z heads for the middle of the block, not its corner.
                if (KisameEntity.this.m_21573_().m_26571_() || KisameEntity.this.f_19797_ % 20 == 0) {
                    KisameEntity.this.m_21573_().m_26519_(invasionCenter.m_123341_() + 0.5, invasionCenter.m_123342_(), invasionCenter.m_123343_() + 0.5, 1.0);
                }
            }

            @Override
            public void m_8041_() {
                // Clearing the path on stop keeps a leftover walk from fighting the melee goal
                // once a target appears.
                KisameEntity.this.m_21573_().m_26573_();
            }
        });
        this.f_21345_.m_25352_(5, new RandomStrollGoal(this, 0.9));
        this.f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 12.0F));
        this.f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
        // Retaliation comes first and players second. Golems share level 3 with the four named NPC
        // classes, and villagers are at 4. Golems and villagers are only picked while
        // isVillageInvader holds at the moment the predicate runs.
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
        this.f_21346_.m_25352_(3, new NearestAttackableTargetGoal<>(this, IronGolem.class, 10, true, false,
                (java.util.function.Predicate<LivingEntity>) target -> isVillageInvader()));
        this.f_21346_.m_25352_(4, new NearestAttackableTargetGoal<>(this, Villager.class, 10, true, false,
                (java.util.function.Predicate<LivingEntity>) target -> isVillageInvader()));
        this.f_21346_.m_25352_(3, new NearestAttackableTargetGoal<>(this, NarutoEntity.class, true));
        this.f_21346_.m_25352_(3, new NearestAttackableTargetGoal<>(this, KakashiEntity.class, true));
        this.f_21346_.m_25352_(3, new NearestAttackableTargetGoal<>(this, TsunadeEntity.class, true));
        this.f_21346_.m_25352_(3, new NearestAttackableTargetGoal<>(this, HinataEntity.class, true));
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        // Only the server copy counts down, casts and updates the bar; the client copy does none
        // of this.
        if (!m_9236_().f_46443_) {
            if (m_6084_() && !m_21525_()) {
                // The cooldown starts at 40 and is reset to 90 after a cast. Once it reaches 0 it
                // stays there until a target qualifies, so the cast fires on the first eligible
                // tick. 784 is a squared distance, meaning 28 blocks (28 × 28 = 784), and the
                // target must also pass the sight check.
                if (jutsuCooldown > 0) jutsuCooldown--;
                else if (m_5448_() != null && m_5448_().m_6084_() && m_20280_(m_5448_()) <= 784 && m_142582_(m_5448_())) {
                    // The target and the factor of 1 only satisfy the interface; the override
                    // ignores both.
                    m_6504_(m_5448_(), 1);
                    jutsuCooldown = 90;
                }
            }
            bossEvent.m_6456_(m_5446_());
            // Progress is current over maximum health, for example 87.5 of 175 gives 0.5.
            bossEvent.m_142711_(m_21223_() / m_21233_());
        }
    }

    @Override
    public void m_6457_(final ServerPlayer player) {
        super.m_6457_(player);
        bossEvent.m_6543_(player);
    }

    @Override
    public void m_6452_(final ServerPlayer player) {
        super.m_6452_(player);
        bossEvent.m_6539_(player);
    }

    /**
     * Although declared here, this is initialised at construction, so the first cast waits 40
     * ticks after spawn.
     */
    private int jutsuCooldown = 40;

    @Override
    public void m_6504_(final LivingEntity target, float distanceFactor) {
        // Target selection and the actual jutsu are left entirely to NpcSupplementalJutsus,
        // working from this entity alone.
        NpcSupplementalJutsus.tickCombat(this);
    }

    public static boolean checkKisameSpawnRules(
            final EntityType<? extends KisameEntity> type,
            final ServerLevelAccessor level,
            final MobSpawnType reason,
            final BlockPos pos,
            final RandomSource random) {
        // Natural spawns: surface only, 1 in 5, and no other living Kisame within 128 blocks.
        if (reason == MobSpawnType.NATURAL || reason == MobSpawnType.CHUNK_GENERATION) {
            // The checks run cheapest first, so the 128-block entity search (a 257-block-wide box
            // around pos) only runs for candidates that are on the surface, pass the Monster
            // checks and win the 1-in-5 roll.
            return level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos).m_123342_() == pos.m_123342_()
                    && Monster.m_219013_(type, level, reason, pos, random)
                    && random.m_188503_(5) == 0
                    && level.m_6443_(KisameEntity.class, new AABB(pos).m_82400_(128), LivingEntity::m_6084_).isEmpty();
        }
        // Spawners, eggs, commands and other reasons skip the surface, chance and uniqueness
        // limits.
        return Monster.m_219013_(type, level, reason, pos, random);
    }
}
