// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.entity.EntityTypeTest, as the mod uses it. Not the real class.
package net.minecraft.world.level.entity;

public interface EntityTypeTest<B, T extends B> {
    static <B, T extends B> EntityTypeTest<B, T> m_156916_(Class<T> type) { // forClass
        return new EntityTypeTest<>() {
            @Override public T m_141992_(B b) { return type.isInstance(b) ? type.cast(b) : null; }
            @Override public Class<? extends B> m_142225_() { return type; }
        };
    }
    T m_141992_(B b); // tryCast
    Class<? extends B> m_142225_(); // getBaseClass
}
