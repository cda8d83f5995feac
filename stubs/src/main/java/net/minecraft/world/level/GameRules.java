// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.GameRules, as the mod uses it. Not the real class: boolean rules with their defaults.
package net.minecraft.world.level;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.server.MinecraftServer;

/**
 * Only six boolean rules exist here, while the game registers many more, integer rules among them.
 */
public class GameRules {
    private static final Map<Key<?>, Supplier<? extends Value<?>>> DEFAULTS = new LinkedHashMap<>();
    public static final Key<BooleanValue> f_46131_ = bool("doFireTick", true); // RULE_DOFIRETICK
    public static final Key<BooleanValue> f_46132_ = bool("mobGriefing", true); // RULE_MOBGRIEFING
    public static final Key<BooleanValue> f_46133_ = bool("keepInventory", false); // RULE_KEEPINVENTORY
    public static final Key<BooleanValue> f_46134_ = bool("doMobSpawning", true); // RULE_DOMOBSPAWNING
    public static final Key<BooleanValue> f_46139_ = bool("naturalRegeneration", true); // RULE_NATURAL_REGENERATION
    public static final Key<BooleanValue> f_46140_ = bool("doDaylightCycle", true); // RULE_DAYLIGHT

    private final Map<Key<?>, Value<?>> rules = new LinkedHashMap<>();

    public GameRules() { DEFAULTS.forEach((k, v) -> rules.put(k, v.get())); }

    private static Key<BooleanValue> bool(String id, boolean value) { Key<BooleanValue> k = new Key<>(id); DEFAULTS.put(k, () -> new BooleanValue(value)); return k; }
    @SuppressWarnings("unchecked") public <T extends Value<T>> T m_46170_(Key<T> key) { return (T) rules.get(key); } // getRule
    public boolean m_46207_(Key<BooleanValue> key) { return m_46170_(key).m_46223_(); } // getBoolean

    public static final class Key<T extends Value<T>> {
        private final String id;
        Key(String id) { this.id = id; }
        public String m_46328_() { return id; } // getId
        @Override public String toString() { return id; }
    }
    public static abstract class Value<T extends Value<T>> {
        public abstract String m_5831_(); // serialize
    }
    public static class BooleanValue extends Value<BooleanValue> {
        private boolean value;
        public BooleanValue(boolean value) { this.value = value; }
        public boolean m_46223_() { return value; } // get
        /**
         * Sets the value and ignores server, while the game's setter also runs the rule's change
         * callback with it.
         */
        public void m_46246_(boolean v, MinecraftServer server) { value = v; } // set
        @Override public String m_5831_() { return Boolean.toString(value); }
    }
}
