// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.client.gui.overlay.ForgeGui, the HUD Forge puts in the game's place.
// Not the real class. Draws the overlays the mods registered (RegisterGuiOverlaysEvent), in their order, between the HUD's events.
package net.minecraftforge.client.gui.overlay;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

public class ForgeGui extends net.minecraft.client.gui.Gui {
    /** The registered overlays, in drawing order. */
    public static final List<IGuiOverlay> OVERLAYS = new ArrayList<>();

    public ForgeGui(Minecraft minecraft) { super(minecraft); }

    public Minecraft getMinecraft() { return f_92986_; }

    @Override protected void overlays(GuiGraphics graphics, float partialTick) {
        for (IGuiOverlay overlay : OVERLAYS) overlay.render(this, graphics, partialTick, graphics.m_280182_(), graphics.m_280206_());
    }
}
