// Stand-in for the Palladium mod: net.threetag.palladium.client.screen.power.PowerTabType, as the mod uses it. Not the real class.
package net.threetag.palladium.client.screen.power;

import net.minecraft.client.gui.GuiGraphics;
import net.threetag.palladium.util.context.DataContext;
import net.threetag.palladium.util.icon.IIcon;

/** Where a power tab sits around the powers window, and how many tabs fit there. */
public enum PowerTabType {
    ABOVE(8), BELOW(8), LEFT(5), RIGHT(5);

    private final int max;

    PowerTabType(int max) { this.max = max; }

    public int getMax() { return max; }

    /** The tab's offset from the 252x196 window's corner: top and bottom tabs 28 wide, side tabs 28 tall. */
    public int getX(int index) { return this == LEFT ? -32 : this == RIGHT ? 252 : index * 28; }

    public int getY(int index) { return this == ABOVE ? -32 : this == BELOW ? 196 : index * 28; }

    /** Draws the tab's icon (draws nothing here). */
    public void drawIcon(GuiGraphics guiGraphics, DataContext context, int x, int y, int index, IIcon icon) {
    }
}
