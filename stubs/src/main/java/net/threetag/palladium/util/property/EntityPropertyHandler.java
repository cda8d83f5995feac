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
                        if (handler == null) return null;
                        net.minecraft.nbt.CompoundTag tag = handler.saved.m_6426_();
                        net.minecraft.nbt.CompoundTag values = handler.toNBT();
                        for (String key : values.m_128431_()) tag.m_128365_(key, values.m_128423_(key));
                        return tag;
                    }
                    @Override public void deserializeNBT(Entity entity, net.minecraft.nbt.CompoundTag tag) {
                        EntityPropertyHandler handler = get(entity);
                        handler.saved = tag.m_6426_();
                        handler.fromNBT(tag);
                        handler.values().keySet().forEach(property -> handler.saved.m_128473_(property.getKey()));
                    }
                });
    }

    /** Saved values of properties not registered yet: each is read when its property registers. */
    private net.minecraft.nbt.CompoundTag saved = new net.minecraft.nbt.CompoundTag();

    private EntityPropertyHandler(Entity entity) { this.entity = entity; }

    @Override public <T> PropertyManager register(PalladiumProperty<T> property, T defaultValue) {
        boolean fresh = !isRegistered(property);
        super.register(property, defaultValue);
        if (fresh && saved.m_128441_(property.getKey())) {
            net.minecraft.nbt.CompoundTag one = new net.minecraft.nbt.CompoundTag();
            one.m_128365_(property.getKey(), saved.m_128423_(property.getKey()));
            saved.m_128473_(property.getKey());
            fromNBT(one);
        }
        return this;
    }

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
