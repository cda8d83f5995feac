// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.client.event.RegisterClientReloadListenersEvent, as the mod uses it. Not the real class.
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.packs.resources.PreparableReloadListener;

public class RegisterClientReloadListenersEvent extends net.minecraftforge.eventbus.api.Event implements net.minecraftforge.fml.event.IModBusEvent {
    public final List<PreparableReloadListener> listeners = new ArrayList<>();
    public void registerReloadListener(PreparableReloadListener listener) { listeners.add(listener); }
}
