// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.common.capabilities.ForgeCapabilities, as the mod uses it. Not the real class.
package net.minecraftforge.common.capabilities;

import net.minecraftforge.items.IItemHandler;

public class ForgeCapabilities {
    public static final Capability<IItemHandler> ITEM_HANDLER = new Capability<>(IItemHandler.class.getName());
}
