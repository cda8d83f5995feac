// Stand-in for the Palladium mod: net.threetag.palladium.client.model.animation.PalladiumAnimationRegistry, as the mod uses it. Not the real class.
package net.threetag.palladium.client.model.animation;

public class PalladiumAnimationRegistry {
}
