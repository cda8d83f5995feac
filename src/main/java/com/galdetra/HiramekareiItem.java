/*
 * Defines the Hiramekarei weapon item, built in either greatsword or dual form according to a
 * constructor flag. The flag picks the speed and final constructor value and the tooltip line, and
 * adds a main-hand reach bonus only to the greatsword.
 */
package com.galdetra;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.ForgeMod;

public final class HiramekareiItem extends ModeledWeaponItem {
    /**
     * A fixed UUID, so that every call builds a modifier with the same identity.
     */
    private static final java.util.UUID REACH = java.util.UUID.fromString("fa4b0cbd-969c-470d-ab7b-5d9d5cebbceb");
    private final boolean dual;

    public HiramekareiItem(boolean dual) {
        // The dual form passes -2.4F and 18, and the greatsword -3.0F and 17. Both forms use the
        // NETHERITE tier and 7.
        super(Tiers.NETHERITE, 7, dual ? -2.4F : -3.0F, new Properties().m_41486_(), dual ? 18 : 17);
        this.dual = dual;
    }

    // The greatsword form grants extra reach in the main hand
    @Override
    public Multimap<Attribute, AttributeModifier> m_7167_(EquipmentSlot slot) {
        Multimap<Attribute, AttributeModifier> base = super.m_7167_(slot);
        // The dual form, or any slot other than the main hand, gets the inherited modifiers
        // unchanged.
        if (dual || slot != EquipmentSlot.MAINHAND) return base;
        // The inherited entries are copied first, so the reach bonus of 4.0 is added on top of
        // them instead of replacing them.
        return ImmutableMultimap.<Attribute, AttributeModifier>builder().putAll(base)
                .put(ForgeMod.ENTITY_REACH.get(), new AttributeModifier(REACH, "Hiramekarei greatsword reach", 4.0, AttributeModifier.Operation.ADDITION))
                .build();
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        // The tooltip key depends on the form, e.g. "tooltip.galdetra.hiramekarei.dual".
        tooltip.add(Component.m_237115_("tooltip.galdetra.hiramekarei." + (dual ? "dual" : "greatsword")));
        // Both forms also show the shared transform hint.
        tooltip.add(Component.m_237115_("tooltip.galdetra.hiramekarei.transform"));
    }
}
