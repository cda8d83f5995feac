/*
 * Keeps a chakra weapon in a fixed slot on an arc behind its owner, placing and aiming it again
 * every server tick until launch fires it. A player owner must stay available and any other owner
 * must be a living UchihaBossEntity in the same level, or the weapon is discarded; it also ends
 * after 360 ticks of age. Once fired it flies straight at 1.65 blocks per tick facing its motion,
 * leaves particles on clients, and shatters after 50 flight ticks or on an impact, dealing 8
 * damage to an entity it hits.
 */
package com.galdetra;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.ThrowableProjectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

/** A chakra weapon that hovers behind its owner, facing the aimed point, until it is launched. */
public final class RaiChakraWeaponEntity extends ThrowableProjectile {
    /**
     * Index on the arc; kind() uses it modulo 4.
     */
    private static final EntityDataAccessor<Integer> SLOT = SynchedEntityData.m_135353_(
            RaiChakraWeaponEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> FIRED = SynchedEntityData.m_135353_(
            RaiChakraWeaponEntity.class, EntityDataSerializers.f_135035_);
    /**
     * Server-side count of ticks since launch.
     */
    private int flightTicks;

    public RaiChakraWeaponEntity(EntityType<? extends RaiChakraWeaponEntity> type, Level level) { super(type, level); }

    @Override protected void m_8097_() {
        this.f_19804_.m_135372_(SLOT, 0); this.f_19804_.m_135372_(FIRED, false);
    }

    @Override protected float m_7139_() { return 0.0F; }
    public int kind() { return this.f_19804_.m_135370_(SLOT) % 4; }
    public boolean fired() { return this.f_19804_.m_135370_(FIRED); }

    /**
     * Sets the owner and slot, then places and aims the weapon at once.
     */
    void configure(LivingEntity owner, int slot) {
        m_5602_(owner); this.f_19804_.m_135381_(SLOT, slot); hover(owner);
    }

    private void face(Vec3 direction) {
        // Yaw is atan2(x, z) and pitch is the negated angle of the vertical part against the
        // horizontal length; direction (1, 0, 0) gives yaw 90 and pitch 0.
        m_146922_((float) Math.toDegrees(Math.atan2(direction.f_82479_, direction.f_82481_)));
        m_146926_((float) -Math.toDegrees(Math.atan2(direction.f_82480_, direction.m_165924_())));
    }

    private void hover(LivingEntity owner) {
        // Forward uses yaw only, so the arc does not tilt with the owner's pitch; right is forward
        // turned a quarter in the horizontal plane.
        Vec3 forward = Vec3.m_82498_(0.0F, owner.m_146908_());
        Vec3 right = new Vec3(forward.f_82481_, 0.0, -forward.f_82479_);
        // Slots step by π/5 from -π/2. Slot 0 sits 2.4 to one side, 0.8 back and 1.5 up, and slot
        // 5 mirrors it on the other side. Slot 2 (angle -π/10) sits about 0.74 across, 2.51 back
        // and 2.45 up.
        double angle = -Math.PI / 2 + this.f_19804_.m_135370_(SLOT) * Math.PI / 5;
        Vec3 pos = owner.m_20182_().m_82549_(right.m_82490_(Math.sin(angle) * 2.4))
                .m_82546_(forward.m_82490_(0.8 + Math.cos(angle) * 1.8)).m_82520_(0.0, 1.5 + Math.cos(angle), 0.0);
        m_146884_(pos);
        // Zero velocity keeps the base tick from moving it off the hover spot.
        m_20256_(Vec3.f_82478_);
        // Aim point: the player's aim, else the mob's target's eyes, else 30 blocks along the
        // owner's look.
        Vec3 target = owner instanceof ServerPlayer player? RaiMangekyoEvents.aim(player)
                : (((Mob) owner).m_5448_() != null?
                ((Mob) owner).m_5448_().m_146892_()
                : owner.m_146892_().m_82549_(owner.m_20154_().m_82490_(30.0)));
        face(target.m_82546_(pos));
    }

    void launch(Vec3 target) {
        // Fires only once; later calls are ignored.
        if (fired()) return; this.f_19804_.m_135381_(FIRED, true);
        Vec3 direction = target.m_82546_(m_20182_()).m_82541_();
        this.m_20256_(direction.m_82490_(1.65)); face(direction); this.f_19812_ = true;
    }

    @Override public void m_8119_() {
        if (!m_9236_().f_46443_) {
            // All owners must be present and in this level, and any weapon ends after 360 ticks of
            // age.
            if (!(m_19749_() instanceof LivingEntity owner) || (owner instanceof
                    ServerPlayer player ? !RaiMangekyoEvents.available(player) : !(owner instanceof
                    UchihaBossEntity) || !owner.m_6084_()) || owner.m_213877_()
                    || owner.m_9236_() != this.m_9236_() || f_19797_ > 360) { m_146870_(); return; }
            // After 50 ticks of flight it shatters without a hit.
            if (!fired()) hover(owner); else if (++flightTicks > 50) { shatter(); return; }
        }
        // The base tick turns the entity toward its motion, so the hover angles are saved and
        // restored while it has not fired.
        float hoverYaw = m_146908_(), hoverPitch = m_146909_();
        super.m_8119_();
        if (!fired()) { m_146922_(hoverYaw); m_146926_(hoverPitch); }
        if (fired()) face(this.m_20184_());
        if (!m_9236_().f_46443_ && !fired() && m_19749_() instanceof LivingEntity owner) {
            Vec3 target = owner instanceof ServerPlayer player? RaiMangekyoEvents.aim(player)
                    : (((Mob) owner).m_5448_() != null?
                    ((Mob) owner).m_5448_().m_146892_()
                    : owner.m_146892_().m_82549_(owner.m_20154_().m_82490_(30.0)));
            // Aims again from the position after the move, so a hovering weapon follows a moving
            // aim point.
            face(target.m_82546_(m_20182_()));
        }
        // Four particles spaced a quarter of the tick's motion apart fill the gap between
        // positions.
        if (m_9236_().f_46443_ && fired()) for (int i = 0; i < 4; i++) m_9236_().m_7106_(
                GaldeTra.CRIMSON_TRAIL.get(), m_20182_().m_82546_(this.m_20184_().m_82490_(i / 4.0)).f_82479_,
                m_20182_().m_82546_(this.m_20184_().m_82490_(i / 4.0)).f_82480_,
                m_20182_().m_82546_(this.m_20184_().m_82490_(i / 4.0)).f_82481_, 0.0, 0.0, 0.0);
    }

    /**
     * An unfired weapon hits nothing; once fired it hits only living enemies of a living owner.
     */
    @Override protected boolean m_5603_(Entity entity) {
        return fired() && super.m_5603_(entity) && entity instanceof LivingEntity target
                && m_19749_() instanceof LivingEntity owner && WaterReleaseJutsus.enemy(owner, target);
    }
    @Override protected void m_6532_(HitResult hit) {
        if (m_9236_().f_46443_ || !fired()) return; m_146884_(hit.m_82450_());
        if (hit instanceof EntityHitResult entity && m_19749_() instanceof LivingEntity owner)
            entity.m_82443_().m_6469_(new DamageSource(this.m_269291_()
                    .m_269390_(this, owner).m_269150_(), this, owner) {
                @Override public boolean m_269533_(TagKey<DamageType> tag) { return
                        tag == DamageTypeTags.f_273918_ || super.m_269533_(tag); }
            }, 8.0F);
        // Block hits also shatter the weapon.
        shatter();
    }

    private void shatter() {
        // Particles and sound play only on a server level, but the weapon is discarded either way.
        if (m_9236_() instanceof ServerLevel server) {
            server.m_8767_(GaldeTra.CRIMSON_TRAIL.get(), m_20185_(), m_20186_(), m_20189_(), 28, 0.18, 0.18, 0.18, 0.22);
            server.m_8767_(GaldeTra.CRIMSON_FLAME.get(), m_20185_(), m_20186_(), m_20189_(), 12, 0.15, 0.15, 0.15, 0.08);
            server.m_5594_(null, m_20183_(), SoundEvents.f_11983_, SoundSource.PLAYERS, 0.6F, 1.5F);
        } m_146870_();
    }
    @Override public boolean m_142391_() { return false; }
    @Override public Packet<ClientGamePacketListener> m_5654_() { return NetworkHooks.getEntitySpawningPacket(this); }
}
