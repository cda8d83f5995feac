// Stand-in for the Palladium mod: net.threetag.palladium.client.screen.power.PowersScreen, as the mod uses it. Not the real class.
package net.threetag.palladium.client.screen.power;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.threetag.palladium.power.PowerManager;

/** The powers screen: one tab per power the local player holds; drawing draws nothing. */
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
        if (!tabs.isEmpty()) selectedTab = tabs.get(0);
    }

    /** One tab per shown power, under the name the game's compiled screen gives this step of init (a mixin targets it). */
    private void lambda$init$5(AtomicInteger index, net.threetag.palladium.power.IPowerHolder holder) {
        if (holder.getPower().isHidden()) return;
        PowerTab tab = TreePowerTab.create(f_96541_, this, index.getAndIncrement(), holder);
        if (tab != null) tabs.add(tab);
    }

    public List<PowerTab> getTabs() { return tabs; }

    public void renderWindow(GuiGraphics guiGraphics, int x, int y) {
    }

    public void openOverlayScreen(Screen screen) { this.overlayScreen = screen; }

    public void closeOverlayScreen() { this.overlayScreen = null; }
}
