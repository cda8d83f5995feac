// Stand-in for the Palladium mod: net.threetag.palladium.power.ability.ParticleAbility, as the mod uses it. Not the real class.
package net.threetag.palladium.power.ability;

public class ParticleAbility extends net.threetag.palladium.power.ability.Ability {
}
