// Stand-in for the Palladium mod: net.threetag.palladium.condition.AndCondition, as the mod uses it. Not the real class.
package net.threetag.palladium.condition;

public class AndCondition extends net.threetag.palladium.condition.Condition {
}
