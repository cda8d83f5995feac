// Stand-in for the Palladium mod: net.threetag.palladium.client.screen.power.TreePowerTab, as the mod uses it. Not the real class.
package net.threetag.palladium.client.screen.power;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;

/** A power tab laying its abilities out as a tree: column = depth in the dependency chain, row = order within it. */
public class TreePowerTab extends PowerTab {
    private final List<TreeAbilityWidget> entries = new ArrayList<>();

    public TreePowerTab(Minecraft minecraft, PowersScreen screen, PowerTabType type, int index, IPowerHolder powerHolder) {
        super(minecraft, screen, type, index, powerHolder);
        populate();
    }

    /** The tab for the index-th power, or null when all places are taken. */
    public static TreePowerTab create(Minecraft minecraft, PowersScreen screen, int index, IPowerHolder powerHolder) {
        for (PowerTabType type : PowerTabType.values()) {
            if (index < type.getMax()) return new TreePowerTab(minecraft, screen, type, index, powerHolder);
            index -= type.getMax();
        }
        return null;
    }

    public void populate() {
        entries.clear();
        Map<String, AbilityInstance> abilities = powerHolder.getAbilities();
        Map<Integer, Integer> rows = new HashMap<>();
        for (AbilityInstance ability : abilities.values()) {
            if (Boolean.TRUE.equals(ability.getProperty(Ability.HIDDEN_IN_GUI))) continue;
            int depth = depth(ability, abilities, 0);
            int row = rows.merge(depth, 1, Integer::sum) - 1;
            entries.add(new TreeAbilityWidget(minecraft, this, ability, depth, row));
        }
    }

    private static int depth(AbilityInstance ability, Map<String, AbilityInstance> abilities, int guard) {
        int depth = 0;
        if (guard > abilities.size()) return depth;
        for (AbilityInstance parent : Ability.findParentsWithinHolder(ability.getConfiguration(), ability.getHolder()))
            if (abilities.containsValue(parent)) depth = Math.max(depth, depth(parent, abilities, guard + 1) + 1);
        return depth;
    }

    public List<TreeAbilityWidget> getEntries() { return entries; }

    /**
     * Draws nothing in this stub, unlike Palladium's tree tab, which draws the ability widgets and
     * the lines between them.
     */
    @Override public void drawContents(GuiGraphics guiGraphics, int mouseX, int mouseY, int x, int y, float partialTick) {
    }

    @Override public void drawTooltips(GuiGraphics guiGraphics, int mouseX, int mouseY, int x, int y, float partialTick, boolean lockedTab) {
    }

    /**
     * Ignores the drag here; in Palladium, dragging in the window pans the tree view.
     */
    @Override public void scroll(double dragX, double dragY) {
    }

    @Override public void mouseClicked(double mouseX, double mouseY, int mouseButton) {
    }
}
