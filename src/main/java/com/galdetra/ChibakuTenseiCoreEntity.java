/*
 * Runs a seal core that stands still while the server pulls nearby entities toward it for its
 * first BUILD_END_TICK ticks, pins those within SEAL_RADIUS at its center, and from tick
 * ENTITY_PULL_PHASE_TICKS on turns random terrain blocks into air and queues their landing ticks
 * in arrivals. Each landing raises the synced ABSORBED count. That count drives barrierRadius, the
 * targeting box and, once age reaches SEAL_TICK, a closed barrier. Static helpers let movement and
 * projectile code clip motion against closed shells or stop projectiles at them. Clients build
 * debris animations from the synced batch tag and ease the drawn radius toward barrierRadius.
 */
package com.galdetra;

import com.galdetra.mixin.ChibakuProjectileImpactInvoker;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.PartEntity;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The seal construct produced by Chibaku Tensei: it pulls nearby entities in,
 * absorbs surrounding terrain and closes into a spherical barrier.
 */
public class ChibakuTenseiCoreEntity extends LivingEntity {
    private static final double PULL_RADIUS = 48.0;
    private static final double PULL_STRENGTH = 0.18;
    private static final double SEAL_RADIUS = 13.5;
    private static final int TERRAIN_COLLECTION_RADIUS = 36;
    /**
     * These are milestones measured against age, not tickCount: terrain collection starts at 80,
     * pulling and collection stop at 480, and CLOSED is set from 528 on.
     */
    private static final int ENTITY_PULL_PHASE_TICKS = 80;
    private static final int BUILD_END_TICK = 480;
    private static final int SEAL_TICK = 528;
    /**
     * Set by the server once age reaches SEAL_TICK, and restored from the saved age on load;
     * isBarrierClosed reads it on both sides.
     */
    private static final EntityDataAccessor<Boolean> CLOSED =
            SynchedEntityData.m_135353_(ChibakuTenseiCoreEntity.class, EntityDataSerializers.f_135035_);
    public static final float MAX_HEALTH = 100f;
    /**
     * Counts blocks whose flight has ended; every change recomputes targetingRadius in m_7350_.
     */
    private static final EntityDataAccessor<Integer> ABSORBED =
            SynchedEntityData.m_135353_(ChibakuTenseiCoreEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Holds only the latest batch of at most four blocks; the client appends its entries each time
     * the tag changes.
     */
    private static final EntityDataAccessor<CompoundTag> DEBRIS_BATCH =
            SynchedEntityData.m_135353_(ChibakuTenseiCoreEntity.class, EntityDataSerializers.f_135042_);

    /**
     * started is level game time, so an entry expires once game time reaches started + duration.
     */
    public record Debris(BlockPos source, BlockState state, long started, int duration) {}

    private final List<Debris> debris = new ArrayList<>();
    /**
     * The age at which each absorbed block lands; the callers that add to it stop adding once it
     * holds 48 entries.
     */
    private final ArrayDeque<Integer> arrivals = new ArrayDeque<>();
    private int age;
    /**
     * Client-only values that meshRadius blends between for smooth rendering.
     */
    private float previousRadius, visualRadius;
    /**
     * Follows barrierRadius but is updated only when ABSORBED changes, so it stays 0 until the
     * first block lands.
     */
    private double targetingRadius;
    /**
     * projectileImpact is true only inside hitByProjectile; projectileDamaged then allows at most
     * one accepted hit.
     */
    private boolean projectileImpact, projectileDamaged;
    private UUID ownerUuid;
    /**
     * Ids of entities pinned at the center; an id is dropped when its entity is not found or can
     * no longer be pulled.
     */
    private final Set<UUID> sealedEntities = new HashSet<>();
    public List<Debris> debris() { return debris; }
    public int absorbedBlocks() { return f_19804_.m_135370_(ABSORBED); }
    public float meshRadius(float partial) { return Mth.m_14179_(partial, previousRadius, visualRadius); }

    public ChibakuTenseiCoreEntity(EntityType<? extends ChibakuTenseiCoreEntity> type, Level level) {
        super(type, level);
        m_20242_(true);
        // Starts at MAX_HEALTH; m_6667_, which receives the killing DamageSource, collapses the
        // structure.
        m_21153_(MAX_HEALTH);
    }

    public void setOwner(Entity owner) { ownerUuid = owner.m_20148_(); }

    @Override
    public void onAddedToWorld() {
        // Registers with the level's core lookup; the removal hook below undoes this before its
        // super call.
        super.onAddedToWorld();
        ((ChibakuCoreLookup) m_9236_()).galdetra$addCore(this);
    }

    @Override
    public void onRemovedFromWorld() {
        ((ChibakuCoreLookup) m_9236_()).galdetra$removeCore(this);
        super.onRemovedFromWorld();
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        f_19804_.m_135372_(CLOSED, false);
        f_19804_.m_135372_(ABSORBED, 0);
        f_19804_.m_135372_(DEBRIS_BATCH, new CompoundTag());
    }

    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        // On an ABSORBED change both sides refresh targetingRadius and then the bounding box, so
        // m_142242_ sees the new radius. On the client, a closed barrier snaps both radii so no
        // growth animation plays.
        super.m_7350_(key);
        if (ABSORBED.equals(key)) {
            targetingRadius = barrierRadius();
            m_20011_(m_142242_());
        }
        if (m_9236_().f_46443_ && (CLOSED.equals(key) || ABSORBED.equals(key)) && isBarrierClosed())
            previousRadius = visualRadius = barrierRadius();
        if (DEBRIS_BATCH.equals(key) && m_9236_().f_46443_) {
            CompoundTag batch = f_19804_.m_135370_(DEBRIS_BATCH);
            for (Tag entry : batch.m_128437_("Blocks", 10)) {
                CompoundTag tag = (CompoundTag) entry;
                long started = tag.m_128454_("Started");
                int duration = tag.m_128451_("Duration");
                // Example: started 1000 and duration 20 is kept at game time 1015 but skipped at
                // 1020. At most 64 debris entries are held.
                if (m_9236_().m_46467_() < started + duration && debris.size() < 64)
                    debris.add(new Debris(BlockPos.m_122022_(tag.m_128454_("Source")),
                            Block.m_49803_(tag.m_128451_("State")), started, duration));
            }
        }
    }

