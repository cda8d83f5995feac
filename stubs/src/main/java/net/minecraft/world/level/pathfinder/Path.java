// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.pathfinder.Path, as the mod uses it. Not the real class: the block positions to walk, in order.
package net.minecraft.world.level.pathfinder;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class Path {
    private final List<BlockPos> nodes;
    private final BlockPos target;
    private final boolean reached;
    private int nextNodeIndex;

    public Path(List<BlockPos> nodes, BlockPos target, boolean reached) { this.nodes = List.copyOf(nodes); this.target = target; this.reached = reached; }

    public BlockPos m_77406_() { return target; } // getTarget
    public boolean m_77403_() { return reached; } // canReach
    public boolean m_77392_() { return nextNodeIndex >= nodes.size(); } // isDone
    public void m_77374_() { nextNodeIndex++; } // advance
    public int m_77398_() { return nodes.size(); } // getNodeCount
    public int m_77399_() { return nextNodeIndex; } // getNextNodeIndex
    public void m_77393_(int i) { nextNodeIndex = i; } // setNextNodeIndex
    public BlockPos m_77395_() { return nodes.get(nextNodeIndex); } // getNextNodePos
    public BlockPos m_77396_(int i) { return nodes.get(i); } // getNodePos
    public Vec3 m_77380_(Entity entity) { // getNextEntityPos: the next node's centre for an entity that wide
        BlockPos n = m_77395_();
        double half = (int) (entity.m_20205_() + 1.0F) * 0.5;
        return new Vec3(n.m_123341_() + half, n.m_123342_(), n.m_123343_() + half);
    }
}
