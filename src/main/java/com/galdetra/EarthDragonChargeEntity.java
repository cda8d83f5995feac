/*
 * A charge projectile that skips the usual entity collision. Instead, each server tick, it asks
 * DragonProjectileGeometry for its swept flight and damages each living target on it once. It
 * stops at a wall hit unless the impact event cancels it. After the normal tick it turns to face
 * its motion and ends at 36 ticks, while clients trail particles. finish is guarded so the end
 * burst and removal happen once.
 */
package com.galdetra;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Snowball;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.ForgeEventFactory;

import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.util.GeckoLibUtil;

/** Sweeps its flight path each tick and damages every entity along it once. */
public class EarthDragonChargeEntity extends Snowball implements DragonBulletAnimatable {
  private static final int MAX_LIFETIME_TICKS = 36;
  private static final float DAMAGE = 10;
  private static final double KNOCKBACK = 1.6;
  /**
   * Never cleared while the entity lives, so a target is hit at most once per charge.
   */
  private final Set<UUID> damagedEntities = new HashSet<>();
  private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);
  public EarthDragonChargeEntity(EntityType<? extends Snowball> type, Level level) {
    super(type, level);
  }
  @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return animationCache; }
  @Override protected float m_7139_() { return 0; }
  /**
   * Returning false keeps the base projectile from hitting entities; all entity damage goes
   * through damageEntitiesAlongPath.
   */
  @Override protected boolean m_5603_(Entity entity) { return false; }
  @Override
  public void m_8119_() {
    if (!m_9236_().f_46443_) {
      var flight = DragonProjectileGeometry.sweep(this);
      damageEntitiesAlongPath(flight);
      // Damage and the wall test run before super.m_8119_; on a wall hit the charge moves to the
      // hit point and ends without the normal tick, unless the impact event returns true and lets
      // it fly on.
      if (flight.wall() != null && !ForgeEventFactory.onProjectileImpact(this, flight.wall())) {
        m_146884_(flight.wall().m_82450_()); m_6532_(flight.wall()); return;
      }
    }
    super.m_8119_();
    Vec3 motion = m_20184_();
    if (motion.m_82556_() > 0.0001) {
      double horizontal = Math.sqrt(motion.f_82479_ * motion.f_82479_ + motion.f_82481_ * motion.f_82481_);
      // Yaw comes from atan2 of x over z and pitch from vertical against horizontal speed, times
      // 57.295776 degrees per radian; motion (1, 0, 1) gives yaw 45.
      m_146922_((float)(Mth.m_14136_(motion.f_82479_, motion.f_82481_) * 57.295776F));
      m_146926_((float)(-Mth.m_14136_(motion.f_82480_, horizontal) * 57.295776F));
    }
    // Clients spawn five particles a tick within 0.85 sideways and 0.7 vertically, the first of a
    // different block.
    if (!m_9236_().f_46443_) { if (f_19797_ >= MAX_LIFETIME_TICKS) finish(); }
    else if (!m_213877_()) for (int i = 0; i < 5; i++) m_9236_().m_7106_(
        new BlockParticleOption(ParticleTypes.f_123794_, i == 0 ? Blocks.f_152544_.m_49966_() : Blocks.f_50493_.m_49966_()),
        m_20185_()+(f_19796_.m_188500_()-.5)*1.7, m_20186_()+(f_19796_.m_188500_()-.5)*1.4, m_20189_()+(f_19796_.m_188500_()-.5)*1.7, 0, 0, 0);
  }
  private void damageEntitiesAlongPath(DragonProjectileGeometry.Flight flight) {
    Entity owner = m_19749_();
    for (LivingEntity target : DragonProjectileGeometry.targets(this, flight)) {
      // The UUID is added first, so a target whose damage call fails is still recorded and not
      // retried.
      if (!damagedEntities.add(target.m_20148_())
          || !target.m_6469_(m_269291_().m_269390_(this, owner), DAMAGE)) continue;
      Vec3 motion = m_20184_();
      if (motion.m_82556_() > 0.0001) {
        // Push follows the charge's own motion at 1.6 plus 0.25 upward.
        Vec3 push = motion.m_82541_().m_82490_(KNOCKBACK);
        target.m_20256_(target.m_20184_().m_82520_(push.f_82479_, push.f_82480_ + 0.25, push.f_82481_));
        target.f_19864_ = true;
      }
    }
  }
  @Override protected void m_6532_(HitResult hit) {
    // Only block hits end the charge; entity hits are left to the sweep.
    if (m_9236_().f_46443_ || hit.m_6662_() != HitResult.Type.BLOCK) return;
    finish();
  }
  private void finish() {
    // Returns if already removed, so the particle bursts are sent once.
    if (m_213877_()) return;
    ServerLevel level = (ServerLevel) m_9236_();
    level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50493_.m_49966_()), m_20185_(), m_20186_(), m_20189_(), 90, 1.5, 1.2, 1.5, .3);
    level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_152544_.m_49966_()), m_20185_(), m_20186_(), m_20189_(), 25, 1.1, .9, 1.1, .18);
    m_146870_();
  }
}
