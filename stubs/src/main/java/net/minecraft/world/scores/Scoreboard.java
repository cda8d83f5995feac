// Stand-in for Minecraft 1.20.1: net.minecraft.world.scores.Scoreboard, as the mod uses it. Not the real class: teams and their members.
package net.minecraft.world.scores;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class Scoreboard {
    private final Map<String, PlayerTeam> teamsByName = new LinkedHashMap<>();
    private final Map<String, PlayerTeam> teamsByPlayer = new HashMap<>();
    private final Objective[] displayObjectives = new Objective[19];

    public PlayerTeam m_83489_(String name) { return teamsByName.get(name); } // getPlayerTeam
    public PlayerTeam m_83492_(String name) { // addPlayerTeam
        if (teamsByName.containsKey(name)) throw new IllegalArgumentException("A team with the name '" + name + "' already exists!");
        PlayerTeam t = new PlayerTeam(this, name); teamsByName.put(name, t); return t;
    }
    /**
     * Unlike the Minecraft Scoreboard, which leaves a removed team's own player list as it is,
     * this stub also empties that list.
     */
    public void m_83475_(PlayerTeam team) { teamsByName.remove(team.m_5758_()); for (String p : team.m_6809_()) teamsByPlayer.remove(p); team.m_6809_().clear(); } // removePlayerTeam
    public Collection<PlayerTeam> m_83491_() { return teamsByName.values(); } // getPlayerTeams
    public Collection<String> m_83488_() { return teamsByName.keySet(); } // getTeamNames
    public boolean m_6546_(String player, PlayerTeam team) { // addPlayerToTeam
        if (m_83500_(player) != null) m_83495_(player);
        teamsByPlayer.put(player, team); team.m_6809_().add(player); return true;
    }
    public boolean m_83495_(String player) { PlayerTeam t = teamsByPlayer.remove(player); if (t == null) return false; t.m_6809_().remove(player); return true; } // removePlayerFromTeam
    public void m_6519_(String player, PlayerTeam team) { // removePlayerFromTeam
        if (m_83500_(player) != team) throw new IllegalStateException("Player is either on another team or not on any team. Cannot remove from team '" + team.m_5758_() + "'.");
        m_83495_(player);
    }
    public Objective m_83416_(int slot) { return displayObjectives[slot]; } // getDisplayObjective
    public void m_7136_(int slot, Objective objective) { displayObjectives[slot] = objective; } // setDisplayObjective
    public PlayerTeam m_83500_(String player) { return teamsByPlayer.get(player); } // getPlayersTeam
}
