// Stand-in for the Palladium mod: net.threetag.palladium.condition.EnergyBarCondition, as the mod uses it. Not the real class.
package net.threetag.palladium.condition;

public class EnergyBarCondition extends net.threetag.palladium.condition.Condition {
}
