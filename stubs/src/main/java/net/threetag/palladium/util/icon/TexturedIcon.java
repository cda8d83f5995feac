// Stand-in for the Palladium mod: net.threetag.palladium.util.icon.TexturedIcon, as the mod uses it. Not the real class.
package net.threetag.palladium.util.icon;

import java.awt.Color;
import net.minecraft.resources.ResourceLocation;

/** A texture drawn as the icon, with an optional tint (null: none). */
public record TexturedIcon(ResourceLocation texture, Color tint) implements IIcon {
}
