/*
 * Draws Perfect Susanoo armor for an item worn in a Curios slot by reusing the GeckoLib armor
 * renderer as if the item were chest armor. The renderer is first prepared with the wearer, the
 * stack and the parent's humanoid model. It then draws through a buffer whose render type uses
 * that renderer's texture.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.galdetra.PerfectSusanooArmorItem;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.client.ICurioRenderer;

/** Renders Perfect Susanoo armor worn in a Curios slot. */
public final class PerfectSusanooCurioRenderer implements ICurioRenderer {
    /**
     * One renderer instance serves every call; prepForRender refreshes its entity and stack before
     * each draw.
     */
    private final PerfectSusanooArmorRenderer renderer = new PerfectSusanooArmorRenderer();

    @Override
    public <T extends LivingEntity, M extends EntityModel<T>> void render(
            ItemStack stack, SlotContext slotContext, PoseStack poseStack, RenderLayerParent<T, M> parent,
            MultiBufferSource buffer, int light, float limbSwing, float limbSwingAmount,
            float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
        // Returns without drawing for items of another type or for parents without a humanoid
        // model.
        if (!(stack.m_41720_() instanceof PerfectSusanooArmorItem item)
                || !(parent.m_7200_() instanceof HumanoidModel<?> baseModel)) return;
        // Must run before getTextureLocation, which reads the entity and stack prepared here.
        renderer.prepForRender(slotContext.entity(), stack, EquipmentSlot.CHEST, baseModel);
        VertexConsumer consumer = buffer.m_6299_(
                RenderType.m_110473_(renderer.getTextureLocation(item)));
        // Draws with full white colour and full alpha; the overlay comes from the entity.
        renderer.m_7695_(poseStack, consumer, light,
                LivingEntityRenderer.m_115338_(slotContext.entity(), 0), 1, 1, 1, 1);
    }
}
