// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.client.event.RegisterGuiOverlaysEvent, as the mods use it. Not the real class.
// Posted on the mod bus at the client's start; the overlays go into the HUD's list (ForgeGui.OVERLAYS).
package net.minecraftforge.client.event;

import java.util.List;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

public class RegisterGuiOverlaysEvent extends net.minecraftforge.eventbus.api.Event implements net.minecraftforge.fml.event.IModBusEvent {
    private final List<IGuiOverlay> overlays;

    public RegisterGuiOverlaysEvent(List<IGuiOverlay> overlays) { this.overlays = overlays; }

    public void registerBelowAll(String id, IGuiOverlay overlay) { overlays.add(0, overlay); }
    public void registerAboveAll(String id, IGuiOverlay overlay) { overlays.add(overlay); }
}
