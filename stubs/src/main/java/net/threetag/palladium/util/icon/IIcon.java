// Stand-in for the Palladium mod: net.threetag.palladium.util.icon.IIcon, as the mod uses it. Not the real class.
package net.threetag.palladium.util.icon;

public interface IIcon {
}
