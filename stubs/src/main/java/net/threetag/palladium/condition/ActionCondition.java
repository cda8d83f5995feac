// Stand-in for the Palladium mod: net.threetag.palladium.condition.ActionCondition, as the mod uses it. Not the real class.
package net.threetag.palladium.condition;

import com.google.gson.JsonObject;
import net.threetag.palladium.power.ability.AbilityConfiguration;

/** Active for the one tick after the ability's key is pressed, when not on cooldown. */
public class ActionCondition extends KeyCondition {
    public ActionCondition(JsonObject json) { super(json, AbilityConfiguration.KeyPressType.ACTION); }
}
