/*
 * Turns a player's active transformation forms into attribute modifiers for maximum health,
 * movement speed and attack damage. Each form reports a tier, and Bonuses combines the tiers into
 * a total and a strongest value. refresh applies the total as health and speed multipliers and the
 * strongest as a flat attack bonus, then clamps health and updates sealed beast chakra. transition
 * wraps a form switch so refresh runs once afterwards and any lost health is given back. Modifiers
 * carry fixed UUIDs, so each refresh replaces its own earlier modifier.
 */
package com.galdetra;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

public final class TransformationStats {
    private static final UUID HEALTH = UUID.fromString("40732686-26cd-4838-8021-a374cdc39ba0");
    private static final UUID SPEED = UUID.fromString("fa9fc085-d60f-49fd-a725-17115ffb7327");
    private static final UUID MELEE = UUID.fromString("747de192-8136-43a6-a1de-837e6221ced0");
    private static final int MELEE_PER_QUARTER = 6;
    private static final int MAX_FORM_MELEE = 42;
    /**
     * Players inside a transition, whom refresh skips until it ends.
     */
    private static final Set<Player> SWITCHING = new HashSet<>();

    private TransformationStats() {
    }

    /**
     * total sums every positive tier and strongest keeps the largest; with ignores zero and
     * negative tiers. E.g. NONE.with(0.5).with(1.0) gives total 1.5, strongest 1.0.
     */
    record Bonuses(double total, double strongest) {
        static final Bonuses NONE = new Bonuses(0.0D, 0.0D);

        Bonuses with(double tier) {
            return tier > 0.0D
                    ? new Bonuses(this.total + tier, Math.max(this.strongest, tier))
                    : this;
        }
    }

    private static Bonuses activeForms(Player player) {
        // Dead players and spectators get no bonuses, so refresh removes every modifier.
        if (!player.m_6084_() || player.m_5833_()) {
            return Bonuses.NONE;
        }
        Bonuses combined = ChakraModeEvents.statBonuses(player).with(SusanooPower.statBonus(player));
        return ChakraBodyEnhancementEvents.otherFormBonuses(player, combined);
    }

    static double bonus(Player player) {
        return activeForms(player).total();
    }

    /**
     * Tier times 24, capped at 42 and truncated: 0.5 gives 12, 1.0 gives 24, 2.0 gives 42, and
     * negative tiers give 0.
     */
    public static int meleeBonus(double formTier) {
        return (int) Math.min(MAX_FORM_MELEE,
                Math.max(0.0D, formTier) * 4.0D * MELEE_PER_QUARTER);
    }

    static void refresh(Player player) {
        if (player.m_9236_().f_46443_ || switching(player)) {
            return;
        }

        Bonuses forms = activeForms(player);
        // MULTIPLY_TOTAL scales by one plus the amount, so a total of 0.5 lifts a plain 20 max
        // health to 30.
        apply(player.m_21051_(Attributes.f_22276_), HEALTH,
                forms.total(), AttributeModifier.Operation.MULTIPLY_TOTAL);
        apply(player.m_21051_(Attributes.f_22279_), SPEED,
                forms.total(), AttributeModifier.Operation.MULTIPLY_TOTAL);
        applyMelee(player, forms.strongest());
        // A lower max health can leave current health above it, so health is clamped down.
        if (player.m_21223_() > player.m_21233_()) {
            player.m_21153_(player.m_21233_());
        }
        // Keep the sealed beast's chakra in step with the current form total.
        SealedBeastChakra.refresh(player, forms.total());
    }

    private static void applyMelee(Player player, double strongest) {
        AttributeInstance attack = player.m_21051_(Attributes.f_22281_);
        if (attack == null) {
            return;
        }

        // Sage mode alone guarantees a strongest tier of 0.5, worth 12 attack.
        if (player.m_6084_() && !player.m_5833_() && SageModeNetwork.hasActiveMode(player)) {
            strongest = Math.max(strongest, 0.5D);
        }
        // Attack damage the Baryon and Susanoo arm modifiers already grant is not added twice.
        double innate = amount(attack, ChakraModeEffect.BARYON_ATTACK_ID)
                + amount(attack, SusanooRibCageEffect.ARM_DAMAGE_ID);
        // Only the shortfall is added: strongest 1.0 gives 24, and with 10 already from those
        // modifiers this adds 14. If they give 24 or more, nothing is added.
        apply(attack, MELEE,
                Math.max(0.0D, meleeBonus(strongest) - innate),
                AttributeModifier.Operation.ADDITION);
    }

    private static double amount(AttributeInstance attribute, UUID id) {
        AttributeModifier modifier = attribute.m_22111_(id);
        return modifier == null ? 0.0D : modifier.m_22218_();
    }

    static boolean switching(Player player) {
        return SWITCHING.contains(player);
    }

    static void transition(Player player, Runnable switchForms) {
        // On the client, or in a nested call while this player is already switching, the switch
        // just runs; the outer call does the refresh and health restore.
        if (player.m_9236_().f_46443_ || !SWITCHING.add(player)) {
            switchForms.run();
            return;
        }

        float health = player.m_21223_();
        // finally clears the flag and refreshes even if the switch throws, so refresh is not left
        // skipped for this player.
        try {
            switchForms.run();
        } finally {
            SWITCHING.remove(player);
            refresh(player);
        }

        // Switching forms never costs health: restore it once, after all forms settle.
        if (player.m_6084_() && player.m_21223_() < health) {
            player.m_21153_(Math.min(health, player.m_21233_()));
        }
    }

    private static void apply(AttributeInstance attribute, UUID id, double bonus,
            AttributeModifier.Operation operation) {
        if (attribute == null) {
            return;
        }

        // An equal amount is left in place, so repeated refreshes do not churn modifiers.
        // Otherwise the old modifier is removed, and a new one is added only for a positive bonus,
        // so zero clears it.
        AttributeModifier old = attribute.m_22111_(id);
        if (old != null) {
            if (old.m_22218_() == bonus) {
                return;
            }
            attribute.m_22120_(id);
        }
        if (bonus > 0.0D) {
            attribute.m_22118_(new AttributeModifier(id,
                    "GaldeTra transformation", bonus, operation));
        }
    }
}
