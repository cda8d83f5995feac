// Stand-in for the Palladium mod: net.threetag.palladium.util.property.SyncType, as the mod uses it. Not the real class.
package net.threetag.palladium.util.property;

public enum SyncType {
    NONE, SELF, EVERYONE
}
