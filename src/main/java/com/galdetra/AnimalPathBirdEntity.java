/*
 * Summoned bird attack. Summon places it 12 blocks above a caster with a clear line to that spot
 * and aims it at the first enemy or block along the caster's look within 64 blocks. Each server
 * tick, after a 10-tick still windup, it moves up to 2.4 blocks towards that fixed point, sweeping
 * its body part boxes and any Rashomon barrier for the nearest hit. A hit, or arrival within one
 * step, detonates it against enemies in a 5-block sphere. Losing the owner or running out of life
 * removes it without a blast.
 */
package com.galdetra;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Animal-path summoned bird. Spawned above the caster, it waits through a short
 * windup, then flies towards the aimed point and explodes on contact or arrival.
 */
public final class AnimalPathBirdEntity extends Entity implements GeoEntity {
    public static final float MODEL_SCALE = 2.0F;
    public static final float DAMAGE = 32.0F;
    public static final double AIM_RANGE = 64.0D;
    public static final double SPAWN_HEIGHT = 12.0D;
    public static final double SPEED = 2.4D;
    /** Radius used for barrier and contact tests. */
    public static final double HIT_RADIUS = 1.5D;
    public static final double BLAST_RADIUS = 5.0D;

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private LivingEntity owner;
    private UUID ownerId;
    private Vec3 destination = Vec3.f_82478_;
    /**
     * Total ticks of life, windup included.
     */
    private int remainingLife = 80;
    private int windup = 10;

    public AnimalPathBirdEntity(EntityType<? extends AnimalPathBirdEntity> type, Level level) {
        super(type, level);
        // No gravity: every tick sets motion directly.
        this.m_20242_(true);
    }

    @Override protected void m_8097_() {}

    /** Bounding box enclosing every body part box of the bird. */
    @Override
    protected AABB m_142242_() {
        // Needs birdBoxes to return at least one box, since the first seeds the union.
        var boxes = ProjectileVisualBounds.birdBoxes(this);
        AABB box = boxes.get(0);
        for (AABB part : boxes) box = box.m_82367_(part);
        return box;
    }

    /**
     * Render-culling box grown by the blast radius.
     */
    @Override public AABB m_6921_() { return this.m_20191_().m_82400_(BLAST_RADIUS); }

