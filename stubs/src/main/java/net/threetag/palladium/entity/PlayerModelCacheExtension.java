// Stand-in for the Palladium mod: net.threetag.palladium.entity.PlayerModelCacheExtension, as the mod uses it. Not the real class.
package net.threetag.palladium.entity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;

/** A client player keeping a copy of its posed model (Palladium adds it to players). */
public interface PlayerModelCacheExtension {
    PlayerModel<AbstractClientPlayer> palladium$getCachedModel();
}
