// Stand-in for the Palladium mod: net.threetag.palladium.PalladiumConfig, as the mod uses it. Not the real class.
package net.threetag.palladium;

public class PalladiumConfig {
    public static class Client {
    }
    public static class Server {
    }
}
