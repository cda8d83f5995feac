// Stand-in for the Palladium mod: net.threetag.palladium.power.DefaultPowerHolder, as the mod uses it. Not the real class.
package net.threetag.palladium.power;

public class DefaultPowerHolder implements net.threetag.palladium.power.IPowerHolder {
}
