// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.ai.attributes.AttributeInstance, as the mod uses it. Not the real class.
// Base value plus modifiers (ADDITION, then MULTIPLY_BASE on the sum, then MULTIPLY_TOTAL), sanitized by the attribute.
package net.minecraft.world.entity.ai.attributes;

import java.util.*;
import java.util.function.Consumer;

public class AttributeInstance {
    private final Attribute attribute;
    private final Map<UUID, AttributeModifier> modifiers = new LinkedHashMap<>();
    private final Set<UUID> permanent = new HashSet<>();
    private double baseValue;
    private final Consumer<AttributeInstance> onDirty;
    public AttributeInstance(Attribute attribute, Consumer<AttributeInstance> onDirty) { this.attribute = attribute; this.onDirty = onDirty; this.baseValue = attribute.m_22082_(); }
    public Attribute m_22099_() { return attribute; }
    public double m_22115_() { return baseValue; }
    public double getBaseValue() { return baseValue; }
    public void m_22100_(double value) { if (value != baseValue) { baseValue = value; onDirty.accept(this); } }
    public void setBaseValue(double value) { m_22100_(value); }
    public Set<AttributeModifier> m_22116_(AttributeModifier.Operation op) {
        Set<AttributeModifier> out = new LinkedHashSet<>();
        for (AttributeModifier m : modifiers.values()) if (m.m_22217_() == op) out.add(m);
        return out;
    }
    /**
     * Returns a mutable copy here; the game returns an immutable copy, so adding to it throws
     * there.
     */
    public Set<AttributeModifier> m_22122_() { return new LinkedHashSet<>(modifiers.values()); }
    public AttributeModifier m_22111_(UUID id) { return modifiers.get(id); }
    public AttributeModifier getModifier(UUID id) { return m_22111_(id); }
    public boolean m_22109_(AttributeModifier m) { return modifiers.containsKey(m.m_22209_()); }
    public boolean hasModifier(AttributeModifier m) { return m_22109_(m); }
    public void m_22125_(AttributeModifier m) {
        if (modifiers.putIfAbsent(m.m_22209_(), m) != null) throw new IllegalArgumentException("Modifier is already applied on this attribute!");
        onDirty.accept(this);
    }
    public void addTransientModifier(AttributeModifier m) { m_22125_(m); }
    public void m_22118_(AttributeModifier m) { m_22125_(m); permanent.add(m.m_22209_()); }
    public void addPermanentModifier(AttributeModifier m) { m_22118_(m); }
    public void m_22130_(AttributeModifier m) { m_22120_(m.m_22209_()); }
    public void m_22120_(UUID id) { if (modifiers.remove(id) != null) { permanent.remove(id); onDirty.accept(this); } }
    public void removeModifier(UUID id) { m_22120_(id); }
    public void removeModifier(AttributeModifier m) { m_22130_(m); }
    public boolean m_22127_(UUID id) { if (!permanent.contains(id)) return false; m_22120_(id); return true; }
    public void m_22132_() { for (UUID id : new ArrayList<>(modifiers.keySet())) m_22120_(id); }
    /**
     * Recomputes on every call in this stub; the game caches the value and recomputes only after a
     * base or modifier change marks it dirty, giving the same number.
     */
    public double m_22135_() {
        double base = baseValue;
        for (AttributeModifier m : m_22116_(AttributeModifier.Operation.ADDITION)) base += m.m_22218_();
        double value = base;
        for (AttributeModifier m : m_22116_(AttributeModifier.Operation.MULTIPLY_BASE)) value += base * m.m_22218_();
        for (AttributeModifier m : m_22116_(AttributeModifier.Operation.MULTIPLY_TOTAL)) value *= 1.0 + m.m_22218_();
        return attribute.m_6740_(value);
    }
    public double getValue() { return m_22135_(); }
    public void m_22102_(AttributeInstance other) {
        baseValue = other.baseValue; modifiers.clear(); modifiers.putAll(other.modifiers); permanent.clear(); permanent.addAll(other.permanent); onDirty.accept(this);
    }
    Collection<AttributeModifier> permanentModifiers() { List<AttributeModifier> out = new ArrayList<>(); for (UUID id : permanent) out.add(modifiers.get(id)); return out; }
}
