// Stand-in for the Palladium mod: net.threetag.palladium.power.ability.ProjectileAbility, as the mod uses it. Not the real class.
package net.threetag.palladium.power.ability;

public class ProjectileAbility extends net.threetag.palladium.power.ability.Ability {
}