    /**
     * The targeting bounds grow only as real terrain has been absorbed.
     */
    @Override
    protected AABB m_142242_() {
        // The 0.35 minimum keeps the box from shrinking to nothing before any block lands. The
        // 0.35 raise matches the shell center used by every sphere test here.
        double radius = Math.max(0.35, targetingRadius);
        Vec3 center = m_20182_().m_82520_(0.0, 0.35, 0.0);
        return new AABB(center.f_82479_ - radius, center.f_82480_ - radius, center.f_82481_ - radius,
                center.f_82479_ + radius, center.f_82480_ + radius, center.f_82481_ + radius);
    }

    /** Whether the projectile's movement this tick crosses the targeting sphere. */
    public boolean projectileReachesShell(Projectile projectile) {
        // With no radius yet, projectiles are never filtered out.
        if (targetingRadius <= 0.0) return true;
        Vec3 offset = projectile.m_20182_().m_82546_(m_20182_().m_82520_(0.0, 0.35, 0.0));
        Vec3 movement = projectile.m_20184_();
        double quadA = movement.m_82556_();
        double quadB = offset.m_82526_(movement);
        // These are the coefficients of |offset + t*movement|^2 = r^2, with B halved, so a t in
        // 0..1 means the movement crosses the sphere this tick.
        double quadC = offset.m_82556_() - targetingRadius * targetingRadius;
        // A projectile that isn't moving can't cross anything.
        if (quadA < 1.0E-12) return false;
        double discriminant = quadB * quadB - quadA * quadC;
        if (discriminant < 0.0) return false;
        // A negative C means the start lies inside the sphere, so the exit root (+) is taken;
        // otherwise the entry root (-). Example: offset (5,0,0), movement (-2,0,0), r 3 gives A 4,
        // B -10, C 16, discriminant 36, t = (10-6)/4 = 1, so it reaches the shell at the end of
        // the tick.
        double t = (-quadB + ((quadC < 0.0) ? 1 : -1) * Math.sqrt(discriminant)) / quadA;
        return t >= 0.0 && t <= 1.0;
    }

