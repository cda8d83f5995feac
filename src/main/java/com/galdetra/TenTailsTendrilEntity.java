/*
 * Runs a boss's grappling tendril. A root entity flies in a straight line from its owner's tendril
 * origin toward a fixed aim point, latches onto the target player if its path crosses the player's
 * box, then holds that player until a limit or condition lets go. While the root is alive it keeps
 * a chain of segment entities spaced evenly between its anchor and its own position. Segments
 * point back to the root through the ROOT id and pass damage and death on to it. Tendrils are
 * never kept across a load, and release runs its cleanup once, guarded by the released flag.
 */
package com.galdetra;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Team;

public final class TenTailsTendrilEntity extends LivingEntity implements OwnableEntity {
    /**
     * The three ids are synced to clients. A present ROOT marks a segment, and the root leaves it
     * empty.
     */
    private static final EntityDataAccessor<Optional<UUID>> OWNER =
        SynchedEntityData.m_135353_(TenTailsTendrilEntity.class, EntityDataSerializers.f_135041_);
    private static final EntityDataAccessor<Optional<UUID>> ROOT =
        SynchedEntityData.m_135353_(TenTailsTendrilEntity.class, EntityDataSerializers.f_135041_);
    private static final EntityDataAccessor<Optional<UUID>> TARGET =
        SynchedEntityData.m_135353_(TenTailsTendrilEntity.class, EntityDataSerializers.f_135041_);
    /**
     * Held relative to the entity's own position, so getAnchor adds it back: position (10,64,10)
     * and source (8,65,10) store (-2,1,0).
     */
    private static final EntityDataAccessor<org.joml.Vector3f> ANCHOR_OFFSET =
        SynchedEntityData.m_135353_(TenTailsTendrilEntity.class, EntityDataSerializers.f_268676_);
    private static final EntityDataAccessor<Boolean> ATTACHED =
        SynchedEntityData.m_135353_(TenTailsTendrilEntity.class, EntityDataSerializers.f_135035_);

    /**
     * Filled only on the root, server-side. It is ordered from the anchor toward the tip, and
     * updateSegments spaces the segments by this order.
     */
    private final List<UUID> segments = new ArrayList<>();
    /**
     * Set once by configure. extend interpolates between launchOrigin and fixedAim.
     */
    private Vec3 launchOrigin = Vec3.f_82478_;
    private Vec3 fixedAim = Vec3.f_82478_;
    private int side;
    private int flightTicks;
    private int holdTicks;
    private int struggleTicks;
    /**
     * configured is set only by the configure methods, and restored only by loading. Either a
     * missing configured or a set restored makes the next server update discard the entity.
     */
    private boolean configured;
    private boolean restored;
    private boolean released;

    public TenTailsTendrilEntity(EntityType<? extends TenTailsTendrilEntity> type, Level level) {
        super(type, level);
        m_20242_(true);
        m_21153_(30.0F);
    }

    public static net.minecraft.world.entity.ai.attributes.AttributeSupplier.Builder createAttributes() {
        return LivingEntity.m_21183_()
            .m_22268_(Attributes.f_22276_, 30.0)
            .m_22268_(Attributes.f_22279_, 0.0)
            .m_22268_(Attributes.f_22278_, 1.0)
            .m_22268_(Attributes.f_22277_, 28.0);
    }

    @Override protected void m_8097_() {
        super.m_8097_();
        f_19804_.m_135372_(OWNER, Optional.empty());
        f_19804_.m_135372_(ROOT, Optional.empty());
        f_19804_.m_135372_(TARGET, Optional.empty());
        f_19804_.m_135372_(ANCHOR_OFFSET, new org.joml.Vector3f());
        f_19804_.m_135372_(ATTACHED, false);
    }
    public boolean isSegment() { return f_19804_.m_135370_(ROOT).isPresent(); }
    public boolean isAttached() { return f_19804_.m_135370_(ATTACHED); }
    public UUID getTargetUUID() { return f_19804_.m_135370_(TARGET).orElse(null); }
    @Override public UUID m_21805_() { return f_19804_.m_135370_(OWNER).orElse(null); }
    /**
     * Resolves only on the server. It returns null on a client, with no owner id, or when the id
     * maps to another entity type.
     */
    public TenTailsFirstFormEntity getOwner() { return m_9236_() instanceof ServerLevel level && m_21805_() != null ? level.m_8791_(m_21805_()) instanceof TenTailsFirstFormEntity boss ? boss : null : null; }
    /**
     * For a segment, this returns null when the root is missing, is itself a segment, or is
     * removed. Callers treat null as an orphan.
     */
    public TenTailsTendrilEntity getRoot() { if (!isSegment()) return this; return m_9236_() instanceof ServerLevel level && level.m_8791_(f_19804_.m_135370_(ROOT).get()) instanceof TenTailsTendrilEntity root && !root.isSegment() && !root.m_213877_() ? root : null; }
    public Vec3 getAnchor() { org.joml.Vector3f anchor = f_19804_.m_135370_(ANCHOR_OFFSET); return m_20182_().m_82520_(anchor.x(), anchor.y(), anchor.z()); }
    private void anchor(Vec3 source) { Vec3 local = source.m_82546_(m_20182_()); f_19804_.m_135381_(ANCHOR_OFFSET, new org.joml.Vector3f((float) local.f_82479_, (float) local.f_82480_, (float) local.f_82481_)); }

