// Stand-in for the Palladium mod: net.threetag.palladium.util.context.DataContextType, as the mod uses it. Not the real class.
package net.threetag.palladium.util.context;

public class DataContextType<T> {
}
