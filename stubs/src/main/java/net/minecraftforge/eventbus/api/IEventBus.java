// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.eventbus.api.IEventBus, as the mod uses it. Not the real class.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** A Class registers its static @SubscribeEvent methods, any other object its instance ones. */
    void register(Object target);
    <T extends Event> void addListener(Consumer<T> consumer);
    <T extends Event> void addListener(EventPriority priority, Consumer<T> consumer);
    <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Consumer<T> consumer);
    <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> eventType, Consumer<T> consumer);
    void unregister(Object target);
    /** Runs the listeners of the event's type and supertypes by priority; true when the event ended cancelled. */
    boolean post(Event event);
}
