// Stand-in for GeckoLib 4: software.bernie.geckolib.cache.object.GeoBone, as the mod uses it. Not the real class.
package software.bernie.geckolib.cache.object;

public class GeoBone {
}
