// Stand-in for Minecraft 1.20.1: net.minecraft.network.syncher.SynchedEntityData, as the mod uses it: an entity's values per accessor. Not the real class.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import net.minecraft.world.entity.Entity;

public class SynchedEntityData {
    private static final Map<Class<?>, Integer> LAST_ID = new HashMap<>();
    private final Entity entity;
    private final Map<Integer, Object> values = new HashMap<>();

    public SynchedEntityData(Entity entity) { this.entity = entity; }
    /** Ids follow on from those of the class's supertypes, as each class defines its own. */
    public static synchronized <T> EntityDataAccessor<T> m_135353_(Class<? extends Entity> owner, EntityDataSerializer<T> serializer) {
        int id;
        if (LAST_ID.containsKey(owner)) id = LAST_ID.get(owner) + 1;
        else { int base = -1; for (Class<?> c = owner.getSuperclass(); c != null; c = c.getSuperclass()) if (LAST_ID.containsKey(c)) { base = LAST_ID.get(c); break; } id = base + 1; }
        if (id > 254) throw new IllegalArgumentException("Data value id is too big with " + id + "! (Max is 254)");
        LAST_ID.put(owner, id);
        return serializer.m_135021_(id);
    }
    public <T> void m_135372_(EntityDataAccessor<T> key, T value) {
        if (values.containsKey(key.m_135015_())) throw new IllegalArgumentException("Duplicate id value for " + key.m_135015_() + "!");
        values.put(key.m_135015_(), value);
    }
    @SuppressWarnings("unchecked")
    public <T> T m_135370_(EntityDataAccessor<T> key) {
        if (!values.containsKey(key.m_135015_())) throw new IllegalArgumentException("Could not find data for " + key + " in " + entity.getClass());
        return (T) values.get(key.m_135015_());
    }
    public <T> void m_135381_(EntityDataAccessor<T> key, T value) { m_276349_(key, value, false); }
    public <T> void m_276349_(EntityDataAccessor<T> key, T value, boolean force) {
        Object old = m_135370_(key);
        // Stores the serializer's copy of the value, whereas the game stores the given object and
        // copies it only when packing it to send; nothing is marked dirty here.
        if (force || !Objects.equals(old, value)) { values.put(key.m_135015_(), key.m_135016_().m_7020_(value)); entity.m_7350_(key); }
    }
}
