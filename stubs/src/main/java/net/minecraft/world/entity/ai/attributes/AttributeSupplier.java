// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.ai.attributes.AttributeSupplier, as the mod uses it. Not the real class.
package net.minecraft.world.entity.ai.attributes;

import java.util.*;
import java.util.function.Consumer;

public class AttributeSupplier {
    private final Map<Attribute, AttributeInstance> instances;
    public AttributeSupplier(Map<Attribute, AttributeInstance> instances) { this.instances = Collections.unmodifiableMap(new LinkedHashMap<>(instances)); }
    private AttributeInstance get(Attribute attribute) {
        AttributeInstance i = instances.get(attribute);
        if (i == null) throw new IllegalArgumentException("Can't find attribute " + attribute);
        return i;
    }
    public double m_22245_(Attribute attribute) { return get(attribute).m_22135_(); }
    public double m_22253_(Attribute attribute) { return get(attribute).m_22115_(); }
    public AttributeInstance m_22250_(Consumer<AttributeInstance> onDirty, Attribute attribute) {
        AttributeInstance src = instances.get(attribute);
        if (src == null) return null;
        AttributeInstance copy = new AttributeInstance(attribute, onDirty);
        copy.m_22102_(src);
        return copy;
    }
    public boolean m_22258_(Attribute attribute) { return instances.containsKey(attribute); }
    public Set<Attribute> attributes() { return instances.keySet(); }
    public static Builder m_22244_() { return new Builder(); }
    public static Builder builder() { return m_22244_(); }

    public static class Builder {
        private final Map<Attribute, AttributeInstance> builder = new LinkedHashMap<>();
        public Builder() {}
        public Builder(AttributeSupplier from) { builder.putAll(from.instances); }
        private AttributeInstance create(Attribute attribute) {
            // The no-op listener leaves the built defaults open to change. The game freezes them
            // on build and throws on any later change; here such a change would reach every
            // instance that m_22250_ copies afterwards.
            AttributeInstance i = new AttributeInstance(attribute, x -> {});
            builder.put(attribute, i);
            return i;
        }
        public Builder m_22266_(Attribute attribute) { create(attribute); return this; }
        public Builder m_22268_(Attribute attribute, double value) { create(attribute).m_22100_(value); return this; }
        public Builder add(Attribute attribute) { return m_22266_(attribute); }
        public Builder add(Attribute attribute, double value) { return m_22268_(attribute, value); }
        public boolean combine(Builder other) { builder.putAll(other.builder); return true; }
        public AttributeSupplier m_22265_() { return new AttributeSupplier(builder); }
        public AttributeSupplier build() { return m_22265_(); }
    }
}
