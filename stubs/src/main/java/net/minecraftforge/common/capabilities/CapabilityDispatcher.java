// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.common.capabilities.CapabilityDispatcher, as the stand-ins use it.
// Not the real class. What the other mods attach to an entity (their capabilities and entity data) is written with the
// entity's save under "ForgeCaps", each under its own id, and read back when the entity loads (a player's data file).
package net.minecraftforge.common.capabilities;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public final class CapabilityDispatcher {
    /** One mod's attachment: its data of an entity (null while it holds none there), and how it reads that back. */
    public interface Attachment {
        CompoundTag serializeNBT(Entity entity);
        void deserializeNBT(Entity entity, CompoundTag tag);
    }

    private static final Map<ResourceLocation, Attachment> ATTACHED = new LinkedHashMap<>();

    private CapabilityDispatcher() {}

    public static synchronized void attach(ResourceLocation id, Attachment attachment) { ATTACHED.put(id, attachment); }

    public static synchronized CompoundTag serializeNBT(Entity entity) {
        CompoundTag caps = new CompoundTag();
        ATTACHED.forEach((id, attachment) -> {
            CompoundTag tag = attachment.serializeNBT(entity);
            if (tag != null) caps.m_128365_(id.toString(), tag);
        });
        return caps;
    }

    public static synchronized void deserializeNBT(Entity entity, CompoundTag caps) {
        ATTACHED.forEach((id, attachment) -> { if (caps.m_128441_(id.toString())) attachment.deserializeNBT(entity, caps.m_128469_(id.toString())); });
    }
}
