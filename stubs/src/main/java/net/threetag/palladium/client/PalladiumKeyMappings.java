// Stand-in for the Palladium mod: net.threetag.palladium.client.PalladiumKeyMappings, as the mod uses it. Not the real class.
package net.threetag.palladium.client;

public class PalladiumKeyMappings {
}
