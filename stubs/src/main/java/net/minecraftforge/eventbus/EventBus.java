// Stand-in for Minecraft Forge's event bus (net.minecraftforge.eventbus.EventBus): the one IEventBus implementation. Not the real class.
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import net.jodah.typetools.TypeResolver;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class EventBus implements IEventBus {
    private record Listener(Object owner, Class<?> type, EventPriority priority, boolean receiveCanceled, Consumer<Event> call) {}
    private final List<Listener> listeners = new ArrayList<>();
    private final Set<Listener> failed = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
    /** Per event class, its listeners by priority (registration order within one); dropped when listeners change. */
    private final Map<Class<?>, Listener[]> byEventClass = new ConcurrentHashMap<>();

    /**
     * Forge's mod bus refuses listeners for event types that do not implement IModBusEvent; this
     * stub adds any event type to any bus.
     */
    private synchronized void add(Listener l) {
        listeners.add(l);
        byEventClass.clear();
    }
    private synchronized Listener[] listenersFor(Class<?> eventClass) {
        return byEventClass.computeIfAbsent(eventClass, c -> listeners.stream()
                .filter(l -> l.type.isAssignableFrom(c))
                .sorted(Comparator.comparing(Listener::priority)).toArray(Listener[]::new));
    }

    /** Like Forge: public methods only (getMethods, so inherited ones too). */
    @Override
    public void register(Object target) {
        boolean statics = target instanceof Class<?>;
        Class<?> type = statics ? (Class<?>) target : target.getClass();
        for (Method m : type.getMethods()) {
            SubscribeEvent sub = m.getAnnotation(SubscribeEvent.class);
            if (sub == null || Modifier.isStatic(m.getModifiers()) != statics) continue;
            if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0]))
                throw new IllegalArgumentException("Method " + m + " has @SubscribeEvent but does not take one Event");
            m.setAccessible(true); // a public method of a non-public class
            Object receiver = statics ? null : target;
            add(new Listener(target, m.getParameterTypes()[0], sub.priority(), sub.receiveCanceled(), e -> {
                try {
                    m.invoke(receiver, e);
                } catch (InvocationTargetException ex) {
                    Throwable t = ex.getCause();
                    if (t instanceof RuntimeException r) throw r;
                    if (t instanceof Error err) throw err;
                    throw new RuntimeException(t);
                } catch (IllegalAccessException ex) {
                    throw new IllegalStateException(ex);
                }
            }));
        }
    }

    @Override
    public <T extends Event> void addListener(Consumer<T> consumer) { addListener(EventPriority.NORMAL, false, consumer); }
    @Override
    public <T extends Event> void addListener(EventPriority priority, Consumer<T> consumer) { addListener(priority, false, consumer); }
    /** Like Forge: the event type is the Consumer's type argument, resolved by the served TypeTools; one it cannot resolve is refused. */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Consumer<T> consumer) {
        Class<T> type = (Class<T>) TypeResolver.resolveRawArgument(Consumer.class, consumer.getClass());
        if ((Class<?>) type == TypeResolver.Unknown.class) {
            System.err.println("[event bus] cannot resolve the event type of listener " + consumer);
            throw new IllegalStateException("Failed to resolve consumer event type: " + consumer);
        }
        addListener(priority, receiveCanceled, type, consumer);
    }
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> eventType, Consumer<T> consumer) {
        add(new Listener(consumer, eventType, priority, receiveCanceled, (Consumer<Event>) consumer));
    }

    @Override
    public synchronized void unregister(Object target) {
        if (listeners.removeIf(l -> l.owner == target)) byEventClass.clear();
    }

    @Override
    public boolean post(Event event) {
        Listener[] ls = byEventClass.get(event.getClass());
        if (ls == null) ls = listenersFor(event.getClass());
        for (Listener l : ls) {
            if (event.isCanceled() && !l.receiveCanceled) continue;
            // Forge's bus passes a listener's exception to its handler and then rethrows it from
            // post; this stub catches only RuntimeException, logs the first failure of each
            // listener and carries on, so such failures never leave post.
            try {
                l.call.accept(event);
            } catch (RuntimeException e) {
                // A failing listener is reported once and the other listeners still run.
                if (failed.add(l)) System.err.println("[event bus] listener " + l.owner + " failed on "
                        + event.getClass().getSimpleName() + ": " + e);
            }
        }
        return event.isCanceled();
    }
}
