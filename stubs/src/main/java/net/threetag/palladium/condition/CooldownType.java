// Stand-in for the Palladium mod: net.threetag.palladium.condition.CooldownType, as the mod uses it. Not the real class.
package net.threetag.palladium.condition;

/** How an ability's cooldown is shown: STATIC counts down after use, DYNAMIC fills up while the ability recharges. */
public enum CooldownType {
    STATIC, DYNAMIC
}
