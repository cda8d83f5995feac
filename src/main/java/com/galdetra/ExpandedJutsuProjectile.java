/*
 * Flies one ExpandedJutsu technique as a projectile and applies that technique's hit behaviour.
 * configure sets the owner, the technique in synced data and an optional homing target. Each
 * server tick counts down lifetime, steers toward the target and, for the shark bullet, swallows
 * enemy projectiles into the synced ABSORBED count. Hits pass m_5603_, then m_6532_ deals
 * technique-specific damage and effects and either discards the projectile or lets piercing
 * techniques keep going. Technique, absorbed count, lifetime and target are saved to and loaded
 * from NBT.
 */
package com.galdetra;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.Snowball;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class ExpandedJutsuProjectile extends Snowball {
    /**
     * Holds the technique's ordinal; like ABSORBED it starts at 0 in m_8097_, so before configure
     * the technique reads as HIDING_IN_ASH.
     */
    private static final EntityDataAccessor<Integer> TECHNIQUE =
            SynchedEntityData.m_135353_(ExpandedJutsuProjectile.class,
                    EntityDataSerializers.f_135028_);
    /**
     * How many projectiles a GREAT_SHARK_BULLET has swallowed; the tick loop stops at 6 and
     * loading clamps the value to 0 through 6.
     */
    private static final EntityDataAccessor<Integer> ABSORBED =
            SynchedEntityData.m_135353_(ExpandedJutsuProjectile.class,
                    EntityDataSerializers.f_135028_);
    /**
     * UUIDs of entities already hit; m_5603_ refuses them, so a piercing technique damages each
     * entity at most once.
     */
    private final Set<UUID> struck = new HashSet<>();
    /**
     * Null disables steering; only the UUID is kept, so the tick looks the entity up through the
     * server level each time.
     */
    private UUID targetId;
    /**
     * Decremented before the check, so a fresh projectile is discarded on its 60th server tick.
     */
    private int lifetime = 60;

    public ExpandedJutsuProjectile(EntityType<? extends ExpandedJutsuProjectile> type,
                            Level level) {
        super(type, level);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(TECHNIQUE, 0);
        this.f_19804_.m_135372_(ABSORBED, 0);
    }

    public ExpandedJutsu technique() {
        // floorMod maps any stored int, including an unchecked NBT value, onto a valid index: with
        // 52 constants, -1 gives DESERT_SUSPENSION and 52 gives HIDING_IN_ASH.
        return ExpandedJutsu.values()[Math.floorMod(
                this.f_19804_.m_135370_(TECHNIQUE),
                ExpandedJutsu.values().length)];
    }

    public int absorbed() {
        return this.f_19804_.m_135370_(ABSORBED);
    }

    /**
     * Must run before the first server tick, which discards the projectile unless m_19749_() is a
     * living entity.
     */
    public void configure(LivingEntity owner, ExpandedJutsu technique,
                           LivingEntity target) {
        m_5602_(owner);
        this.f_19804_.m_135381_(TECHNIQUE, technique.ordinal());
        // For chakra projectiles NpcJutsuCasting.rangedTarget may choose a different target; a
        // null result leaves targetId null and the projectile flies unsteered.
        target = WaterReleaseJutsus.isChakraProjectile(this)
                ? NpcJutsuCasting.rangedTarget(owner, target) : target;
        targetId = target == null ? null : target.m_20148_();
    }

    @Override
    protected float m_7139_() {
        // Only EARTH_MAUSOLEUM_DUMPLING returns a nonzero value, 0.035.
        return technique() == ExpandedJutsu.EARTH_MAUSOLEUM_DUMPLING ? 0.035F : 0F;
    }

    @Override
    public void m_8119_() {
        // Runs only when f_46443_ is false, the flag under which m_6532_ does its work and the
        // particle trail below is skipped.
        if (!m_9236_().f_46443_) {
            if (--lifetime <= 0
                    || !(m_19749_() instanceof LivingEntity owner)
                    || !owner.m_6084_()) {
                m_146870_();
                return;
            }
            // Steer gradually toward a visible hostile target, keeping the current speed
            if (targetId != null
                    && m_9236_() instanceof ServerLevel level
                    && level.m_8791_(targetId) instanceof LivingEntity target
                    && target.m_6084_()
                    && CanonJutsuEvents.enemy(owner, target)
                    && owner.m_142582_(target)) {
                // desired points from the projectile to the target's box center with the current
                // speed's length; blending 0.88 old with 0.12 desired turns the path by degrees,
                // e.g. velocity (1,0,0) toward a target on +z becomes (0.88,0,0.12).
                Vec3 desired = target.m_20191_().m_82399_()
                        .m_82546_(m_20182_()).m_82541_().m_82490_(m_20184_().m_82553_());
                m_20256_(m_20184_().m_82490_(0.88).m_82549_(desired.m_82490_(0.12)));
            }
            // The shark bullet swallows nearby enemy projectiles, up to six
            if (technique() == ExpandedJutsu.GREAT_SHARK_BULLET && absorbed() < 6) {
                // The search box grows by 0.1 per absorbed projectile, from 1.3 at none to 1.8 at
                // five; absorbed() is read again after each increment so the break at 6 sees the
                // new count.
                for (Projectile other : m_9236_().m_6443_(Projectile.class,
                        m_20191_().m_82400_(1.3 + absorbed() * 0.1), this::canAbsorb)) {
                    other.m_146870_();
                    this.f_19804_.m_135381_(ABSORBED, absorbed() + 1);
                    if (absorbed() >= 6) {
                        break;
                    }
                }
            }
        }
        // The superclass tick runs on both sides, after the server-only steering and absorption.
        super.m_8119_();
        // Water-release techniques have their velocity multiplied by about 1.2375 on each tick
        // that m_20069_() is true, after the superclass tick has run.
        if (m_20069_() && technique().prerequisite.equals("water_release")) {
            m_20256_(m_20184_().m_82490_(1.2374999999999998));
        }
        if (m_9236_().f_46443_ && !m_213877_()) {
            var particle = switch (technique()) {
                case DRAGON_FLAME_SONG, PHOENIX_NAIL_CRIMSON -> ParticleTypes.f_123744_;
                case WATER_GUN, HEAVENLY_WEEPING, FIVE_FEEDING_SHARKS,
                     GREAT_SHARK_BULLET -> ParticleTypes.f_123769_;
                case LIGHTNING_BEAST, BLACK_PANTHER -> ParticleTypes.f_175830_;
                case SHADOW_SEWING -> ParticleTypes.f_123762_;
                default -> ParticleTypes.f_123796_;
            };
            m_9236_().m_7106_(particle, m_20185_(), m_20186_(), m_20189_(), 0, 0, 0);
        }
    }

    private boolean canAbsorb(Projectile other) {
        // Checked first, so a solid chakra projectile is never absorbed whatever its owner.
        if (WaterReleaseJutsus.isSolidChakraProjectile(other)) {
            return false;
        }
        // The other projectile must not be this one, must have a different owner, and that owner
        // must be a living enemy of this one's living owner, with a clear line between them. Canon
        // projectiles then qualify only as chakra projectiles, and expanded ones for all but four
        // techniques. Anything else qualifies only as AnimeFireballEntity, WaterBulletEntity or
        // IceShardEntity.
        return other != this && !other.m_213877_()
                && other.m_19749_() != m_19749_()
                && m_19749_() instanceof LivingEntity owner
                && other.m_19749_() instanceof LivingEntity attacker
                && CanonJutsuEvents.enemy(owner, attacker)
                && ExpandedJutsuEvents.clearLine(owner, m_20182_(),
                        other.m_20182_())
                && (other instanceof CanonJutsuProjectileEntity
                        ? WaterReleaseJutsus.isChakraProjectile(other)
                        : other instanceof ExpandedJutsuProjectile j
                                ? switch (j.technique()) {
                                    case PHOENIX_NAIL_CRIMSON, PAPER_CHAKRAM,
                                         EARTH_MAUSOLEUM_DUMPLING,
                                         WOOD_CUTTING -> false;
                                    default -> true;
                                }
                        : other instanceof AnimeFireballEntity
                                || other instanceof WaterBulletEntity
                                || other instanceof IceShardEntity);
    }

    @Override
    protected boolean m_5603_(Entity e) {
        // Non-living entities, and any entity when the owner is not living, pass the enemy test;
        // entities already in struck are refused.
        return super.m_5603_(e) && !struck.contains(e.m_20148_())
                && (!(e instanceof LivingEntity target)
                        || !(m_19749_() instanceof LivingEntity owner)
                        || CanonJutsuEvents.enemy(owner, target));
    }

    @Override
    protected void m_6532_(HitResult hit) {
        // Returns without discarding when f_46443_ is set; removal is left to the other branch.
        if (m_9236_().f_46443_) {
            return;
        }
        if (m_19749_() instanceof LivingEntity owner) {
            ExpandedJutsu j = technique();
            if (j == ExpandedJutsu.EARTH_MAUSOLEUM_DUMPLING) {
                Vec3 center = hit.m_82450_();
                // Block hits move the blast center 0.15 along the unit vector built from the block
                // hit's side.
                if (hit instanceof BlockHitResult block) {
                    center = center.m_82549_(Vec3.m_82528_(
                            block.m_82434_().m_122436_()).m_82490_(0.15));
                }
                ((ServerLevel) m_9236_()).m_8767_(ParticleTypes.f_123813_,
                        center.f_82479_, center.f_82480_, center.f_82481_,
                        6, 1.5, 0.5, 1.5, 0);
                for (LivingEntity target : ExpandedJutsuEvents.enemies(owner,
                        center, 4.0)) {
                    // Damage falls by 2 per unit of distance from the blast center to the target's
                    // box center: 0 gives 18, 1.5 gives 15, 4.0 gives 10.
                    ExpandedJutsuEvents.hurt(owner, technique(), target,
                            (float) (18 - 2
                                    * target.m_20191_().m_82399_()
                                            .m_82554_(center)));
                    target.m_7292_(new MobEffectInstance(
                            MobEffects.f_19597_, 30, 1));
                }
                } else if (hit instanceof EntityHitResult entityHit
                        && entityHit.m_82443_() instanceof LivingEntity target
                        && CanonJutsuEvents.enemy(owner, target)) {
                // GREAT_SHARK_BULLET scales with what it swallowed: 18 with none, 30 with six.
                float baseDamage = switch (j) {
                    case DRAGON_FLAME_SONG, WOOD_CUTTING -> 10F;
                    case PHOENIX_NAIL_CRIMSON -> 9F;
                    case WATER_GUN, PAPER_CHAKRAM, WIND_CUTTER -> 12F;
                    case HEAVENLY_WEEPING -> 5F;
                    case FIVE_FEEDING_SHARKS, SHADOW_SEWING -> 8F;
                    case GREAT_SHARK_BULLET -> 18 + absorbed() * 2;
                    case LIGHTNING_BEAST, BLACK_PANTHER -> 14F;
                    case VACUUM_SPHERE -> 7F;
                    default -> 6F;
                };
                float damage = baseDamage;
                // The base damage goes through JutsuMastery.strength with the chakra key and the
                // technique id; the follow-up effects apply only when m_6469_ returns true.
                if (target.m_6469_(m_269291_().m_269390_(this, owner),
                        JutsuMastery.strength(owner, "chakra", technique().id(), damage))) {
                    switch (j) {
                        case DRAGON_FLAME_SONG, PHOENIX_NAIL_CRIMSON ->
                                target.m_20254_(4);
                        // Adds 1.2 along the projectile's direction plus 0.25 upward to the
                        // target's current motion.
                        case GREAT_SHARK_BULLET -> ExpandedJutsuEvents.motion(
                                target, target.m_20184_().m_82549_(
                                        m_20184_().m_82541_().m_82490_(1.2))
                                        .m_82520_(0, 0.25, 0));
                                case LIGHTNING_BEAST, BLACK_PANTHER -> {
                            target.m_7292_(new MobEffectInstance(
                                    GaldeTra.ELECTROCUTION.get(), 60));
                            // The panther chains to at most two further enemies nearby
                            if (j == ExpandedJutsu.BLACK_PANTHER) {
                                // The primary target is skipped and not counted; the loop ends
                                // once count reaches 2.
                                int count = 0;
                                for (LivingEntity other : ExpandedJutsuEvents.enemies(
                                        owner, target.m_20191_().m_82399_(),
                                        4.0)) {
                                    if (other == target) {
                                        continue;
                                    }
                                    ExpandedJutsuEvents.hurt(owner, technique(),
                                            other, 6F);
                                    other.m_7292_(new MobEffectInstance(
                                            GaldeTra.ELECTROCUTION.get(),
                                            30));
                                    Vec3 a = target.m_20191_().m_82399_();
                                    Vec3 b = other.m_20191_().m_82399_();
                                    // i runs from 0 to 12, giving 13 evenly spaced particle bursts
                                    // from the primary target's center (fraction 0) to the chained
                                    // one's (fraction 1).
                                    for (int i = 0; i <= 12; i++) {
                                        Vec3 point = a.m_165921_(b, i / 12D);
                                        ((ServerLevel) m_9236_()).m_8767_(
                                                ParticleTypes.f_175830_,
                                                point.f_82479_,
                                                point.f_82480_,
                                                point.f_82481_,
                                                2, 0.06, 0.06, 0.06, 0.01);
                                    }
                                    if (++count == 2) {
                                        break;
                                    }
                                }
                            }
                        }
                        case SHADOW_SEWING, WOOD_CUTTING -> target.m_7292_(
                                new MobEffectInstance(
                                        MobEffects.f_19597_, 45, 4));
                        default -> {
                        }
                    }
                }
                // Recorded even when m_6469_ returned false, so a piercing projectile never
                // retries the same entity.
                struck.add(target.m_20148_());
                // Piercing techniques keep flying after a hit
                if (j == ExpandedJutsu.WATER_GUN
                        || j == ExpandedJutsu.WIND_CUTTER
                        || j == ExpandedJutsu.PAPER_CHAKRAM
                        || j == ExpandedJutsu.SHADOW_SEWING) {
                    return;
                }
            }
        }
        // Reached by block hits, hits on non-enemies or non-living entities, non-piercing hits,
        // dumpling blasts and projectiles without a living owner.
        m_146870_();
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Saves the ordinal, so the saved value depends on constant order in ExpandedJutsu.
        tag.m_128405_("Technique", technique().ordinal());
        tag.m_128405_("Absorbed", absorbed());
        tag.m_128405_("Life", lifetime);
        if (targetId != null) {
            tag.m_128362_("HomingTarget", targetId);
        }
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.f_19804_.m_135381_(TECHNIQUE, tag.m_128451_("Technique"));
        // Absorbed is clamped to 0 through 6 here, while Technique is stored as read and only
        // brought into range by technique().
        this.f_19804_.m_135381_(ABSORBED,
                Math.max(0, Math.min(6, tag.m_128451_("Absorbed"))));
        // Life is taken as read; a value of 1 or less discards the projectile on its next server
        // tick.
        lifetime = tag.m_128451_("Life");
        // Without the key, targetId becomes null even if a target was set before loading.
        targetId = tag.m_128403_("HomingTarget")
                ? tag.m_128342_("HomingTarget") : null;
    }
}
