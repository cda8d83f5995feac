/*
 * The ids of four cloak accessories, plus a check for whether a player has one of them in the
 * SPECIAL accessory slot.
 */
package com.galdetra;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.threetag.palladium.accessory.Accessory;
import net.threetag.palladium.accessory.AccessorySlot;

final class CloakAccessories {
    private CloakAccessories() {}

    static final List<String> CLOAKS = List.of(
            "hokage_cloak", "minato_cloak", "black_red_minato_cloak", "akatsuki_robe"
    );

    /**
     * Looked up under the galdetra namespace. The result can be null for an unregistered id.
     */
    static Accessory accessory(String id) {
        return Accessory.REGISTRY.get(new ResourceLocation("galdetra", id));
    }

    /**
     * Returns false when the id is not registered, when the player has no accessory data, or when
     * SPECIAL holds no list.
     */
    static boolean wearing(Player player, String id) {
        Accessory cloak = accessory(id);
        return cloak != null && Accessory.getPlayerData(player)
                .map(data -> data.getSlots().getOrDefault(AccessorySlot.SPECIAL, List.of()).contains(cloak))
                .orElse(false);
    }
}
