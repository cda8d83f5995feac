// Stand-in for the Palladium mod: net.threetag.palladium.util.icon.IIcon, as the mod uses it. Not the real class.
package net.threetag.palladium.util.icon;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.threetag.palladium.util.context.DataContext;

/** An icon of a power or ability; drawing draws nothing here. */
public interface IIcon {
    default void draw(Minecraft mc, GuiGraphics guiGraphics, DataContext context, int x, int y, int width, int height) {
    }

    default void draw(Minecraft mc, GuiGraphics guiGraphics, DataContext context, int x, int y) {
        draw(mc, guiGraphics, context, x, y, 16, 16);
    }
}
