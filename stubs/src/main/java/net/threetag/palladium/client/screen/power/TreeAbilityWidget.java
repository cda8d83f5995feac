// Stand-in for the Palladium mod: net.threetag.palladium.client.screen.power.TreeAbilityWidget, as the mod uses it. Not the real class.
package net.threetag.palladium.client.screen.power;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.threetag.palladium.power.ability.AbilityInstance;

/** An ability's node in a TreePowerTab, at grid column gridX and row gridY; drawing draws nothing. */
public class TreeAbilityWidget {
    private final Minecraft minecraft;
    private final TreePowerTab tab;
    public final AbilityInstance abilityInstance;
    public int gridX;
    public int gridY;

    public TreeAbilityWidget(Minecraft minecraft, TreePowerTab tab, AbilityInstance abilityInstance, int gridX, int gridY) {
        this.minecraft = minecraft;
        this.tab = tab;
        this.abilityInstance = abilityInstance;
        this.gridX = gridX;
        this.gridY = gridY;
    }

    public TreePowerTab getTab() { return tab; }

    public void drawIcon(Minecraft mc, GuiGraphics guiGraphics, int x, int y) {
        drawDisplayIcon(mc, guiGraphics, x, y);
    }

    public void drawDisplayIcon(Minecraft mc, GuiGraphics guiGraphics, int x, int y) {
    }
}
