/*
 * Defines a large hopping toad mob with GeckoLib animations and one of six variant indices. The
 * variant is synced to clients, rolled once when the toad spawns and saved under "Variant". Spawn
 * placement runs through checkSpawnRules, which combines a biome test, sky access, the crowding
 * count from MyobokuToadSpawning and hasRoom. hasRoom checks that the spawn box is free and asks
 * supportedGround for enough natural footing nearby. Each server tick can start a hop and fire the
 * named "hop" animation trigger, and a melee hit that lands fires "attack".
 */
package com.galdetra;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class MyobokuToadEntity extends PathfinderMob implements GeoEntity {

    /**
     * Variant indices run from 0 to 5; the spawn roll draws from this range and setVariant wraps
     * any integer into it.
     */
    public static final int VARIANT_COUNT = 6;

    /**
     * Synced integer so clients render the variant the server chose; its default of 0 is
     * registered in the data-definition override below.
     */
    private static final EntityDataAccessor<Integer> VARIANT = SynchedEntityData.m_135353_(MyobokuToadEntity.class,
            EntityDataSerializers.f_135028_);

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Ticks left before another hop may start; only the server counts it down.
     */
    private int hopCooldown;

    public MyobokuToadEntity(final EntityType<? extends MyobokuToadEntity> type, final Level level) {
        super(type, level);
        this.m_274367_(3.0F);
        this.f_21364_ = 5;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 100.0D)
                .m_22268_(Attributes.f_22279_, 0.22D)
                .m_22268_(Attributes.f_22281_, 10.0D)
                .m_22268_(Attributes.f_22277_, 32.0D)
                .m_22268_(Attributes.f_22278_, 0.6D);
    }

    /**
     * Floating runs at priority 0, ahead of chasing, strolling and looking around; the only target
     * goal registered here retaliates against whatever hurt the toad.
     */
    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(1, new MeleeAttackGoal(this, 1.1D, true) {
            @Override
            protected int m_25566_() {
                // Fixed value of 40 in place of the goal's default attack interval.
                return 40;
            }

            @Override
            protected double m_6639_(final LivingEntity target) {
                // Reach is half of each width plus one block, then squared to compare with squared
                // distance; widths of 3.0 and 0.6 give 1.5 + 0.3 + 1.0 = 2.8, so 7.84.
                final double reach = MyobokuToadEntity.this.m_20205_() * 0.5D + target.m_20205_() * 0.5D + 1.0D;
                return reach * reach;
            }
        });
        this.f_21345_.m_25352_(2, new WaterAvoidingRandomStrollGoal(this, 0.7D));
        this.f_21345_.m_25352_(3, new RandomLookAroundGoal(this));
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
    }

    /**
     * Places the type's default bounding box at the block's bottom centre and rejects the spot
     * unless every check below passes.
     */
    public static boolean hasRoom(EntityType<? extends MyobokuToadEntity> type, ServerLevelAccessor level, BlockPos pos) {
        AABB bounds = type.m_20680_().m_20393_(Vec3.m_82539_(pos));
        for (BlockPos space : BlockPos.m_121940_(
                BlockPos.m_274561_(bounds.f_82288_, bounds.f_82289_, bounds.f_82290_),
                BlockPos.m_274561_(bounds.f_82291_, bounds.f_82292_, bounds.f_82293_))) {
            // Every block the box touches must be loaded and inside build height; a single failing
            // block rejects the spot.
            if (!level.m_46805_(space) || level.m_151570_(space)) {
                return false;
            }
        }
        // The box must also be inside the world border, free of collisions and free of liquid; the
        // ground scan runs last, so it is skipped when an earlier check fails.
        return level.m_6857_().m_61935_(bounds) && level.m_45772_(bounds) && !level.m_46855_(bounds)
                && supportedGround(level, pos);
    }

    /**
     * Scans a 13 by 13 grid of columns around the feet, looking up to 3 blocks down in each, and
     * counts the columns that have usable natural ground.
     */
    private static boolean supportedGround(ServerLevelAccessor level, BlockPos feet) {
        int supported = 0;
        int immediateSupport = 0;
        for (int x = -6; x <= 6; x++) {
            for (int z = -6; z <= 6; z++) {
                for (int depth = 1; depth <= 3; depth++) {
                    BlockPos ground = feet.m_7918_(x, -depth, z);
                    BlockState state = level.m_8055_(ground);
                    // A block counts as natural if it carries any of four block tags or is one
                    // specific block.
                    boolean natural = state.m_204336_(BlockTags.f_144274_) || state.m_204336_(BlockTags.f_13061_)
                            || state.m_204336_(BlockTags.f_13029_) || state.m_204336_(BlockTags.f_198156_)
                            || state.m_60713_(Blocks.f_49994_);
                    // A natural block also needs no fluid in it and a sturdy top face before it
                    // supports anything.
                    if (natural && level.m_6425_(ground).m_76178_()
                            && state.m_60783_(level, ground, Direction.UP)) {
                        supported++;
                        if (depth == 1) {
                            immediateSupport++;
                        }
                        // Stopping at the first qualifying depth makes each column count at most
                        // once.
                        break;
                    }
                }
            }
        }
        // Of the 169 columns at least 43, about a quarter, must be supported, and at least one of
        // them at depth 1; 42 supported columns, or any number with none directly below foot
        // level, fails.
        return immediateSupport > 0 && supported >= 43;
    }

    /**
     * The checks short-circuit in order, so the crowding query and the 507-block ground scan run
     * only when the biome and sky checks pass.
     */
    public static boolean checkSpawnRules(EntityType<? extends MyobokuToadEntity> type, ServerLevelAccessor level,
            MobSpawnType reason, BlockPos pos, RandomSource random) {
        return level.m_204166_(pos).m_203565_(MountMyobokuBiome.KEY)
                && level.m_45527_(pos)
                && !MyobokuToadSpawning.crowded(level.m_6018_(), pos)
                && hasRoom(type, level, pos);
    }

    @Override
    public SpawnGroupData m_6518_(final ServerLevelAccessor level, final DifficultyInstance difficulty,
            final MobSpawnType reason, final SpawnGroupData group,
            final CompoundTag tag) {
        // Each new spawn rolls a variant uniformly from 0 to 5; toads loaded from save take theirs
        // from the tag instead.
        this.setVariant(this.f_19796_.m_188503_(VARIANT_COUNT));
        return super.m_6518_(level, difficulty, reason, group, tag);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(VARIANT, 0);
    }

    public int getVariant() {
        return this.f_19804_.m_135370_(VARIANT);
    }

    public void setVariant(final int value) {
        // floorMod keeps the stored value in 0 to 5 even for negative input: -1 becomes 5 and 7
        // becomes 1.
        this.f_19804_.m_135381_(VARIANT, Math.floorMod(value, VARIANT_COUNT));
    }

    @Override
    public void m_7380_(final CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("Variant", this.getVariant());
    }

    @Override
    public void m_7378_(final CompoundTag tag) {
        super.m_7378_(tag);
        // A tag without the key reads as 0, and out-of-range saved values are wrapped by
        // setVariant.
        this.setVariant(tag.m_128451_("Variant"));
    }

    /**
     * Answers false for every distance, so the toad is never despawned for being far from players.
     */
    @Override
    public boolean m_6785_(final double distance) {
        return false;
    }

    @Override
    public AABB m_6921_() {
        // The culling box is 10 blocks larger on each side than the collision box, so the large
        // model is not hidden while parts of it are still on screen.
        return this.m_20191_().m_82400_(10.0D);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // The hop logic runs on the server only; clients receive the movement and the triggered
        // animation from it.
        if (this.m_9236_().f_46443_) {
            return;
        }
        if (this.hopCooldown > 0) {
            this.hopCooldown--;
        }
        // A hop needs AI enabled, ground contact, no water, an unfinished path and a spent
        // cooldown; resetting to 12 means a toad that keeps walking hops once every 12 ticks.
        if (!this.m_21525_() && this.m_20096_() && !this.m_20069_() && !this.m_21573_().m_26571_()
                && this.hopCooldown == 0) {
            this.m_6135_();
            this.triggerAnim("hop", "hop");
            this.hopCooldown = 12;
        }
    }

    @Override
    public boolean m_7327_(final Entity target) {
        // The attack animation plays only when the hit actually landed, and only on the server
        // side.
        boolean damaged = super.m_7327_(target);
        if (damaged && !this.m_9236_().f_46443_) {
            this.triggerAnim("attack", "attack");
        }
        return damaged;
    }

    @Override
    public void registerControllers(final AnimatableManager.ControllerRegistrar controllers) {
        // The idle loop blends in over 4 ticks. The hop and attack controllers return STOP until a
        // trigger of the same name starts their one-shot animation, so these names must match the
        // strings passed to triggerAnim.
        controllers.add(new AnimationController<>(this, "idle", 4, state -> state.setAndContinue(
                RawAnimation.begin().thenLoop("animation.myoboku_toad.idle"))));
        controllers.add(new AnimationController<>(this, "hop", 0, state -> PlayState.STOP)
                .triggerableAnim("hop", RawAnimation.begin().thenPlay("animation.myoboku_toad.hop")));
        controllers.add(new AnimationController<>(this, "attack", 0, state -> PlayState.STOP)
                .triggerableAnim("attack", RawAnimation.begin().thenPlay("animation.myoboku_toad.oil")));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }
}
