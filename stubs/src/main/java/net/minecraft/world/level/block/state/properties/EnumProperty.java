// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.block.state.properties.EnumProperty, as the mod uses it. Not the real class.
package net.minecraft.world.level.block.state.properties;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

public class EnumProperty<T extends Enum<T>> extends Property<T> {
    private final List<T> values;

    protected EnumProperty(String name, Class<T> clazz, Collection<T> values) { super(name, clazz); this.values = List.copyOf(values); }

    public static <T extends Enum<T>> EnumProperty<T> m_61587_(String name, Class<T> clazz) { return new EnumProperty<>(name, clazz, Arrays.asList(clazz.getEnumConstants())); } // create
    @Override public Collection<T> m_6908_() { return values; }
    /**
     * Unlike Minecraft, which asks the value for its serialized name, this lowercases the
     * constant's name.
     */
    @Override public String m_6940_(T value) { return value.name().toLowerCase(Locale.ROOT); }
    @Override public Optional<T> m_6215_(String name) { return values.stream().filter(v -> m_6940_(v).equals(name)).findFirst(); }
}
