// Stand-in for the Palladium mod: net.threetag.palladium.client.model.animation.FlightAnimation, as the mod uses it. Not the real class.
package net.threetag.palladium.client.model.animation;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.player.AbstractClientPlayer;

/** The flight pose; posing draws nothing here. */
public class FlightAnimation extends PalladiumAnimation {
    @Override public void animate(Builder builder, AbstractClientPlayer player, HumanoidModel<?> model, FirstPersonContext firstPersonContext, float partialTicks) {
    }
}
