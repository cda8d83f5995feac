/*
 * Defines a hostile, GeckoLib-animated snake with one of six synced variants. The variant is drawn
 * at random in m_6518_, stored under the "Variant" tag and read back in m_7378_. Its goals combine
 * floating, a melee attack with a custom reach, a stroll limited to destinations where m_45527_ is
 * false, and targeting of attackers and players. Spawning goes through checkSpawnRules, which
 * picks a Monster rule by biome and then requires hasCaveRoom. A successful melee hit applies a
 * 40-tick effect and fires the triggerable bite animation when f_46443_ is false.
 */
package com.galdetra;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class CaveSnakeEntity extends Monster implements GeoEntity {
    /**
     * setVariant wraps any int into 0 to 5, and m_6518_ draws from the same range, so this count
     * bounds every stored variant.
     */
    public static final int VARIANT_COUNT = 6;

    /**
     * Synced integer holding the variant, defined as 0 in m_8097_, so an entity that never passes
     * through m_6518_ keeps variant 0 unless a loaded tag sets one.
     */
    private static final EntityDataAccessor<Integer> VARIANT =
            SynchedEntityData.m_135353_(CaveSnakeEntity.class, EntityDataSerializers.f_135028_);
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.aoda.coiled_idle");
    private static final RawAnimation SLITHER = RawAnimation.begin().thenLoop("animation.aoda.slither");
    private static final RawAnimation TONGUE = RawAnimation.begin().thenLoop("animation.aoda.tongue");
    /**
     * Per-instance GeckoLib cache handed back by getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public CaveSnakeEntity(EntityType<? extends CaveSnakeEntity> type, Level level) {
        super(type, level);
        m_274367_(3.0F);
        f_21364_ = 12;
    }

    /**
     * Starts from Monster.m_33035_ and sets five attribute values on top of it.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 120.0)
                .m_22268_(Attributes.f_22279_, 0.25)
                .m_22268_(Attributes.f_22281_, 12.0)
                .m_22268_(Attributes.f_22277_, 48.0)
                .m_22268_(Attributes.f_22278_, 0.6);
    }

    @Override
    protected void m_8099_() {
        f_21345_.m_25352_(0, new FloatGoal(this));
        f_21345_.m_25352_(1, new MeleeAttackGoal(this, 1.2, true) {
            @Override
            protected double m_6639_(LivingEntity target) {
                // Half of each entity's m_20205_ plus 1.5, squared; for example, values of 2.0 and
                // 0.6 give 1.0 + 0.3 + 1.5 = 2.8, returned as 7.84.
                double range = CaveSnakeEntity.this.m_20205_() * 0.5D + target.m_20205_() * 0.5D + 1.5D;
                return range * range;
            }
        });
        f_21345_.m_25352_(2, new WaterAvoidingRandomStrollGoal(this, 0.8) {
            // Only wander to spots that have no view of the sky
            @Override
            protected Vec3 m_7037_() {
                // A null from super stays null, and a non-null destination whose block has
                // m_45527_ true is also turned into null, the same result as finding nothing.
                Vec3 destination = super.m_7037_();
                return destination != null && !m_9236_().m_45527_(BlockPos.m_274446_(destination)) ? destination : null;
            }
        });
        f_21345_.m_25352_(3, new RandomLookAroundGoal(this));
        // Retaliation at priority 1 is ahead of player acquisition at priority 2 in the target
        // selector.
        f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    /**
     * Cheap column checks run first, then per-block checks over the entity's box at spawnPos, then
     * box-wide and ground checks; the first failure returns false.
     */
    public static boolean hasCaveRoom(EntityType<? extends CaveSnakeEntity> type, ServerLevelAccessor level,
                                      BlockPos spawnPos) {
        // Rejects positions fewer than 8 below m_5736_ and any where m_45527_ is true; with
        // m_5736_ = 63, a y of 55 or higher fails.
        if (spawnPos.m_123342_() >= level.m_5736_() - 8 || level.m_45527_(spawnPos)) return false;
        // The heightmap top of this column must be more than 10 above spawnPos; at y = 20 a height
        // of 30 fails and 31 passes.
        if (level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, spawnPos.m_123341_(), spawnPos.m_123343_())
                <= spawnPos.m_123342_() + 10) return false;

        // Box of the type's dimensions placed at a Vec3 built from spawnPos, reused by the loop
        // and the final checks.
        AABB bounds = type.m_20680_().m_20393_(Vec3.m_82539_(spawnPos));
        // Every block the body would occupy must be loaded and inside the build height
        for (BlockPos occupied : BlockPos.m_121940_(
                BlockPos.m_274561_(bounds.f_82288_, bounds.f_82289_, bounds.f_82290_),
                BlockPos.m_274561_(bounds.f_82291_, bounds.f_82292_, bounds.f_82293_))) {
            if (!level.m_46805_(occupied) || level.m_151570_(occupied)) return false;
        }
        // m_61935_ and m_45772_ must be true and m_46855_ false for the box, and the state one
        // block below must pass m_60643_ for this type; && stops at the first false.
        return level.m_6857_().m_61935_(bounds)
                && level.m_45772_(bounds)
                && !level.m_46855_(bounds)
                && level.m_8055_(spawnPos.m_7495_()).m_60643_(level, spawnPos.m_7495_(), type);
    }

    public static boolean checkSpawnRules(EntityType<? extends CaveSnakeEntity> type, ServerLevelAccessor level,
                                          MobSpawnType reason, BlockPos spawnPos, RandomSource random) {
        // Inside the RyuchiCaveBiome.KEY biome m_219019_ decides, elsewhere m_219013_.
        boolean naturalRule = level.m_204166_(spawnPos).m_203565_(RyuchiCaveBiome.KEY)
                ? Monster.m_219019_(type, level, reason, spawnPos, random)
                : Monster.m_219013_(type, level, reason, spawnPos, random);
        // hasCaveRoom runs only after the chosen rule passed, since && short-circuits.
        return naturalRule && hasCaveRoom(type, level, spawnPos);
    }

    @Override
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty,
            MobSpawnType reason, SpawnGroupData groupData, CompoundTag tag) {
        // Picks a variant before delegating, so mobs set up through this path do not keep the
        // default 0.
        setVariant(f_19796_.m_188503_(VARIANT_COUNT));
        return super.m_6518_(level, difficulty, reason, groupData, tag);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Defines VARIANT with 0; getVariant and setVariant depend on this entry existing.
        f_19804_.m_135372_(VARIANT, 0);
    }

    public int getVariant() {
        return f_19804_.m_135370_(VARIANT);
    }

    public void setVariant(int variant) {
        // floorMod keeps the stored value in 0 to 5 for negative or oversized input: 7 becomes 1,
        // and -1 becomes 5.
        f_19804_.m_135381_(VARIANT, Math.floorMod(variant, VARIANT_COUNT));
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("Variant", getVariant());
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Whatever int the tag yields is wrapped by setVariant, so a bad saved value cannot leave
        // an out-of-range variant.
        setVariant(tag.m_128451_("Variant"));
    }

    @Override
    public boolean m_7327_(Entity target) {
        // The effect and animation follow only a successful hit on a LivingEntity; otherwise
        // super's result is returned unchanged.
        boolean hit = super.m_7327_(target);
        if (hit && target instanceof LivingEntity living) {
            living.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 40));
            // The bite trigger is sent only when f_46443_ is false, so it comes from a single
            // side.
            if (!m_9236_().f_46443_) triggerAnim("bite", "bite");
        }
        return hit;
    }

    @Override
    public AABB m_6921_() {
        return m_20191_().m_82400_(62.0);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Blends over 12 ticks between SLITHER while moving and IDLE otherwise, and keeps running.
        controllers.add(new AnimationController<>(this, "movement", 12,
                state -> state.setAndContinue(state.isMoving() ? SLITHER : IDLE)));
        // The tongue loop runs in its own controller with no transition, independent of movement.
        controllers.add(new AnimationController<>(this, "tongue", 0,
                state -> state.setAndContinue(TONGUE)));
        // This handler always returns STOP, so the controller plays only when triggerAnim("bite",
        // "bite") fires the one-shot registered here.
        controllers.add(new AnimationController<CaveSnakeEntity>(this, "bite", 0,
                state -> PlayState.STOP).triggerableAnim("bite",
                        RawAnimation.begin().thenPlay("animation.aoda.bite")));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
