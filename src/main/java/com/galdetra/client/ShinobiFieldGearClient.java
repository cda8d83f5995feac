/*
 * Registers client renderers for the thrown tool entity and for the training post, which reuses
 * the armor stand renderer. ToolRenderer draws the projectile's item rather than a model. A tool
 * flagged as a tag is oriented by the entity's own yaw and pitch, while a flying one is pointed
 * along its velocity and spun. The item is then rendered in fixed display, and the base renderer
 * runs after the pose is popped.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.galdetra.ShinobiFieldGear;
import com.galdetra.ShinobiToolProjectile;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.ArmorStandRenderer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galdetra", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ShinobiFieldGearClient {
    @SubscribeEvent
    public static void register(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer((EntityType) ShinobiFieldGear.TOOL_PROJECTILE.get(), ToolRenderer::new);
        event.registerEntityRenderer((EntityType) ShinobiFieldGear.TRAINING_POST_ENTITY.get(), ArmorStandRenderer::new);
    }

    private static final class ToolRenderer extends EntityRenderer<ShinobiToolProjectile> {
        private final ItemRenderer items;

        ToolRenderer(EntityRendererProvider.Context context) {
            super(context);
            items = context.m_174025_();
            // A small shadow radius, suited to a thin item.
            f_114477_ = 0.08F;
        }
@Override public void m_7392_(ShinobiToolProjectile tool, float yaw, float partial, PoseStack pose, MultiBufferSource buffers, int light) {
            pose.m_85836_();
            if (tool.isTag()) {
                pose.m_252781_(Axis.f_252436_.m_252977_(tool.m_146908_()));
                pose.m_252781_(Axis.f_252529_.m_252977_(tool.m_146909_()));
                pose.m_85841_(0.6F, 0.6F, 0.6F);
            } else {
                // Yaw comes from atan2(x, z), and pitch from vertical speed against horizontal
                // speed. Velocity (1, 0, 1) gives yaw 45 degrees and pitch 0, while (0, 1, 1)
                // gives pitch -45 degrees.
                Vec3 velocity = tool.m_20184_();
                double horizontal = Math.hypot(velocity.f_82479_, velocity.f_82481_);
                pose.m_252781_(Axis.f_252436_.m_252977_((float) Math.toDegrees(Math.atan2(velocity.f_82479_, velocity.f_82481_))));
                pose.m_252781_(Axis.f_252529_.m_252977_((float) -Math.toDegrees(Math.atan2(velocity.f_82480_, horizontal))));
                // Spins 9 degrees per tick about the flight axis, a full turn every 40 ticks.
                pose.m_252781_(Axis.f_252403_.m_252977_((tool.f_19797_ + partial) * 9.0F));
                pose.m_85841_(0.45F, 0.45F, 0.45F);
            }
            // The entity id is passed as the seed, so the item renders the same way each frame for
            // that entity.
            items.m_269128_(tool.m_7846_(), ItemDisplayContext.FIXED, light, OverlayTexture.f_118083_,
                    pose, buffers, tool.m_9236_(), tool.m_19879_());
            // The pose is popped before the base render, so the base render draws with the
            // unrotated, unscaled stack.
            pose.m_85849_();
            super.m_7392_(tool, yaw, partial, pose, buffers, light);
        }

        /**
         * The item renderer picks its own textures; this only supplies the block atlas as the
         * required location.
         */
        @Override public ResourceLocation m_5478_(ShinobiToolProjectile entity) {
            return TextureAtlas.f_118259_;
        }
    }

}
