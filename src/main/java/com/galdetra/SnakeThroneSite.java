/*
 * Checks whether the spot at a player's feet can host the Ryuchi Cave chamber. If it can, it
 * returns the block changes in insertion order; if not, it returns null. The feet must be at Y 48
 * or below, in the Ryuchi Cave biome, in an air block above a floor with a sturdy top. A footprint
 * of 15 × 16 columns is then scanned. Each column is filled down to a natural block with a sturdy
 * top no more than 12 below, and non-air cells in the 12 above are replaced. Any disallowed block
 * or missing anchor rejects the whole site.
 */
package com.galdetra;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.Tags;

/** Validates a Ryuchi Cave site and collects the block changes that prepare it, or null if the site is unfit. */
final class SnakeThroneSite {
	private SnakeThroneSite() {}

	private static boolean natural(BlockState state) {
		return state.m_204336_(BlockTags.f_13061_) || state.m_204336_(BlockTags.f_144274_)
				|| state.m_60713_(Blocks.f_152497_) || state.m_60713_(Blocks.f_152537_) || state.m_60713_(Blocks.f_152588_)
				|| state.m_60713_(Blocks.f_152544_) || state.m_60713_(Blocks.f_49994_) || state.m_60713_(Blocks.f_50129_)
				|| state.m_204336_(Tags.Blocks.ORES);
	}

	static Map<BlockPos, BlockState> preparation(ServerLevel level, BlockPos feet) {
		if (feet.m_123342_() > 48 || !level.m_204166_(feet).m_203565_(RyuchiCaveBiome.KEY)
				|| !level.m_8055_(feet).m_60795_()
				|| !level.m_8055_(feet.m_7495_()).m_60783_(level, feet.m_7495_(), Direction.UP)) {
			return null;
		}
		Map<BlockPos, BlockState> changes = new LinkedHashMap<>();
		int excavated = 0;
		for (int x = -7; x <= 7; x++) for (int z = -8; z <= 7; z++) {
			boolean anchored = false;
			// A column with no natural sturdy block within 12 below rejects the entire site rather
			// than leaving a gap.
			for (int depth = -1; depth >= -12; depth--) {
				BlockPos pos = feet.m_7918_(x, depth, z);
				if (!allowed(level, pos)) return null;
				BlockState state = level.m_8055_(pos);
				if (natural(state) && state.m_60783_(level, pos, Direction.UP)) {
					anchored = true;
					break;
				}
				changes.put(pos, Blocks.f_50472_.m_49966_());
			}
			if (!anchored) return null;
			for (int height = 0; height < 12; height++) {
				BlockPos pos = feet.m_7918_(x, height, z);
				if (!allowed(level, pos)) return null;
				if (level.m_8055_(pos).m_60795_()) {
					excavated++;
				} else {
					changes.put(pos, Blocks.f_50627_.m_49966_());
				}
			}
		}
		// The 960 threshold is a third of the 240 × 12 = 2,880 upper cells, so a space that is
		// two-thirds solid still qualifies.
		return excavated >= 960 ? changes : null;
	}

	private static boolean allowed(ServerLevel level, BlockPos pos) {
		// The position is rejected if it fails the level's height, border, loaded or fluid-state
		// checks, or if it holds a block entity; otherwise only air, natural blocks and the listed
		// extra blocks pass.
		if (level.m_151570_(pos) || !level.m_6857_().m_61937_(pos)
				|| !level.m_46805_(pos) || level.m_7702_(pos) != null
				|| !level.m_6425_(pos).m_76178_()) return false;
		BlockState state = level.m_8055_(pos);
		return state.m_60795_() || natural(state) || state.m_204336_(BlockTags.f_278411_)
				|| state.m_60713_(Blocks.f_152475_) || state.m_60713_(Blocks.f_50191_);
	}
}
