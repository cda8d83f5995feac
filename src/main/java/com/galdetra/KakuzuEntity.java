/*
 * Defines a hostile boss mob that fights players and a set of named NPC entities, and can be
 * turned into a village invader anchored to a block position. Calling startVillageInvasion sets
 * that anchor, which is saved to and restored from NBT. While it is set, golem and villager
 * targeting switches on, and a custom goal walks the mob back to the anchor whenever it has no
 * target. On the server each tick it slowly regenerates health and mirrors its name and health
 * fraction onto a boss bar, which players join and leave as they start and stop tracking the
 * entity. Helpers spawn jutsu projectiles and mark a timed fire area.
 */
package com.galdetra;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class KakuzuEntity extends Monster implements VillageInvader {
    /**
     * Null means the mob is not invading; the golem and villager targeting predicates and the
     * return-home goal all test this field.
     */
    private BlockPos invasionCenter;

    public BlockPos getInvasionCenter() { return invasionCenter; }
    @Override
    public boolean isVillageInvader() { return this.invasionCenter != null; }
    /**
     * Also marks the mob persistent so it is not despawned mid-invasion.
     */
    public void startVillageInvasion(BlockPos center) { this.invasionCenter = center.m_7949_(); m_21530_(); }

    @Override
    public void m_7380_(net.minecraft.nbt.CompoundTag tag) {
        super.m_7380_(tag);
        if (invasionCenter != null) {
            // Stored packed into a single long and written only when set, so a missing key on load
            // means no invasion.
            tag.m_128356_("InvasionCenter", invasionCenter.m_121878_());
        }
    }

    @Override
    public void m_7378_(net.minecraft.nbt.CompoundTag tag) {
        super.m_7378_(tag);
        // Clears the field when the key is absent, so a reload never keeps a stale center.
        invasionCenter = tag.m_128441_("InvasionCenter") ? BlockPos.m_122022_(tag.m_128454_("InvasionCenter")) : null;
    }

    /**
     * Shared by every player tracking this mob; progress is pushed from m_8107_ on the server.
     */
    private final ServerBossEvent bossEvent = new ServerBossEvent(
        Component.m_237115_("entity.galdetra.kakuzu"),
        BossEvent.BossBarColor.RED,
        BossEvent.BossBarOverlay.PROGRESS);

    public KakuzuEntity(EntityType<? extends KakuzuEntity> type, Level level) {
        super(type, level);
        this.m_21530_();
        this.m_21559_(false);
        // Experience reward of 30 granted on death.
        this.f_21364_ = 30;
    }

    public static net.minecraft.world.entity.ai.attributes.AttributeSupplier.Builder createAttributes() {
        // Layers this mob's base values, including its 125 health, onto the standard monster
        // attribute set.
        return Monster.m_33035_()
            .m_22268_(Attributes.f_22276_, 125.0D)
            .m_22268_(Attributes.f_22279_, 0.34D)
            .m_22268_(Attributes.f_22277_, 48.0D)
            .m_22268_(Attributes.f_22281_, 6.0D)
            .m_22268_(Attributes.f_22283_, 4.0D)
            .m_22268_(Attributes.f_22284_, 6.0D)
            .m_22268_(Attributes.f_22278_, 0.25D);
    }

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        // Melee sits above the return-home goal at 4, so an acquired target is chased before the
        // mob heads back.
        this.f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.25D, true));
        // Walk back to the invasion center while there is no target
        this.f_21345_.m_25352_(4, new Goal() {
            {
                // Claiming MOVE keeps it from running together with the random stroll at priority
                // 5, which also moves the mob.
                this.m_7021_(EnumSet.of(Goal.Flag.MOVE));
            }

            @Override
            public boolean m_8036_() {
                // Runs only while invading, with no target, and more than 3 blocks from the
                // center; inside that radius it yields to strolling.
                return KakuzuEntity.this.invasionCenter != null
                    && KakuzuEntity.this.m_5448_() == null
                    && !KakuzuEntity.this.invasionCenter.m_203195_(KakuzuEntity.this.m_20182_(), 3.0D);
            }

            @Override
            public void m_8037_() {
                // Re-paths when the current path finishes or once every 20 ticks, so it recovers
                // if the path is blocked without recomputing each tick.
                if (KakuzuEntity.this.m_21573_().m_26571_() || KakuzuEntity.this.f_19797_ % 20 == 0) {
                    // Aims at the block's horizontal center, adding 0.5 to x and z.
                    KakuzuEntity.this.m_21573_().m_26519_(KakuzuEntity.this.invasionCenter.m_123341_() + 0.5,
                        KakuzuEntity.this.invasionCenter.m_123342_(), KakuzuEntity.this.invasionCenter.m_123343_() + 0.5, 1.0D);
                }
            }

            @Override
            public void m_8041_() {
                // Stops the path on exit so the mob does not keep walking home after gaining a
                // target.
                KakuzuEntity.this.m_21573_().m_26573_();
            }
        });
        this.f_21345_.m_25352_(5, new RandomStrollGoal(this, 0.9D));
        this.f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 12.0F));
        this.f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
        // Retaliation wins over all other target choices, then players; golems (3) and villagers
        // (4) count only while an invasion is active.
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
        this.f_21346_.m_25352_(3, new NearestAttackableTargetGoal<>(this, net.minecraft.world.entity.animal.IronGolem.class, 10, true, false,
            target -> this.isVillageInvader()));
        this.f_21346_.m_25352_(4, new NearestAttackableTargetGoal<>(this,
            net.minecraft.world.entity.npc.Villager.class, 10, true, false, target -> this.isVillageInvader()));
        // These named NPC types share priority 3 with golems and are targeted whether or not an
        // invasion is running.
        this.f_21346_.m_25352_(3, new NearestAttackableTargetGoal<>(this, NarutoEntity.class, true));
        this.f_21346_.m_25352_(3, new NearestAttackableTargetGoal<>(this, KakashiEntity.class, true));
        this.f_21346_.m_25352_(3, new NearestAttackableTargetGoal<>(this, TsunadeEntity.class, true));
        this.f_21346_.m_25352_(3, new NearestAttackableTargetGoal<>(this, HinataEntity.class, true));
    }

    @Override
    public void m_8107_() {
        super.m_8107_();

        // Regeneration and boss bar updates run only on the server side.
        if (!this.m_9236_().f_46443_) {
            // Heals 1 point every 40 ticks while alive and below full health, about 1.5 health per
            // minute.
            if (this.m_6084_() && this.f_19797_ % 40 == 0 && this.m_21223_() < this.m_21233_()) {
                this.m_5634_(1.0F);
            }

            this.bossEvent.m_6456_(this.m_5446_());
            // Health over max health gives the bar's 0 to 1 fill; for example 62.5 of 125 shows
            // half full.
            this.bossEvent.m_142711_(this.m_21223_() / this.m_21233_());
        }
    }

    @Override
    public void m_6457_(net.minecraft.server.level.ServerPlayer player) {
        super.m_6457_(player);
        // Adds the player to the boss bar when they begin tracking this mob; the override below
        // removes them.
        this.bossEvent.m_6543_(player);
    }

    @Override
    public void m_6452_(net.minecraft.server.level.ServerPlayer player) {
        super.m_6452_(player);
        this.bossEvent.m_6539_(player);
    }

    /**
     * Cooldown state for choosing and timing jutsu attacks; the fire fields hold the active fire
     * area's center and remaining ticks.
     */
    private int jutsuCooldown = 40;
    private int nextJutsu;
    private Vec3 fireCenter;
    private int fireTicks;

    private void shoot(int kind, Vec3 direction, float speed) {
        // Creating the projectile can yield null, in which case nothing is fired.
        CanonJutsuProjectileEntity projectile = GaldeTra.CANON_JUTSU_PROJECTILE.get().m_20615_(this.m_9236_());
        if (projectile == null) {
            return;
        }

        projectile.m_5602_(this);
        projectile.setKind(kind);
        // Launches from this mob's eye position, with the given speed and zero inaccuracy, owned
        // by this mob.
        projectile.m_146884_(this.m_146892_());
        projectile.m_6686_(direction.f_82479_, direction.f_82480_, direction.f_82481_, speed, 0.0F);
        this.m_9236_().m_7967_(projectile);
    }

    void createFireField(Vec3 center) {
        this.fireCenter = center;
        // The cast to ServerLevel means this must be called on the server only; it sets an 80-tick
        // duration and sends 3 particles around the center.
        this.fireTicks = 80;
        ((ServerLevel) this.m_9236_()).m_8767_(ParticleTypes.f_123813_, center.f_82479_, center.f_82480_, center.f_82481_, 3, 1.0D, 0.2D, 1.0D, 0.0D);
    }

    public static boolean checkKakuzuSpawnRules(
        EntityType<? extends KakuzuEntity> type,
        ServerLevelAccessor level,
        MobSpawnType reason,
        BlockPos pos,
        RandomSource random
    ) {
        // Spawns by other causes, such as spawn eggs or commands, only need the standard monster
        // checks.
        if (reason != MobSpawnType.NATURAL && reason != MobSpawnType.CHUNK_GENERATION) {
            return Monster.m_219013_(type, level, reason, pos, random);
        }

        // Natural spawns also need the surface (heightmap height equal to the spawn Y), a 1-in-5
        // roll, and no living Kakuzu inside a box grown 128 blocks around the position.
        return level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos).m_123342_() == pos.m_123342_()
            && Monster.m_219013_(type, level, reason, pos, random)
            && random.m_188503_(5) == 0
            && level.m_6443_(KakuzuEntity.class, new AABB(pos).m_82400_(128.0D), LivingEntity::m_6084_).isEmpty();
    }
}
