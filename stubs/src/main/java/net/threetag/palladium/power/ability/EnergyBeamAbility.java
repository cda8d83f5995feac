// Stand-in for the Palladium mod: net.threetag.palladium.power.ability.EnergyBeamAbility, as the mod uses it. Not the real class.
package net.threetag.palladium.power.ability;

public class EnergyBeamAbility extends net.threetag.palladium.power.ability.Ability {
}
