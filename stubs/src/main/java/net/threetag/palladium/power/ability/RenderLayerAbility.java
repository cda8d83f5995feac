// Stand-in for the Palladium mod: net.threetag.palladium.power.ability.RenderLayerAbility, as the mod uses it. Not the real class.
package net.threetag.palladium.power.ability;

/** Shows a render layer on the entity while enabled; rendering draws nothing here. */
public class RenderLayerAbility extends Ability {
}
