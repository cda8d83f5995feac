// Stand-in for the Palladium mod: net.threetag.palladium.client.screen.power.PowerTab, as the mod uses it. Not the real class.
package net.threetag.palladium.client.screen.power;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.util.context.DataContext;

/** One power's tab in the powers screen; drawing draws nothing. */
public abstract class PowerTab {
    protected final Minecraft minecraft;
    protected final PowersScreen screen;
    protected final PowerTabType type;
    protected final int index;
    protected final IPowerHolder powerHolder;

    public PowerTab(Minecraft minecraft, PowersScreen screen, PowerTabType type, int index, IPowerHolder powerHolder) {
        this.minecraft = minecraft;
        this.screen = screen;
        this.type = type;
        this.index = index;
        this.powerHolder = powerHolder;
    }

    public PowersScreen getScreen() { return screen; }

    public PowerTabType getType() { return type; }

    public int getIndex() { return index; }

    public IPowerHolder getPowerHolder() { return powerHolder; }

    public Component getTitle() { return powerHolder.getPower().getName(); }

    public void drawIcon(GuiGraphics guiGraphics, int x, int y) {
        type.drawIcon(guiGraphics, DataContext.forPower(minecraft.f_91074_, powerHolder), x, y, index, powerHolder.getPower().getIcon());
    }

    public void onOpened() {
    }

    public void drawContents(GuiGraphics guiGraphics, int mouseX, int mouseY, int x, int y, float partialTick) {
    }

    public void drawTooltips(GuiGraphics guiGraphics, int mouseX, int mouseY, int x, int y, float partialTick, boolean lockedTab) {
    }

    public void scroll(double dragX, double dragY) {
    }

    public void mouseClicked(double mouseX, double mouseY, int mouseButton) {
    }
}
