// Stand-in for the Palladium mod: net.threetag.palladium.client.screen.power.PowerTabType, as the mod uses it. Not the real class.
package net.threetag.palladium.client.screen.power;

public class PowerTabType {
}
