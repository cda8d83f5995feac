/*
 * Each server tick for a living player who is in neither creative nor spectator mode and whose
 * chakra is initialized, checks whether the chakra bar has a positive maximum and is empty. If so,
 * it keeps a dizziness effect topped up for as long as the bar stays empty.
 */
package com.galdetra;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.power.energybar.EnergyBar;

/**
 * Keeps players dizzy while their chakra is fully drained.
 */
@Mod.EventBusSubscriber(modid = "galdetra")
public final class ChakraExhaustionEvents {
    static final int DIZZINESS_TICKS = 100;

    private ChakraExhaustionEvents() {
    }

    /**
     * LOWEST priority runs this after the other listeners of the same tick event.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void tick(TickEvent.PlayerTickEvent event) {
        Player player = event.player;
        if (player.m_9236_().f_46443_ || !player.m_6084_()
                || player.m_7500_() || player.m_5833_()
                // Only once the player's chakra has been initialized.
                || !player.getPersistentData().m_128471_("galdetra:chakra_initialized")) return;

        EnergyBar chakra = NormalChakra.get(player);
        // A missing bar or a maximum of zero or less is skipped, and any chakra above zero stops
        // the effect from being renewed.
        if (chakra == null || chakra.getMax() <= 0 || chakra.get() > 0) return;

        MobEffectInstance dizziness = player.m_21124_(MobEffects.f_19604_);
        // The effect is renewed to 100 ticks only when absent, or when it is not infinite and has
        // 80 ticks or fewer left, so it is refreshed about every 20 ticks rather than every tick;
        // an infinite effect is never replaced.
        if (dizziness == null || (!dizziness.m_267577_() && dizziness.m_19557_() <= 80))
            player.m_7292_(new MobEffectInstance(MobEffects.f_19604_, DIZZINESS_TICKS, 0, false, false, true));
    }
}
