// Stand-in for the Palladium mod: net.threetag.palladium.power.IPowerHolder, as the mod uses it. Not the real class.
package net.threetag.palladium.power;

public interface IPowerHolder {
}
