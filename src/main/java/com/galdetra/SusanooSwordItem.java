/*
 * A sword whose main-hand attribute map is the normal sword modifiers plus an additive +4 entity
 * reach; other slots get the unchanged defaults. Client rendering is handed to IronWeaponItem's
 * renderer.
 */
package com.galdetra;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.common.ForgeMod;

public class SusanooSwordItem extends SwordItem {
    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        IronWeaponItem.renderer(consumer);
    }

    /**
     * A fixed id keeps the reach modifier identical across calls, so the one removed when the item
     * is unequipped matches the one that was added.
     */
    private static final UUID REACH_MODIFIER_ID = UUID.fromString("9cc9737d-a73e-4055-87c3-836e8e5354f8");
    /**
     * Extra entity reach while the sword is held in the main hand.
     */
    private static final double ATTACK_REACH_BONUS = 4.0D;

    public SusanooSwordItem(Tier tier, int attackDamage, float attackSpeed, Item.Properties properties) {
        super(tier, attackDamage, attackSpeed, properties);
    }

    @Override
    public Multimap<Attribute, AttributeModifier> m_7167_(EquipmentSlot slot) {
        Multimap<Attribute, AttributeModifier> defaults = super.m_7167_(slot);
        if (slot != EquipmentSlot.MAINHAND) {
            return defaults;
        }

        // A new immutable map is built instead of editing the result of the super call, which
        // callers may share.
        ImmutableMultimap.Builder<Attribute, AttributeModifier> attributes = ImmutableMultimap.builder();
        attributes.putAll(defaults);
        // Adds 4 on top of any other additive reach modifiers, for example the rib cage's +3,
        // giving +7 when both apply.
        attributes.put(
            ForgeMod.ENTITY_REACH.get(),
            new AttributeModifier(
                REACH_MODIFIER_ID,
                "Susanoo sword attack reach",
                ATTACK_REACH_BONUS,
                AttributeModifier.Operation.ADDITION
            )
        );
        return attributes.build();
    }
}
