/*
 * Quest marker holding a dimension, block position and translatable label, plus the logic for
 * finding where a player turns a quest in. rememberIssuer stores the issuing entity's UUID, packed
 * position and dimension in the quest tag. returnToIssuer reads that record back and tries three
 * options in order: the recorded entity, the nearest friendly mob within 64 of the player, and the
 * recorded position. It returns at most one marker, or an empty list.
 */
package com.galdetra;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;

/** Server-synced location marker for quests. */
public record MissionLocation(ResourceLocation dimension, BlockPos pos, Component label) {
	static final String ISSUER = "MissionIssuer";
	/**
	 * For example, label("turn_in") gives the key marker.galdetra.mission.turn_in.
	 */
	static Component label(String key) { return Component.m_237115_("marker.galdetra.mission." + key); }

	static void rememberIssuer(CompoundTag quest, Entity teacher) {
		CompoundTag issuer = new CompoundTag();
		issuer.m_128362_("Id", teacher.m_20148_());
		// Stored as a single long so it can be compared directly with a live entity's packed
		// position.
		issuer.m_128356_("Pos", teacher.m_20183_().m_121878_());
		issuer.m_128359_("Dimension", teacher.m_9236_().m_46472_().m_135782_().toString());
		quest.m_128365_(ISSUER, issuer);
	}

	/** Issuing NPC first; fall back to the nearest friendly NPC; else the last known desk if its chunk is unloaded. */
	static List<MissionLocation> returnToIssuer(ServerPlayer player, CompoundTag quest, SavedData data) {
		CompoundTag issuer = quest.m_128469_(ISSUER);
		ResourceLocation dimension = ResourceLocation.m_135820_(issuer.m_128461_("Dimension"));
		// When dimension is null, previous stays null, which skips both the recorded-level lookup
		// and the last-desk fallback.
		ServerLevel previous = dimension == null ? null : player.f_8924_.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, dimension));
		if (issuer.m_128403_("Id")) {
			// Prefer the recorded dimension, then scan all loaded levels.
			UUID id = issuer.m_128342_("Id");
			Entity npc = previous == null ? null : previous.m_8791_(id);
			// The scan skips previous because that level was already searched above.
			if (npc == null) for (ServerLevel level : player.f_8924_.m_129785_())
				if (level != previous && (npc = level.m_8791_(id)) != null) break;
			if (npc != null && npc.m_6084_() && ShindoNpcRelations.isFriendlyNpc(npc)) {
				BlockPos pos = npc.m_20183_();
				ResourceLocation current = npc.m_9236_().m_46472_().m_135782_();
				// Re-records the issuer only when its position or dimension changed, so
				// data.m_77762_ is called just on a real change.
				if (issuer.m_128454_("Pos") != pos.m_121878_() || !current.equals(dimension)) {
					rememberIssuer(quest, npc);
					data.m_77762_();
				}
				return List.of(new MissionLocation(current, pos, label("turn_in")));
			}
		}
		List<Mob> nearby = player.m_284548_().m_6443_(Mob.class, player.m_20191_().m_82400_(64), mob
			-> mob.m_6084_() && ShindoNpcRelations.isFriendlyNpc(mob));
		Mob desk = nearby.stream().min(Comparator.comparingDouble(player::m_20280_)).orElse(null);
		// nearby was searched in the player's own level, so the player's dimension labels the
		// marker.
		if (desk != null) return List.of(new MissionLocation(player.m_9236_().m_46472_().m_135782_(), desk.m_20183_(), label("turn_in")));
		if (previous != null && issuer.m_128425_("Pos", 4)) {
			BlockPos pos = BlockPos.m_122022_(issuer.m_128454_("Pos"));
			// The last desk is offered only when m_143319_ is false for its chunk; otherwise the
			// empty list below is returned.
			if (!previous.m_143319_(ChunkPos.m_151388_(pos))) return List.of(new MissionLocation(dimension, pos, label("last_desk")));
		}
		return List.of();
	}
}
