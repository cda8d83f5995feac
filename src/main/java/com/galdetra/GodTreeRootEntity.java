/*
 * Runs a grasping root spawned by a GodTreeEntity. After a 20-update wind-up it extends in a
 * straight line from a launch point toward where its target stood, latches on if it reaches it,
 * slows the target with an attribute modifier and periodically calls the tree's absorbChakra, then
 * lets go. A static per-level map from target UUID to root UUID lets each target be held by at
 * most one root; canCapture and reserve read and write it, and the release paths clear it. The
 * head root spawns up to six segment entities of the same class, spaced evenly between anchor and
 * tip, and segments pass their damage on to the head. configure must run before the first update
 * or the root discards itself, and static event handlers free targets that die, leave, log in or
 * out, or change dimension.
 */
package com.galdetra;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "galdetra")
public final class GodTreeRootEntity extends LivingEntity {
    /**
     * OWNER, ROOT, TARGET, ANCHOR and ATTACHED live in synched entity data rather than plain
     * fields; ROOT is set only on segments and is what isSegment tests.
     */
    private static final EntityDataAccessor<Optional<UUID>> OWNER = SynchedEntityData.m_135353_(GodTreeRootEntity.class, EntityDataSerializers.f_135041_);
    private static final EntityDataAccessor<Optional<UUID>> ROOT = SynchedEntityData.m_135353_(GodTreeRootEntity.class, EntityDataSerializers.f_135041_);
    private static final EntityDataAccessor<Optional<UUID>> TARGET = SynchedEntityData.m_135353_(GodTreeRootEntity.class, EntityDataSerializers.f_135041_);
    private static final EntityDataAccessor<Vector3f> ANCHOR = SynchedEntityData.m_135353_(GodTreeRootEntity.class, EntityDataSerializers.f_268676_);
    private static final EntityDataAccessor<Boolean> ATTACHED = SynchedEntityData.m_135353_(GodTreeRootEntity.class, EntityDataSerializers.f_135035_);
    /**
     * Fixed UUID of the movement modifier, so attach can detect an existing copy and unrestricted
     * can remove it by id.
     */
    private static final UUID SLOW = UUID.fromString("65b26b36-3403-4c62-8612-fd326b208882");
    /**
     * Key in the target's persistent data holding the m_46467_() value until which canCapture
     * refuses that target.
     */
    private static final String IMMUNITY = "galdetra:shinju_root_immunity";
    /**
     * Per level, maps a target UUID to the UUID of the head root holding it; weak keys let a
     * discarded level drop its map.
     */
    private static final Map<ServerLevel, Map<UUID, UUID>> CAPTURES = new WeakHashMap<>();
    /**
     * UUIDs of this head's segments in order from anchor to tip; empty on segments themselves.
     */
    private final List<UUID> segments = new ArrayList<>();
    /**
     * launch is the fixed base of the root and fixedAim the target's box centre taken in
     * configure, so the aim does not follow a moving target.
     */
    private Vec3 launch = Vec3.f_82478_, fixedAim = Vec3.f_82478_;
    private int age, holdTicks, struggle;
    /**
     * restored is set when the entity is loaded from a tag, which makes its next update discard
     * it; released stops cleanup from running twice.
     */
    private boolean configured, restored, released;

    public GodTreeRootEntity(EntityType<? extends GodTreeRootEntity> type, Level level) {
        super(type, level);
        m_20242_(true);
        m_21153_(20);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return LivingEntity.m_21183_()
            .m_22268_(Attributes.f_22276_, 20).m_22268_(Attributes.f_22279_, 0).m_22268_(Attributes.f_22278_, 1);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        f_19804_.m_135372_(OWNER, Optional.empty());
        f_19804_.m_135372_(ROOT, Optional.empty());
        f_19804_.m_135372_(TARGET, Optional.empty());
        f_19804_.m_135372_(ANCHOR, new Vector3f());
        f_19804_.m_135372_(ATTACHED, false);
    }

    public boolean isSegment() { return f_19804_.m_135370_(ROOT).isPresent(); }
    public boolean isAttached() { return f_19804_.m_135370_(ATTACHED); }
    public UUID getOwnerUUID() { return f_19804_.m_135370_(OWNER).orElse(null); }
    public UUID getTargetUUID() { return f_19804_.m_135370_(TARGET).orElse(null); }
    public GodTreeEntity getOwner() { return m_9236_() instanceof ServerLevel sl && getOwnerUUID() != null && sl.m_8791_(getOwnerUUID()) instanceof GodTreeEntity tree ? tree : null; }
    /**
     * Returns the head root: this for a head, the head entity for a segment, or null when the head
     * is missing, removed or itself a segment.
     */
    private GodTreeRootEntity root() {
        if (!isSegment()) return this;
        return m_9236_() instanceof ServerLevel sl && sl.m_8791_(f_19804_.m_135370_(ROOT).get()) instanceof GodTreeRootEntity root && !root.isSegment() && !root.m_213877_() ? root : null;
    }

