/*
 * Overlay accessory for cloaks. After the parent sets model part visibility, it always hides two
 * further model parts. Its nested Serializer builds an instance from the JSON "texture" field.
 */
package com.galdetra;

import com.google.gson.JsonObject;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.threetag.palladium.accessory.AccessorySlot;
import net.threetag.palladium.accessory.DefaultAccessory;
import net.threetag.palladium.accessory.OverlayAccessory;

/**
 * Cloak overlay accessory, built from JSON by Serializer under the id galdetra:cloak_overlay.
 */
public final class CloakOverlayAccessory extends OverlayAccessory {
    public CloakOverlayAccessory(ResourceLocation texture) {
        super(texture);
    }

    @Override
    @OnlyIn(Dist.CLIENT)
    public void setVisibility(HumanoidModel<?> model, AbstractClientPlayer player, AccessorySlot slot) {
        super.setVisibility(model, player, slot);
        // Runs after super, so these two parts stay hidden whatever the parent chose.
        model.f_102808_.f_104207_ = false;
        model.f_102809_.f_104207_ = false;
    }

    public static final class Serializer extends OverlayAccessory.Serializer {
        @Override
        public DefaultAccessory parse(JsonObject json) {
            // A missing "texture" field makes parsing fail, because get returns null here.
            return new CloakOverlayAccessory(new ResourceLocation(json.get("texture").getAsString()));
        }

        @Override
        public ResourceLocation getId() {
            return new ResourceLocation("galdetra", "cloak_overlay");
        }
    }
}
