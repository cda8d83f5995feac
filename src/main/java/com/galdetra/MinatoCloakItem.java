/*
 * A leather chestplate whose texture name is chosen at construction. When it is worn in the chest
 * slot, it adds a 20% base multiplier to the f_22279_ attribute on top of the normal armor
 * modifiers. It also shares the cloak client extensions and adds an aqua tooltip line.
 */
package com.galdetra;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import com.galdetra.client.HokageCloakArmorExtensions;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterials;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

public final class MinatoCloakItem extends ArmorItem {
    /**
     * A fixed UUID makes the modifier the same one on every call, so it can be matched and removed
     * when the cloak comes off instead of stacking copies.
     */
    private static final UUID SPEED_MODIFIER_ID =
            UUID.fromString("956aef26-49ae-47ec-a5d3-04b0a371c7db");

    private final String texture;

    public MinatoCloakItem(Properties properties) {
        // Without a given name, the texture falls back to minato_cloak.
        this(properties, "minato_cloak");
    }

    public MinatoCloakItem(Properties properties, String textureName) {
        super(ArmorMaterials.LEATHER, Type.CHESTPLATE, properties);
        // For example, "minato_cloak" gives "galdetra:textures/models/armor/minato_cloak.png".
        this.texture = "galdetra:textures/models/armor/" + textureName + ".png";
    }

    @Override
    public Multimap<Attribute, AttributeModifier> m_7167_(EquipmentSlot slot) {
        // Any other slot gets only the superclass modifiers, so the bonus applies only when the
        // item is worn as a chestplate.
        if (slot != EquipmentSlot.CHEST) {
            return super.m_7167_(slot);
        }
        // The superclass modifiers are copied in first so the armor values are kept. MULTIPLY_BASE
        // adds the amount times the base value: a base of 0.1 gains 0.02 and becomes 0.12 before
        // other multipliers.
        return ImmutableMultimap.<Attribute, AttributeModifier>builder()
                .putAll(super.m_7167_(slot))
                .put(Attributes.f_22279_, new AttributeModifier(SPEED_MODIFIER_ID,
                        "Minato cloak speed", 0.20D, AttributeModifier.Operation.MULTIPLY_BASE))
                .build();
    }

    @Override
    public String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, String layer) {
        return this.texture;
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new HokageCloakArmorExtensions());
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag isAdvanced) {
        super.m_7373_(stack, level, tooltip, isAdvanced);
        tooltip.add(Component.m_237115_("tooltip.galdetra.minato_cloak")
                .m_130940_(ChatFormatting.AQUA));
    }
}
