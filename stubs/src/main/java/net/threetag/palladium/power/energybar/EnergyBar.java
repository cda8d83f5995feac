// Stand-in for the Palladium mod: net.threetag.palladium.power.energybar.EnergyBar, as the mod uses it. Not the real class.
package net.threetag.palladium.power.energybar;

public class EnergyBar {
}
