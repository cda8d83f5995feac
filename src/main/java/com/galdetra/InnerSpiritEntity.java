/*
 * A floating entity tied to one player by UUID and to a beast key that is synced to clients. meet
 * or portrayTraveler must be called on the server to set the owner, the key and the shown name;
 * the key then picks the entity's size. A main-hand click from the owner is handed to
 * BeastBond.speak, and once a second the server removes the entity if its owner is gone or no
 * longer visiting. Nothing is saved or loaded, so after a reload the owner is null and the entity
 * removes itself at the next check.
 */
package com.galdetra;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkHooks;

/**
 * The inner spirit of a tailed beast, or a stranded traveler, that its host
 * can talk to by right-clicking. It disappears once its host is no longer
 * visiting it.
 */
public final class InnerSpiritEntity extends Entity {
	/**
	 * Synced beast key, defaulting to kurama; the value traveler switches the size to
	 * TRAVELER_SIZE.
	 */
	private static final EntityDataAccessor<String> BEAST =
			SynchedEntityData.m_135353_(InnerSpiritEntity.class, EntityDataSerializers.f_135030_);
	private static final EntityDimensions TRAVELER_SIZE = EntityDimensions.m_20398_(0.65f, 1.9f);

	/**
	 * Held only in memory; null until meet or portrayTraveler sets it.
	 */
	private UUID owner;

	public InnerSpiritEntity(EntityType<? extends InnerSpiritEntity> type, Level level) {
		super(type, level);
		m_20242_(true);
		m_20331_(true);
	}

	/**
	 * Sets the owner before the key, so the interaction and visiting checks see the host.
	 */
	void meet(ServerPlayer player, GedoBijuu beast) {
		owner = player.m_20148_();
		f_19804_.m_135381_(BEAST, beast.key);
		m_6593_(Component.m_237113_(beast.displayName));
		m_20340_(true);
	}

	public String beastId() { return f_19804_.m_135370_(BEAST); }

	void portrayTraveler(ServerPlayer player) {
		owner = player.m_20148_();
		f_19804_.m_135381_(BEAST, "traveler");
		m_6593_(Component.m_237113_("Stranded traveler"));
		m_20340_(true);
	}

	@Override
	public EntityDimensions m_6972_(Pose pose) {
		// Only the traveler key gets the 0.65 by 1.9 size; every other key keeps the type's
		// default.
		return "traveler".equals(beastId()) ? TRAVELER_SIZE : super.m_6972_(pose);
	}

	@Override
	public void m_7350_(EntityDataAccessor<?> accessor) {
		super.m_7350_(accessor);
		// Refreshes the size whenever the key changes, so clients adopt the traveler size once the
		// synced value arrives.
		if (BEAST.equals(accessor)) m_6210_();
	}

	@Override
	protected void m_8097_() {
		f_19804_.m_135372_(BEAST, "kurama");
	}

	/**
	 * Left empty, so neither owner nor key survives a save.
	 */
	@Override
	protected void m_7378_(CompoundTag tag) {}

	@Override
	protected void m_7380_(CompoundTag tag) {}

	@Override
	public boolean m_6087_() { return true; }

	@Override
	public Packet<ClientGamePacketListener> m_5654_() {
		return NetworkHooks.getEntitySpawningPacket(this);
	}

	@Override
	public InteractionResult m_6096_(Player player, InteractionHand hand) {
		// Off-hand clicks pass, so one right-click is not handled twice.
		if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
		// Players other than the owner get no dialogue but still receive the same result.
		if (player instanceof ServerPlayer server && server.m_20148_().equals(owner))
			BeastBond.speak(server, this);
		return InteractionResult.m_19078_(m_9236_().f_46443_);
	}

	@Override
	public void m_8119_() {
		super.m_8119_();
		// Once a second: vanish when the host is gone or no longer visiting.
		if (m_9236_() instanceof ServerLevel serverLevel && f_19797_ % 20 == 0) {
			// With the check every 20 ticks, an owner lost at tick 21 keeps the entity until tick
			// 40; a missing owner UUID, no ServerPlayer found for it, or a failed visiting check
			// all remove it.
			if (owner == null || !(serverLevel.m_8791_(owner) instanceof ServerPlayer player)
					|| !BeastBond.visiting(player, m_20148_()))
				m_146870_();
		}
	}
}
