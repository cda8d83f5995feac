/*
 * Draws a bandage texture as an overlay tied to one fixed body slot read from JSON, whatever slot
 * the caller passes. The Serializer builds instances and accepts only arm or leg slots. Visibility
 * and first-person arm drawing both use the stored slot.
 */
package com.galdetra;

import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.threetag.palladium.accessory.AccessorySlot;
import net.threetag.palladium.accessory.DefaultAccessory;
import net.threetag.palladium.accessory.OverlayAccessory;

public final class BandageOverlayAccessory extends OverlayAccessory {
    private final AccessorySlot renderSlot;

    public BandageOverlayAccessory(ResourceLocation texture, AccessorySlot renderSlot) {
        super(texture);
        this.renderSlot = renderSlot;
        this.onlyRenderSlot();
    }

    @Override @OnlyIn(Dist.CLIENT)
    public void setVisibility(HumanoidModel<?> model, AbstractClientPlayer player, AccessorySlot slot) {
        // Visibility is decided for the stored slot, not for the slot being processed.
        super.setVisibility(model, player, renderSlot);
    }

    @Override @OnlyIn(Dist.CLIENT)
    public void renderArm(HumanoidArm arm, AbstractClientPlayer player, PlayerRenderer renderer,
                          ModelPart arm0, ModelPart arm1, AccessorySlot slot, PoseStack poseStack,
                          MultiBufferSource buffer, int light) {
        // In first person this draws only the sleeve that matches the stored slot: MAIN_ARM
        // follows the player's main-hand side and OFF_ARM the other side. Leg slots never draw
        // here.
        boolean sleeve = renderSlot == AccessorySlot.MAIN_ARM && arm == player.m_5737_()
                || renderSlot == AccessorySlot.OFF_ARM && arm != player.m_5737_();
        if (sleeve) super.renderArm(arm, player, renderer, arm0, arm1, renderSlot, poseStack, buffer, light);
    }

    public static final class Serializer extends OverlayAccessory.Serializer {
        @Override public DefaultAccessory parse(JsonObject json) {
            AccessorySlot renderSlot = AccessorySlot.getSlotByName(new ResourceLocation(json.get("render_slot").getAsString()));
            // An unknown slot name also fails here, since a null result matches none of the four
            // allowed slots.
            if (renderSlot != AccessorySlot.MAIN_ARM && renderSlot != AccessorySlot.OFF_ARM
                    && renderSlot != AccessorySlot.RIGHT_LEG && renderSlot != AccessorySlot.LEFT_LEG) {
                throw new IllegalArgumentException("Bandages require an arm or leg render_slot");
            }
            // The texture location is read only after the slot passes the check.
            return new BandageOverlayAccessory(new ResourceLocation(json.get("texture").getAsString()), renderSlot);
        }

        @Override public ResourceLocation getId() {
            return new ResourceLocation("galdetra", "bandage_overlay");
        }
    }
}
