/*
 * Holds a stationary wall in place and, when createContainedWaterWall is called, fills a 7-wide,
 * 5-tall slab with Blocks.f_49990_ inside a shell of barrier blocks. Every replaced state is
 * recorded so restoreBlocks can put it back. Each tick where f_46443_ is false it counts down
 * remainingLife, removes foreign projectiles whose centre lies in the wall's thin box, and pushes
 * non-allied living entities along the wall's normal. The other branch only draws particles.
 * Blocks are restored at lifetime end and from m_142687_.
 */
package com.galdetra;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class WaterFormationWallEntity extends Entity {
    public static final int LIFETIME_TICKS = 120;
    public static final double HALF_WIDTH = 3.5D;
    public static final double HEIGHT = 5.0D;
    private static final double THICKNESS = 0.65D;
    /**
     * Owner's entity id, with -1 for none; getOwner resolves it through the level on each call and
     * returns null for a negative id.
     */
    private static final EntityDataAccessor<Integer> OWNER_ID =
            SynchedEntityData.m_135353_(WaterFormationWallEntity.class, EntityDataSerializers.f_135028_);

    private int remainingLife = LIFETIME_TICKS;
    /**
     * Positions changed by createContainedWaterWall mapped to their prior states; a non-empty map
     * also stops a second build.
     */
    private final Map<BlockPos, BlockState> replacedStates = new HashMap<>();

    public WaterFormationWallEntity(final EntityType<? extends WaterFormationWallEntity> type,
            final Level level) {
        super(type, level);
        this.f_19794_ = true;
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(OWNER_ID, -1);
    }

    public void setOwner(final Entity owner) {
        this.f_19804_.m_135381_(OWNER_ID, owner == null ? -1 : owner.m_19879_());
    }

    public Entity getOwner() {
        final int id = this.f_19804_.m_135370_(OWNER_ID);
        return id < 0 ? null : this.m_9236_().m_6815_(id);
    }

    public void createContainedWaterWall() {
        if (this.m_9236_().f_46443_ || !this.replacedStates.isEmpty()) {
            return;
        }

        final Direction forward = Direction.m_122364_(this.m_146908_());
        final Direction sideways = forward.m_122427_();
        final BlockPos center = this.m_20183_();

        // Spans 9 wide (side -4..4), 7 tall (height -1..5) and 3 deep (depth -1..1); every
        // position except the 7 by 5 slab at depth 0 is shell, 189 - 35 = 154 candidates.
        for (int side = -4; side <= 4; side++) {
            for (int height = -1; height <= 5; height++) {
                for (int depth = -1; depth <= 1; depth++) {
                    final boolean interior = side >= -3 && side <= 3 && height >= 0
                            && height <= 4 && depth == 0;
                    final boolean shell = !interior && (side == -4 || side == 4 || height == -1
                            || height == 5 || depth == -1 || depth == 1);
                    if (!shell) {
                        continue;
                    }
                    final BlockPos position = center.m_5484_(sideways, side)
                            .m_5484_(forward, depth).m_6630_(height);
                    final BlockState current = this.m_9236_().m_8055_(position);
                    // Only states reporting m_247087_ are replaced and recorded; other blocks are
                    // left alone.
                    if (current.m_247087_()) {
                        this.replacedStates.put(position.m_7949_(), current);
                        this.m_9236_().m_7731_(position,
                                GaldeTra.WATER_PRISON_BARRIER.get().m_49966_(), 2);
                    }
                }
            }
        }

        // Fills exactly the slab the shell loop skipped, recording existing Blocks.f_49990_ too;
        // putIfAbsent keeps any state recorded earlier.
        for (int side = -3; side <= 3; side++) {
            for (int height = 0; height < 5; height++) {
                final BlockPos position = center.m_5484_(sideways, side).m_6630_(height);
                final BlockState current = this.m_9236_().m_8055_(position);
                if (current.m_247087_() || current.m_60713_(Blocks.f_49990_)) {
                    this.replacedStates.putIfAbsent(position.m_7949_(), current);
                    this.m_9236_().m_7731_(position, Blocks.f_49990_.m_49966_(), 2);
                }
            }
        }
    }

    private void restoreBlocks() {
        if (this.m_9236_().f_46443_ || this.replacedStates.isEmpty()) {
            return;
        }
        for (final Map.Entry<BlockPos, BlockState> entry : this.replacedStates.entrySet()) {
            final BlockState current = this.m_9236_().m_8055_(entry.getKey());
            // Only positions still holding Blocks.f_49990_ or the barrier are reverted, so a block
            // placed there meanwhile stays.
            if (current.m_60713_(Blocks.f_49990_)
                    || current.m_60713_(GaldeTra.WATER_PRISON_BARRIER.get())) {
                this.m_9236_().m_7731_(entry.getKey(), entry.getValue(), 3);
            }
        }
        // Clearing makes any later call return early, so restoring at lifetime end and again from
        // m_142687_ changes blocks only once.
        this.replacedStates.clear();
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        this.m_20256_(Vec3.f_82478_);

        if (this.m_9236_().f_46443_) {
            spawnTravelParticles();
            return;
        }

        // Counted only on this branch; starting from 120 it reaches zero on the 120th counted
        // tick, showing a 55-particle burst 2.5 above the base before restoring blocks and
        // removing the entity.
        if (--this.remainingLife <= 0) {
            burst(this.m_20182_().m_82520_(0.0D, 2.5D, 0.0D), 55);
            restoreBlocks();
            this.m_146870_();
            return;
        }

        final Vec3 normal = Vec3.m_82498_(0.0F, this.m_146908_()).m_82541_();
        // right is normal turned a quarter about the vertical; e.g. normal (0, 0, 1) gives right
        // (-1, 0, 0), so the width runs along x.
        final Vec3 right = new Vec3(-normal.f_82481_, 0.0D, normal.f_82479_);
        final AABB search = new AABB(this.m_20182_(), this.m_20182_().m_82520_(0.0D, HEIGHT, 0.0D))
                .m_82377_(HALF_WIDTH + 1.0D, 0.75D, HALF_WIDTH + 1.0D);
        final Entity owner = this.getOwner();
        for (final Entity target : this.m_9236_().m_6249_(this, search, Entity::m_6084_)) {
            if (!insideWall(target.m_20191_().m_82399_(), normal, right)) {
                continue;
            }
            // A projectile is spared only if it shares the wall's owner (both null included) or
            // the owner is a LivingEntity whose m_7307_ accepts the projectile's non-null owner;
            // others burst and are removed, and projectiles are never pushed.
            if (target instanceof Projectile projectile) {
                final Entity projectileOwner = projectile.m_19749_();
                if (projectileOwner != owner
                        && (!(owner instanceof LivingEntity livingOwner)
                        || (projectileOwner == null || !livingOwner.m_7307_(projectileOwner)))) {
                    burst(projectile.m_20182_(), 18);
                    projectile.m_146870_();
                }
                continue;
            }
            if (target instanceof LivingEntity living && target != owner
                    && (!(owner instanceof LivingEntity livingOwner)
                    || !livingOwner.m_7307_(target))) {
                // New velocity is a quarter of the old plus 0.85 along normal and 0.12 up; e.g.
                // old (0, 0, -1) with normal (0, 0, 1) becomes (0, 0.12, 0.6), always toward
                // normal whichever face is near.
                living.m_20256_(living.m_20184_().m_82490_(0.25D).m_82549_(normal.m_82490_(0.85D))
                        .m_82520_(0.0D, 0.12D, 0.0D));
                living.f_19864_ = true;
                burst(living.m_20191_().m_82399_(), 12);
            }
        }

        if (this.f_19797_ % 30 == 0) {
            this.m_9236_().m_5594_(null, this.m_20183_(), SoundEvents.f_11917_,
                    SoundSource.PLAYERS, 0.8F, 0.75F);
        }
    }

    /**
     * Tests a point against the wall's oriented box; e.g. relative (2, 1, 0.5) with normal (0, 0,
     * 1) gives offsets 0.5 and 2, within 0.65 and 3.5, and passes.
     */
    private boolean insideWall(final Vec3 point, final Vec3 normal, final Vec3 right) {
        final Vec3 relative = point.m_82546_(this.m_20182_());
        return Math.abs(relative.m_82526_(normal)) <= THICKNESS
                && Math.abs(relative.m_82526_(right)) <= HALF_WIDTH
                && relative.f_82480_ >= -0.4D && relative.f_82480_ <= HEIGHT + 0.4D;
    }

    private void spawnTravelParticles() {
        final Vec3 normal = Vec3.m_82498_(0.0F, this.m_146908_()).m_82541_();
        final Vec3 right = new Vec3(-normal.f_82481_, 0.0D, normal.f_82479_);
        // Seven particles across the full width and height and ±0.225 through the thickness;
        // indices 0, 3 and 6 use f_123804_.
        for (int i = 0; i < 7; i++) {
            final double side = (this.f_19796_.m_188500_() * 2.0D - 1.0D) * HALF_WIDTH;
            final double height = this.f_19796_.m_188500_() * HEIGHT;
            final Vec3 point = this.m_20182_().m_82549_(right.m_82490_(side)).m_82520_(0.0D, height, 0.0D)
                    .m_82549_(normal.m_82490_((this.f_19796_.m_188500_() - 0.5D) * 0.45D));
            this.m_9236_().m_7106_(i % 3 == 0 ? ParticleTypes.f_123804_ : ParticleTypes.f_123769_,
                    point.f_82479_, point.f_82480_, point.f_82481_, 0.0D, 0.03D, 0.0D);
        }
    }

    private void burst(final Vec3 point, final int count) {
        ((ServerLevel) this.m_9236_()).m_8767_(ParticleTypes.f_123769_,
                point.f_82479_, point.f_82480_, point.f_82481_, count, THICKNESS, 0.75D,
                THICKNESS, 0.22D);
    }

    @Override
    protected void m_7378_(final CompoundTag tag) {
        // A tag without RemainingLife starts a full lifetime again.
        this.remainingLife = tag.m_128441_("RemainingLife")
                ? tag.m_128451_("RemainingLife") : LIFETIME_TICKS;
    }

    @Override
    protected void m_7380_(final CompoundTag tag) {
        tag.m_128405_("RemainingLife", this.remainingLife);
        tag.m_128405_("OwnerId", this.f_19804_.m_135370_(OWNER_ID));
    }

    @Override
    public boolean m_6087_() {
        return false;
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    public void m_142687_(final RemovalReason reason) {
        restoreBlocks();
        super.m_142687_(reason);
    }
}
