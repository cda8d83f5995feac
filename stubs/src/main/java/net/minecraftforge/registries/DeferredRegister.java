// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.registries.DeferredRegister, as the mod uses it. Not the real class.
package net.minecraftforge.registries;

public class DeferredRegister<T> {
}
