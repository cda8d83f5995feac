/*
 * A stationary turret that fires earth bullets where it faces and removes itself after 48 ticks.
 * It cannot be picked or pushed, and it zeroes its motion each tick. From tick 8 it fires every 4
 * ticks, that is ticks 8, 12 … 44, ten shots, each credited to the owner resolved from a stored
 * UUID. The earth item is synced so both sides share the particle block. Owner and item are saved
 * and loaded with the entity.
 */
package com.galdetra;

import java.util.UUID;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class EarthDragonHeadEntity extends Entity {
  private static final EntityDataAccessor<ItemStack> EARTH_ITEM = SynchedEntityData.m_135353_(
      EarthDragonHeadEntity.class, EntityDataSerializers.f_135033_);
  private static final int LIFETIME_TICKS = 48;
  private static final int FIRST_SHOT_TICK = 8;
  private static final int SHOT_INTERVAL_TICKS = 4;
  /**
   * Kept as a UUID and resolved for each shot; shots are skipped while no owner is found.
   */
  private UUID ownerUuid;

  public EarthDragonHeadEntity(EntityType<? extends EarthDragonHeadEntity> type, Level level) {
    super(type, level);
    f_19794_ = true;
  }

  public void setOwner(Entity owner) {
    ownerUuid = owner.m_20148_();
  }

  public void setEarthItem(ItemStack item) {
    // An empty stack keeps the current item; any other is stored as a copy with count one.
    if (!item.m_41619_()) f_19804_.m_135381_(EARTH_ITEM, item.m_255036_(1));
  }

  public ItemStack getEarthItem() {
    return f_19804_.m_135370_(EARTH_ITEM);
  }

  @Override
  protected void m_8097_() {
    // Default stack so getEarthItem has a value before setEarthItem is called.
    f_19804_.m_135372_(EARTH_ITEM, new ItemStack(Blocks.f_50493_));
  }

  @Override
  public void m_8119_() {
    super.m_8119_();
    m_20256_(Vec3.f_82478_);
    if (m_9236_().f_46443_) return;

    ServerLevel level = (ServerLevel) m_9236_();
    // Tick 48 also matches the interval, so the upper bound is needed to make the last tick only
    // burst and remove.
    if (f_19797_ >= FIRST_SHOT_TICK && f_19797_ < LIFETIME_TICKS
        && (f_19797_ - FIRST_SHOT_TICK) % SHOT_INTERVAL_TICKS == 0) fire(level);
    if (f_19797_ >= LIFETIME_TICKS) {
      level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, earthState()),
          m_20185_(), m_20186_() + 0.7, m_20189_(), 35, 0.8, 0.7, 0.8, 0.12);
      m_146870_();
    }
  }

  private void fire(ServerLevel level) {
    Entity owner = ownerUuid == null ? null : level.m_8791_(ownerUuid);
    if (owner == null) return;
    // Aim follows the head's own pitch and yaw; the bullet starts 0.9 ahead of the centre and 0.8
    // higher.
    Vec3 direction = Vec3.m_82498_(m_146909_(), m_146908_()).m_82541_();
    EarthDragonBulletEntity bullet = new EarthDragonBulletEntity(
        GaldeTra.EARTH_DRAGON_BULLET.get(), m_9236_());
    bullet.m_5602_(owner);
    bullet.setEarthItem(getEarthItem());
    bullet.m_6034_(m_20185_() + direction.f_82479_ * 0.9, m_20186_() + 0.8 + direction.f_82480_ * 0.9,
        m_20189_() + direction.f_82481_ * 0.9);
    // Speed 1.8 with zero spread, so every bullet flies along the computed direction.
    bullet.m_6686_(direction.f_82479_, direction.f_82480_, direction.f_82481_, 1.8F, 0);
    m_9236_().m_7967_(bullet);
    level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, earthState()),
        bullet.m_20185_(), bullet.m_20186_(), bullet.m_20189_(), 7, 0.2, 0.2, 0.2, 0.05);
    m_9236_().m_5594_(null, m_20183_(), SoundEvents.f_11993_, SoundSource.PLAYERS, 0.7F, 0.8F);
  }

  private BlockState earthState() {
    return getEarthItem().m_41720_() instanceof BlockItem block
        ? block.m_40614_().m_49966_() : Blocks.f_50493_.m_49966_();
  }

  @Override
  protected void m_7378_(CompoundTag tag) {
    // The item goes through setEarthItem, so an empty saved stack keeps the default.
    ownerUuid = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
    if (tag.m_128441_("EarthItem")) setEarthItem(ItemStack.m_41712_(tag.m_128469_("EarthItem")));
  }

  @Override
  protected void m_7380_(CompoundTag tag) {
    if (ownerUuid != null) tag.m_128362_("Owner", ownerUuid);
    tag.m_128365_("EarthItem", getEarthItem().m_41739_(new CompoundTag()));
  }

  @Override
  public boolean m_6087_() {
    return false;
  }

  @Override
  public boolean m_6094_() {
    return false;
  }
}
