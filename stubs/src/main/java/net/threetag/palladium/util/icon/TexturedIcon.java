// Stand-in for the Palladium mod: net.threetag.palladium.util.icon.TexturedIcon, as the mod uses it. Not the real class.
package net.threetag.palladium.util.icon;

public class TexturedIcon implements net.threetag.palladium.util.icon.IIcon {
}
