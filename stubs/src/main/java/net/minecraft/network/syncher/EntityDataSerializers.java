// Stand-in for Minecraft 1.20.1: net.minecraft.network.syncher.EntityDataSerializers, as the mod uses it. Not the real class.
package net.minecraft.network.syncher;

import java.util.Optional;
import java.util.UUID;

public class EntityDataSerializers {
    private static <T> EntityDataSerializer<T> of() { return new EntityDataSerializer<T>() {}; }
    public static final EntityDataSerializer<Integer> f_135028_ = of();
    public static final EntityDataSerializer<Float> f_135029_ = of();
    public static final EntityDataSerializer<String> f_135030_ = of();
    /**
     * Stores the same stack object, whereas the game's item-stack serializer copies the stack.
     */
    public static final EntityDataSerializer<net.minecraft.world.item.ItemStack> f_135033_ = of();
    public static final EntityDataSerializer<Boolean> f_135035_ = of();
    public static final EntityDataSerializer<Optional<UUID>> f_135041_ = of();
    public static final EntityDataSerializer<net.minecraft.nbt.CompoundTag> f_135042_ = new EntityDataSerializer<>() {
        public net.minecraft.nbt.CompoundTag m_7020_(net.minecraft.nbt.CompoundTag v) { return v.m_6426_(); }
    };
    public static final EntityDataSerializer<org.joml.Vector3f> f_268676_ = new EntityDataSerializer<>() {
        public org.joml.Vector3f m_7020_(org.joml.Vector3f v) { return new org.joml.Vector3f(v); }
    };
}
