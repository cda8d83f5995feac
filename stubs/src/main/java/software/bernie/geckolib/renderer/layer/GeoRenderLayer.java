// Stand-in for GeckoLib 4: software.bernie.geckolib.renderer.layer.GeoRenderLayer, as the mod uses it. Not the real class.
package software.bernie.geckolib.renderer.layer;

public abstract class GeoRenderLayer<T extends software.bernie.geckolib.core.animatable.GeoAnimatable> {
}
