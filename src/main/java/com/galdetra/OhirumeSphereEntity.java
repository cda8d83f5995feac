/*
 * A sphere entity whose owner, diameter, strength and mode are synced to clients, while
 * package-visible fields hold the casting player or boss, lifetime, mode timer and health. The
 * server sets it up through configure or configureBoss. Each server tick then hands the entity to
 * UchihaBossActions.tickSphere when a boss cast it, or to OhirumeJutsus.tickSphere otherwise.
 * Clients only ease it towards positions the server sends.
 */
package com.galdetra;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

public final class OhirumeSphereEntity extends Entity {
    /**
     * Optional so a sphere can exist without an owner; ownerId turns the empty case into null.
     */
    private static final EntityDataAccessor<Optional<UUID>> OWNER = SynchedEntityData.m_135353_(OhirumeSphereEntity.class, EntityDataSerializers.f_135041_);
    private static final EntityDataAccessor<Float> SIZE = SynchedEntityData.m_135353_(OhirumeSphereEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> STRENGTH = SynchedEntityData.m_135353_(OhirumeSphereEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Integer> MODE = SynchedEntityData.m_135353_(OhirumeSphereEntity.class, EntityDataSerializers.f_135028_);
    public static final int IDLE = 0;
    public static final int ATTRACTION = 1;
    public static final int CRUSH = 2;
    public static final int DEFENSE = 3;
    public static final int DETONATION = 4;
    ServerPlayer caster;
    UchihaBossEntity bossCaster;
    int remaining;
    int modeTicks;
    int pendingMode = -1;
    boolean includeItems;
    boolean following;
    float health = 10;
    Vec3 destination;
    private Vec3 interpolated;
    private int lerpSteps;
    public float previousSize = 0.5F;

    public OhirumeSphereEntity(EntityType<? extends OhirumeSphereEntity> type, Level level) { super(type, level); m_20242_(true); }

    @Override protected void m_8097_() {
        f_19804_.m_135372_(OWNER, Optional.empty());
        f_19804_.m_135372_(SIZE, 0.5F);
        f_19804_.m_135372_(STRENGTH, 0F);
        f_19804_.m_135372_(MODE, IDLE);
    }
    public UUID ownerId() { return f_19804_.m_135370_(OWNER).orElse(null); }
    public float diameter() { return f_19804_.m_135370_(SIZE); }
    public float strength() { return f_19804_.m_135370_(STRENGTH); }
    public int mode() { return f_19804_.m_135370_(MODE); }
    /**
     * Player casts take their lifetime from OhirumeConfig and keep the default 0.5 diameter, while
     * configureBoss fixes 200 ticks and a diameter of 1.
     */
    void configure(ServerPlayer owner, Vec3 at) { caster = owner; f_19804_.m_135381_(OWNER, Optional.of(owner.m_20148_())); remaining = OhirumeConfig.LIFETIME.get(); m_146884_(at); }
    void configureBoss(UchihaBossEntity owner, Vec3 at) { bossCaster = owner; f_19804_.m_135381_(OWNER, Optional.of(owner.m_20148_())); remaining = 200; m_146884_(at); resize(1F); }
    /**
     * Clamps into 0.05..2.5 and then refreshes the bounding box. For example, 3.0 becomes 2.5, and
     * a saved tag without a diameter reads as 0 and becomes 0.05.
     */
    void resize(float value) { f_19804_.m_135381_(SIZE, Mth.m_14036_(value, 0.05F, 2.5F)); m_6210_(); }
    // Each mode carries its own pull/push strength; idle and detonation have none
    void mode(int value) { f_19804_.m_135381_(MODE, value); f_19804_.m_135381_(STRENGTH, value == CRUSH ? 0.22F : value == ATTRACTION ? 0.07F : value == DEFENSE ? 0.18F : 0F); modeTicks = 0; }
    @Override public EntityDimensions m_6972_(Pose pose) { float size = diameter(); return EntityDimensions.m_20395_(size, size); }
    /**
     * A SIZE change arriving from the server rebuilds the bounding box here too, so the hitbox
     * matches the synced diameter.
     */
    @Override public void m_7350_(EntityDataAccessor<?> key) { super.m_7350_(key); if (SIZE.equals(key)) m_6210_(); }
    /**
     * Stores the server's target position and spreads the move over 1 to 5 ticks; a request for 8
     * steps becomes 5, and 0 becomes 1.
     */
    @Override public void m_6453_(double x, double y, double z, float yRot, float xRot, int steps, boolean shortPath) { interpolated = new Vec3(x, y, z); lerpSteps = Math.max(1, Math.min(steps, 5)); }
    @Override public void m_8119_() {
        previousSize = diameter();
        super.m_8119_();
        // Client path: each tick covers 1/lerpSteps of the remaining gap. With 3 steps it moves a
        // third, then half of what is left, then lands exactly on the target.
        if (m_9236_().f_46443_) { if (lerpSteps > 0) { m_146884_(m_20182_().m_165921_(interpolated, 1D / lerpSteps)); lerpSteps--; } return; }
        if (bossCaster != null) UchihaBossActions.tickSphere(this); else OhirumeJutsus.tickSphere(this);
    }
    @Override public boolean m_6087_() { return m_6084_(); }
    @Override public boolean m_6469_(DamageSource source, float amount) {
        // Damage only counts on the server. Zero or negative amounts and sources the sphere is
        // invulnerable to are refused.
        if (m_9236_().f_46443_ || m_6673_(source) || amount <= 0) return false;
        // Allies of the owner cannot break the sphere
        if (source.m_7639_() instanceof LivingEntity attacker) {
            LivingEntity owner = bossCaster != null ? bossCaster : OhirumeJutsus.owner(this);
            // With no resolvable owner, every living attacker counts; non-living sources skip the
            // ally check entirely.
            if (owner != null && !OhirumeJutsus.enemy(owner, attacker)) return false;
        }
        // Health starts at 10, so a hit of 4 leaves 6, and a further hit of 6 or more removes the
        // sphere.
        health -= amount;
        if (health <= 0) m_146870_();
        return true;
    }
    /**
     * Only owner id, lifetime and diameter are written. A reloaded sphere therefore starts idle at
     * strength 0 with no caster object set.
     */
    @Override protected void m_7380_(CompoundTag tag) { if (ownerId() != null) tag.m_128362_("Owner", ownerId()); tag.m_128405_("Remaining", remaining); tag.m_128350_("Diameter", diameter()); }
    @Override protected void m_7378_(CompoundTag tag) {
        if (tag.m_128403_("Owner")) f_19804_.m_135381_(OWNER, Optional.of(tag.m_128342_("Owner")));
        remaining = tag.m_128451_("Remaining");
        resize(tag.m_128457_("Diameter"));
    }
    @Override public boolean m_142391_() { return false; }
    @Override public void m_142687_(RemovalReason reason) { super.m_142687_(reason); if (!m_9236_().f_46443_) OhirumeJutsus.removed(this); }
    @Override public Packet<ClientGamePacketListener> m_5654_() { return NetworkHooks.getEntitySpawningPacket(this); }
}
