/*
 * Runs a short-lived chakra projectile from launch to detonation. launch aims it from the owner's
 * eyes. Each server tick it is discarded after 60 ticks or once its owner is gone, and clients
 * draw a dust trail coloured by chakraColor. A hit on an enemy or a block reaches detonate, which
 * first offers the impact to FullCounter; if FullCounter captures it, the callback spawns a new
 * bomb for the counterer and detonates it at once with a multiplied scale. Otherwise detonate
 * drains the target's reserve, sizes the blast from the drained amount and damages enemies in
 * range.
 */
package com.galdetra;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableProjectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

import org.joml.Vector3f;

/**
 * Rai's thrown chakra bomb. On impact it drains the struck target's chakra reserve and detonates
 * with a radius and damage scaled by the drained amount. Full Counter can send it back.
 */
public final class RaiChakraBombEntity extends ThrowableProjectile {
    public static final int PUPPET_COLOR = 0x46E85A;
    /**
     * Synced so clients can pick the green trail; it is also written to and read from the save tag
     * as PuppetCursingSphere.
     */
    private static final EntityDataAccessor<Boolean> PUPPET_CURSE = SynchedEntityData
            .m_135353_(RaiChakraBombEntity.class, EntityDataSerializers.f_135035_);
    /**
     * Persistent-data key for the Full Counter multiplier; any positive value turns the bomb
     * purple, and each further return multiplies it again.
     */
    private static final String COUNTER_SCALE = "galdetra:full_counter_multiplier";
    private static final DustParticleOptions RED = new DustParticleOptions(new Vector3f(1.00F, 0.09F, 0.19F), 0.55F);
    private static final DustParticleOptions PURPLE = new DustParticleOptions(new Vector3f(0.71F, 0.36F, 1.00F), 0.55F);
    private static final DustParticleOptions GREEN = new DustParticleOptions(new Vector3f(0.27450982F, 0.9098039F, 0.3529412F), 0.55F);
    /**
     * Server-side guard so one bomb detonates at most once, even if a second hit arrives before it
     * is removed.
     */
    private boolean detonated;

    public RaiChakraBombEntity(EntityType<? extends RaiChakraBombEntity> type, Level level) { super(type, level); }

    @Override protected void m_8097_() { this.f_19804_.m_135372_(PUPPET_CURSE, false); }
    public boolean isPuppetCursingSphere() { return this.f_19804_.m_135370_(PUPPET_CURSE); }
    public void setPuppetCursingSphere(boolean puppet) { this.f_19804_.m_135381_(PUPPET_CURSE, puppet); }
    /**
     * Precedence: a Full Counter tint flag or a positive multiplier gives purple 11820287 first.
     * Puppet green is possible only when MomoshikiRedRinnegan.returned is false and the material
     * tint is 0. Every other case gives 16721992.
     */
    public int chakraColor() {
        return this.getPersistentData().m_128471_("galdetra:full_counter_tint")
                || this.getPersistentData().m_128457_(COUNTER_SCALE) > 0.0F ? 11820287
                : !MomoshikiRedRinnegan.returned(this)
                && this.getPersistentData().m_128451_("galdetra:projectile_material_tint") == 0
                ? (isPuppetCursingSphere() ? PUPPET_COLOR : 16721992) : 16721992;
    }
    /**
     * Maps the colour back to a particle: purple for 11820287, green for PUPPET_COLOR, red for
     * anything else, so it must stay in step with chakraColor.
     */
    private DustParticleOptions trail() {
        return chakraColor() == 11820287 ? PURPLE
                : chakraColor() == PUPPET_COLOR ? GREEN : RED;
    }
    /**
     * Zero gravity, so the bomb flies straight at its launch speed.
     */
    @Override protected float m_7139_() { return 0.0F; }

    /**
     * Runs before the bomb is added to the level: it sets the owner, places the bomb half its
     * height below the owner's eyes and shoots it at speed 1.5 with no spread.
     */
    void launch(LivingEntity owner, Vec3 direction) {
        m_5602_(owner);
        // A direction with squared length under 1.0E-4 cannot be normalised meaningfully, so the
        // owner's look vector is used instead.
        Vec3 d = direction.m_82556_() < 1.0E-4 ? owner.m_20154_() : direction.m_82541_();
        m_146884_(owner.m_146892_().m_82520_(0.0, -m_20206_() * 0.5, 0.0));
        m_6686_(d.f_82479_, d.f_82480_, d.f_82481_, 1.5F, 0.0F);
    }

    @Override public void m_8119_() {
        NpcJutsuCasting.trackProjectile(this);
        // Server-only expiry: at 60 ticks of age, or when the owner is missing, dead, removed or
        // in another level, the bomb is discarded before it moves.
        if (!m_9236_().f_46443_ && (f_19797_ >= 60
                || !(m_19749_() instanceof LivingEntity o) || !o.m_6084_() || o.m_213877_()
                || o.m_9236_() != this.m_9236_())) { m_146870_(); return; }
        super.m_8119_();
        if (m_9236_().f_46443_ && !m_213877_()) {
            DustParticleOptions trail = trail();
            // The particle sits 0.3 of a tick's motion behind the bomb's vertical centre, so the
            // trail lags its travel.
            Vec3 tail = m_20182_().m_82520_(0.0, this.m_20206_() * 0.5, 0.0)
                    .m_82546_(m_20184_().m_82490_(0.3));
            m_9236_().m_7106_(trail, tail.f_82479_, tail.f_82480_, tail.f_82481_, 0.0, 0.0, 0.0);
        }
    }

