/*
 * A leather chestplate that renders with one fixed robe texture and gives the client the same
 * armor extensions type that the cloak items use.
 */
package com.galdetra;

import com.galdetra.client.HokageCloakArmorExtensions;

import java.util.function.Consumer;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterials;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

public final class AkatsukiRobeItem extends ArmorItem {
    public AkatsukiRobeItem(Properties properties) {
        super(ArmorMaterials.LEATHER, Type.CHESTPLATE, properties);
    }

    @Override
    public String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, String layer) {
        // Stack, entity, slot and layer are all ignored, so every layer that is asked for,
        // including an overlay layer, gets this one texture.
        return "galdetra:textures/models/armor/akatsuki_robe.png";
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new HokageCloakArmorExtensions());
    }
}
