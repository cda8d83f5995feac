// Stand-in for the Palladium mod: net.threetag.palladium.power.ability.AbilityDescription, as the mod uses it. Not the real class.
package net.threetag.palladium.power.ability;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import net.minecraft.network.chat.Component;

/** An ability's description while locked and once unlocked. */
public class AbilityDescription {
    private final Component locked;
    private final Component unlocked;

    public AbilityDescription(Component locked, Component unlocked) {
        this.locked = locked;
        this.unlocked = unlocked;
    }

    /** A string for both states, or {"locked": ..., "unlocked": ...}. */
    public static AbilityDescription fromJSON(JsonElement json) {
        if (!json.isJsonObject()) {
            Component text = Component.m_237115_(json.getAsString());
            return new AbilityDescription(text, text);
        }
        JsonObject o = json.getAsJsonObject();
        Component unlocked = o.has("unlocked") ? Component.m_237115_(o.get("unlocked").getAsString()) : null;
        return new AbilityDescription(o.has("locked") ? Component.m_237115_(o.get("locked").getAsString()) : unlocked, unlocked);
    }

    public Component get(boolean isUnlocked) { return isUnlocked ? unlocked : locked; }
}
