// Stand-in for the Palladium mod: net.threetag.palladium.client.screen.power.PowersScreen, as the mod uses it. Not the real class.
package net.threetag.palladium.client.screen.power;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.threetag.palladium.power.PowerManager;

/** The powers screen: one tab per power the local player holds around a 252x196 window; the selected tab (opened when it is
 *  selected, the first at init) draws its contents in the window and takes the clicks and drags there; a click on a tab selects it. */
public class PowersScreen extends Screen {
    private final List<PowerTab> tabs = new ArrayList<>();
    public PowerTab selectedTab;
    public Screen overlayScreen;

    public PowersScreen() { super(Component.m_237115_("gui.palladium.powers")); }

    @Override protected void m_7856_() {
        tabs.clear();
        selectedTab = null;
        AtomicInteger index = new AtomicInteger();
        PowerManager.getPowerHandler(f_96541_.f_91074_).ifPresent(handler -> handler.getPowerHolders().values().forEach(holder -> lambda$init$5(index, holder)));
        if (!tabs.isEmpty()) select(tabs.get(0));
    }

    private void select(PowerTab tab) { selectedTab = tab; tab.onOpened(); }
    private int windowX() { return (f_96543_ - 252) / 2; }
    private int windowY() { return (f_96544_ - 196) / 2; }

    @Override public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        int x = windowX(), y = windowY();
        if (selectedTab != null) selectedTab.drawContents(graphics, mouseX, mouseY, x, y, partialTick);
        renderWindow(graphics, x, y);
        if (selectedTab != null) selectedTab.drawTooltips(graphics, mouseX, mouseY, x, y, partialTick, false);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        if (overlayScreen != null) overlayScreen.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (overlayScreen != null) return overlayScreen.m_6375_(mouseX, mouseY, button);
        for (PowerTab tab : tabs) { // a tab is 28 wide and 32 tall (side tabs 32 wide and 28 tall)
            boolean side = tab.getType() == PowerTabType.LEFT || tab.getType() == PowerTabType.RIGHT;
            int tx = windowX() + tab.getType().getX(tab.getIndex()), ty = windowY() + tab.getType().getY(tab.getIndex());
            if (mouseX >= tx && mouseY >= ty && mouseX < tx + (side ? 32 : 28) && mouseY < ty + (side ? 28 : 32)) {
                if (tab != selectedTab) select(tab);
                return true;
            }
        }
        if (selectedTab != null && mouseX >= windowX() && mouseY >= windowY() && mouseX < windowX() + 252 && mouseY < windowY() + 196) {
            selectedTab.mouseClicked(mouseX, mouseY, button);
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (overlayScreen != null) return overlayScreen.m_7979_(mouseX, mouseY, button, dragX, dragY);
        if (button != 0 || selectedTab == null) return false;
        selectedTab.scroll(dragX, dragY);
        return true;
    }

    @Override public boolean m_7043_() { return false; }

    /** One tab per shown power, under the name the game's compiled screen gives this step of init (a mixin targets it). */
    private void lambda$init$5(AtomicInteger index, net.threetag.palladium.power.IPowerHolder holder) {
        if (holder.getPower().isHidden()) return;
        PowerTab tab = TreePowerTab.create(f_96541_, this, index.getAndIncrement(), holder);
        if (tab != null) tabs.add(tab);
    }

    public List<PowerTab> getTabs() { return tabs; }

    /** The window's frame and the selected power's name. */
    public void renderWindow(GuiGraphics guiGraphics, int x, int y) {
        if (selectedTab != null) guiGraphics.m_280614_(f_96547_, selectedTab.getTitle(), x + 8, y + 6, 0x404040, false);
    }

    public void openOverlayScreen(Screen screen) {
        screen.m_6575_(f_96541_, f_96543_, f_96544_);
        this.overlayScreen = screen;
    }

    public void closeOverlayScreen() { this.overlayScreen = null; }
}