    /** Enlarged render bounds so the mesh stays visible around the core. */
    @Override
    public AABB m_6921_() { return m_20191_().m_82400_(40.0); }
    /**
     * Renders within 256 blocks; the argument is a squared distance.
     */
    @Override public boolean m_6783_(double distance) { return distance < 256.0 * 256.0; }

    @Override
    public void m_8119_() {
        // While the owner's invasion is paused the whole tick is skipped, so age, pulling and
        // arrivals all freeze.
        if (m_9236_() instanceof ServerLevel pausedServer && ownerUuid != null
                && VillageInvasionEvents.isPaused(pausedServer.m_8791_(ownerUuid))) return;
        super.m_8119_();
        // Velocity is cleared every tick; along with the no-op move override, this keeps the core
        // fixed.
        m_20256_(Vec3.f_82478_);
        // Instead of overflowing, age drops back to 540, which is still past SEAL_TICK.
        age = age == Integer.MAX_VALUE ? SEAL_TICK + 12 : age + 1;

        // The client only eases its radius and prunes expired debris; all game logic below is
        // server-only.
        if (m_9236_().f_46443_) {
            previousRadius = visualRadius;
            float target = barrierRadius();
            visualRadius = Mth.m_14121_(visualRadius, target, 0.2f);
            debris.removeIf(block -> m_9236_().m_46467_() >= block.started() + block.duration());
            return;
        }

        ServerLevel serverLevel = (ServerLevel) m_9236_();
        int arrived = 0;
        // Several blocks can land on the same tick. The count is written only when at least one
        // has landed.
        Iterator<Integer> iterator = arrivals.iterator();
        while (iterator.hasNext())
            if (iterator.next() <= age) {
                iterator.remove();
                arrived++;
            }
        if (arrived > 0) f_19804_.m_135381_(ABSORBED, absorbedBlocks() + arrived);
        if (age >= SEAL_TICK) f_19804_.m_135381_(CLOSED, true);

        Vec3 center = m_20191_().m_82399_();
        // Iterates over a copy, because entries are removed inside the loop.
        for (UUID sealedUuid : new ArrayList<>(sealedEntities)) {
            Entity sealed = serverLevel.m_8791_(sealedUuid);
            if (sealed != null && canPull(sealed)) {
                // Entities are pinned only until the barrier closes; after that, barrier collision
                // keeps them in.
                if (!isBarrierClosed()) holdInsideSeal(sealed, center);
                // Once the build ends, and if any block was absorbed, each sealed living entity
                // takes 2 damage every 20 ticks from this core and its owner, if the owner is
                // loaded. The same game rule also gates terrain collection.
                if (age >= BUILD_END_TICK && absorbedBlocks() > 0 && age % 20 == 0
                        && serverLevel.m_46469_().m_46207_(GameRules.f_46132_)
                        && sealed instanceof LivingEntity living)
                    living.m_6469_(m_269291_().m_269104_(this,
                            ownerUuid == null ? null : serverLevel.m_8791_(ownerUuid)), 2.0F);
            } else sealedEntities.remove(sealedUuid);
        }

        // This is a cube 96 wide; its corners lie beyond PULL_RADIUS and are filtered by the
        // distance check below.
        AABB area = AABB.m_165882_(center, PULL_RADIUS * 2.0, PULL_RADIUS * 2.0, PULL_RADIUS * 2.0);
        Set<UUID> processedTargets = new HashSet<>();
        // After BUILD_END_TICK the list is empty, so no new entities are captured.
        for (Entity captured : age < BUILD_END_TICK ? m_9236_().m_6249_(this, area, this::canPull)
                : List.<Entity>of()) {
            Entity target = sealTarget(captured);
            // processedTargets stops a multipart entity from being handled once for each part.
            if (!processedTargets.add(target.m_20148_()) || sealedEntities.contains(target.m_20148_())) continue;
            Vec3 offset = center.m_82546_(target.m_20191_().m_82399_());
            double distance = offset.m_82553_();
            if (distance > PULL_RADIUS) continue;
            // Entities within 13.5 are sealed for good and no longer handled by this loop.
            if (distance <= SEAL_RADIUS) {
                sealedEntities.add(target.m_20148_());
                holdInsideSeal(target, center);
                continue;
            }
            // The pull shrinks from 0.18 near the seal edge to 0.081 at 48. Example: at distance
            // 24 the falloff is 0.5, giving 0.18*(0.45+0.275) = 0.1305 added to 92% of the current
            // velocity.
            double falloff = 1.0 - distance / PULL_RADIUS;
            Vec3 pull = offset.m_82541_().m_82490_(PULL_STRENGTH * (0.45 + falloff * 0.55));
            target.m_20256_(target.m_20184_().m_82490_(0.92).m_82549_(pull));
            target.f_19864_ = true;
        }

        // Runs every fourth tick from 80 to 479, which makes 100 calls of up to four blocks each.
        if (age >= ENTITY_PULL_PHASE_TICKS && age < BUILD_END_TICK && age % 4 == 0)
            collectTerrain(serverLevel);
        if (age % 4 == 0)
            serverLevel.m_8767_(ParticleTypes.f_123789_, m_20185_(), m_20186_(), m_20189_(), 4,
                    0.8, 0.8, 0.8, 0.08);
        // Uses the entity's tick counter instead of age, so the sound stays on its own 30-tick
        // rhythm.
        if (f_19797_ % 30 == 0)
            m_9236_().m_5594_(null, m_20183_(), SoundEvents.f_12286_, SoundSource.PLAYERS, 0.8f, 0.45f);
    }

