// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.block.state.properties.BlockStateProperties, as the mod uses it. Not the real class.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

public class BlockStateProperties {
    public static final BooleanProperty f_61362_ = BooleanProperty.m_61465_("waterlogged"); // WATERLOGGED
    public static final BooleanProperty f_61443_ = BooleanProperty.m_61465_("lit"); // LIT
    public static final BooleanProperty f_61447_ = BooleanProperty.m_61465_("persistent"); // PERSISTENT
    public static final DirectionProperty f_61374_ = DirectionProperty.m_156003_("facing", d -> d.m_122434_().m_122478_()); // HORIZONTAL_FACING
    public static final IntegerProperty f_155994_ = IntegerProperty.m_61631_("candles", 1, 4); // CANDLES
    public static final IntegerProperty f_61414_ = IntegerProperty.m_61631_("distance", 1, 7); // DISTANCE
    public static final IntegerProperty f_153477_ = IntegerProperty.m_61631_("level", 0, 15); // LEVEL
    public static final IntegerProperty f_61422_ = IntegerProperty.m_61631_("level", 0, 15); // LEVEL (fluid blocks)
    public static final IntegerProperty f_61410_ = IntegerProperty.m_61631_("age", 0, 15); // AGE_15
}
