// Stand-in for the Palladium mod: net.threetag.palladium.power.IPowerValidator, as the mod uses it. Not the real class.
package net.threetag.palladium.power;

public interface IPowerValidator {
}
