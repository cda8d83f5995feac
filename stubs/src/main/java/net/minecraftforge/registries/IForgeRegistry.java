// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.registries.IForgeRegistry, as the mod uses it. Not the real class.
package net.minecraftforge.registries;

public interface IForgeRegistry<V> extends java.lang.Iterable<V> {
}
