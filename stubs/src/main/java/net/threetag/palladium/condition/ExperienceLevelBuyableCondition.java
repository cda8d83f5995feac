// Stand-in for the Palladium mod: net.threetag.palladium.condition.ExperienceLevelBuyableCondition, as the mod uses it. Not the real class.
package net.threetag.palladium.condition;

public class ExperienceLevelBuyableCondition extends net.threetag.palladium.condition.BuyableCondition {
}
