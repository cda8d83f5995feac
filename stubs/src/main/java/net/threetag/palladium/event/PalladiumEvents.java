// Stand-in for the Palladium mod: net.threetag.palladium.event.PalladiumEvents, as the mod uses it. Not the real class.
package net.threetag.palladium.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import net.threetag.palladium.util.property.EntityPropertyHandler;

public class PalladiumEvents {
    public static final Event<RegisterProperty> REGISTER_PROPERTY = new Event<>(listeners -> handler -> {
        for (RegisterProperty l : listeners) l.register(handler);
    });

    public interface RegisterProperty {
        void register(EntityPropertyHandler handler);
    }

    /** A list of listeners and an invoker that calls them all. */
    public static final class Event<T> {
        private final List<T> listeners = new ArrayList<>();
        private final T invoker;

        Event(Function<List<T>, T> invokerFactory) { this.invoker = invokerFactory.apply(listeners); }

        public void register(T listener) { listeners.add(listener); }

        public T invoker() { return invoker; }
    }
}
