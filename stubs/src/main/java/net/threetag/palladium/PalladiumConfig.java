// Stand-in for the Palladium mod: net.threetag.palladium.PalladiumConfig, as the mod uses it. Not the real class.
package net.threetag.palladium;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import net.threetag.palladium.client.screen.AbilityBarRenderer;
import net.threetag.palladium.power.ability.AbilityReference;

/** Palladium's settings, at their defaults. */
public class PalladiumConfig {
    public static class Client {
        public static final AtomicReference<AbilityBarRenderer.Position> ABILITY_BAR_POSITION = new AtomicReference<>(AbilityBarRenderer.Position.TOP_LEFT);
    }

    public static class Server {
        /** "namespace:power#ability" entries of abilities switched off on this server. */
        public static final List<String> DISABLED_ABILITIES = new ArrayList<>();

        public static boolean isAbilityDisabled(AbilityReference reference) { return DISABLED_ABILITIES.contains(reference.toString()); }
    }
}
