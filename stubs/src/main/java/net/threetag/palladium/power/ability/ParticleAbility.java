// Stand-in for the Palladium mod: net.threetag.palladium.power.ability.ParticleAbility, as the mod uses it. Not the real class.
package net.threetag.palladium.power.ability;

/** Shows particles around the entity while enabled; particles draw nothing here. */
public class ParticleAbility extends Ability {
}
