/*
 * Applies the effects of cloak accessories to players on each server tick. It first disables every
 * equipped cloak in the special slot except the last one. It then adds or removes a speed modifier
 * (Minato cloaks only) and an armor modifier (any cloak). Players who wear the Hokage cloak also
 * regain chakra on the Palladium chakra energy bar.
 */
package com.galdetra;

import java.util.List;
import java.util.UUID;

import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.accessory.Accessory;
import net.threetag.palladium.accessory.AccessorySlot;
import net.threetag.palladium.power.PowerManager;

@Mod.EventBusSubscriber(modid = "galdetra")
public final class HokageCloakEvents {
    private HokageCloakEvents() {}

    /**
     * Fixed UUIDs let updateModifier find the modifiers it added earlier and remove them again.
     */
    private static final UUID SPEED = java.util.UUID.fromString("956aef26-49ae-47ec-a5d3-04b0a371c7db");
    private static final UUID ARMOR = java.util.UUID.fromString("7235be82-eaa4-4bb3-9db2-ea7712369831");

    static void updateAccessories(Player player) {
        // Only the last equipped cloak stays enabled
        Accessory.getPlayerData(player).ifPresent(data -> {
            // Matches by identity against the registered cloak accessories and keeps slot order,
            // so the last element is the cloak that stays enabled.
            List<Accessory> cloaks = data.getSlots().getOrDefault(AccessorySlot.SPECIAL, List.of()).stream()
                    .filter(accessory -> CloakAccessories.CLOAKS.stream()
                            .anyMatch(id -> accessory == CloakAccessories.accessory(id)))
                    .toList();
            // With three cloaks, indices 0 and 1 are disabled and 2 is kept. With zero or one
            // cloak, the loop does not run.
            for (int i = 0; i + 1 < cloaks.size(); i++) data.disable(AccessorySlot.SPECIAL, cloaks.get(i), player);
        });
        boolean active = player.m_6084_() && !player.m_5833_();
        boolean speed = active && (CloakAccessories.wearing(player, "minato_cloak")
                || CloakAccessories.wearing(player, "black_red_minato_cloak"));
        boolean armor = active && CloakAccessories.CLOAKS.stream().anyMatch(id -> CloakAccessories.wearing(player, id));
        // MULTIPLY_BASE with 0.2 adds 20% of the base speed; a base of 0.1 gains 0.02.
        updateModifier(player.m_21051_(Attributes.f_22279_), SPEED, "Minato cloak speed", 0.2D, AttributeModifier.Operation.MULTIPLY_BASE, speed);
        updateModifier(player.m_21051_(Attributes.f_22284_), ARMOR, "Cloak accessory armor", 3.0D, AttributeModifier.Operation.ADDITION, armor);
    }

    private static void updateModifier(AttributeInstance attribute, java.util.UUID id, String name, double amount,
                                       AttributeModifier.Operation operation, boolean enabled) {
        if (attribute == null) return;
        // Adding only when no modifier with that id is present keeps repeated ticks from stacking
        // copies.
        if (enabled && attribute.m_22111_(id) == null) attribute.m_22118_(new AttributeModifier(id, name, amount, operation));
        else if (!enabled) attribute.m_22120_(id);
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        Player player = event.player;
        // Runs only in the END phase and only on the server side.
        if (event.phase != TickEvent.Phase.END || player.m_9236_().f_46443_) return;
        // Accessories and modifiers are updated on every such tick, before the chakra checks can
        // return early.
        updateAccessories(player);
        // The Hokage cloak restores one chakra point every 5 ticks
        if (event.phase != TickEvent.Phase.END || player.m_9236_().f_46443_ || !player.m_6084_()
                || player.m_5833_() || player.f_19797_ % 5 != 0
                || !CloakAccessories.wearing(player, "hokage_cloak")) return;
        PowerManager.getPowerHandler(player)
                .map(handler -> handler.getPowerHolders().get(ChakraEvents.CHAKRA_POWER))
                .map(holder -> holder.getEnergyBars().get("chakra"))
                .filter(chakra -> chakra.getMax() > 0 && chakra.get() < chakra.getMax())
                .ifPresent(chakra -> chakra.set(Math.min(chakra.getMax(), chakra.get() + 1)));
    }
}
