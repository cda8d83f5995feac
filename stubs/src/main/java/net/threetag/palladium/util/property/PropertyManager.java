// Stand-in for the Palladium mod: net.threetag.palladium.util.property.PropertyManager, as the mod uses it. Not the real class.
package net.threetag.palladium.util.property;

import java.util.LinkedHashMap;
import java.util.Map;

/** Registered properties with their current values. */
public class PropertyManager {
    private final Map<PalladiumProperty<?>, Object> values = new LinkedHashMap<>();

    public <T> PropertyManager register(PalladiumProperty<T> property, T defaultValue) {
        values.putIfAbsent(property, defaultValue);
        return this;
    }

    public boolean isRegistered(PalladiumProperty<?> property) { return values.containsKey(property); }

    @SuppressWarnings("unchecked")
    public <T> T get(PalladiumProperty<T> property) { return (T) values.get(property); }

    public <T> void set(PalladiumProperty<T> property, T value) {
        if (values.containsKey(property)) values.put(property, value);
    }

    public Map<PalladiumProperty<?>, Object> values() { return values; }

    /** The values as NBT, by property key (booleans, numbers, strings and lists of ids; others are not saved). */
    public net.minecraft.nbt.CompoundTag toNBT() {
        net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
        // In Palladium each property turns its own value into NBT, so every property type is
        // saved; this stub saves only booleans, ints, floats, strings and id lists, and skips
        // anything else.
        values.forEach((property, v) -> {
            String key = property.getKey();
            if (v instanceof Boolean b) tag.m_128379_(key, b);
            else if (v instanceof Integer i) tag.m_128405_(key, i);
            else if (v instanceof Float f) tag.m_128350_(key, f);
            else if (v instanceof String s) tag.m_128359_(key, s);
            else if (property instanceof ResourceLocationListProperty && v instanceof java.util.List<?> ids) {
                net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
                for (Object id : ids) list.add(net.minecraft.nbt.StringTag.m_129297_(id.toString()));
                tag.m_128365_(key, list);
            }
        });
        return tag;
    }

    /** Reads back the values toNBT wrote for the properties registered here, each as the type its value has. */
    public void fromNBT(net.minecraft.nbt.CompoundTag tag) {
        for (Map.Entry<PalladiumProperty<?>, Object> e : values.entrySet()) {
            String key = e.getKey().getKey();
            if (!tag.m_128441_(key)) continue;
            Object v = e.getValue();
            Object read = v instanceof Boolean ? (Object) tag.m_128471_(key) : v instanceof Integer ? (Object) tag.m_128451_(key)
                    : v instanceof Float ? (Object) tag.m_128457_(key) : v instanceof String ? tag.m_128461_(key) : null;
            if (e.getKey() instanceof ResourceLocationListProperty) {
                java.util.List<net.minecraft.resources.ResourceLocation> ids = new java.util.ArrayList<>();
                net.minecraft.nbt.ListTag list = tag.m_128437_(key, 8);
                for (int i = 0; i < list.size(); i++) ids.add(new net.minecraft.resources.ResourceLocation(list.m_128778_(i)));
                read = java.util.List.copyOf(ids);
            }
            if (read != null) e.setValue(read);
        }
    }

    public PalladiumProperty<?> getPropertyByName(String key) {
        for (PalladiumProperty<?> p : values.keySet()) if (p.getKey().equals(key)) return p;
        return null;
    }
}
