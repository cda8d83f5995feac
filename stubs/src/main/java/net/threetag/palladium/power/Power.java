// Stand-in for the Palladium mod: net.threetag.palladium.power.Power, as the mod uses it. Not the real class.
package net.threetag.palladium.power;

public class Power {
}
