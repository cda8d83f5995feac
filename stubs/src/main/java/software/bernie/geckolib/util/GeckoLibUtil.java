// Stand-in for GeckoLib 4: software.bernie.geckolib.util.GeckoLibUtil, as the mod uses it. Not the real class.
package software.bernie.geckolib.util;

public class GeckoLibUtil {
}
