// Stand-in for Minecraft 1.20.1: net.minecraft.world.scores.Objective, as the mod uses it. Not the real class.
package net.minecraft.world.scores;

public class Objective {
    private final Scoreboard scoreboard;
    private final String name;

    public Objective(Scoreboard scoreboard, String name) { this.scoreboard = scoreboard; this.name = name; }

    public Scoreboard m_83313_() { return scoreboard; } // getScoreboard
    public String m_83320_() { return name; } // getName
}