    /**
     * A core with no absorbed blocks never counts as closed, even after SEAL_TICK.
     */
    public boolean isBarrierClosed() { return f_19804_.m_135370_(CLOSED) && barrierRadius() > 0.0f && !m_213877_(); }
    public float barrierRadius() {
        // Example: 0 blocks gives 0, 160 gives 1.5 + 14.5*0.5 = 8.75, and 320 or more caps at 16.
        return absorbedBlocks() == 0 ? 0.0f : 1.5f + 14.5f * Math.min(1.0f, absorbedBlocks() / 320.0f);
    }

    /** Clips an entity's movement against every closed barrier. */
    public static Vec3 collideWithBarriers(Entity entity, Vec3 movement) {
        // Cores, spectators and near-zero motion pass through unchanged.
        if (entity instanceof ChibakuTenseiCoreEntity || entity.m_5833_() || movement.m_82556_() < 1.0E-12) return movement;
        AABB bounds = entity.m_20191_();
        AABB area = bounds.m_82369_(movement).m_82400_(18.0);
        Vec3 result = movement;
        // Each closed core within 18 blocks of the swept box clips the result left by the cores
        // before it.
        for (ChibakuTenseiCoreEntity core : entity.m_9236_().m_6443_(ChibakuTenseiCoreEntity.class, area,
                ChibakuTenseiCoreEntity::isBarrierClosed)) {
            // The padding is half the diagonal of the entity's box. Example: a 0.6 by 1.8 by 0.6
            // box gives sqrt(3.96)/2, about 0.995.
            double padding = Math.sqrt(bounds.m_82362_() * bounds.m_82362_()
                    + bounds.m_82376_() * bounds.m_82376_()
                    + bounds.m_82385_() * bounds.m_82385_()) * 0.5;
            Vec3 offset = bounds.m_82399_().m_82546_(core.m_20182_().m_82520_(0.0, 0.35, 0.0));
            double distance = offset.m_82553_();
            boolean inside = distance < core.barrierRadius();
            // An entity whose center is inside meets a wall shrunk by the padding; one outside
            // meets a wall grown by it.
            double radius = inside ? Math.max(0.01, core.barrierRadius() - padding)
                    : core.barrierRadius() + padding;
            double quadA = result.m_82556_();
            double quadB = offset.m_82526_(result);
            double quadC = offset.m_82556_() - radius * radius;
            // Once an earlier core has zeroed the motion, no later core can change it.
            if (quadA < 1.0E-12) break;
            // If the entity already lies past its padded wall, motion that heads further past it
            // (B against the sphere side) is cancelled; otherwise it is left alone.
            if ((inside && quadC >= 0.0) || (!inside && quadC <= 0.0)) {
                if ((inside && quadB >= 0.0) || (!inside && quadB <= 0.0)) result = Vec3.f_82478_;
                continue;
            }
            double discriminant = quadB * quadB - quadA * quadC;
            if (discriminant < 0.0) continue;
            // Inside takes the exit root and outside the entry root. The motion is then scaled to
            // stop just short of contact.
            double t = (-quadB + ((inside) ? 1 : -1) * Math.sqrt(discriminant)) / quadA;
            if (t >= 0.0 && t < 1.0) result = result.m_82490_(Math.max(0.0, t - 1.0E-5));
        }
        return result;
    }