    /**
     * ANCHOR holds an offset from m_20182_(), so the absolute anchor is rebuilt by adding that
     * offset back.
     */
    public Vec3 getAnchor() {
        Vector3f v = f_19804_.m_135370_(ANCHOR);
        return m_20182_().m_82520_(v.x(), v.y(), v.z());
    }

    private void anchor(Vec3 absolute) {
        Vec3 relative = absolute.m_82546_(m_20182_());
        f_19804_.m_135381_(ANCHOR, new Vector3f((float) relative.f_82479_, (float) relative.f_82480_, (float) relative.f_82481_));
    }

    /**
     * Sets up a head root; the anchor is stored at start, so a fresh root has zero length and no
     * segments until extend moves its tip.
     */
    void configure(GodTreeEntity tree, LivingEntity target, Vec3 start) {
        f_19804_.m_135381_(OWNER, Optional.of(tree.m_20148_()));
        f_19804_.m_135381_(TARGET, Optional.of(target.m_20148_()));
        launch = start;
        fixedAim = target.m_20191_().m_82399_();
        m_146884_(start);
        anchor(start);
        configured = true;
    }

    private void configureSegment(GodTreeRootEntity root) {
        f_19804_.m_135381_(OWNER, Optional.of(root.getOwnerUUID()));
        f_19804_.m_135381_(ROOT, Optional.of(root.m_20148_()));
        configured = true;
    }

    /**
     * Creates the level's map on first access.
     */
    private static Map<UUID, UUID> captures(ServerLevel level) { return CAPTURES.computeIfAbsent(level, ignored -> new HashMap<>()); }

    /**
     * Returns false for targets not on a server level, failing m_6084_ or passing m_5833_,
     * excluded players, immune targets, or targets already held.
     */
    public static boolean canCapture(LivingEntity target) {
        if (!(target.m_9236_() instanceof ServerLevel level) || !target.m_6084_() || target.m_5833_()) return false;
        if (target instanceof Player player && (player.m_7500_() || TenTailsGrabs.isGrabbed(player))) return false;
        if (target.getPersistentData().m_128454_(IMMUNITY) > level.m_46467_()) return false;
        UUID root = captures(level).get(target.m_20148_());
        // Drops a stale entry whose root UUID no longer resolves to a live GodTreeRootEntity, so a
        // lost root cannot block the target for good.
        if (root != null && !(level.m_8791_(root) instanceof GodTreeRootEntity entity && !entity.m_213877_())) captures(level).remove(target.m_20148_());
        return !captures(level).containsKey(target.m_20148_());
    }

    /**
     * Claims the target for this root; the update loop releases any root whose UUID no longer
     * matches this entry.
     */
    static void reserve(GodTreeRootEntity root, LivingEntity target) { captures((ServerLevel) target.m_9236_()).put(target.m_20148_(), root.m_20148_()); }
    public static boolean isCaptured(LivingEntity target) {
        // The Object cast lets instanceof both reject a missing (null) entry and bind the UUID; a
        // target counts as captured only while its root exists, is attached and is not removed.
        return target.m_9236_() instanceof ServerLevel level && (Object) captures(level).get(target.m_20148_()) instanceof UUID id
            && level.m_8791_(id) instanceof GodTreeRootEntity root && root.isAttached() && !root.m_213877_();
    }

