/*
 * A leather chestplate with a fixed cloak texture, the shared cloak client extensions and one
 * extra aqua tooltip line.
 */
package com.galdetra;

import com.galdetra.client.HokageCloakArmorExtensions;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterials;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

public final class HokageCloakItem extends ArmorItem {
    public HokageCloakItem(Properties properties) {
        super(ArmorMaterials.LEATHER, Type.CHESTPLATE, properties);
    }

    @Override
    public String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, String layer) {
        // Every argument is ignored, so all wearers and all layers get this one texture.
        return "galdetra:textures/models/armor/hokage_cloak.png";
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        // A new extensions object is handed over on each call; the robe and the Minato cloak pass
        // the same type.
        consumer.accept(new HokageCloakArmorExtensions());
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag isAdvanced) {
        // The superclass lines come first, so the cloak's key-based line is the last one added
        // here.
        super.m_7373_(stack, level, tooltip, isAdvanced);
        tooltip.add(Component.m_237115_("tooltip.galdetra.hokage_cloak").m_130940_(ChatFormatting.AQUA));
    }
}
