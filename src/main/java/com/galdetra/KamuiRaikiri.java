/*
 * Decides whether a player can use the ability ID under the POWER holder: the player must pass the
 * m_6084_ and m_5833_ checks, have MANGEKYO_ACTIVE, and have that ability unlocked and enabled in
 * Palladium.
 */
package com.galdetra;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.threetag.palladium.power.PowerManager;

public final class KamuiRaikiri {
    public static final String ID = "kamui_lightning_cutter";

    static final ResourceLocation POWER = new ResourceLocation("galdetra", "obito_mangekyo_sharingan");

    private KamuiRaikiri() {}

    public static boolean isEnabled(Player player) {
        if (!player.m_6084_() || player.m_5833_()) return false;
        if (!player.m_21023_(GaldeTra.MANGEKYO_ACTIVE.get())) return false;
        // A missing power handler, holder or ability makes the Optional empty, which yields false.
        return PowerManager.getPowerHandler(player)
                .map(h -> h.getPowerHolders().get(POWER))
                .map(h -> h.getAbilities().get(ID))
                .map(a -> a.isUnlocked() && a.isEnabled())
                .orElse(false);
    }
}