    static Vec3 aimPoint(LivingEntity caster) {
        Vec3 start = caster.m_146892_();
        // The aim ray runs 64 blocks along the look vector from the eyes and is shortened to the
        // first solid block.
        Vec3 end = start.m_82549_(caster.m_20154_().m_82490_(AIM_RANGE));
        BlockHitResult blockHit = caster.m_9236_().m_45547_(new ClipContext(start, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        end = blockHit.m_82450_();
        // The nearest enemy found along that shortened segment replaces the block point.
        EntityHitResult entityHit = ProjectileUtil.m_37287_(caster, start, end,
                new AABB(start, end).m_82400_(1.0D),
                entity -> entity instanceof LivingEntity living && FireReleaseJutsus.enemy(caster, living),
                start.m_82557_(end));
        return entityHit == null ? end : entityHit.m_82450_();
    }

    static boolean summon(LivingEntity caster) {
        if (!(caster.m_9236_() instanceof ServerLevel level)) return false;
        Vec3 spawn = caster.m_20182_().m_82520_(0.0D, SPAWN_HEIGHT, 0.0D);
        // The spawn point must sit at least 1.5 blocks below the build limit.
        if (spawn.f_82480_ + 1.5D >= level.m_151558_()) return false;
        if (level.m_45547_(new ClipContext(caster.m_146892_(), spawn, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, caster)).m_6662_() != HitResult.Type.MISS) return false;
        Vec3 target = aimPoint(caster);
        AnimalPathBirdEntity bird = AbilitySummoning.create(caster, GaldeTra.ANIMAL_PATH_BIRD.get(), spawn);
        if (bird == null) return false;
        bird.configure(caster, target);
        // A bird spawned into colliding space is removed at once and the summon fails.
        if (!level.m_45756_(bird, bird.m_20191_())) { bird.m_146870_(); return false; }
        level.m_8767_(ParticleTypes.f_123759_, spawn.f_82479_, spawn.f_82480_, spawn.f_82481_,
                55, 2.0D, 1.0D, 2.0D, 0.08D);
        return true;
    }

    void configure(LivingEntity caster, Vec3 target) {
        owner = caster;
        ownerId = caster.m_20148_();
        destination = target;
        face(destination.m_82546_(m_20182_()));
        // Setting the same position rebuilds the bounding box after the facing change.
        m_146884_(m_20182_());
    }

    private void face(Vec3 direction) {
        // Heading +z gives yaw 0 and heading -x gives 90; pitch is positive pointing down, 90
        // straight down.
        float yaw = (float) Math.toDegrees(Math.atan2(-direction.f_82479_, direction.f_82481_));
        float pitch = (float) Math.toDegrees(Math.atan2(-direction.f_82480_,
                direction.m_165924_()));
        m_146922_(yaw);
        m_146926_(pitch);
    }

    /**
     * Point where the segment enters the box grown by {@code HIT_RADIUS}, the start
     * if it already lies inside, or null if the segment misses.
     */
    private static Vec3 contact(AABB box, Vec3 start, Vec3 end) {
        AABB expanded = box.m_82400_(HIT_RADIUS);
        if (expanded.m_82390_(start)) return start;
        return expanded.m_82371_(start, end).orElse(null);
    }

    private static Vec3 nearer(Vec3 start, Vec3 current, Vec3 candidate) {
        // Keeps whichever point is closer to start; a null candidate never wins.
        return candidate != null && (current == null || start.m_82557_(candidate) < start.m_82557_(current)) ? candidate : current;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!(m_9236_() instanceof ServerLevel level) || m_213877_()) return;
        // After a reload only the UUID is known, so the owner is looked up again.
        if (owner == null && ownerId != null && level.m_8791_(ownerId) instanceof LivingEntity living) owner = living;
        // Life is spent before the windup check, so the windup uses 10 of the 80 ticks.
        if (owner == null || !owner.m_6084_() || owner.m_9236_() != level || --remainingLife <= 0) { m_146870_(); return; }
        if (windup-- > 0) { m_20256_(Vec3.f_82478_); return; }

        Vec3 start = m_20182_();
        Vec3 toTarget = destination.m_82546_(start);
        // The step is capped at the remaining distance: 1 block away gives a 1-block step, never
        // an overshoot.
        Vec3 velocity = toTarget.m_82541_().m_82490_(Math.min(SPEED, toTarget.m_82553_()));
        face(velocity);
        Vec3 end = start.m_82549_(velocity);
        Vec3 blocked = RashomonBarrier.hit(level, start, end, HIT_RADIUS);
        for (AABB part : ProjectileVisualBounds.birdBoxes(this)) {
            Vec3 partStart = part.m_82399_();
            // Each part box sweeps from its centre with half its size as extents, hitting only
            // living enemies of the owner.
            HitResult partHit = AbilityCollision.sweep(level, this, partStart, partStart.m_82549_(velocity),
                    new Vec3(part.m_82362_() * 0.5D, part.m_82376_() * 0.5D, part.m_82385_() * 0.5D),
                    entity -> entity instanceof LivingEntity living && entity != owner
                            && FireReleaseJutsus.enemy(owner, living));
            if (partHit.m_6662_() != HitResult.Type.MISS) {
                double travel = velocity.m_82556_();
                // The part's hit offset is projected on the step and divided by its squared
                // length, clamped to 0..1; a 2.4 step hit 1.2 along gives 0.5, and the bird stops
                // at that fraction of its step.
                double progress = travel < 1.0E-12D ? 0.0D : Math.max(0.0D, Math.min(1.0D, partHit.m_82450_().m_82546_(partStart).m_82526_(velocity) / travel));
                blocked = nearer(start, blocked, start.m_82549_(velocity.m_82490_(progress)));
            }
        }
        m_20256_(velocity);
        m_146884_(blocked == null ? end : blocked);
        // Detonate on a hit or once the destination is within one step.
        if (blocked != null || toTarget.m_82556_() <= 5.76D) {
            detonate();
        } else level.m_8767_(ParticleTypes.f_123796_, m_20185_(), m_20186_(), m_20189_(), 3, 0.2D, 0.2D, 0.2D, 0.01D);
    }

    private void detonate() {
        if (!(m_9236_() instanceof ServerLevel level) || m_213877_()) return;
        Vec3 center = m_20182_();
        for (LivingEntity victim : level.m_6443_(LivingEntity.class, new AABB(center, center).m_82400_(BLAST_RADIUS),
                entity -> entity != owner && FireReleaseJutsus.enemy(owner, entity))) {
            // Victims must meet the true sphere, not just the cube, and any solid block between
            // centre and their eyes shields them.
            if (!AbilityCollision.intersectsSphere(victim.m_20191_(), center, BLAST_RADIUS)
                    || level.m_45547_(new ClipContext(center, victim.m_146892_(), ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, this)).m_6662_() != HitResult.Type.MISS) continue;
            if (victim.m_6469_(m_269291_().m_269104_(this, owner), DAMAGE)) {
                // The push is horizontal at 1.3 away from the centre plus 0.6 up, given only when
                // damage landed.
                Vec3 push = victim.m_20182_().m_82546_(center).m_82542_(1.0D, 0.0D, 1.0D).m_82541_().m_82490_(1.3D);
                victim.m_5997_(push.f_82479_, 0.6D, push.f_82481_);
                victim.f_19864_ = true;
            }
        }
        level.m_8767_(ParticleTypes.f_123812_, m_20185_(), m_20186_(), m_20189_(), 3, 1.0D, 1.0D, 1.0D, 0.0D);
        level.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), SoundEvents.f_11913_, SoundSource.PLAYERS, 3.0F, 0.75F);
        m_146870_();
    }

    /**
     * Not pushable and push ignored, so other entities cannot shove the bird off its path.
     */
    @Override public boolean m_6094_() { return false; }
    @Override public void m_5997_(double x, double y, double z) {}

    @Override
    protected void m_7380_(CompoundTag tag) {
        if (ownerId != null) tag.m_128362_("Owner", ownerId);
        tag.m_128347_("TargetX", destination.f_82479_); tag.m_128347_("TargetY", destination.f_82480_);
        tag.m_128347_("TargetZ", destination.f_82481_);
        tag.m_128405_("RemainingLife", remainingLife); tag.m_128405_("Windup", windup);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        ownerId = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
        owner = null;
        destination = new Vec3(tag.m_128459_("TargetX"), tag.m_128459_("TargetY"), tag.m_128459_("TargetZ"));
        // Missing life falls back to 80, but a missing windup reads as 0 and a missing target as
        // the origin.
        remainingLife = tag.m_128441_("RemainingLife") ? tag.m_128451_("RemainingLife") : 80;
        windup = tag.m_128451_("Windup");
        // Keep the bird free of gravity after loading.
        this.m_20242_(true);
    }

    /**
     * Forge spawn packet so clients create this modded entity.
     */
    @Override public Packet<ClientGamePacketListener> m_5654_() { return NetworkHooks.getEntitySpawningPacket(this); }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // One controller loops the flight animation with no transition ticks.
        controllers.add(new AnimationController<>(this, "flight", 0, state ->
                state.setAndContinue(RawAnimation.begin().thenLoop("animation.bird.flight"))));
    }

    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }
}
