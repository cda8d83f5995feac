// Stand-in for the Palladium mod: net.threetag.palladium.client.screen.power.PowersScreen, as the mod uses it. Not the real class.
package net.threetag.palladium.client.screen.power;

public class PowersScreen extends net.minecraft.client.gui.screens.Screen {
}
