// Stand-in for Minecraft 1.20.1: net.minecraft.world.scores.PlayerTeam, as the mod uses it. Not the real class.
package net.minecraft.world.scores;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class PlayerTeam extends Team {
    private final Scoreboard scoreboard;
    private final String name;
    private final Set<String> players = new LinkedHashSet<>();
    private boolean allowFriendlyFire = true, seeFriendlyInvisibles = true;

    public PlayerTeam(Scoreboard scoreboard, String name) { this.scoreboard = scoreboard; this.name = name; }

    public Scoreboard m_289117_() { return scoreboard; } // getScoreboard
    @Override public String m_5758_() { return name; }
    @Override public Collection<String> m_6809_() { return players; }
    @Override public boolean m_6260_() { return allowFriendlyFire; }
    /**
     * Only sets the flag; the game's setter also tells the scoreboard that the team changed.
     */
    public void m_83355_(boolean b) { allowFriendlyFire = b; } // setAllowFriendlyFire
    public boolean m_6259_() { return seeFriendlyInvisibles; } // canSeeFriendlyInvisibles
    public void m_83362_(boolean b) { seeFriendlyInvisibles = b; } // setSeeFriendlyInvisibles
}
