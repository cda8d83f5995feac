// Stand-in for Minecraft 1.20.1: net.minecraft.server.level.ServerLevel, as the mod uses it. Not the real class.
package net.minecraft.server.level;

public class ServerLevel extends net.minecraft.world.level.Level implements net.minecraft.world.level.WorldGenLevel {
}
