// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.registries.MissingMappingsEvent, as the mod uses it. Not the real class.
package net.minecraftforge.registries;

public class MissingMappingsEvent extends net.minecraftforge.eventbus.api.Event {
    public static class Mapping<T> {
    }
}
