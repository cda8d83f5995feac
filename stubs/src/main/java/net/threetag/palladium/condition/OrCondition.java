// Stand-in for the Palladium mod: net.threetag.palladium.condition.OrCondition, as the mod uses it. Not the real class.
package net.threetag.palladium.condition;

public class OrCondition extends net.threetag.palladium.condition.Condition {
}
