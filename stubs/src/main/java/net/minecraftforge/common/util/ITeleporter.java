// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.common.util.ITeleporter, as the mod uses it. Not the real class.
package net.minecraftforge.common.util;

public interface ITeleporter {
}
