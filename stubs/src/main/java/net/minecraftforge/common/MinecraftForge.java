// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.common.MinecraftForge, as the mod uses it. Not the real class.
package net.minecraftforge.common;

import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;

public class MinecraftForge {
    /** The game bus: ticks, entity, level, server and player events. */
    public static final IEventBus EVENT_BUS = new EventBus();
}
