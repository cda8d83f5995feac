// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.ai.village.poi.PoiType, as the mod uses it. Not the real class.
package net.minecraft.world.entity.ai.village.poi;

import java.util.Set;
import net.minecraft.world.level.block.state.BlockState;

public record PoiType(Set<BlockState> matchingStates, int maxTickets, int validRange) {
    public boolean m_148692_(BlockState state) { return matchingStates.contains(state); }
}