    /**
     * Places the tendril at the owner's origin for the given side. An unconfigured tendril is
     * discarded on its first server update.
     */
    void configure(TenTailsFirstFormEntity owner, ServerPlayer target, int side, Vec3 aim) {
        f_19804_.m_135381_(OWNER, Optional.of(owner.m_20148_()));
        f_19804_.m_135381_(TARGET, Optional.of(target.m_20148_()));
        this.side = side;
        fixedAim = aim;
        launchOrigin = owner.getTendrilOrigin(side);
        m_146884_(launchOrigin);
        anchor(launchOrigin);
        configured = true;
    }
    /**
     * Optional.of rejects null, so the root must already have an owner id when this is called.
     */
    private void configureSegment(TenTailsTendrilEntity root) {
        f_19804_.m_135381_(OWNER, Optional.of(root.m_21805_()));
        f_19804_.m_135381_(ROOT, Optional.of(root.m_20148_()));
        configured = true;
    }
    @Override public void m_8119_() {
        // Tendrils are transient: anything loaded from disk or never configured is dropped.
        if (!m_9236_().f_46443_ && (restored || !configured)) { m_146870_(); return; }
        // A dying tendril passes the death to its root as a broken release. If it has no root, it
        // is discarded.
        if (!m_9236_().f_46443_ && m_21224_()) {
            TenTailsTendrilEntity root = getRoot();
            if (root != null) root.release(true); else m_146870_();
            return;
        }
        // Velocity is zeroed on every update, so the tendril moves only where the code places it
        // explicitly.
        super.m_8119_(); m_20256_(Vec3.f_82478_);
        if (!(m_9236_() instanceof ServerLevel level) || m_213877_()) return;
        // Segments have no logic of their own. They only check that their root still exists.
        if (isSegment()) {
            TenTailsTendrilEntity root = getRoot();
            if (root == null) m_146870_();
            return;
        }
        TenTailsFirstFormEntity owner = getOwner();
        ServerPlayer target = getTargetUUID() != null && level.m_8791_(getTargetUUID()) instanceof ServerPlayer player ? player : null;
        // Any of these conditions ends the grab, and none of them counts as a break.
        if (released || owner == null || !owner.m_6084_() || owner.isIncapacitated() || !owner.isThirdForm() || owner.isTransforming() || target == null || !target.m_6084_() || target.m_5833_() || target.m_7500_() || !owner.m_6779_(target)) {
            release(false); return;
        }
        if (isAttached()) hold(level, owner, target); else extend(level, owner, target);
        if (!m_213877_()) updateSegments(level);
    }
    private void extend(ServerLevel level, TenTailsFirstFormEntity owner, ServerPlayer target) {
        Vec3 old = m_20182_();
        // The fraction is flightTicks*2.5/distance, capped at 1, so the tip advances 2.5 blocks
        // per update. Over a distance of 10, updates 1 to 4 give 0.25, 0.5, 0.75 and 1.0. Math.max
        // avoids dividing by zero when the aim equals the origin.
        Vec3 next = launchOrigin.m_165921_(fixedAim, Math.min(1.0, ++flightTicks * 2.5 / Math.max(0.001, launchOrigin.m_82554_(fixedAim))));
        if (!TenTailsGrabs.clearLine(level, this, old, next)) { release(false); return; }
        m_146884_(next); anchor(launchOrigin);
        AABB box = target.m_20191_().m_82400_(0.4);
        // A hit needs the old position inside the target box grown by 0.4, or the old-to-next move
        // crossing that box. It also needs a clear line from the launch origin to the target's
        // eyes. A miss releases once the tip reaches the aim or after 40 updates.
        if ((box.m_82390_(old) || box.m_82371_(old, next).isPresent()) && TenTailsGrabs.clearLine(level, owner, launchOrigin, target.m_146892_())) {
            f_19804_.m_135381_(ATTACHED, true); TenTailsGrabs.attach(target);
            // The tip snaps to the target's mid-height. The anchor moves to the owner's current
            // origin, which can differ from launchOrigin.
            m_146884_(target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.5, 0.0));
            anchor(owner.getTendrilOrigin(side)); m_5496_(SoundEvents.f_11865_, 0.8F, 0.6F);
        } else if (next.m_82557_(fixedAim) < 0.001 || flightTicks > 40) release(false);
    }
    private void hold(ServerLevel level, TenTailsFirstFormEntity owner, ServerPlayer target) {
        Vec3 source = owner.getTendrilOrigin(side); Vec3 grapple = target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0);
        // The grab releases if the two boxes overlap or the distance passes 28 blocks (784 is 28
        // squared). The line check runs only when holdTicks is a multiple of 5, which includes the
        // first hold update at 0.
        if (owner.m_20191_().m_82381_(target.m_20191_()) || source.m_82557_(grapple) > 784.0 || holdTicks % 5 == 0 && !TenTailsGrabs.clearLine(level, owner, source, grapple)) { release(false); return; }
        // struggleTicks counts consecutive updates in which target.m_6144_() is true and resets to
        // zero otherwise. Thirty in a row releases the grab.
        m_146884_(grapple); anchor(source); TenTailsGrabs.attach(target); holdTicks++; struggleTicks = target.m_6144_() ? struggleTicks + 1 : 0;
        if (struggleTicks >= 30) { release(false); return; }
        // The drain runs before the 100-tick limit is checked. Counts 20, 40, 60, 80 and 100 each
        // drain, so a full hold applies five drains.
        if (holdTicks % 20 == 0) { owner.absorbChakra(target, 40); target.m_6469_(m_269291_().m_269333_(owner), 1.0F); }
        if (holdTicks >= 100) { release(false); return; }
        if (holdTicks % 5 == 0) {
            level.m_8767_(new DustParticleOptions(new org.joml.Vector3f(0.45F, 0.015F, 0.04F), 1.2F), m_20185_(), m_20186_(), m_20189_(), 3, 0.25, 0.4, 0.25, 0.0);
            // The mote walks from the grapple point toward the source. Sampled every fifth count,
            // the fractions are 0, 0.25, 0.5 and 0.75.
            Vec3 mote = grapple.m_165921_(source, (holdTicks % 20) / 20.0);
            level.m_8767_(new DustParticleOptions(new org.joml.Vector3f(0.8F, 0.04F, 0.08F), 1.0F), mote.f_82479_, mote.f_82480_, mote.f_82481_, 2, 0.1, 0.1, 0.1, 0.0);
        }
    }
    private void updateSegments(ServerLevel level) {
        Vec3 origin = getAnchor(); Vec3 end = m_20182_();
        // The goal is ceil(distance/1.1)-1, clamped to the range 0 to 28. A distance of 5.5 gives
        // 4 segments, and 0.5 gives 0.
        int goal = Math.min(28, Math.max(0, (int) Math.ceil(origin.m_82554_(end) / 1.1) - 1));
        // Extra segments are trimmed from the tail. Any that are still loaded are discarded.
        while (segments.size() > goal) { UUID id = segments.remove(segments.size() - 1); if (level.m_8791_(id) instanceof TenTailsTendrilEntity segment) segment.m_146870_(); }
        // New segments spawn at the tip. If creating or adding one fails, the loop stops and the
        // next update tries again.
        while (segments.size() < goal) { TenTailsTendrilEntity segment = GaldeTra.TEN_TAILS_TENDRIL.get().m_20615_(level); if (segment == null) break; segment.configureSegment(this); segment.m_146884_(end); if (!level.m_7967_(segment)) { segment.m_146870_(); break; } segments.add(segment.m_20148_()); }
        // Segment i sits at fraction (i+1)/(n+1), so n segments split the line into n+1 equal
        // gaps. Ids that no longer resolve are dropped, and i-- keeps the index in step.
        for (int i = 0; i < segments.size(); i++) {
            if (level.m_8791_(segments.get(i)) instanceof TenTailsTendrilEntity segment) {
                Vec3 point = origin.m_165921_(end, (i + 1.0) / (segments.size() + 1.0));
                segment.m_146884_(point);
            } else segments.remove(i--);
        }
    }
    /**
     * Damage to a segment is redirected to its root. Damage from the owner, its allies, fissions
     * or tendrils is refused. With no owner, any source that has an attacker is refused, while
     * sources without an attacker still pass.
     */
    @Override public boolean m_6469_(DamageSource source, float amount) {
        if (m_9236_().f_46443_ || amount <= 0.0F || !Float.isFinite(amount)) return false;
        TenTailsTendrilEntity root = getRoot(); if (root == null || root.released) return false;
        TenTailsFirstFormEntity owner = root.getOwner(); Entity attacker = source.m_7639_();
        if (attacker != null && (owner == null || attacker == owner || owner.m_7307_(attacker) || attacker instanceof TenTailsFissionEntity || attacker instanceof TenTailsTendrilEntity)) return false;
        return root != this ? root.m_6469_(source, amount) : super.m_6469_(source, amount);
    }
    /**
     * Death always counts as a broken release.
     */
    @Override public void m_6667_(DamageSource source) { release(true); }
    /**
     * cleanup sets released before the removal, so the m_142687_ override skips a second cleanup.
     */
    public void release(boolean broken) { if (m_9236_().f_46443_ || released) return; cleanup(broken); if (!m_213877_()) super.m_142687_(RemovalReason.DISCARDED); }
    private void cleanup(boolean broken) {
        released = true;
        if (!isSegment()) {
            // Only the root reports to TenTailsGrabs and tears down segments. It reports whether
            // the target was attached.
            TenTailsGrabs.released(this, isAttached());
            if (m_9236_() instanceof ServerLevel level) {
                for (UUID id : List.copyOf(segments)) if (level.m_8791_(id) instanceof TenTailsTendrilEntity segment) segment.m_146870_();
                segments.clear();
                level.m_8767_(new DustParticleOptions(new org.joml.Vector3f(0.6F, 0.02F, 0.06F), 1.5F), m_20185_(), m_20186_(), m_20189_(), 12, 0.5, 0.6, 0.5, 0.0);
            }
            // The owner hears of a break only when broken is true and the owner is not
            // incapacitated.
            TenTailsFirstFormEntity owner = getOwner(); if (broken && owner != null && !owner.isIncapacitated()) owner.onTendrilBroken();
            m_5496_(SoundEvents.f_12135_, 1.0F, 0.5F);
        }
    }
    /**
     * Removal by any other path still runs cleanup once, counted as unbroken.
     */
    @Override public void m_142687_(RemovalReason reason) { if (!m_9236_().f_46443_ && !released) cleanup(false); super.m_142687_(reason); }
    @Override public boolean m_6094_() { return false; }
    @Override public Iterable<ItemStack> m_6168_() { return List.of(); }
    @Override public ItemStack m_6844_(EquipmentSlot slot) { return ItemStack.f_41583_; }
    @Override public void m_8061_(EquipmentSlot slot, ItemStack stack) {}
    @Override public HumanoidArm m_5737_() { return HumanoidArm.RIGHT; }
    /**
     * Shifting the box down by half the height centres it vertically on the position.
     */
    @Override protected AABB m_142242_() { return super.m_142242_().m_82386_(0.0, -m_20206_() / 2.0F, 0.0); }
    @Override public void m_5997_(double x, double y, double z) {}
    @Override public boolean m_5829_() { return false; }
    @Override public boolean m_6072_() { return false; }
    @Override public boolean m_7307_(Entity other) { TenTailsFirstFormEntity owner = getOwner(); return other instanceof TenTailsTendrilEntity || other instanceof TenTailsFissionEntity || other.m_20148_().equals(m_21805_()) || owner != null && owner.m_7307_(other) || super.m_7307_(other); }
    @Override public Team m_5647_() { TenTailsFirstFormEntity owner = getOwner(); return owner != null ? owner.m_5647_() : super.m_5647_(); }
    /**
     * The root's box spans from its position to the anchor, grown by 1, so it covers the whole
     * stretched line.
     */
    @Override public AABB m_6921_() { return isSegment() ? m_20191_() : new AABB(m_20182_(), getAnchor()).m_82400_(1.0); }
    @Override public void m_7380_(CompoundTag tag) { super.m_7380_(tag); tag.m_128379_("TenTailsTransientTendril", true); }
    /**
     * Marks the loaded tendril so its next server update discards it.
     */
    @Override public void m_7378_(CompoundTag tag) { super.m_7378_(tag); restored = true; }
    @Override public LivingEntity m_269323_() { return getOwner(); }
}
