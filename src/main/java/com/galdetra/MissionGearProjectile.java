/*
 * Thrown mission gear that behaves as a signal flare or as a dousing bomb, depending on the item
 * it carries. On the server, each m_8119_ call keeps it only while a living owner passes several
 * checks and a countdown lasts. Flares spray particles in flight and burst on impact, while other
 * items call ShinobiMissionSystems.douse at the impact point. The countdown is saved and restored
 * with the entity.
 */
package com.galdetra;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

public final class MissionGearProjectile extends ThrowableItemProjectile {
	/**
	 * Server-side countdown: starting at 100, the 100th call leaves 0 and the 101st drops it to
	 * -1, which removes the projectile.
	 */
	private int life = 100;
	public MissionGearProjectile(EntityType<? extends MissionGearProjectile> type, Level level) { super(type, level); }
	@Override protected Item m_7881_() { return ShinobiMissionGear.DOUSING_BOMB.get(); }
	public boolean isFlare() { return m_7846_().m_150930_(ShinobiMissionGear.SIGNAL_FLARE.get()); }
	@Override protected float m_7139_() { return isFlare() ? 0.0f : 0.035f; }
	@Override protected boolean m_5603_(Entity entity) { return !isFlare() && super.m_5603_(entity); }
	@Override public void m_8119_() {
		if (!m_9236_().f_46443_) {
			// The decrement is last in the chain, so life only drops while every owner check
			// passes; the distance limit works out to 144 * 144 = 20736.
			if (!(m_19749_() instanceof LivingEntity owner) || !owner.m_6084_() || owner.m_213877_() || owner.m_9236_() != m_9236_() || owner.m_20280_(this) > 144 * 144 || --life < 0) {
				m_146870_();
				return;
			}
			// Runs after the decrement, so the first burst comes at life 95, on the fifth call.
			if (isFlare() && life % 5 == 0) {
				ServerLevel level = (ServerLevel) m_9236_();
				ShinobiMissionSystems.flareParticles(level, m_20182_(), m_7846_(), 12);
				level.m_8767_(ParticleTypes.f_123815_, m_20185_(), m_20186_(), m_20189_(), 3, 0.1, 0.1, 0.1, 0.02);
			}
		}
		super.m_8119_();
	}
	@Override protected void m_6532_(HitResult hit) {
		super.m_6532_(hit);
		// super runs first on both sides; only the server applies the effects and removes the
		// projectile.
		if (m_9236_().f_46443_) return;
		// Block hits shift the point 0.06 along the vector from m_82434_(), so (0,1,0) adds 0.06
		// to y; other hits use the location as is.
		Vec3 at = hit instanceof BlockHitResult block ? hit.m_82450_().m_82549_(Vec3.m_82528_(block.m_82434_().m_122436_()).m_82490_(0.06)) : hit.m_82450_();
		if (isFlare()) ShinobiMissionSystems.flareParticles((ServerLevel) m_9236_(), at, m_7846_(), 35);
		else if (m_19749_() instanceof LivingEntity owner) ShinobiMissionSystems.douse(owner, at);
		m_146870_();
	}
	@Override public void m_7380_(CompoundTag tag) { super.m_7380_(tag); tag.m_128405_("MissionLife", life); }
	/**
	 * Clamped to 0..100, so a stored 250 loads as 100 and -5 loads as 0.
	 */
	@Override public void m_7378_(CompoundTag tag) { super.m_7378_(tag); life = Math.max(0, Math.min(100, tag.m_128451_("MissionLife"))); }
	@Override public Packet<ClientGamePacketListener> m_5654_() { return NetworkHooks.getEntitySpawningPacket(this); }
}
