// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.Entity, as the mod uses it. Not the real class.
// Keeps position, old position, motion, rotations, box and dimensions, level, id, UUID, tags, persistent data,
// passengers and vehicle, and removal; tick moves by motion. Runtime (SRG) names as the mod calls them.
package net.minecraft.world.entity;

import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity implements net.minecraftforge.common.capabilities.ICapabilityProvider {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    public interface MoveFunction { void m_20372_(Entity entity, double x, double y, double z); }
    public enum RemovalReason {
        KILLED(true, false), DISCARDED(true, false), UNLOADED_TO_CHUNK(false, true), UNLOADED_WITH_PLAYER(false, false), CHANGED_DIMENSION(false, false);
        private final boolean destroy, save;
        RemovalReason(boolean destroy, boolean save) { this.destroy = destroy; this.save = save; }
        public boolean m_146965_() { return destroy; }
        public boolean m_146966_() { return save; }
    }

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID f_19820_ = UUID.randomUUID();
    private double x, y, z;
    public double f_19854_, f_19855_, f_19856_; // xo, yo, zo
    private float yRot, xRot;
    public float f_19859_, f_19860_; // yRotO, xRotO
    private Vec3 deltaMovement;
    private AABB bb;
    private EntityDimensions dimensions;
    private float eyeHeight;
    private Pose pose = Pose.STANDING;
    private RemovalReason removalReason;
    private final Set<String> tags = new HashSet<>();
    private CompoundTag persistentData;
    private final List<Entity> passengers = new ArrayList<>();
    private Entity vehicle;
    private boolean onGround, noGravity, invulnerable, silent, invisible, glowing, sprinting, shiftKey, swimming, customNameVisible;
    private Component customName;
    private int remainingFireTicks, ticksFrozen, airSupply = 300;
    private boolean addedToWorld;
    private float maxUpStep;
    public int f_19797_; // tickCount
    public int tickCount; // the same count under its readable name, synced each tick
    protected final SynchedEntityData f_19804_; // entityData
    public boolean f_19864_; // hurtMarked
    public float f_19789_; // fallDistance
    protected final RandomSource f_19796_ = RandomSource.m_216327_(); // random
    public boolean f_19794_; // noPhysics
    public int f_19802_; // invulnerableTime
    public boolean f_19812_; // hasImpulse
    public boolean f_19862_, f_19863_; // horizontalCollision, verticalCollision
    protected boolean f_19798_; // wasTouchingWater

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type == null ? EntityDimensions.m_20395_(0.6F, 1.8F) : type.m_20680_();
        this.deltaMovement = Vec3.f_82478_;
        this.f_19804_ = new SynchedEntityData(this);
        this.m_8097_();
        this.m_6034_(0, 0, 0);
        this.eyeHeight = this.m_6431_(Pose.STANDING, this.dimensions);
    }

    protected abstract void m_8097_();
    protected abstract void m_7378_(CompoundTag tag);
    protected abstract void m_7380_(CompoundTag tag);
    public void m_7350_(EntityDataAccessor<?> accessor) {}
    public SynchedEntityData m_20088_() { return f_19804_; }

    // level and identity
    public Level m_9236_() { return level; }
    public Level level() { return level; }
    protected void m_284535_(Level level) { this.level = level; }
    /** The stand-in's client draws the server's entity itself as its copy: while drawn it stands in the client's level, as the copy does (returns the level it left). */
    public Level drawnIn(Level level) { Level was = this.level; this.level = level; return was; }
    public EntityType<?> m_6095_() { return type; }
    public int m_19879_() { return id; }
    public int getId() { return id; }
    public void m_20234_(int id) { this.id = id; }
    public UUID m_20148_() { return f_19820_; }
    public UUID getUUID() { return f_19820_; }
    public void m_20084_(UUID uuid) { this.f_19820_ = uuid; }
    public String m_20149_() { return f_19820_.toString(); }
    public String m_6302_() { return m_20149_(); }
    public RandomSource m_217043_() { return f_19796_; }
    public RandomSource getRandom() { return f_19796_; }
    public void m_213846_(Component message) {}
    public void sendSystemMessage(Component message) { m_213846_(message); }
    public net.minecraft.server.MinecraftServer m_20194_() { return level == null ? null : level.m_7654_(); }
    public DamageSources m_269291_() { return level.m_269111_(); }
    public DamageSources damageSources() { return m_269291_(); }
    public CompoundTag getPersistentData() { if (persistentData == null) persistentData = new CompoundTag(); return persistentData; }
    public Set<String> m_19880_() { return tags; }
    public Set<String> getTags() { return tags; }
    public boolean m_20049_(String tag) { return tags.size() < 1024 && tags.add(tag); }
    public boolean m_20137_(String tag) { return tags.remove(tag); }
    public boolean addTag(String tag) { return m_20049_(tag); }
    public boolean removeTag(String tag) { return m_20137_(tag); }

    // position
    public double m_20185_() { return x; }
    public double m_20186_() { return y; }
    public double m_20189_() { return z; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public double m_20188_() { return y + eyeHeight; }
    public double m_20227_(double scale) { return y + dimensions.f_20378_ * scale; }
    public double m_20208_(double scale) { return x + dimensions.f_20377_ * (2.0 * f_19796_.m_188500_() - 1.0) * scale; }
    public double m_20187_() { return m_20227_(f_19796_.m_188500_()); }
    public double m_20262_(double scale) { return z + dimensions.f_20377_ * (2.0 * f_19796_.m_188500_() - 1.0) * scale; }
    public int m_146903_() { return (int) Math.floor(x); }
    public int m_146904_() { return (int) Math.floor(y); }
    public int m_146907_() { return (int) Math.floor(z); }
    public Vec3 m_20182_() { return new Vec3(x, y, z); }
    public Vec3 position() { return m_20182_(); }
    public BlockPos m_20183_() { return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)); }
    public BlockPos blockPosition() { return m_20183_(); }
    public Vec3 m_146892_() { return new Vec3(x, y + eyeHeight, z); }
    public Vec3 getEyePosition() { return m_146892_(); }
    public Vec3 m_20299_(float partial) { return new Vec3(f_19854_ + (x - f_19854_) * partial, f_19855_ + (y - f_19855_) * partial + eyeHeight, f_19856_ + (z - f_19856_) * partial); }
    public Vec3 m_20318_(float partial) { return new Vec3(f_19854_ + (x - f_19854_) * partial, f_19855_ + (y - f_19855_) * partial, f_19856_ + (z - f_19856_) * partial); }
    public void m_20343_(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    public void m_6034_(double x, double y, double z) { m_20343_(x, y, z); this.bb = m_142242_(); }
    public void m_146884_(Vec3 pos) { m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_); }
    public void setPos(Vec3 pos) { m_146884_(pos); }
    public void m_6021_(double x, double y, double z) { m_7678_(x, y, z, yRot, xRot); }
    public void m_20324_(double x, double y, double z) { m_6021_(x, y, z); }
    public void m_7678_(double x, double y, double z, float yRot, float xRot) {
        m_6034_(x, y, z); f_19854_ = x; f_19855_ = y; f_19856_ = z;
        m_146922_(yRot); m_146926_(xRot); f_19859_ = yRot; f_19860_ = xRot;
    }
    public void m_20219_(Vec3 pos) { m_7678_(pos.f_82479_, pos.f_82480_, pos.f_82481_, yRot, xRot); }
    public void m_20035_(BlockPos pos, float yRot, float xRot) { m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, yRot, xRot); }
    public void m_6453_(double x, double y, double z, float yRot, float xRot, int steps, boolean teleport) { m_6034_(x, y, z); m_146922_(yRot); m_146926_(xRot); }

    // rotation and look
    public float m_146908_() { return yRot; }
    public float m_146909_() { return xRot; }
    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public void m_146922_(float yRot) { if (Float.isFinite(yRot)) this.yRot = yRot; }
    /**
     * The pitch is clamped to ±90 on every set here; the game's setter keeps any finite value and
     * clamps only in the calls that move or turn the entity.
     */
    public void m_146926_(float xRot) { if (Float.isFinite(xRot)) this.xRot = Math.max(-90F, Math.min(90F, xRot)); }
    public float m_6080_() { return 0.0F; }
    public void m_5616_(float yHeadRot) {}
    public void m_5618_(float yBodyRot) {}
    public float m_5675_(float partial) { return partial == 1.0F ? yRot : f_19859_ + (yRot - f_19859_) * partial; }
    public Vec3 m_20154_() { return m_20252_(1.0F); }
    public Vec3 getLookAngle() { return m_20154_(); }
    /**
     * The partial tick is ignored here, so the view uses the current rotation; the game
     * interpolates from the previous rotation.
     */
    public Vec3 m_20252_(float partial) { return m_20171_(xRot, yRot); }
    protected final Vec3 m_20171_(float xRot, float yRot) {
        double p = xRot * (Math.PI / 180.0), w = -yRot * (Math.PI / 180.0);
        double cw = Math.cos(w), sw = Math.sin(w), cp = Math.cos(p), sp = Math.sin(p);
        return new Vec3(sw * cp, -sp, cw * cp);
    }
    public net.minecraft.core.Direction m_6350_() { return net.minecraft.core.Direction.m_122364_(yRot); }
    public net.minecraft.core.Direction getDirection() { return m_6350_(); }

    // motion
    public Vec3 m_20184_() { return deltaMovement; }
    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void m_20256_(Vec3 motion) { this.deltaMovement = motion; }
    public void setDeltaMovement(Vec3 motion) { m_20256_(motion); }
    public void m_20334_(double x, double y, double z) { m_20256_(new Vec3(x, y, z)); }
    public void m_19920_(float speed, Vec3 input) {
        double len = input.m_82556_();
        if (len < 1.0E-7) return;
        Vec3 v = (len > 1.0 ? input.m_82541_() : input).m_82490_(speed);
        double s = Math.sin(yRot * (Math.PI / 180.0)), c = Math.cos(yRot * (Math.PI / 180.0));
        m_20256_(deltaMovement.m_82520_(v.f_82479_ * c - v.f_82481_ * s, v.f_82480_, v.f_82481_ * c + v.f_82479_ * s));
    }
    public void m_5997_(double x, double y, double z) { m_20256_(deltaMovement.m_82520_(x, y, z)); f_19812_ = true; }
    public void m_246865_(Vec3 v) { m_5997_(v.f_82479_, v.f_82480_, v.f_82481_); }
    /** Moves by movement, stopped by the level's block collision shapes unless noPhysics; updates the ground and collision flags. */
    public void m_6478_(MoverType type, Vec3 movement) {
        if (f_19794_) { m_6034_(x + movement.f_82479_, y + movement.f_82480_, z + movement.f_82481_); return; }
        // There is no step-up by m_274421_, no edge stop while sneaking, no block speed factor and
        // no world border here; the game applies all of these around the collision.
        Vec3 moved = m_20272_(movement);
        if (moved.m_82556_() > 1.0E-7) m_6034_(x + moved.f_82479_, y + moved.f_82480_, z + moved.f_82481_);
        boolean hx = movement.f_82479_ != moved.f_82479_, hz = movement.f_82481_ != moved.f_82481_;
        f_19862_ = hx || hz;
        f_19863_ = movement.f_82480_ != moved.f_82480_;
        m_6853_(f_19863_ && movement.f_82480_ < 0.0);
        // Landing calls m_142535_ directly here; the game goes through the landed-on block's
        // fallOn, so blocks that soften a fall, such as hay bales, have no effect.
        if (m_20096_()) { if (f_19789_ > 0.0F) { m_142535_(f_19789_, 1.0F, m_269291_().m_269318_()); f_19789_ = 0.0F; } }
        else if (moved.f_82480_ < 0.0) f_19789_ -= (float) moved.f_82480_;
        // Only the step sound is played here; the game also calls the block's stepOn, which for
        // example lets magma blocks burn.
        if (m_20096_() && moved.m_165925_() > 1.0E-7) m_7355_(m_20183_().m_7495_(), level.m_8055_(m_20183_().m_7495_()));
        // A vertical hit zeroes the Y motion here; in the game the block below decides through
        // updateEntityAfterFallOn, so slime blocks and beds bounce.
        if (hx || hz || f_19863_) m_20334_(hx ? 0.0 : deltaMovement.f_82479_, f_19863_ ? 0.0 : deltaMovement.f_82480_, hz ? 0.0 : deltaMovement.f_82481_);
        m_20101_();
    }
    /** checkInsideBlocks: each block the box lies in hears the entity (its entityInside), as after every move in the game. */
    protected void m_20101_() {
        for (int bx = (int) Math.floor(bb.f_82288_ + 1.0E-7); bx <= (int) Math.floor(bb.f_82291_ - 1.0E-7); bx++)
            for (int by = (int) Math.floor(bb.f_82289_ + 1.0E-7); by <= (int) Math.floor(bb.f_82292_ - 1.0E-7); by++)
                for (int bz = (int) Math.floor(bb.f_82290_ + 1.0E-7); bz <= (int) Math.floor(bb.f_82293_ - 1.0E-7); bz++) {
                    BlockPos pos = new BlockPos(bx, by, bz);
                    var state = level.m_8055_(pos);
                    state.m_60734_().m_7892_(state, level, pos, this);
                    if (m_213877_()) return;
                }
    }
    /** collide: the part of movement that the level's collision shapes let this entity's box make. */
    private Vec3 m_20272_(Vec3 movement) {
        return movement.m_82556_() == 0.0 ? movement : m_198894_(this, movement, bb, level, level.m_186434_(this, bb.m_82369_(movement)));
    }
    /** playStepSound: a step on the block below (sounds play nothing here). */
    protected void m_7355_(BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {}
    /** teleportTo: to a position in this level, or in another through changeDimension. */
    public boolean m_264318_(ServerLevel to, double x, double y, double z, java.util.Set<RelativeMovement> relative, float yRot, float xRot) {
        if (to == level) { m_7678_(x, y, z, yRot, xRot); return true; }
        return changeDimension(to, new net.minecraftforge.common.util.ITeleporter() {
            @Override public net.minecraft.world.level.portal.PortalInfo getPortalInfo(Entity entity, ServerLevel destination, java.util.function.Function<ServerLevel, net.minecraft.world.level.portal.PortalInfo> fallback) {
                return new net.minecraft.world.level.portal.PortalInfo(new Vec3(x, y, z), Vec3.f_82478_, yRot, xRot);
            }
        }) != null;
    }
    public void m_7618_(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor anchor, Vec3 target) {
        Vec3 from = anchor.m_90377_(this);
        double dx = target.f_82479_ - from.f_82479_, dy = target.f_82480_ - from.f_82480_, dz = target.f_82481_ - from.f_82481_;
        m_146926_((float) -(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)) * (180.0 / Math.PI)));
        // Yaw is not wrapped here: a target toward −x and −z gives atan2 −135 and so −225, where
        // the game wraps it to 135.
        m_146922_((float) (Math.atan2(dz, dx) * (180.0 / Math.PI)) - 90.0F);
        m_5616_(yRot); f_19860_ = xRot; f_19859_ = yRot;
    }
    public boolean m_217006_(double dx, double dy, double dz) { AABB box = bb.m_82386_(dx, dy, dz); return level.m_45756_(this, box) && !level.m_46855_(box); }
    /** The part of movement that the given shapes' boxes let the box make, axis by axis (Y, then X, then Z). */
    public static Vec3 m_198894_(Entity entity, Vec3 movement, AABB box, net.minecraft.world.level.Level level, Iterable<net.minecraft.world.phys.shapes.VoxelShape> shapes) {
        List<AABB> boxes = new ArrayList<>();
        for (net.minecraft.world.phys.shapes.VoxelShape s : shapes) boxes.addAll(s.m_83299_());
        double mx = movement.f_82479_, my = movement.f_82480_, mz = movement.f_82481_;
        my = clip(boxes, box, 1, my); box = box.m_82386_(0, my, 0);
        mx = clip(boxes, box, 0, mx); box = box.m_82386_(mx, 0, 0);
        mz = clip(boxes, box, 2, mz);
        return new Vec3(mx, my, mz);
    }
    private static double clip(List<AABB> boxes, AABB box, int axis, double d) {
        for (AABB o : boxes) {
            double[] a = {box.f_82288_, box.f_82289_, box.f_82290_, box.f_82291_, box.f_82292_, box.f_82293_};
            double[] b = {o.f_82288_, o.f_82289_, o.f_82290_, o.f_82291_, o.f_82292_, o.f_82293_};
            boolean overlap = true;
            for (int k = 0; k < 3; k++) if (k != axis && (b[k + 3] <= a[k] + 1.0E-7 || b[k] >= a[k + 3] - 1.0E-7)) overlap = false;
            if (!overlap) continue;
            if (d > 0 && b[axis] >= a[axis + 3] - 1.0E-7) d = Math.min(d, b[axis] - a[axis + 3]);
            else if (d < 0 && b[axis + 3] <= a[axis] + 1.0E-7) d = Math.max(d, b[axis + 3] - a[axis]);
        }
        return d;
    }
    public void m_7332_(Entity passenger) { m_19956_(passenger, Entity::m_6034_); }
    protected void m_19956_(Entity passenger, MoveFunction move) {
        if (m_20363_(passenger)) move.m_20372_(passenger, x, y + m_6048_() + passenger.m_6049_(), z);
    }
    public double m_6048_() { return dimensions.f_20378_ * 0.75; }
    public double m_6049_() { return 0.0; }

    // box and dimensions
    public AABB m_20191_() { return bb; }
    public AABB getBoundingBox() { return bb; }
    public final void m_20011_(AABB box) { this.bb = box; }
    protected AABB m_142242_() { float w = dimensions.f_20377_ / 2.0F; return new AABB(x - w, y, z - w, x + w, y + dimensions.f_20378_, z + w); }
    public AABB m_6921_() { return bb.m_82400_(0.5); }
    public EntityDimensions m_6972_(Pose pose) { return type == null ? dimensions : type.m_20680_(); }
    protected float m_6431_(Pose pose, EntityDimensions dims) { return dims.f_20378_ * 0.85F; }
    public void m_6210_() { dimensions = m_6972_(pose); eyeHeight = m_6431_(pose, dimensions); m_6034_(x, y, z); }
    public float m_20205_() { return dimensions.f_20377_; }
    public float m_20206_() { return dimensions.f_20378_; }
    public float getBbWidth() { return m_20205_(); }
    public float getBbHeight() { return m_20206_(); }
    public float m_20192_() { return eyeHeight; }
    public Pose m_20089_() { return pose; }
    public void m_20124_(Pose pose) { this.pose = pose; m_6210_(); }
    public boolean m_217003_(Pose p) { return pose == p; }
    public float m_274421_() { return maxUpStep; }
    public void m_274367_(float step) { this.maxUpStep = step; }
    public boolean m_6783_(double distSqr) { double d = bb.m_82309_() * 64.0; return distSqr < d * d; }
    public boolean m_6000_(double x, double y, double z) { double dx = this.x - x, dy = this.y - y, dz = this.z - z; return m_6783_(dx * dx + dy * dy + dz * dz); }

    // distances
    public double m_20280_(Entity e) { return m_20275_(e.x, e.y, e.z); }
    public double distanceToSqr(Entity e) { return m_20280_(e); }
    public double m_20238_(Vec3 v) { return m_20275_(v.f_82479_, v.f_82480_, v.f_82481_); }
    public double m_20275_(double x, double y, double z) { double dx = this.x - x, dy = this.y - y, dz = this.z - z; return dx * dx + dy * dy + dz * dz; }
    public double distanceToSqr(Vec3 v) { return m_20238_(v); }
    public float m_20270_(Entity e) { return (float) Math.sqrt(m_20280_(e)); }
    public float m_6143_() { return 0.0F; }
    public boolean m_19950_(Entity e, double range) { return m_20280_(e) < range * range; }

    // ticking
    public void m_8119_() { m_6075_(); }
    public void m_6075_() {
        f_19854_ = x; f_19855_ = y; f_19856_ = z; f_19859_ = yRot; f_19860_ = xRot;
        // Fluids do not push the entity here, and touching water does not reset the fall distance
        // as it does in the game; it only puts out fire, below.
        updateFluids();
        // Burning only counts down here; the game also deals 1 fire damage every 20 ticks to an
        // entity that is not fire-immune, and takes 4 ticks off per tick for one that is.
        if (remainingFireTicks > 0) remainingFireTicks--;
        if (f_19798_) remainingFireTicks = 0;
        if (inLava && !m_5825_()) { m_20254_(15); m_6469_(m_269291_().m_269109_(), 4.0F); }
        // a living entity moves in its travel, as in the game; any other by its motion here
        if (!(this instanceof LivingEntity) && !deltaMovement.equals(Vec3.f_82478_)) m_6478_(MoverType.SELF, deltaMovement);
        for (Entity p : passengers) m_7332_(p);
        if (f_19802_ > 0) f_19802_--;
        if (y < level.m_141937_() - 64) m_6088_();
        f_19797_++;
        tickCount = f_19797_;
    }
    public void m_6083_() { m_20256_(Vec3.f_82478_); m_8119_(); if (vehicle != null) vehicle.m_7332_(this); }
    public void m_7822_(byte event) {}

    // removal
    public boolean m_6084_() { return !m_213877_(); }
    public boolean isAlive() { return m_6084_(); }
    public boolean m_213877_() { return removalReason != null; }
    public boolean isRemoved() { return m_213877_(); }
    public RemovalReason m_146911_() { return removalReason; }
    /** playerTouch: a player's box touched this entity (nothing happens unless the entity says so). */
    public void m_6123_(net.minecraft.world.entity.player.Player player) {}
    public void m_146870_() { m_142687_(RemovalReason.DISCARDED); }
    /**
     * Every reason takes the entity off its vehicle here; the game keeps the vehicle for reasons
     * that do not destroy, such as unloading to a chunk.
     */
    public void m_142687_(RemovalReason reason) {
        if (removalReason == null) removalReason = reason;
        m_20153_(); if (vehicle != null) m_8127_();
        if (reason.m_146965_()) onRemovedFromWorld();
    }
    public void m_6074_() { m_142687_(RemovalReason.KILLED); }
    protected void m_6088_() { m_146870_(); }
    public void revive() { removalReason = null; }
    public boolean isAddedToWorld() { return addedToWorld; }
    public void onAddedToWorld() { addedToWorld = true; }
    public void onRemovedFromWorld() { addedToWorld = false; }
    public boolean m_6072_() { return true; }
    /**
     * The game also refuses to save a vehicle whose one passenger is a player; that check is not
     * made here.
     */
    public boolean m_142391_() { return (removalReason == null || removalReason.m_146966_()) && !m_20159_(); }
    public boolean m_214076_(ServerLevel level, net.minecraft.world.entity.LivingEntity killed) { return true; }
    /**
     * Always empty here, unlike Forge, where the capabilities attached to the entity answer.
     */
    @Override public <T> net.minecraftforge.common.util.LazyOptional<T> getCapability(net.minecraftforge.common.capabilities.Capability<T> cap, net.minecraft.core.Direction side) { return net.minecraftforge.common.util.LazyOptional.empty(); }
    public void invalidateCaps() {}
    public void reviveCaps() {}
    public boolean isEyeInFluidType(net.minecraftforge.fluids.FluidType type) { return false; }
    public void m_5496_(net.minecraft.sounds.SoundEvent sound, float volume, float pitch) {}
    public boolean m_6051_() { return m_6060_() && !m_5833_(); }
    /** findDimensionEntryPoint: where this entity arrives in another level when no portal says otherwise (where it stands). */
    protected net.minecraft.world.level.portal.PortalInfo m_7937_(ServerLevel destination) { return new net.minecraft.world.level.portal.PortalInfo(m_20182_(), m_20184_(), yRot, xRot); }
    /** Forge's changeDimension: a copy of this entity is placed in the destination where the teleporter says, and this one is removed. */
    public Entity changeDimension(ServerLevel destination, net.minecraftforge.common.util.ITeleporter teleporter) {
        if (!(level instanceof ServerLevel from) || m_213877_()) return null;
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.EntityTravelToDimensionEvent(this, destination.m_46472_()))) return null;
        net.minecraft.world.level.portal.PortalInfo info = teleporter.getPortalInfo(this, destination, this::m_7937_);
        if (info == null) return null;
        Entity moved = teleporter.placeEntity(this, from, destination, yRot, spawnPortal -> {
            m_20153_();
            if (vehicle != null) m_8127_();
            Entity copy = type.m_20615_(destination);
            if (copy == null) return null;
            copy.m_20361_(this);
            copy.m_7678_(info.f_77676_.f_82479_, info.f_77676_.f_82480_, info.f_77676_.f_82481_, info.f_77678_, copy.xRot);
            copy.m_20256_(info.f_77677_);
            destination.m_7967_(copy);
            return copy;
        });
        m_142687_(RemovalReason.CHANGED_DIMENSION);
        return moved;
    }
    public void m_20361_(Entity from) { CompoundTag tag = from.m_20240_(new CompoundTag()); tag.m_128473_("Dimension"); m_20258_(tag); }

    // passengers and vehicle
    public boolean m_20159_() { return vehicle != null; }
    public boolean m_20160_() { return !passengers.isEmpty(); }
    public Entity m_20202_() { return vehicle; }
    public Entity m_20201_() { Entity e = this; while (e.vehicle != null) e = e.vehicle; return e; }
    public List<Entity> m_20197_() { return Collections.unmodifiableList(passengers); }
    public Entity m_146895_() { return passengers.isEmpty() ? null : passengers.get(0); }
    public boolean m_20363_(Entity e) { return passengers.contains(e); }
    public Iterable<Entity> m_146897_() {
        List<Entity> out = new ArrayList<>();
        for (Entity p : passengers) { out.add(p); for (Entity q : p.m_146897_()) out.add(q); }
        return out;
    }
    protected boolean m_7310_(Entity passenger) { return passengers.isEmpty(); }
    public boolean m_20329_(Entity vehicle) { return m_7998_(vehicle, false); }
    /**
     * Unlike the game, this does not set the rider's pose to standing, check the mount cooldown
     * through canRide, or put a player passenger first in the list.
     */
    public boolean m_7998_(Entity vehicle, boolean force) {
        if (vehicle == this || vehicle == this.vehicle) return false;
        for (Entity v = vehicle; v != null; v = v.vehicle) if (v == this) return false;
        if (!force && !vehicle.m_7310_(this)) return false;
        if (this.vehicle != null) m_8127_();
        this.vehicle = vehicle; vehicle.passengers.add(this); vehicle.m_7332_(this);
        return true;
    }
    public void m_8127_() { if (vehicle != null) { Entity v = vehicle; vehicle = null; v.passengers.remove(this); } }
    public void m_6038_() { m_8127_(); }
    public void m_20153_() { for (Entity p : new ArrayList<>(passengers)) p.m_8127_(); }
    public net.minecraft.world.entity.LivingEntity m_6688_() { return null; }
    public Vec3 m_7688_(net.minecraft.world.entity.LivingEntity passenger) { return new Vec3(x, bb.f_82292_, z); }
    public boolean shouldRiderSit() { return true; }

    // names
    public Component m_7755_() { return customName != null ? customName : m_5677_(); }
    protected Component m_5677_() { return type == null ? Component.m_237113_(getClass().getSimpleName()) : type.m_20676_(); }
    public Component m_5446_() { return m_7755_(); }
    public Component getDisplayName() { return m_5446_(); }
    public void m_6593_(Component name) { this.customName = name; }
    public Component m_7770_() { return customName; }
    public boolean m_8077_() { return customName != null; }
    public void m_20340_(boolean v) { customNameVisible = v; }
    public boolean m_20151_() { return customNameVisible; }
    public net.minecraft.world.scores.Team m_5647_() { return level == null ? null : level.m_6188_().m_83500_(m_6302_()); }
    public boolean m_7307_(Entity other) { net.minecraft.world.scores.Team t = m_5647_(); return t != null && t == other.m_5647_(); }
    public boolean m_20031_(net.minecraft.world.scores.Team team) { return m_5647_() != null && m_5647_() == team; }

    // flags
    public boolean m_20096_() { return onGround; }
    public void m_6853_(boolean v) { onGround = v; }
    public boolean m_20068_() { return noGravity; }
    public void m_20242_(boolean v) { noGravity = v; }
    public boolean m_20147_() { return invulnerable; }
    public void m_20331_(boolean v) { invulnerable = v; }
    public boolean m_20067_() { return silent; }
    public void m_20225_(boolean v) { silent = v; }
    public boolean m_20145_() { return invisible; }
    public void m_6842_(boolean v) { invisible = v; }
    /**
     * The game also lets a player on the same team see an invisible member when the team allows
     * seeing friendly invisibles; no team is asked here.
     */
    public boolean m_20177_(Player player) { return !player.m_5833_() && m_20145_(); }
    public boolean m_142038_() { return glowing; }
    public void m_146915_(boolean v) { glowing = v; }
    public boolean m_20142_() { return sprinting; }
    public void m_6858_(boolean v) { sprinting = v; }
    public boolean m_6144_() { return shiftKey; }
    public void m_20260_(boolean v) { shiftKey = v; }
    public boolean m_6047_() { return pose == Pose.CROUCHING; }
    public boolean m_20163_() { return m_6144_(); }
    public float m_278726_() { return m_20206_() + 0.5F; }
    public boolean m_20161_() { return m_6047_(); }
    public boolean m_213854_() { return false; }
    public boolean m_6069_() { return swimming; }
    public void m_20282_(boolean v) { swimming = v; }
    public boolean m_5833_() { return false; }
    public boolean isSpectator() { return m_5833_(); }
    public boolean m_6087_() { return false; }
    public boolean m_6094_() { return false; }
    public boolean m_5829_() { return false; }
    public boolean m_7337_(Entity other) { return other.m_5829_() && !m_20365_(other); }
    public boolean m_20365_(Entity other) { return m_20201_() == other.m_20201_(); }
    public boolean m_6097_() { return true; }
    /** isControlledByLocalInstance: in the game a player's client moves the vehicle he steers and sends the server where it went; here no
     *  client moves a copy of it, so the server's vehicle moves itself from its rider's input, as other entities do. */
    public boolean m_6109_() { return !level.f_46443_ || m_6688_() instanceof Player p && p.m_7578_(); }
    public void m_7334_(Entity other) {}

    // fire, freezing, water, air
    public boolean m_6060_() { return remainingFireTicks > 0; }
    /**
     * The game lowers this time for a living entity by its fire protection enchantments before
     * comparing; here the full seconds times 20 are used.
     */
    public void m_20254_(int seconds) { if (remainingFireTicks < seconds * 20) remainingFireTicks = seconds * 20; }
    public void m_7311_(int ticks) { remainingFireTicks = ticks; }
    public int m_20094_() { return remainingFireTicks; }
    public void m_20095_() { remainingFireTicks = 0; }
    public boolean m_5825_() { return type != null && type.m_20672_(); }
    public int m_146888_() { return 140; }
    public int m_146891_() { return ticksFrozen; }
    public void m_146917_(int ticks) { ticksFrozen = ticks; }
    public boolean m_146890_() { return ticksFrozen >= m_146888_(); }
    public boolean m_142079_() { return true; }
    private boolean inLava, eyeInWater;
    /** Whether the box touches water or lava, and whether the eyes are under the water surface. */
    protected void updateFluids() {
        if (level == null || bb == null) return;
        f_19798_ = touches(net.minecraft.tags.FluidTags.f_13131_);
        inLava = touches(net.minecraft.tags.FluidTags.f_13132_);
        BlockPos eye = BlockPos.m_274561_(x, m_20188_(), z);
        net.minecraft.world.level.material.FluidState f = level.m_6425_(eye);
        // The eye is tested at its exact height here; the game tests about 0.11 below the eye, so
        // there an entity counts as under water a little sooner.
        eyeInWater = f.m_205070_(net.minecraft.tags.FluidTags.f_13131_) && m_20188_() < eye.m_123342_() + f.m_76155_(level, eye);
    }
    private boolean touches(net.minecraft.tags.TagKey<net.minecraft.world.level.material.Fluid> tag) {
        AABB box = bb.m_82406_(0.001);
        for (int bx = (int) Math.floor(box.f_82288_); bx < Math.ceil(box.f_82291_); bx++)
            for (int by = (int) Math.floor(box.f_82289_); by < Math.ceil(box.f_82292_); by++)
                for (int bz = (int) Math.floor(box.f_82290_); bz < Math.ceil(box.f_82293_); bz++) {
                    BlockPos p = new BlockPos(bx, by, bz);
                    net.minecraft.world.level.material.FluidState f = level.m_6425_(p);
                    if (f.m_205070_(tag) && by + f.m_76155_(level, p) >= box.f_82289_) return true;
                }
        return false;
    }
    public boolean m_20069_() { return f_19798_; }
    public boolean m_20072_() { return f_19798_; }
    public boolean m_20071_() { return f_19798_; }
    public boolean m_20077_() { return inLava; }
    public boolean m_5842_() { return eyeInWater; }
    public int m_6062_() { return 300; }
    public int m_20146_() { return airSupply; }
    public void m_20301_(int air) { airSupply = air; }
    public void m_183634_() { f_19789_ = 0.0F; }
    /**
     * The game passes fall damage on to a vehicle's passengers; this stub drops it.
     */
    public boolean m_142535_(float distance, float multiplier, DamageSource source) { return false; }
    public net.minecraft.world.level.block.state.BlockState m_20075_() { return level.m_8055_(m_20183_()); }

    // damage and interaction
    public boolean m_6469_(DamageSource source, float amount) { if (!m_6673_(source)) f_19864_ = true; return false; }
    public boolean hurt(DamageSource source, float amount) { return m_6469_(source, amount); }
    /**
     * The game also refuses fire damage to a fire-immune entity and fall damage to a type tagged
     * immune to falls, and lets a creative player through; none of these is checked here.
     */
    public boolean m_6673_(DamageSource source) { return m_213877_() || invulnerable && !source.m_276093_(net.minecraft.world.damagesource.DamageTypes.f_268724_) && !source.m_276093_(net.minecraft.world.damagesource.DamageTypes.f_286979_); }
    public boolean isInvulnerableTo(DamageSource source) { return m_6673_(source); }
    public InteractionResult m_6096_(Player player, InteractionHand hand) { return InteractionResult.PASS; }
    public InteractionResult m_7111_(Player player, Vec3 hit, InteractionHand hand) { return InteractionResult.PASS; }
    /**
     * For living entities the game casts a ray between the eyes and fails on blocks in between;
     * here being in the same level is enough.
     */
    public boolean m_142582_(Entity other) { return other.m_9236_() == level; }
    public boolean hasLineOfSight(Entity other) { return m_142582_(other); }
    public void m_6457_(net.minecraft.server.level.ServerPlayer player) {}
    public void m_6452_(net.minecraft.server.level.ServerPlayer player) {}
    public net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> m_5654_() { return net.minecraftforge.network.NetworkHooks.getEntitySpawningPacket(this); }
    public Iterable<net.minecraft.world.item.ItemStack> m_6168_() { return List.of(); }
    public void m_8061_(EquipmentSlot slot, net.minecraft.world.item.ItemStack stack) {}
    public net.minecraft.world.entity.item.ItemEntity m_19998_(net.minecraft.world.level.ItemLike item) { return m_19984_(new net.minecraft.world.item.ItemStack(item), 0.0F); }
    public net.minecraft.world.entity.item.ItemEntity m_19983_(net.minecraft.world.item.ItemStack stack) { return m_19984_(stack, 0.0F); }
    public net.minecraft.world.entity.item.ItemEntity m_19984_(net.minecraft.world.item.ItemStack stack, float yOffset) {
        if (stack.m_41619_() || level.f_46443_) return null;
        net.minecraft.world.entity.item.ItemEntity item = new net.minecraft.world.entity.item.ItemEntity(level, x, y + yOffset, z, stack);
        item.m_32010_(10);
        if (capturedDrops != null) capturedDrops.add(item); else level.m_7967_(item);
        return item;
    }
    private Collection<net.minecraft.world.entity.item.ItemEntity> capturedDrops;
    public Collection<net.minecraft.world.entity.item.ItemEntity> captureDrops(Collection<net.minecraft.world.entity.item.ItemEntity> drops) {
        Collection<net.minecraft.world.entity.item.ItemEntity> old = capturedDrops; capturedDrops = drops; return old;
    }
    public Collection<net.minecraft.world.entity.item.ItemEntity> captureDrops() { return capturedDrops; }
    public void m_5993_(Entity killed, int score, DamageSource source) {
    }

    public net.minecraft.world.phys.HitResult m_19907_(double distance, float partial, boolean fluids) {
        Vec3 eye = m_20299_(partial), end = eye.m_82549_(m_20252_(partial).m_82490_(distance));
        return level.m_45547_(new net.minecraft.world.level.ClipContext(eye, end, net.minecraft.world.level.ClipContext.Block.OUTLINE,
                fluids ? net.minecraft.world.level.ClipContext.Fluid.ANY : net.minecraft.world.level.ClipContext.Fluid.NONE, this));
    }
    /**
     * In the game the entity itself is the command source, so output reaches it, with its rotation
     * and own permission level; here it is the null source at level 2 with no rotation.
     */
    public net.minecraft.commands.CommandSourceStack m_20203_() {
        return new net.minecraft.commands.CommandSourceStack(net.minecraft.commands.CommandSource.f_80164_, m_20182_(), level instanceof ServerLevel s ? s : null,
                2, m_7755_().getString(), m_5446_(), m_20194_(), this);
    }

    // saving
    public CompoundTag m_20240_(CompoundTag tag) {
        tag.m_128365_("Pos", doubles(x, y, z));
        tag.m_128365_("Motion", doubles(deltaMovement.f_82479_, deltaMovement.f_82480_, deltaMovement.f_82481_));
        ListTag rot = new ListTag(); rot.add(FloatTag.m_128566_(yRot)); rot.add(FloatTag.m_128566_(xRot)); tag.m_128365_("Rotation", rot);
        tag.m_128350_("FallDistance", f_19789_);
        tag.m_128376_("Fire", (short) remainingFireTicks);
        tag.m_128376_("Air", (short) airSupply);
        tag.m_128379_("OnGround", onGround);
        tag.m_128379_("Invulnerable", invulnerable);
        tag.m_128362_("UUID", f_19820_);
        // The name is saved and read back as plain text here; the game stores it as JSON, so
        // colours and other formatting survive there but are lost here.
        if (customName != null) tag.m_128359_("CustomName", customName.getString());
        if (customNameVisible) tag.m_128379_("CustomNameVisible", true);
        if (silent) tag.m_128379_("Silent", true);
        if (noGravity) tag.m_128379_("NoGravity", true);
        if (glowing) tag.m_128379_("Glowing", true);
        tag.m_128405_("TicksFrozen", ticksFrozen);
        if (persistentData != null) tag.m_128365_("ForgeData", persistentData.m_6426_());
        CompoundTag caps = net.minecraftforge.common.capabilities.CapabilityDispatcher.serializeNBT(this); // Forge's attached capabilities
        if (!caps.m_128456_()) tag.m_128365_("ForgeCaps", caps);
        if (!tags.isEmpty()) { ListTag t = new ListTag(); for (String s : tags) t.add(StringTag.m_129297_(s)); tag.m_128365_("Tags", t); }
        m_7380_(tag);
        if (m_20160_()) {
            ListTag list = new ListTag();
            for (Entity p : passengers) { CompoundTag pt = new CompoundTag(); if (p.m_20223_(pt)) list.add(pt); }
            if (!list.isEmpty()) tag.m_128365_("Passengers", list);
        }
        return tag;
    }
    public CompoundTag saveWithoutId(CompoundTag tag) { return m_20240_(tag); }
    public boolean m_20223_(CompoundTag tag) {
        if (removalReason != null && !removalReason.m_146966_()) return false;
        String id = m_20078_();
        if (id == null) return false;
        tag.m_128359_("id", id); m_20240_(tag); return true;
    }
    public boolean m_20086_(CompoundTag tag) { return !m_20159_() && m_20223_(tag); }
    protected final String m_20078_() {
        net.minecraft.resources.ResourceLocation key = type == null ? null : EntityType.m_20613_(type);
        return type == null || !type.m_20584_() || key == null ? null : key.toString();
    }
    public void m_20258_(CompoundTag tag) {
        ListTag pos = tag.m_128437_("Pos", 6), motion = tag.m_128437_("Motion", 6), rot = tag.m_128437_("Rotation", 5);
        // Unlike the game, the position is not clamped to the world limit on load, and motion
        // parts above 10 are not zeroed.
        if (pos.size() == 3) { m_6034_(pos.m_128772_(0), pos.m_128772_(1), pos.m_128772_(2)); f_19854_ = x; f_19855_ = y; f_19856_ = z; }
        if (motion.size() == 3) m_20334_(motion.m_128772_(0), motion.m_128772_(1), motion.m_128772_(2));
        if (rot.size() == 2) { m_146922_(rot.m_128775_(0)); m_146926_(rot.m_128775_(1)); f_19859_ = yRot; f_19860_ = xRot; }
        f_19789_ = tag.m_128457_("FallDistance");
        remainingFireTicks = tag.m_128448_("Fire");
        if (tag.m_128441_("Air")) airSupply = tag.m_128448_("Air");
        onGround = tag.m_128471_("OnGround");
        invulnerable = tag.m_128471_("Invulnerable");
        if (tag.m_128403_("UUID")) f_19820_ = tag.m_128342_("UUID");
        if (tag.m_128441_("CustomName")) customName = Component.m_237113_(tag.m_128461_("CustomName"));
        customNameVisible = tag.m_128471_("CustomNameVisible");
        silent = tag.m_128471_("Silent");
        noGravity = tag.m_128471_("NoGravity");
        glowing = tag.m_128471_("Glowing");
        ticksFrozen = tag.m_128451_("TicksFrozen");
        if (tag.m_128441_("ForgeData")) persistentData = tag.m_128469_("ForgeData").m_6426_();
        if (tag.m_128441_("ForgeCaps")) net.minecraftforge.common.capabilities.CapabilityDispatcher.deserializeNBT(this, tag.m_128469_("ForgeCaps"));
        if (tag.m_128441_("Tags")) { tags.clear(); ListTag t = tag.m_128437_("Tags", 8); for (int i = 0; i < t.size(); i++) tags.add(t.m_128778_(i)); }
        m_7378_(tag);
    }
    public void load(CompoundTag tag) { m_20258_(tag); }
    private static ListTag doubles(double... values) { ListTag list = new ListTag(); for (double v : values) list.add(DoubleTag.m_128500_(v)); return list; }

    @Override public String toString() { return getClass().getSimpleName() + "[" + id + " @ " + x + ", " + y + ", " + z + "]"; }
}
