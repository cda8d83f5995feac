// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.EntityType, as the mod uses it. Not the real class.
package net.minecraft.world.entity;

public class EntityType<T extends net.minecraft.world.entity.Entity> implements net.minecraft.world.level.entity.EntityTypeTest<net.minecraft.world.entity.Entity, T> {
    public static class Builder<T extends net.minecraft.world.entity.Entity> {
    }
    public interface EntityFactory<T extends net.minecraft.world.entity.Entity> {
    }
}
