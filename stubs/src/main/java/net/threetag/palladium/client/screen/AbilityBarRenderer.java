// Stand-in for the Palladium mod: net.threetag.palladium.client.screen.AbilityBarRenderer, as the mod uses it. Not the real class.
package net.threetag.palladium.client.screen;

public class AbilityBarRenderer {
    public static class AbilityList {
    }
    public enum Position {
        ;
    }
}
