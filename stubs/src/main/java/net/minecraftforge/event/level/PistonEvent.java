// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.event.level.PistonEvent, as the mod uses it. Not the real class.
package net.minecraftforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.piston.PistonStructureResolver;

public abstract class PistonEvent extends BlockEvent {
    public enum PistonMoveType {
        EXTEND(true), RETRACT(false);
        public final boolean isExtend;
        PistonMoveType(boolean isExtend) { this.isExtend = isExtend; }
    }
    private final Direction direction;
    private final PistonMoveType moveType;

    public PistonEvent(Level level, BlockPos pos, Direction direction, PistonMoveType moveType) {
        super(level, pos, level.m_8055_(pos));
        this.direction = direction;
        this.moveType = moveType;
    }
    public Direction getDirection() { return direction; }
    public PistonMoveType getPistonMoveType() { return moveType; }
    /** The blocks this move pushes and destroys (resolve it first); null when the level is not a full Level. */
    public PistonStructureResolver getStructureHelper() {
        return getLevel() instanceof Level level ? new PistonStructureResolver(level, getPos(), direction, moveType.isExtend) : null;
    }

    /** Before a piston moves; cancelling stops it. */
    @net.minecraftforge.eventbus.api.Cancelable
    public static class Pre extends PistonEvent {
        public Pre(Level level, BlockPos pos, Direction direction, PistonMoveType moveType) { super(level, pos, direction, moveType); }
    }
}
