// Stand-in for the Palladium mod: net.threetag.palladium.accessory.AccessorySlot, as the mod uses it. Not the real class.
package net.threetag.palladium.accessory;

public class AccessorySlot {
}
