// Stand-in for GeckoLib 4 (1.20.1): software.bernie.geckolib.animatable.GeoItem, as the mod uses it. Not the real class.
package software.bernie.geckolib.animatable;

import software.bernie.geckolib.core.animatable.GeoAnimatable;

public interface GeoItem extends GeoAnimatable {
}
