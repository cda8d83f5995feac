// Stand-in for the Palladium mod: net.threetag.palladium.power.SuperpowerUtil, as the mod uses it. Not the real class.
package net.threetag.palladium.power;

public class SuperpowerUtil {
}
