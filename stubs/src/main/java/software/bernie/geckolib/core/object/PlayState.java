// Stand-in for GeckoLib 4 (1.20.1): software.bernie.geckolib.core.object.PlayState, as the mod uses it. Not the real class.
package software.bernie.geckolib.core.object;

public enum PlayState {
    CONTINUE, STOP
}
