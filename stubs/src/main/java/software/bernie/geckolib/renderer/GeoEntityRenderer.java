// Stand-in for GeckoLib 4: software.bernie.geckolib.renderer.GeoEntityRenderer, as the mod uses it. Not the real class.
package software.bernie.geckolib.renderer;

public class GeoEntityRenderer<T extends net.minecraft.world.entity.Entity & software.bernie.geckolib.core.animatable.GeoAnimatable> extends net.minecraft.client.renderer.entity.EntityRenderer<T> {
}
