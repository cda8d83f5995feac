// Stand-in for GeckoLib 4: software.bernie.geckolib.renderer.GeoArmorRenderer, as the mod uses it. Not the real class.
package software.bernie.geckolib.renderer;

public class GeoArmorRenderer<T extends net.minecraft.world.item.Item & software.bernie.geckolib.core.animatable.GeoAnimatable> extends net.minecraft.client.model.HumanoidModel<net.minecraft.world.entity.LivingEntity> {
}
