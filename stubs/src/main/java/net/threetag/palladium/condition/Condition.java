// Stand-in for the Palladium mod: net.threetag.palladium.condition.Condition, as the mod uses it. Not the real class.
package net.threetag.palladium.condition;

public abstract class Condition {
}
