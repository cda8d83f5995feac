// Stand-in for the Palladium mod: net.threetag.palladium.client.screen.power.TreePowerTab, as the mod uses it. Not the real class.
package net.threetag.palladium.client.screen.power;

public class TreePowerTab extends net.threetag.palladium.client.screen.power.PowerTab {
}
