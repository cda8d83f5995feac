// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.ai.memory.MemoryModuleType, as the mod uses it. Not the real class.
package net.minecraft.world.entity.ai.memory;

public class MemoryModuleType<U> {
    private final String name;
    public MemoryModuleType(String name) { this.name = name; }
    public static final MemoryModuleType<net.minecraft.world.entity.LivingEntity> f_26372_ = new MemoryModuleType<>("attack_target");
    public static final MemoryModuleType<net.minecraft.world.entity.LivingEntity> f_26334_ = new MemoryModuleType<>("angry_at");
    @Override public String toString() { return name; }
}