    /**
     * Only living enemies of a living owner can be hit; allies and non-living entities are passed
     * through.
     */
    @Override protected boolean m_5603_(Entity entity) {
        return super.m_5603_(entity) && entity instanceof LivingEntity target
                && m_19749_() instanceof LivingEntity owner && WaterReleaseJutsus.enemy(owner, target);
    }

    @Override protected void m_6532_(HitResult hit) {
        // Impacts count only on the server and only once.
        if (!(this.m_9236_() instanceof ServerLevel) || detonated || m_213877_()) return;
        if (!(m_19749_() instanceof LivingEntity owner) || !owner.m_6084_()) { m_146870_(); return; }
        LivingEntity target = hit instanceof EntityHitResult entity
                && entity.m_82443_() instanceof LivingEntity living ? living : null;
        // A non-enemy target removes the bomb without a blast, while a block hit leaves target
        // null and still detonates.
        if (target != null && !WaterReleaseJutsus.enemy(owner, target)) { m_146870_(); return; }
        m_146884_(hit.m_82450_());
        detonate(owner, target);
    }

    private void detonate(LivingEntity owner, LivingEntity target) {
        // A captured impact ends this bomb without a blast. The returned bomb stores max(1, this
        // multiplier) times scale: a first return at scale 2 stores 2.0, and returning that bomb
        // again at scale 2 stores 4.0.
        if (target != null && FullCounter.captureImpact(owner, target, (counter, victim, scale) -> {
            RaiChakraBombEntity returned = GaldeTra.RAI_CHAKRA_BOMB.get().m_20615_(counter.m_284548_());
            if (returned == null) return;
            returned.setPuppetCursingSphere(this.isPuppetCursingSphere());
            returned.m_5602_(counter);
            returned.m_146884_(victim.m_20191_().m_82399_());
            returned.getPersistentData().m_128350_(COUNTER_SCALE, Math.max(1.0F,
                    this.getPersistentData().m_128457_(COUNTER_SCALE)) * scale);
            // Runs this same method, so the returned bomb also passes through
            // FullCounter.captureImpact.
            returned.detonate(counter, victim);
        })) { detonated = true; m_146870_(); return; }
        detonated = true;
        // A block hit drains nothing, which gives the base 2.0 radius and 8 damage;
        // Integer.MAX_VALUE is passed as the drain limit.
        int drained = target == null ? 0 : YachihokoJutsus.drainReserve(target, Integer.MAX_VALUE);
        double radius = RaiChakraDetonation.radius(drained);
        float damage = RaiChakraDetonation.damage(drained);
        ServerLevel server = (ServerLevel) m_9236_();
        Vec3 center = m_20182_();
        int color = chakraColor();
        JutsuVisuals.send(owner, JutsuVisuals.Shape.IMPACT, center, center, color, radius, 14);
        JutsuVisuals.send(owner, JutsuVisuals.Shape.RING, center, center.m_82520_(0.0, 1.0, 0.0),
                color, radius, 12);
        server.m_8767_(trail(), center.f_82479_, center.f_82480_, center.f_82481_, 24, 0.15, 0.15, 0.15, 0.15);
        // Pitch drops to 0.65 when more than 1000 chakra was drained.
        server.m_5594_(null, BlockPos.m_274446_(center), SoundEvents.f_11913_,
                SoundSource.PLAYERS, 1.5F, drained > 1000 ? 0.65F : 1.0F);
        // The box reaches radius in every direction, so its corners lie beyond the sphere; the
        // distance check below drops those.
        for (LivingEntity victim : server.m_6443_(LivingEntity.class,
                new AABB(center, center).m_82400_(radius), e -> WaterReleaseJutsus.enemy(owner, e))) {
            // The struck target counts as distance 0 and skips the line-of-sight test, so it takes
            // full damage; others are measured from their bounding-box centre.
            double distance = victim == target ? 0.0 : victim.m_20191_().m_82399_().m_82554_(center);
            if (distance > radius || victim != target && !clearLine(
                    owner, center, victim.m_20191_().m_82399_())) continue;
            // Scales from 1.0 at the centre to 0.35 at the edge; with radius 4, a victim 2 blocks
            // away gets 0.35 + 0.65 * 0.5 = 0.675.
            float falloff = (float) (0.35 + 0.65 * (1.0 - distance / radius));
            // Knockback applies only when the damage lands, pushing away from the centre by 0.8 *
            // falloff with a lift of 0.15 * falloff.
            if (victim.m_6469_(m_269291_().m_269036_(this, owner), damage * falloff)) {
                Vec3 away = victim.m_20191_().m_82399_().m_82546_(center).m_82541_();
                victim.m_20256_(victim.m_20184_().m_82549_(away.m_82490_(0.8 * falloff))
                        .m_82520_(0.0, 0.15 * falloff, 0.0));
                victim.f_19864_ = true;
            }
        }
        m_146870_();
    }

    /**
     * True when a ray from the blast to the point meets no block collision shape; fluids are
     * ignored.
     */
    private boolean clearLine(LivingEntity owner, Vec3 from, Vec3 to) {
        return m_9236_().m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, owner)).m_6662_() == HitResult.Type.MISS;
    }

    @Override protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128379_("PuppetCursingSphere", isPuppetCursingSphere());
    }
    @Override protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        setPuppetCursingSphere(tag.m_128471_("PuppetCursingSphere"));
    }
    /**
     * Not saved with the chunk.
     */
    @Override public boolean m_142391_() { return false; }
    /**
     * Forge spawn packet so the client can create this entity type.
     */
    @Override public Packet<ClientGamePacketListener> m_5654_() { return NetworkHooks.getEntitySpawningPacket(this); }
}
