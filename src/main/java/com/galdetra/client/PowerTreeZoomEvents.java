/*
 * Sends mouse-wheel scrolling over a powers screen's tree area to the cached PowerTreeCanvas for
 * the selected tree tab. The event is cancelled only when such a view exists and the cursor is
 * inside the view.
 */
package com.galdetra.client;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.client.screen.power.PowersScreen;
import net.threetag.palladium.client.screen.power.TreePowerTab;

@Mod.EventBusSubscriber(modid = "galdetra", value = Dist.CLIENT)
public final class PowerTreeZoomEvents {
    private PowerTreeZoomEvents() {}

    @SubscribeEvent
    public static void scroll(ScreenEvent.MouseScrolled.Pre event) {
        // Skipped while an overlay screen is open, for ShindoSkillTreeScreen, or when the selected
        // tab is not a tree tab.
        if (!(event.getScreen() instanceof PowersScreen screen) || screen.overlayScreen != null || screen instanceof ShindoSkillTreeScreen || !(screen.selectedTab instanceof TreePowerTab tab)) return;
        PowerTreeCanvas view = PowerTreeCanvas.get(tab);
        // Mouse position relative to the tree area inside the powers window.
        double x = event.getMouseX() - (screen.f_96543_-252)/2 - 9.0;
        // The 252×196 window is centered, with the tree area offset by 9 and 18.
        double y = event.getMouseY() - (screen.f_96544_-196)/2 - 18.0;
        if (view != null && x >= 0 && y >= 0 && x < 234 && y < 169) {
            view.zoom(event.getScrollDelta(), x, y); event.setCanceled(true);
        }
    }
}
