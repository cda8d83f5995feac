// Stand-in for the Palladium mod: net.threetag.palladium.client.model.animation.PalladiumAnimation, as the mod uses it. Not the real class.
package net.threetag.palladium.client.model.animation;

public abstract class PalladiumAnimation {
    public static class Builder {
    }
    public enum FirstPersonContext {
        ;
    }
}