    @Override
    public void m_8119_() {
        // A root loaded from a tag, or one never configured, is discarded on its first server-side
        // update.
        if (!m_9236_().f_46443_ && (restored || !configured)) { release(); return; }
        // When m_21224_() holds, the whole chain is released through the head, or this entity
        // alone if no head is found.
        if (!m_9236_().f_46443_ && m_21224_()) {
            GodTreeRootEntity root = root();
            if (root != null) root.release(); else release();
            return;
        }
        super.m_8119_();
        // Velocity is zeroed after the superclass update so the root does not drift on its own.
        m_20256_(Vec3.f_82478_);
        if (!(m_9236_() instanceof ServerLevel level) || m_213877_()) return;
        // Segments do nothing more here; the head positions them each update, and a segment
        // releases itself once its head is gone.
        if (isSegment()) { if (root() == null) release(); return; }
        GodTreeEntity tree = getOwner();
        LivingEntity target = getTargetUUID() != null && level.m_8791_(getTargetUUID()) instanceof LivingEntity candidate ? candidate : null;
        // Releases when the tree is gone or absorbing, when the target is gone, invalid or in
        // another level, or when the capture map no longer names this root as the target's holder.
        if (released || tree == null || tree.m_213877_() || tree.isAbsorbing() || target == null || !tree.validTarget(target) || target.m_9236_() != level || !m_20148_().equals(captures(level).get(target.m_20148_()))) { release(); return; }
        ++age;
        // Phases by age: up to 20 is a wind-up with particles every 4th update at the aim point,
        // after that the root extends, and once attached it holds.
        if (isAttached()) hold(level, tree, target);
        else if (age <= 20) {
            if (age % 4 == 0) {
                level.m_8767_(new DustParticleOptions(new Vector3f(.2F, .06F, .12F), 1.3F), fixedAim.f_82479_, target.m_20186_() + .1, fixedAim.f_82481_, 8, .6, .1, .6, .01);
                level.m_8767_(ParticleTypes.f_123746_, m_20185_(), m_20186_(), m_20189_(), 3, .2, .2, .2, .02);
            }
        } else extend(level, tree, target);
        // Segments are refreshed last so they follow the position set during this update.
        if (!m_213877_()) updateSegments(level);
    }

    private void extend(ServerLevel level, GodTreeEntity tree, LivingEntity target) {
        // Example for the step below: with launch 8 blocks from fixedAim, age 25 gives the
        // fraction 5 × 0.8 / 8 = 0.5, the midpoint, and from age 30 the fraction is clamped to 1.
        // The max with .001 avoids dividing by zero when launch equals the aim.
        Vec3 before = m_20182_();
        // Advances 0.8 blocks per tick from the launch point toward the fixed aim.
        Vec3 next = launch.m_165921_(fixedAim, Math.min(1, (age - 20) * .8 / Math.max(.001, launch.m_82554_(fixedAim))));
        // The step is abandoned and the root released if TenTailsGrabs.clearLine rejects the path
        // from the old tip to the new one.
        if (!TenTailsGrabs.clearLine(level, this, before, next)) { release(); return; }
        m_146884_(next);
        // Moving the entity changes the base that the offset is taken from, so the anchor is
        // stored again at launch after each move; without this the anchor would travel with the
        // tip.
        anchor(launch);
        // The target's box grown by 0.35 is the hit zone, tested both at the old tip and along the
        // swept step so a long step cannot pass through it. With no hit, the root gives up once
        // the tip reaches the aim (squared distance under .001) or after age 80, which is 60
        // updates of extension.
        AABB rootBox = target.m_20191_().m_82400_(.35);
        // Attach once the tip touches the target and the line from the launch point to it is clear.
        if ((rootBox.m_82390_(before) || rootBox.m_82371_(before, next).isPresent()) && TenTailsGrabs.clearLine(level, this, launch, target.m_20191_().m_82399_())
            && !(target instanceof Player player && TenTailsGrabs.isGrabbed(player))) {
            f_19804_.m_135381_(ATTACHED, true);
            attach(target);
            m_5496_(SoundEvents.f_11865_, .7F, .55F);
        }
        else if (next.m_82557_(fixedAim) < .001 || age > 80) release();
    }

    /**
     * The tip is pinned to the target's box centre on each update. The hold ends beyond 32 blocks
     * from launch (1024 is 32 squared), on a blocked line checked every 5th hold update, after 30
     * consecutive updates with target.m_6144_() true, or after 100 hold updates.
     */
    private void hold(ServerLevel level, GodTreeEntity tree, LivingEntity target) {
        Vec3 end = target.m_20191_().m_82399_();
        if (launch.m_82557_(end) > 1024 || (holdTicks % 5 == 0 && !TenTailsGrabs.clearLine(level, this, launch, end))) { release(); return; }
        m_146884_(end);
        anchor(launch);
        attach(target);
        ++holdTicks;
        struggle = target.m_6144_() ? struggle + 1 : 0;
        if (struggle >= 30 || holdTicks >= 100) { release(); return; }
        // holdTicks is incremented first and the 100 limit returns before this line, so
        // absorbChakra runs at 20, 40, 60 and 80, four times at most.
        if (holdTicks % 20 == 0) tree.absorbChakra(target);
        if (holdTicks % 5 == 0) {
            // The mote moves from the target toward 3 blocks above the tree, at fractions 0, .25,
            // .5 and .75 of each 20-update cycle.
            Vec3 mote = end.m_165921_(tree.m_20182_().m_82520_(0, 3, 0), holdTicks % 20 / 20.0);
            level.m_8767_(new DustParticleOptions(new Vector3f(.7F, .07F, .25F), 1.3F), mote.f_82479_, mote.f_82480_, mote.f_82481_, 3, .2, .2, .2, .02);
        }
    }

