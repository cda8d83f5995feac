// Stand-in for the Palladium mod: net.threetag.palladium.client.model.animation.PalladiumAnimationRegistry, as the mod uses it. Not the real class.
package net.threetag.palladium.client.model.animation;

import net.minecraft.client.player.AbstractClientPlayer;

public class PalladiumAnimationRegistry {
    /** Re-poses the player's cached model for the frame; no model is posed without a renderer, so this changes nothing. */
    public static void updateCachedModel(AbstractClientPlayer player, float partialTick) {
    }
}
