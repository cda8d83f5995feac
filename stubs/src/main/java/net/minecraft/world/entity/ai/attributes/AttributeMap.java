// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.ai.attributes.AttributeMap, as the mod uses it. Not the real class.
package net.minecraft.world.entity.ai.attributes;

import java.util.*;
import com.google.common.collect.Multimap;

public class AttributeMap {
    private final Map<Attribute, AttributeInstance> attributes = new LinkedHashMap<>();
    private final Set<AttributeInstance> dirty = new HashSet<>();
    private final AttributeSupplier supplier;
    public AttributeMap(AttributeSupplier supplier) { this.supplier = supplier; }
    private void onDirty(AttributeInstance i) { if (i.m_22099_().m_22086_()) dirty.add(i); }
    public Set<AttributeInstance> m_22145_() { return dirty; }
    public AttributeInstance m_22146_(Attribute attribute) {
        return attributes.computeIfAbsent(attribute, a -> supplier.m_22250_(this::onDirty, a));
    }
    public boolean m_22171_(Attribute attribute) { return attributes.get(attribute) != null || supplier.m_22258_(attribute); }
    /**
     * When no instance has been made for the attribute, this gives false, unlike Minecraft, which
     * then asks the supplier whether its default instance holds the modifier.
     */
    public boolean m_22154_(Attribute attribute, UUID id) { AttributeInstance i = attributes.get(attribute); return i != null ? i.m_22111_(id) != null : false; }
    public double m_22181_(Attribute attribute) { AttributeInstance i = attributes.get(attribute); return i != null ? i.m_22135_() : supplier.m_22245_(attribute); }
    public double m_22185_(Attribute attribute) { AttributeInstance i = attributes.get(attribute); return i != null ? i.m_22115_() : supplier.m_22253_(attribute); }
    public void m_22161_(Multimap<Attribute, AttributeModifier> modifiers) {
        modifiers.asMap().forEach((a, mods) -> { AttributeInstance i = attributes.get(a); if (i != null) mods.forEach(i::m_22130_); });
    }
    public void m_22178_(Multimap<Attribute, AttributeModifier> modifiers) {
        modifiers.forEach((a, m) -> { AttributeInstance i = m_22146_(a); if (i != null) { i.m_22130_(m); i.m_22125_(m); } });
    }
    /**
     * Returns every instance made so far, unlike Minecraft, which returns only those whose
     * attribute is client-syncable.
     */
    public Collection<AttributeInstance> m_22170_() { return attributes.values(); }
}
