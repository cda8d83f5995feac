/*
 * A thrown earth projectile that can switch to a larger boulder form, lives at most 30 ticks and
 * damages and knocks back what it hits. The boulder flag is synchronised entity data: setting it,
 * or receiving an update for it, recomputes the hitbox, and the flag also enables a small gravity.
 * The carried item stack picks the block for trail and burst particles. Target filtering defers to
 * WaterReleaseJutsus.enemy when both owner and target are living.
 */
package com.galdetra;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class EarthDragonBulletEntity extends ThrowableItemProjectile {
  /**
   * Synced so clients size and draw the boulder form; it defaults to false in m_8097_.
   */
  private static final EntityDataAccessor<Boolean> BOULDER = SynchedEntityData.m_135353_(
      EarthDragonBulletEntity.class, EntityDataSerializers.f_135035_);
  private static final int MAX_LIFETIME_TICKS = 30;
  private static final float DAMAGE = 5.0F;
  private static final double KNOCKBACK = 1.2;

  public EarthDragonBulletEntity(EntityType<? extends EarthDragonBulletEntity> type, Level level) {
    super(type, level);
    // Starts with a default block stack so earthState has a block even if setEarthItem is never
    // called.
    this.m_37446_(new ItemStack(Blocks.f_50493_));
  }

  @Override
  protected void m_8097_() {
    super.m_8097_();
    f_19804_.m_135372_(BOULDER, false);
  }

  public void setBoulder(boolean value) {
    f_19804_.m_135381_(BOULDER, value);
    // Recomputes size at once on the side that sets the flag; the other side does it in m_7350_
    // when the update arrives.
    m_6210_();
  }

  public boolean isBoulder() {
    return f_19804_.m_135370_(BOULDER);
  }

  @Override
  public EntityDimensions m_6972_(Pose pose) {
    // Boulder form is a fixed 1.35 box; otherwise the normal projectile size applies.
    return isBoulder() ? EntityDimensions.m_20395_(1.35f, 1.35f) : super.m_6972_(pose);
  }

  @Override
  public void m_7350_(EntityDataAccessor<?> key) {
    super.m_7350_(key);
    if (BOULDER.equals(key)) m_6210_();
  }

  public void setEarthItem(ItemStack item) {
    // An empty stack keeps the current item; any other is stored as a copy with count one.
    if (!item.m_41619_()) m_37446_(item.m_255036_(1));
  }

  @Override
  protected Item m_7881_() {
    return Blocks.f_50493_.m_5456_();
  }

  @Override
  protected float m_7139_() {
    // Only the boulder arcs; the small form flies straight.
    return isBoulder() ? 0.045f : 0;
  }

  @Override
  protected boolean m_5603_(Entity entity) {
    if (!super.m_5603_(entity)) return false;
    if (!(entity instanceof LivingEntity target)
        || !(m_19749_() instanceof LivingEntity owner)) return true;
    return WaterReleaseJutsus.enemy(owner, target);
  }

  @Override
  public void m_8119_() {
    super.m_8119_();
    // The server removes the bullet at 30 ticks; the client spawns a trail particle every other
    // tick.
    if (!m_9236_().f_46443_ && f_19797_ >= MAX_LIFETIME_TICKS) m_146870_();
    else if (m_9236_().f_46443_ && f_19797_ % 2 == 0) {
      m_9236_().m_7106_(new BlockParticleOption(ParticleTypes.f_123794_, earthState()),
          m_20185_(), m_20186_(), m_20189_(), 0, 0, 0);
    }
  }

  @Override
  protected void m_5790_(EntityHitResult hit) {
    Entity target = hit.m_82443_();
    Entity owner = m_19749_();
    // Allied assassins' bullets have no effect on each other.
    if (owner instanceof AssassinEntity && target instanceof AssassinEntity
        && owner.m_7307_(target)) {
      return;
    }
    // Damage runs only on the server and never on the owner, and knockback follows only when the
    // damage call reports success.
    if (!m_9236_().f_46443_ && target != owner
        && target.m_6469_(m_269291_().m_269390_(this, owner), DAMAGE)) {
      // Knockback points from the owner's centre to the target's, or from the bullet with no
      // owner; if centres coincide it uses the bullet's motion, and with near-zero motion too
      // there is no push. Direction (3, 0, 4) normalises to (0.6, 0, 0.8) and adds (0.72, 0.2,
      // 0.96).
      Vec3 direction = target.m_20191_().m_82399_().m_82546_(
          owner != null ? owner.m_20191_().m_82399_() : m_20182_());
      if (direction.m_82556_() < 0.0001) direction = m_20184_();
      if (direction.m_82556_() > 0.0001) {
        Vec3 push = direction.m_82541_().m_82490_(KNOCKBACK);
        target.m_20256_(target.m_20184_().m_82520_(push.f_82479_, push.f_82480_ + 0.2, push.f_82481_));
        // Flags the velocity change so it is sent to clients.
        target.f_19864_ = true;
      }
    }
  }

  @Override
  protected void m_6532_(HitResult hit) {
    // Every hit, including the early return for allied assassins, ends with 12 particles and
    // removal on the server.
    super.m_6532_(hit);
    if (!m_9236_().f_46443_) {
      ((ServerLevel) m_9236_()).m_8767_(new BlockParticleOption(
          ParticleTypes.f_123794_, earthState()), m_20185_(), m_20186_(), m_20189_(), 12,
          0.25, 0.25, 0.25, 0.08);
      m_146870_();
    }
  }

  private BlockState earthState() {
    // Uses the block behind the carried item, or the default block for other items.
    return m_7846_().m_41720_() instanceof BlockItem block
        ? block.m_40614_().m_49966_() : Blocks.f_50493_.m_49966_();
  }
}
