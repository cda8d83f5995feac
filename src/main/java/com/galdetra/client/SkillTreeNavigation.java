/*
 * Redirects selection of eligible skill-tree tabs on a PowersScreen to ShindoSkillTreeScreen.
 * request records a tab as pending, and at the end of the next client tick that tab opens only if
 * its screen is still current and the tab is still selected. back returns to the parent screen and
 * marks it in RETURNING, so the next request from that screen is ignored once. trees and adjacent
 * step through the eligible tabs, wrapping at both ends.
 */
package com.galdetra.client;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.client.screen.power.PowersScreen;
import net.threetag.palladium.client.screen.power.TreeAbilityWidget;
import net.threetag.palladium.client.screen.power.TreePowerTab;

@Mod.EventBusSubscriber(modid = "galdetra", value = Dist.CLIENT)
public final class SkillTreeNavigation
{
    /**
     * Holds at most one tab awaiting the tick; a newer request replaces it.
     */
    private static TreePowerTab pending;
    // Screens being returned to, so their tab selection doesn't reopen the skill tree
    private static final Set<PowersScreen> RETURNING =
        Collections.newSetFromMap(new WeakHashMap<>());

    private SkillTreeNavigation()
    {
    }

    public static void request(TreePowerTab tab)
    {
        // Requests whose screen is itself a ShindoSkillTreeScreen never schedule another open.
        if (tab.getScreen() instanceof ShindoSkillTreeScreen) return;
        // remove both tests for the return mark and clears it, so only the first request after
        // back is swallowed; the weak keys let discarded screens drop out on their own.
        if (RETURNING.remove(tab.getScreen())) return;
        if (eligible(tab)) pending = tab;
    }

    private static boolean eligible(TreePowerTab tab)
    {
        // Only the first entry is checked: its power must be in the galdetra namespace and not
        // hidden. An empty tab never qualifies.
        List<TreeAbilityWidget> entries = ((SkillTreeEntries) tab).galdetra$entries();
        return !entries.isEmpty() &&
            entries.get(0).abilityInstance.getHolder().getPower().getId().m_135827_()
                .equals("galdetra") &&
            !entries.get(0).abilityInstance.getHolder().getPower().isHidden();
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event)
    {
        // Only the END phase acts, and pending is cleared before the checks, so a tab that fails
        // them is dropped rather than retried.
        if (event.phase != TickEvent.Phase.END || pending == null) return;
        TreePowerTab tab = pending;
        pending = null;
        Minecraft mc = Minecraft.m_91087_();
        // Opens only when a player exists, the tab's screen is the one held in f_91080_, and the
        // tab is still that screen's selected tab.
        if (mc.f_91074_ != null && mc.f_91080_ == tab.getScreen()
            && tab.getScreen().selectedTab == tab)
        {
            open(tab.getScreen(), tab);
        }
    }

    static List<TreePowerTab> trees(PowersScreen parent)
    {
        return ((SkillTreeTabs) parent).galdetra$tabs().stream()
            .filter(t -> t instanceof TreePowerTab)
            .map(t -> (TreePowerTab) t)
            .filter(SkillTreeNavigation::eligible)
            .toList();
    }

    static void adjacent(PowersScreen parent, TreePowerTab current, int direction)
    {
        List<TreePowerTab> tabs = trees(parent);
        if (tabs.isEmpty()) return;
        // indexOf gives -1 when current is not eligible, so direction 1 then opens the first tab.
        // With 3 tabs, index 2 and direction 1 wrap to (2 + 1) mod 3 = 0, and index 0 with -1
        // wraps to 2.
        open(parent, tabs.get(Math.floorMod(tabs.indexOf(current) + direction, tabs.size())));
    }

    private static void open(PowersScreen parent, TreePowerTab tab)
    {
        // Updating selectedTab means stepping with adjacent also changes which tab the parent has
        // selected.
        parent.selectedTab = tab;
        Minecraft.m_91087_().m_91152_(new ShindoSkillTreeScreen(parent, tab,
            ((SkillTreeEntries) tab).galdetra$entries()));
    }

    static void back(PowersScreen parent)
    {
        // Clears any queued open so it cannot reopen the tree right after returning.
        pending = null;
        RETURNING.add(parent);
        Minecraft.m_91087_().m_91152_(parent);
    }
}
