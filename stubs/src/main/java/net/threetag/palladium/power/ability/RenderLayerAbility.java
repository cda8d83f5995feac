// Stand-in for the Palladium mod: net.threetag.palladium.power.ability.RenderLayerAbility, as the mod uses it. Not the real class.
package net.threetag.palladium.power.ability;

public class RenderLayerAbility extends net.threetag.palladium.power.ability.Ability {
}
