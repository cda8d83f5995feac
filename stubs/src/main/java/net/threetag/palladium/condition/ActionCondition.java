// Stand-in for the Palladium mod: net.threetag.palladium.condition.ActionCondition, as the mod uses it. Not the real class.
package net.threetag.palladium.condition;

public class ActionCondition extends net.threetag.palladium.condition.Condition {
}
