// Stand-in for the Palladium mod: net.threetag.palladium.util.property.EntityPropertyHandler, as the mod uses it. Not the real class.
package net.threetag.palladium.util.property;

import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.world.entity.Entity;
import net.threetag.palladium.event.PalladiumEvents;

/** The properties registered on one entity (through PalladiumEvents.REGISTER_PROPERTY) and their values. */
public class EntityPropertyHandler extends PropertyManager {
    private static final Map<Entity, EntityPropertyHandler> HANDLERS = new WeakHashMap<>();
    private final Entity entity;

    static { // an entity's properties are saved with it, as Palladium's entity data
        net.minecraftforge.common.capabilities.CapabilityDispatcher.attach(new net.minecraft.resources.ResourceLocation("palladium", "properties"),
                new net.minecraftforge.common.capabilities.CapabilityDispatcher.Attachment() {
                    @Override public net.minecraft.nbt.CompoundTag serializeNBT(Entity entity) {
                        EntityPropertyHandler handler = HANDLERS.get(entity);
                        return handler == null ? null : handler.toNBT();
                    }
                    @Override public void deserializeNBT(Entity entity, net.minecraft.nbt.CompoundTag tag) { get(entity).fromNBT(tag); }
                });
    }

    private EntityPropertyHandler(Entity entity) { this.entity = entity; }

    public static EntityPropertyHandler get(Entity entity) {
        EntityPropertyHandler handler = HANDLERS.get(entity);
        if (handler == null) {
            HANDLERS.put(entity, handler = new EntityPropertyHandler(entity));
            PalladiumEvents.REGISTER_PROPERTY.invoker().register(handler);
        }
        return handler;
    }

    public Entity getEntity() { return entity; }
}
