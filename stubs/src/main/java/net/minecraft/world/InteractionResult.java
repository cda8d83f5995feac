// Stand-in for Minecraft 1.20.1: net.minecraft.world.InteractionResult, as the mod uses it. Not the real class.
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS, CONSUME, CONSUME_PARTIAL, PASS, FAIL;

    public boolean m_19077_() { return this == SUCCESS || this == CONSUME || this == CONSUME_PARTIAL; } // consumesAction
    public boolean m_19080_() { return this == SUCCESS; } // shouldSwing
    public static InteractionResult m_19078_(boolean clientSide) { return clientSide ? SUCCESS : CONSUME; } // sidedSuccess
}
