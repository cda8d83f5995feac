// Stand-in for the Palladium mod: net.threetag.palladium.power.PowerHandler, as the mod uses it. Not the real class.
package net.threetag.palladium.power;

public class PowerHandler implements net.threetag.palladium.power.IPowerHandler {
}
