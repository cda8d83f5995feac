// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.ai.attributes.AttributeModifier, as the mod uses it. Not the real class.
package net.minecraft.world.entity.ai.attributes;

import java.util.UUID;
import java.util.function.Supplier;
import net.minecraft.nbt.CompoundTag;

public class AttributeModifier {
    public enum Operation {
        ADDITION, MULTIPLY_BASE, MULTIPLY_TOTAL;
        public int m_22235_() { return ordinal(); }
        public static Operation m_22236_(int id) { return values()[id]; }
    }
    private final UUID id;
    private final Supplier<String> name;
    private final double amount;
    private final Operation operation;
    public AttributeModifier(String name, double amount, Operation operation) { this(UUID.randomUUID(), name, amount, operation); }
    public AttributeModifier(UUID id, String name, double amount, Operation operation) { this(id, () -> name, amount, operation); }
    public AttributeModifier(UUID id, Supplier<String> name, double amount, Operation operation) { this.id = id; this.name = name; this.amount = amount; this.operation = operation; }
    public UUID m_22209_() { return id; }
    public UUID getId() { return id; }
    public String m_22214_() { return name.get(); }
    public Operation m_22217_() { return operation; }
    public Operation getOperation() { return operation; }
    public double m_22218_() { return amount; }
    public double getAmount() { return amount; }
    public CompoundTag m_22219_() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Name", m_22214_()); tag.m_128347_("Amount", amount); tag.m_128405_("Operation", operation.m_22235_()); tag.m_128362_("UUID", id);
        return tag;
    }
    /**
     * A malformed tag throws here, for example with an out-of-range Operation index, whereas the
     * game catches the error, logs a warning and returns null.
     */
    public static AttributeModifier m_22212_(CompoundTag tag) {
        return new AttributeModifier(tag.m_128342_("UUID"), tag.m_128461_("Name"), tag.m_128459_("Amount"), Operation.m_22236_(tag.m_128451_("Operation")));
    }
    @Override public boolean equals(Object o) { return this == o || o instanceof AttributeModifier m && id.equals(m.id); }
    @Override public int hashCode() { return id.hashCode(); }
    @Override public String toString() { return "AttributeModifier{amount=" + amount + ", operation=" + operation + ", name='" + m_22214_() + "', id=" + id + "}"; }
}
