// Stand-in for the Palladium mod: net.threetag.palladium.entity.PalladiumPlayerExtension, as the mod uses it. Not the real class.
package net.threetag.palladium.entity;

public interface PalladiumPlayerExtension {
}
