/*
 * Drains chakra from players with an active dojutsu on each server tick and shuts the dojutsu off
 * when chakra runs out. Independent-socket players are drained by DojutsuSockets.upkeep and
 * synced. Other players pay a socket cost worked out from the equipped eye and active power, and
 * are then rechecked for depletion.
 */
package com.galdetra;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.power.energybar.EnergyBar;

/** Drains chakra for active dojutsu and shuts them off once chakra runs out. */
@Mod.EventBusSubscriber(modid = "galdetra")
public final class DojutsuChakraUpkeep {
    private DojutsuChakraUpkeep() { }

    /**
     * Returns true only after clearing the SharinganNetwork for a naturally awakened player at
     * zero chakra. Independent players are synced and always return false.
     */
    static boolean deactivateIfDepleted(Player player) {
        if (DojutsuSockets.independent(player)) { DojutsuSockets.sync(player); return false; }
        if (!SharinganPowerProvider.naturallyAwakened(player)) return false;
        EnergyBar chakra = NormalChakra.get(player);
        if (chakra == null || chakra.get() > 0) return false;
        SharinganNetwork.clear(player);
        return true;
    }

    /**
     * LOWEST priority runs this after other handlers for the same tick.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void tick(TickEvent.PlayerTickEvent event) {
        Player player = event.player;
        if (event.phase != TickEvent.Phase.END || player.m_9236_().f_46443_
                || !player.m_6084_() || player.m_5833_()) return;
        // The depletion check runs every tick, but draining happens only on every fourth tick.
        if (deactivateIfDepleted(player) || player.f_19797_ % 4 != 0) return;
        if (DojutsuSockets.independent(player)) {
            EnergyBar chakra = NormalChakra.get(player);
            if (chakra != null) chakra.set(Math.max(0, chakra.get() - DojutsuSockets.upkeep(player)));
            KaguyaKarma.refreshExhaustedForm(player);
            DojutsuSockets.sync(player); return;
        }
        ItemStack eye = SharinganPowerProvider.equippedStack(player);
        ResourceLocation active = SharinganPowerProvider.activePower(player);
        int cost = DojutsuSockets.socketUpkeep(eye, active);
        // A zero cost means nothing is active, so the tick ends before chakra is touched.
        if (cost == 0) return;
        EnergyBar chakra = NormalChakra.get(player);
        if (chakra != null) chakra.set(Math.max(0, chakra.get() - cost));
        // Rechecked right after draining, so reaching zero turns the dojutsu off in the same tick.
        deactivateIfDepleted(player);
    }
}
