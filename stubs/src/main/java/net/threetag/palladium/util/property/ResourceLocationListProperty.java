// Stand-in for the Palladium mod: net.threetag.palladium.util.property.ResourceLocationListProperty, as the mod uses it. Not the real class.
package net.threetag.palladium.util.property;

public class ResourceLocationListProperty extends net.threetag.palladium.util.property.PalladiumProperty<java.util.List<net.minecraft.resources.ResourceLocation>> {
}
