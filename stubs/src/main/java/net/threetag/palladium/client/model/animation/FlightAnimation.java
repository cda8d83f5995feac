// Stand-in for the Palladium mod: net.threetag.palladium.client.model.animation.FlightAnimation, as the mod uses it. Not the real class.
package net.threetag.palladium.client.model.animation;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.threetag.palladium.entity.FlightHandler;

/** The flight pose; posing draws nothing here. */
public class FlightAnimation extends PalladiumAnimation {
    /** The camera's roll in a turn while flying, in degrees (set by computeCameraAngles). */
    public float cameraRoll;

    @Override public void animate(Builder builder, AbstractClientPlayer player, HumanoidModel<?> model, FirstPersonContext firstPersonContext, float partialTicks) {
        FlightHandler.AnimationState state = FlightHandler.get(player).getBlendFromState();
        if (state == FlightHandler.AnimationState.NONE) return;
        // the flying or hovering pose would be blended in here; posing draws nothing
    }

    /** The camera leans into the flight's turn by its propulsion. */
    public void computeCameraAngles(AbstractClientPlayer player, float partialTicks) {
        cameraRoll = FlightHandler.get(player).getPropulsionScale(partialTicks) * (player.m_146908_() - player.f_19859_);
    }
}
