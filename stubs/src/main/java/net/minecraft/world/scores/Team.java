// Stand-in for Minecraft 1.20.1: net.minecraft.world.scores.Team, as the mod uses it. Not the real class.
package net.minecraft.world.scores;

public abstract class Team {
}
