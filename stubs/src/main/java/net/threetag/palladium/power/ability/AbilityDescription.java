// Stand-in for the Palladium mod: net.threetag.palladium.power.ability.AbilityDescription, as the mod uses it. Not the real class.
package net.threetag.palladium.power.ability;

public class AbilityDescription {
}
