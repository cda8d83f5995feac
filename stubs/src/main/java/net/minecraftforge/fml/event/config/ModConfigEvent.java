// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.fml.event.config.ModConfigEvent, as the mod uses it. Not the real class.
package net.minecraftforge.fml.event.config;

import net.minecraftforge.fml.config.ModConfig;

/** Posted on the mod bus when a registered config is loaded (Loading) or its file changed (Reloading). */
public class ModConfigEvent extends net.minecraftforge.eventbus.api.Event implements net.minecraftforge.fml.event.IModBusEvent {
    private final ModConfig config;

    ModConfigEvent(ModConfig config) { this.config = config; }
    public ModConfig getConfig() { return config; }

    public static class Loading extends ModConfigEvent { public Loading(ModConfig config) { super(config); } }
    public static class Reloading extends ModConfigEvent { public Reloading(ModConfig config) { super(config); } }
}