    /**
     * Adds the -0.8 MULTIPLY_TOTAL modifier, which scales the attribute's total to 0.2 of its
     * value, only when the SLOW id is absent, so calling it on every hold update does not stack
     * it.
     */
    private static void attach(LivingEntity target) {
        AttributeInstance instance = target.m_21051_(Attributes.f_22279_);
        if (instance != null && instance.m_22111_(SLOW) == null)
            instance.m_22118_(new AttributeModifier(SLOW, "Shinju root", -.8, AttributeModifier.Operation.MULTIPLY_TOTAL));
    }

    /**
     * Removes the modifier by its fixed id; release paths and the player sweep both use it.
     */
    private static void unrestricted(LivingEntity target) {
        AttributeInstance instance = target.m_21051_(Attributes.f_22279_);
        if (instance != null) instance.m_22120_(SLOW);
    }

    /**
     * Example: a span of 10 needs ceil(10 / 4) − 1 = 2 segments, placed at 1/3 and 2/3 of the way;
     * spans up to 4 need none, and the count is capped at 6.
     */
    private void updateSegments(ServerLevel level) {
        Vec3 start = getAnchor(), end = m_20182_();
        int required = Math.min(6, Math.max(0, (int) Math.ceil(start.m_82554_(end) / 4) - 1));
        // Surplus segments are trimmed from the tip end of the list and discarded.
        while (segments.size() > required) {
            UUID id = segments.remove(segments.size() - 1);
            if (level.m_8791_(id) instanceof GodTreeRootEntity segment) segment.m_146870_();
        }
        while (segments.size() < required) {
            GodTreeRootEntity segment = GaldeTra.GOD_TREE_ROOT.get().m_20615_(level);
            // Spawning stops for this update if creation or m_7967_ fails, and the next update
            // tries again.
            if (segment == null) break;
            segment.configureSegment(this);
            segment.m_146884_(end);
            if (!level.m_7967_(segment)) { segment.m_146870_(); break; }
            segments.add(segment.m_20148_());
        }
        // Segments that no longer resolve are dropped from the list, with i stepped back so the
        // entry shifted into that slot is not skipped.
        for (int i = 0; i < segments.size(); ++i) {
            if (level.m_8791_(segments.get(i)) instanceof GodTreeRootEntity segment)
                segment.m_146884_(start.m_165921_(end, (i + 1.0) / (segments.size() + 1)));
            else segments.remove(i--);
        }
    }

    /**
     * Damage is refused off the server, for non-positive or non-finite amounts, and from roots or
     * trees. A segment passes damage on to its head, and a released or headless chain takes none.
     */
    @Override public boolean m_6469_(DamageSource source, float amount) {
        if (m_9236_().f_46443_ || amount <= 0 || !Float.isFinite(amount) || source.m_7639_() instanceof GodTreeRootEntity || source.m_7639_() instanceof GodTreeEntity) return false;
        GodTreeRootEntity root = root();
        return root != null && !root.released && (root == this ? super.m_6469_(source, amount) : root.m_6469_(source, amount));
    }

    /**
     * Death of any part tears down the whole chain through the head.
     */
    @Override public void m_6667_(DamageSource source) {
        GodTreeRootEntity root = root();
        if (root != null) root.release(); else release();
    }

    /**
     * Repeated calls return at once once released is set.
     */
    public void release() {
        if (m_9236_().f_46443_ || released) return;
        // cleanup marks the root released, so the remove override does not run it a second time.
        cleanup();
        if (!m_213877_()) super.m_142687_(Entity.RemovalReason.DISCARDED);
    }

