/*
 * On the client's AddLayers event, adds one LayerWings layer to every player skin renderer the
 * event provides. Each layer's transform callback captures that renderer's body part once, at
 * registration, and applies it on each call after an optional offset.
 */
package com.galdetra.client;

import com.galdetra.wings.client.renderer.LayerWings;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galdetra", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class WingAnimations {
    private WingAnimations() {
    }

    @SubscribeEvent
    public static void layers(EntityRenderersEvent.AddLayers event) {
        // The wings follow the player model's body part; sneaking shifts them down.
        for (String skin : event.getSkins()) {
            LivingEntityRenderer<Player, HumanoidModel<Player>> renderer = event.getSkin(skin);
            // Skin names with no renderer are skipped.
            if (renderer == null) continue;
            ModelPart body = renderer.m_7200_().f_102810_;
            renderer.m_115326_(new LayerWings(renderer, (player, pose) -> {
                // The offset is applied before the body transform, so it acts in the parent pose
                // rather than in the body's rotated frame.
                if (player.m_6047_()) pose.m_85837_(0D, .20D, 0D);
                body.m_104299_(pose);
            }));
        }
    }
}
