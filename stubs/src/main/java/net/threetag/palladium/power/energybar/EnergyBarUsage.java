// Stand-in for the Palladium mod: net.threetag.palladium.power.energybar.EnergyBarUsage, as the mod uses it. Not the real class.
package net.threetag.palladium.power.energybar;

public class EnergyBarUsage {
}