    /**
     * For a head, this frees the capture entry only if it still names this root, lifts the slow,
     * grants immunity if the root had attached, and discards all segments; a segment only marks
     * itself released.
     */
    private void cleanup() {
        released = true;
        if (isSegment() || !(m_9236_() instanceof ServerLevel level)) return;
        UUID targetId = getTargetUUID();
        if (targetId != null && m_20148_().equals(captures(level).get(targetId))) {
            captures(level).remove(targetId);
            // Falls back to a lookup through m_7654_().m_6846_() when the target is not found as
            // an entity of this level.
            LivingEntity target = level.m_8791_(targetId) instanceof LivingEntity living ? living : level.m_7654_().m_6846_().m_11259_(targetId);
            if (target != null) {
                unrestricted(target);
                // Immunity lasts 160 units of m_46467_() past the release.
                if (isAttached()) target.getPersistentData().m_128356_(IMMUNITY, level.m_46467_() + 160);
            }
        }
        for (UUID id : List.copyOf(segments)) if (level.m_8791_(id) instanceof GodTreeRootEntity segment) segment.m_146870_();
        segments.clear();
        level.m_8767_(new DustParticleOptions(new Vector3f(.4F, .1F, .2F), 1.3F), m_20185_(), m_20186_(), m_20189_(), 12, .4, .5, .4, 0);
        m_5496_(SoundEvents.f_12135_, .8F, .6F);
    }

    /**
     * Removal that does not go through release still runs cleanup once, clearing the capture entry
     * and the target's modifier.
     */
    @Override public void m_142687_(Entity.RemovalReason reason) { if (!m_9236_().f_46443_ && !released) cleanup(); super.m_142687_(reason); }

    /**
     * Releases whichever root holds the target, then removes the entry and the modifier even if
     * that root could not be found.
     */
    private static void releaseTarget(LivingEntity target) {
        if (target.m_9236_() instanceof ServerLevel level) {
            UUID rootId = captures(level).get(target.m_20148_());
            if (rootId != null && level.m_8791_(rootId) instanceof GodTreeRootEntity root) root.release();
            captures(level).remove(target.m_20148_());
        }
        unrestricted(target);
    }

    /**
     * Nothing runs when event.getLevel().m_5776_() is true. A segment unloaded with its chunk
     * takes its head with it, any root leaving is released, and any other living entity leaving is
     * freed.
     */
    @SubscribeEvent public static void left(EntityLeaveLevelEvent event) {
        if (event.getLevel().m_5776_()) return;
        if (event.getEntity() instanceof GodTreeRootEntity root) {
            if (root.isSegment() && root.m_146911_() == Entity.RemovalReason.UNLOADED_TO_CHUNK) {
                GodTreeRootEntity head = root.root(); if (head != null) head.release();
            }
            root.release();
        } else if (event.getEntity() instanceof LivingEntity living) releaseTarget(living);
    }
    @SubscribeEvent public static void died(LivingDeathEvent event) { releaseTarget(event.getEntity()); }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { releaseTarget(event.getEntity()); }
    /**
     * Login runs the same release, which also strips any SLOW modifier the player still carries.
     */
    @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent event) { releaseTarget(event.getEntity()); }
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) { releaseTarget(event.getEntity()); }
    /**
     * A cloned player only has the modifier removed; the capture map is not touched.
     */
    @SubscribeEvent public static void cloned(PlayerEvent.Clone event) { unrestricted(event.getEntity()); }

    /**
     * At the end of each server-side player update, a player for whom isCaptured is false loses
     * the modifier, so the slow lasts only while an attached root holds them.
     */
    @SubscribeEvent public static void playerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase == TickEvent.Phase.END && !event.player.m_9236_().f_46443_ && !isCaptured(event.player)) unrestricted(event.player);
    }

    @Override public boolean m_6094_() { return false; } @Override public void m_5997_(double x, double y, double z) {}
    @Override public boolean m_5829_() { return false; } @Override public boolean m_6072_() { return false; }
    /**
     * The box is shifted down by half of m_20206_().
     */
    @Override protected AABB m_142242_() { return super.m_142242_().m_82386_(0, -m_20206_() / 2, 0); }
    @Override public Iterable<ItemStack> m_6168_() { return List.of(); } @Override public ItemStack m_6844_(EquipmentSlot slot) { return ItemStack.f_41583_; }
    @Override public void m_8061_(EquipmentSlot slot, ItemStack stack) {} @Override public HumanoidArm m_5737_() { return HumanoidArm.RIGHT; }
    /**
     * A head reports a box spanning its position and its anchor, grown by 1 on each side; a
     * segment uses its own box.
     */
    @Override public AABB m_6921_() { return isSegment() ? m_20191_() : new AABB(m_20182_(), getAnchor()).m_82400_(1); }

    /**
     * Writes a TransientShinjuRoot flag; on load m_7378_ sets restored, and the first update then
     * discards the entity.
     */
    @Override public void m_7380_(CompoundTag tag) { super.m_7380_(tag); tag.m_128379_("TransientShinjuRoot", true); }
    @Override public void m_7378_(CompoundTag tag) { super.m_7378_(tag); restored = true; }
}
