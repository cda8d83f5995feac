// Stand-in for the Palladium mod: net.threetag.palladium.accessory.OverlayAccessory, as the mod uses it. Not the real class.
package net.threetag.palladium.accessory;

public class OverlayAccessory extends net.threetag.palladium.accessory.Accessory {
    public static class Serializer {
    }
}
