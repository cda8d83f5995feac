/*
 * Answers a player's request to locate a named tailed beast. When the shared spawn data has no
 * record of that beast, a rate-limited attempt places it at a random spot in a ring around the
 * level's origin point. The message then comes from the stored encounter record: defeated,
 * position unknown, or coordinates with dimension.
 */
package com.galdetra;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.StructureTags;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.registries.ForgeRegistries;

/** Finds or creates persistent tailed-beast encounters and reports their location. */
public final class TailedBeastLocator {
	/**
	 * The list order sets each beast's direction in createEncounter, with the nine beasts 40
	 * degrees apart.
	 */
	static final List<String> BEASTS = List.of("shukaku", "matatabi", "isobu", "son_goku", "kokuo",
			"saiken", "chomei", "gyuki", "kurama");
	/**
	 * Key in the player's persistent data holding the game time of their last spawn attempt.
	 */
	private static final String COOLDOWN = "galdetra:beast_search_time";

	static Component name(String beast) {
		return Component.m_237115_("entity.galdetra." + beast);
	}

	static void find(ServerPlayer player, String beast) {
		var level = player.m_284548_().m_7654_().m_129783_();
		var data = TailedBeastSpawnData.get(level);
		if (!data.hasSpawned(beast)) {
			if (player.m_5833_() || level.m_46791_() == Difficulty.PEACEFUL) {
				player.m_213846_(Component.m_237115_("message.galdetra.beast.no_encounter"));
				return;
			}
			long now = level.m_46467_();
			// Allows one attempt per 200 ticks; the stamp is written before the attempt, so a
			// failed one also counts, e.g. attempts at 1000 then 1150 wait, while 1200 is allowed.
			if (player.getPersistentData().m_128441_(COOLDOWN) && now - player.getPersistentData().m_128454_(COOLDOWN) < 200L) {
				player.m_213846_(Component.m_237115_("message.galdetra.beast.wait"));
				return;
			}
			player.getPersistentData().m_128356_(COOLDOWN, now);
			if (!createEncounter(player, beast)) {
				player.m_213846_(Component.m_237115_("message.galdetra.beast.no_location"));
				return;
			}
		}
		// Reached both for an already spawned beast and right after a successful creation; a
		// record without Pos yields the unknown message.
		CompoundTag encounter = data.location(beast);
		if (encounter.m_128471_("Defeated")) {
			player.m_213846_(Component.m_237110_("message.galdetra.beast.defeated", name(beast)));
		} else if (!encounter.m_128441_("Pos")) {
			player.m_213846_(Component.m_237110_("message.galdetra.beast.unknown", name(beast)));
		} else {
			// Pos is stored as a long and unpacked into block coordinates.
			BlockPos pos = BlockPos.m_122022_(encounter.m_128454_("Pos"));
			player.m_213846_(Component.m_237110_("message.galdetra.beast.location", name(beast),
					pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), encounter.m_128461_("Dimension")));
		}
	}

	private static boolean createEncounter(ServerPlayer player, String beast) {
		ServerLevel level = player.m_284548_().m_7654_().m_129783_();
		EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation("galdetra", beast));
		// Fails when the id has no registered type or the created entity is not a Mob.
		if (!(type != null && type.m_20615_(level) instanceof Mob creature)) return false;
		BlockPos origin = level.m_220360_();
		for (int attempt = 0; attempt < 8; attempt++) {
			// Base angle is the beast's index times 40 degrees plus up to 0.5 radians; distance
			// runs from 768 to 1536 blocks.
			double angle = BEASTS.indexOf(beast) * Math.PI * 2.0 / 9.0 + level.f_46441_.m_188500_() * 0.5;
			int distance = 768 + level.f_46441_.m_188503_(769);
			BlockPos guess = origin.m_7918_((int) (Math.cos(angle) * distance), 0, (int) (Math.sin(angle) * distance));
			if (!level.m_6857_().m_61937_(guess)) continue;
			level.m_6325_(guess.m_123341_() >> 4, guess.m_123343_() >> 4);
			BlockPos ground = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, guess);
			// The block under the ground spot must pass the upward-face and empty-fluid checks,
			// and the spot must lie outside the tagged structures.
			if (level.m_8055_(ground.m_7495_()).m_60783_(level, ground.m_7495_(), Direction.UP)
					&& level.m_6425_(ground.m_7495_()).m_76178_()
					&& !level.m_215010_().m_220491_(ground, StructureTags.f_215889_).m_73603_()) {
				creature.m_7678_(ground.m_123341_() + 0.5, ground.m_123342_(), ground.m_123343_() + 0.5, 0.0F, 0.0F);
				// Also requires room for the mob's height, a placement inside the border and no
				// player within 128 blocks (16384 is 128 squared).
				if (!level.m_151570_(ground.m_6630_((int) Math.ceil(creature.m_20206_()))) && level.m_6857_().m_61935_(creature.m_20191_())
						&& level.m_45786_(creature)
						&& !level.m_46855_(creature.m_20191_())
						&& !level.m_6907_().stream().anyMatch(p -> p.m_20280_(creature) < 16384.0)) {
					// Ties the beast to a 48-block radius around its ground spot before adding it
					// to the level.
					creature.m_21446_(ground, 48);
					creature.m_21530_();
					return level.m_7967_(creature);
				}
			}
		}
		// After eight rejected spots, the created creature is discarded and the caller reports no
		// location.
		creature.m_146870_();
		return false;
	}
}
