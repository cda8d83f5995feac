// Stand-in for the Palladium mod: net.threetag.palladium.condition.CooldownType, as the mod uses it. Not the real class.
package net.threetag.palladium.condition;

public enum CooldownType {
    ;
}
