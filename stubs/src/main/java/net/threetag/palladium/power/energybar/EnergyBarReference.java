// Stand-in for the Palladium mod: net.threetag.palladium.power.energybar.EnergyBarReference, as the mod uses it. Not the real class.
package net.threetag.palladium.power.energybar;

public class EnergyBarReference {
}