    private static void holdInsideSeal(Entity entity, Vec3 center) {
        // Places the entity's vertical middle on the center, teleporting only when it is more than
        // 0.2 blocks away (0.04 squared).
        double targetY = center.f_82480_ - entity.m_20206_() * 0.5;
        if (entity.m_20182_().m_82557_(new Vec3(center.f_82479_, targetY, center.f_82481_)) > 0.04)
            entity.m_6021_(center.f_82479_, targetY, center.f_82481_);
        entity.m_20256_(Vec3.f_82478_);
        entity.f_19789_ = 0.0F;
        entity.f_19864_ = true;
        // The 10-tick, amplifier-10 effect is reapplied only when it is missing or has 5 ticks or
        // fewer left.
        if (entity instanceof LivingEntity living && (living.m_21124_(MobEffects.f_19597_) == null
                || living.m_21124_(MobEffects.f_19597_).m_19557_() <= 5))
            living.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 10, 10, false, false));
    }
    private boolean canPull(Entity entity) {
        Entity target = sealTarget(entity);
        // Checks run on the parent of a part. The owner can only be resolved on a server level, so
        // blocksNinjutsu gets null elsewhere.
        return target.m_6084_() && (!(target instanceof LivingEntity living)
                || !TenTailsMadaraEntity.blocksNinjutsu(living,
                m_9236_() instanceof ServerLevel server && ownerUuid != null
                && server.m_8791_(ownerUuid) instanceof LivingEntity owner ? owner : null))
                && !target.m_20148_().equals(ownerUuid)
                && !(target instanceof Player player && player.m_5833_())
                && !target.m_6095_().equals(GaldeTra.CHIBAKU_TENSEI_CORE.get());
    }

    private static Entity sealTarget(Entity entity) {
        // A part resolves to its parent, so multipart entities are pulled and sealed as a whole.
        return entity instanceof PartEntity<?> part ? part.getParent() : entity;
    }

    private void collectTerrain(ServerLevel level) {
        if (!level.m_46469_().m_46207_(GameRules.f_46132_) || arrivals.size() >= 48) return;
        ListTag blocks = new ListTag();
        BlockPos center = m_20183_();
        // Makes up to 64 random tries per call and stops at 4 blocks or 48 pending arrivals.
        // Offsets run from -36 to 36 on each axis.
        for (int attempt = 0; attempt < 64 && blocks.size() < 4 && arrivals.size() < 48; attempt++) {
            BlockPos source = center.m_7918_(f_19796_.m_188503_(TERRAIN_COLLECTION_RADIUS * 2 + 1) - TERRAIN_COLLECTION_RADIUS,
                    f_19796_.m_188503_(TERRAIN_COLLECTION_RADIUS * 2 + 1) - TERRAIN_COLLECTION_RADIUS,
                    f_19796_.m_188503_(TERRAIN_COLLECTION_RADIUS * 2 + 1) - TERRAIN_COLLECTION_RADIUS);
            // Skips anything within 19 blocks (squared distance 361), so terrain is taken only
            // from outside the seal zone.
            if (source.m_123331_(center) <= 361.0 || !level.m_46739_(source) || !level.m_46805_(source))
                continue;
            absorbTerrain(level, source, blocks);
        }
        // Each non-empty batch replaces the previous synced tag; an empty call leaves the last
        // batch in place.
        if (!blocks.isEmpty()) {
            CompoundTag batch = new CompoundTag();
            batch.m_128365_("Blocks", blocks);
            f_19804_.m_135381_(DEBRIS_BATCH, batch);
        }
    }

    /**
     * Converts one real terrain block into a replicated floating-rock animation.
     * Air, tagged blocks, liquids, block entities, unbreakable blocks and blocks
     * without a full collision shape are rejected.
     */
    boolean absorbTerrain(ServerLevel level, BlockPos source, ListTag batch) {
        // Repeats the guards so that callers other than collectTerrain keep the same 48-arrival
        // limit.
        if (!level.m_46469_().m_46207_(GameRules.f_46132_) || arrivals.size() >= 48
                || !level.m_46739_(source) || !level.m_46805_(source)) return false;
        BlockState state = level.m_8055_(source);
        if (!isMovableTerrain(level, source, state)
                || !level.m_7731_(source, Blocks.f_50016_.m_49966_(), 3)) return false;
        // Flight time is distance / 1.2, rounded up and clamped to 16..48. Example: 24 blocks
        // gives 20 ticks, while 60 blocks gives 50, which is clamped to 48.
        int duration = Mth.m_14045_((int) Math.ceil(Math.sqrt(source.m_123331_(m_20183_())) / 1.2), 16, 48);
        arrivals.add(age + duration);
        CompoundTag tag = new CompoundTag();
        // Source is packed into a long and the state into its numeric id; the client decodes both
        // in m_7350_.
        tag.m_128356_("Source", source.m_121878_());
        tag.m_128405_("State", Block.m_49956_(state));
        tag.m_128356_("Started", level.m_46467_());
        tag.m_128405_("Duration", duration);
        batch.add(tag);
        return true;
    }

    private static boolean isMovableTerrain(ServerLevel level, BlockPos position, BlockState state) {
        return !state.m_60795_() && !state.m_204336_(BlockTags.f_13035_)
                && state.m_60819_().m_76178_() && !state.m_155947_()
                && state.m_60800_(level, position) >= 0.0F
                && state.m_60838_(level, position);
    }

    /**
     * Bursts the shell into debris particles, clears pending state and removes
     * the core.
     */
    public void collapseStructure(ServerLevel level) {
        // A second call after removal does nothing, so the burst and sound play only once.
        if (m_213877_()) return;
        double radius = barrierRadius();
        // Places 96 points evenly over the sphere: y steps from near 1 to near -1, and the angle
        // advances by the golden angle. With radius 0 no points are placed.
        for (int i = 0; i < 96 && radius > 0.0; i++) {
            double y = 1.0 - 2.0 * (i + 0.5) / 96.0;
            double angle = i * 2.399963229728653;
            double ring = Math.sqrt(1.0 - y * y);
            level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_,
                    Blocks.f_50652_.m_49966_()), m_20185_() + radius * ring * Math.cos(angle),
                    m_20186_() + 0.35 + radius * y,
                    m_20189_() + radius * ring * Math.sin(angle), 3, 0.25, 0.25, 0.25, 0.15);
        }
        level.m_8767_(ParticleTypes.f_123813_, m_20185_(), m_20186_(), m_20189_(), 20, 3.0, 3.0, 3.0, 0.08);
        level.m_5594_(null, m_20183_(), SoundEvents.f_11913_, SoundSource.BLOCKS, 2.0f, 0.65f);
        // Pending state is cleared before m_146870_ so nothing lingers.
        arrivals.clear();
        debris.clear();
        sealedEntities.clear();
        m_146870_();
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        float savedHealth = tag.m_128441_("CoreHealth") ? tag.m_128457_("CoreHealth") : MAX_HEALTH;
        // Non-finite saved health falls back to MAX_HEALTH, and finite values are clamped to
        // 0..MAX_HEALTH.
        m_21153_(Float.isFinite(savedHealth) ? Mth.m_14036_(savedHealth, 0.0f, MAX_HEALTH) : MAX_HEALTH);
        ownerUuid = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
        age = Math.max(0, tag.m_128451_("MeshAge"));
        // CLOSED comes from the saved age, not from its own saved value.
        f_19804_.m_135381_(CLOSED, age >= SEAL_TICK);
        sealedEntities.clear();
        for (Tag entry : tag.m_128437_("SealedEntities", 10)) {
            CompoundTag sealed = (CompoundTag) entry;
            if (sealed.m_128403_("Id")) sealedEntities.add(sealed.m_128342_("Id"));
        }
        // Landing ticks are not saved, so up to 48 pending blocks count as landed right away after
        // a load.
        f_19804_.m_135381_(ABSORBED, Math.max(0, tag.m_128451_("AbsorbedBlocks"))
                + Math.max(0, Math.min(48, tag.m_128451_("PendingBlocks"))));
        arrivals.clear();
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128350_("CoreHealth", coreHealth());
        if (ownerUuid != null) tag.m_128362_("Owner", ownerUuid);
        tag.m_128405_("MeshAge", age);
        ListTag sealed = new ListTag();
        for (UUID id : sealedEntities) {
            CompoundTag entry = new CompoundTag();
            entry.m_128362_("Id", id);
            sealed.add(entry);
        }
        tag.m_128365_("SealedEntities", sealed);
        tag.m_128405_("AbsorbedBlocks", absorbedBlocks());
        // Only the number of pending arrivals is stored; the load path folds it into
        // AbsorbedBlocks.
        tag.m_128405_("PendingBlocks", arrivals.size());
    }

    @Override public boolean m_6087_() { return !m_213877_(); }
    /** Accepts only combat damage, and at most one hit per intercepted projectile impact. */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (m_213877_() || m_6673_(source) || !Float.isFinite(amount) || amount <= 0.0F
                || !isCombatDamage(source) || projectileImpact && projectileDamaged) return false;
        // f_19802_ is reset before every accepted source reaches the super call.
        f_19802_ = 0;
        boolean accepted = super.m_6469_(source, amount);
        // The flag is set only after an accepted hit, so a refused first hit doesn't block a later
        // one from the same impact.
        if (accepted && projectileImpact) projectileDamaged = true;
        return accepted;
    }

    public float coreHealth() { return m_21223_(); }

    @Override
    public void m_6667_(DamageSource source) {
        // Any death on the server goes through collapseStructure, which removes the core.
        if (m_9236_() instanceof ServerLevel server) collapseStructure(server);
    }
    /**
     * The core has no equipment, accepts no effects and ignores the calls that take movement or
     * push vectors.
     */
    @Override public Iterable<ItemStack> m_6168_() { return List.of(); }
    @Override public ItemStack m_6844_(EquipmentSlot slot) { return ItemStack.f_41583_; }
    @Override public void m_8061_(EquipmentSlot slot, ItemStack stack) {}
    @Override public HumanoidArm m_5737_() { return HumanoidArm.RIGHT; }
    @Override public boolean m_6094_() { return false; }
    @Override public boolean m_7301_(MobEffectInstance effect) { return false; }
    @Override public void m_147240_(double strength, double x, double z) {}
    @Override public void m_6478_(MoverType type, Vec3 movement) {}
    @Override public void m_5997_(double x, double y, double z) {}

    /**
     * Runs the projectile's own impact handling against this core through
     * {@link ChibakuProjectileImpactInvoker}, then discards the projectile.
     */
    public void hitByProjectile(Projectile projectile) {
        // The flags are reset in finally, so the projectile is discarded and the flag cleared even
        // if the impact throws.
        projectileImpact = true;
        projectileDamaged = false;
        try {
            ((ChibakuProjectileImpactInvoker) projectile)
                    .galdetra$impact(new EntityHitResult(this, projectile.m_20182_()));
        } finally {
            projectileImpact = false;
            projectile.m_146870_();
        }
    }

    /**
     * Intercepts a projectile at the nearest closed shell its movement crosses
     * this tick, unless terrain is hit first.
     */
    public static boolean interceptProjectile(Entity entity) {
        // Returns true only when the projectile was moved onto a shell and its impact was run
        // there.
        if (!(entity instanceof Projectile) || entity.m_213877_()) return false;
        Vec3 from = entity.m_20191_().m_82399_();
        Vec3 movement = entity.m_20184_();
        double quadA = movement.m_82556_();
        if (quadA < 1.0E-12) return false;
        ChibakuTenseiCoreEntity nearest = null;
        double nearestT = Double.POSITIVE_INFINITY;
        // Picks the smallest t among closed cores near the swept path, using the same root choice
        // as projectileReachesShell.
        for (ChibakuTenseiCoreEntity core : entity.m_9236_().m_6443_(ChibakuTenseiCoreEntity.class,
                entity.m_20191_().m_82369_(movement).m_82400_(18.0),
                ChibakuTenseiCoreEntity::isBarrierClosed)) {
            Vec3 offset = from.m_82546_(core.m_20182_().m_82520_(0.0, 0.35, 0.0));
            double radius = core.barrierRadius();
            double quadB = offset.m_82526_(movement);
            double quadC = offset.m_82556_() - radius * radius;
            double discriminant = quadB * quadB - quadA * quadC;
            if (discriminant < 0.0) continue;
            double t = (-quadB + ((quadC < 0.0) ? 1 : -1) * Math.sqrt(discriminant)) / quadA;
            if (t >= 0.0 && t <= 1.0 && t < nearestT) {
                nearest = core;
                nearestT = t;
            }
        }
        if (nearest == null) return false;
        BlockHitResult terrain = entity.m_9236_().m_45547_(new ClipContext(from, from.m_82549_(movement),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
        // quadA*t^2 is the squared distance to the shell hit, so terrain wins whenever it lies
        // strictly closer.
        if (terrain.m_6662_() != HitResult.Type.MISS
                && terrain.m_82450_().m_82557_(from) < quadA * nearestT * nearestT) return false;
        ((Projectile) entity).m_146884_(from.m_82549_(movement.m_82490_(nearestT)));
        nearest.hitByProjectile((Projectile) entity);
        return true;
    }

    /** Identifies this mod's projectiles, excluding kunai and shuriken. */
    public static boolean isJutsuProjectile(Entity entity) {
        if (!(entity instanceof Projectile) || entity instanceof FlyingRaijinKunaiEntity
                || entity instanceof ShurikenEntity) return false;
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        // Only entity types registered under the galdetra namespace count.
        return id != null && id.m_135827_().equals("galdetra");
    }

    private static boolean isCombatDamage(DamageSource source) {
        // Any attacker or direct entity counts, and so does the one tag or any of the three listed
        // damage types.
        return source.m_7639_() != null || source.m_7640_() != null
                || source.m_269533_(DamageTypeTags.f_268415_)
                || source.m_276093_(DamageTypes.f_268515_)
                || source.m_276093_(DamageTypes.f_268530_)
                || source.m_276093_(DamageTypes.f_268482_);
    }
}
