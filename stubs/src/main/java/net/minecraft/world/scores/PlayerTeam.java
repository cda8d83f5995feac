// Stand-in for Minecraft 1.20.1: net.minecraft.world.scores.PlayerTeam, as the mod uses it. Not the real class.
package net.minecraft.world.scores;

public class PlayerTeam extends net.minecraft.world.scores.Team {
}
