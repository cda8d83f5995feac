// Stand-in for the Palladium mod: net.threetag.palladium.client.model.animation.PalladiumAnimation, as the mod uses it. Not the real class.
package net.threetag.palladium.client.model.animation;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.player.AbstractClientPlayer;

/** A player pose animation; posing draws nothing here. */
public abstract class PalladiumAnimation {
    public abstract void animate(Builder builder, AbstractClientPlayer player, HumanoidModel<?> model, FirstPersonContext firstPersonContext, float partialTicks);

    public static class Builder {
    }

    public enum FirstPersonContext {
        NONE, RENDER, ARM
    }
}
