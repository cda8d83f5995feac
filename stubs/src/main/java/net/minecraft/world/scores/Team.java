// Stand-in for Minecraft 1.20.1: net.minecraft.world.scores.Team, as the mod uses it. Not the real class.
package net.minecraft.world.scores;

import java.util.Collection;

public abstract class Team {
    public abstract String m_5758_(); // getName
    public abstract Collection<String> m_6809_(); // getPlayers
    public abstract boolean m_6260_(); // isAllowFriendlyFire
    public boolean m_83536_(Team other) { return other != null && this == other; } // isAlliedTo
}
