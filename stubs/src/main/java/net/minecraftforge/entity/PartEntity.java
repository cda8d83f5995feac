// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.entity.PartEntity, as the mod uses it. Not the real class.
package net.minecraftforge.entity;

/** A part of a multi-part entity (the dragon's parts); it lives in its parent's level and reports its parent. */
public abstract class PartEntity<T extends net.minecraft.world.entity.Entity> extends net.minecraft.world.entity.Entity {
    private final T parent;

    public PartEntity(T parent) {
        super(parent.m_6095_(), parent.m_9236_());
        this.parent = parent;
    }
    public T getParent() { return parent; }
}
