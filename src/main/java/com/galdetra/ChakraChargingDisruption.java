/*
 * Blocks chakra charging by giving a player a harmful effect for a set number of ticks. apply adds
 * the effect, runs the displayed charge_chakra ability through AbilityPresentation.tick and sends
 * an action-bar message. isBlocked and remainingTicks read the block back from the effect's
 * remaining duration.
 */
package com.galdetra;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.ability.AbilityInstance;

/** Temporarily blocks chakra charging through a harmful status effect. */
public final class ChakraChargingDisruption {
    private ChakraChargingDisruption() {
    }

    public static void apply(Player player, int durationTicks) {
        // Does nothing on the client, for dead players or spectators, or when the duration is zero
        // or negative.
        if (player.m_9236_().f_46443_ || !player.m_6084_() || player.m_5833_() || durationTicks <= 0) return;
        // Amplifier 0, not ambient, no particles, icon shown.
        player.m_7292_(new MobEffectInstance(GaldeTra.CHAKRA_CHARGE_DISRUPTED.get(),
                durationTicks, 0, false, false, true));
        stopDisplayedCharging(player);
        // Seconds are rounded up: 30 ticks gives (30 + 19) / 20 = 2.
        player.m_5661_(Component.m_237110_("message.galdetra.chakra_charge_disrupted",
                new Object[]{(durationTicks + 19) / 20}), true);
    }

    public static boolean isBlocked(LivingEntity entity) { return remainingTicks(entity) > 0; }

    public static int remainingTicks(LivingEntity entity) {
        MobEffectInstance effect = entity.m_21124_(GaldeTra.CHAKRA_CHARGE_DISRUPTED.get());
        // Returns 0 when the effect is absent and clamps a negative duration to 0.
        return effect == null ? 0 : Math.max(0, effect.m_19557_());
    }

    private static void stopDisplayedCharging(Player player) {
        PowerManager.getPowerHandler(player).ifPresent(handler -> {
            IPowerHolder holder = handler.getPowerHolders().get(NormalChakra.POWER);
            if (holder == null) return;
            AbilityInstance charge = holder.getAbilities().get("charge_chakra");
            // Does nothing if the NormalChakra holder or its charge_chakra ability is missing.
            if (charge != null) AbilityPresentation.tick(charge);
        });
    }

    public static final class Effect extends MobEffect {
        public Effect() { super(MobEffectCategory.HARMFUL, 0x7845A6); }

        @Override
        public List<ItemStack> getCurativeItems() { return List.of(); }
    }
}
