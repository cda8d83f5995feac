// Stand-in for the Palladium mod: net.threetag.palladium.power.provider.PowerProvider, as the mod uses it. Not the real class.
package net.threetag.palladium.power.provider;

public abstract class PowerProvider {
}
