// Stand-in for the Palladium mod: net.threetag.palladium.entity.PlayerModelCacheExtension, as the mod uses it. Not the real class.
package net.threetag.palladium.entity;

public interface PlayerModelCacheExtension {
}
