/*
 * Client-side wiring for mission gear: on the mod bus it registers a renderer for the gear
 * projectile entity type and an item colour handler for the signal flare. A nested subscriber on
 * the game bus adds tooltip lines. The renderer draws the projectile's item stack turned to follow
 * its velocity. The colour handler and the tooltips both read the flare colour, flare name and
 * poison charges through ShinobiMissionSystems.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.galdetra.MissionGearProjectile;
import com.galdetra.GaldeTra;
import com.galdetra.ShinobiFieldGear;
import com.galdetra.ShinobiMissionGear;
import com.galdetra.ShinobiMissionSystems;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterColorHandlersEvent;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galdetra", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ShinobiMissionGearClient
{
    @SubscribeEvent
    public static void renderer(EntityRenderersEvent.RegisterRenderers event)
    {
        // ToolRenderer::new is the factory the game calls with a provider context whenever it
        // builds entity renderers.
        event.registerEntityRenderer((EntityType) ShinobiMissionGear.PROJECTILE.get(), ToolRenderer::new);
    }

    @SubscribeEvent
    public static void colors(RegisterColorHandlersEvent.Item event)
    {
        // Only tint layer 0 is coloured: ORing in 0xFF000000 forces a fully opaque alpha whatever
        // flareColor puts in the top byte, so 0x00FF00 becomes 0xFF00FF00. Any other layer gets
        // -1, which leaves it untinted.
        event.register((stack, index) -> index == 0 ? 0xFF000000 | ShinobiMissionSystems.flareColor(stack) : -1,
            new ItemLike[]{(ItemLike) ShinobiMissionGear.SIGNAL_FLARE.get()});
    }

    /**
     * Draws a mission gear projectile as its own item stack, pointed along its velocity and scaled
     * to 0.55.
     */
    private static final class ToolRenderer extends EntityRenderer<MissionGearProjectile>
    {
        private final ItemRenderer items;

        ToolRenderer(EntityRendererProvider.Context context)
        {
            super(context);
            this.items = context.m_174025_();
            this.f_114477_ = 0.05F;
        }

        @Override
        public void m_7392_(MissionGearProjectile projectile, float yaw, float partial, PoseStack pose,
                            MultiBufferSource buffers, int light)
        {
            // The rotations and scale below are pushed here and popped before the inherited call,
            // so they affect only the item draw.
            pose.m_85836_();
            Vec3 velocity = projectile.m_20184_();
            // Turns the item by atan2 of the velocity's first and third components, in degrees; a
            // velocity of (1, 0, 1) gives 45 degrees.
            pose.m_252781_(Axis.f_252436_.m_252977_((float) Math.toDegrees(Math.atan2(velocity.f_82479_, velocity.f_82481_))));
            // Tilts by the negated angle between the velocity and its horizontal part: (0, 1, 1)
            // gives atan2(1, 1) = 45, applied as -45. atan2(0, 0) is 0, so a still projectile is
            // left untilted.
            pose.m_252781_(Axis.f_252529_.m_252977_((float) -Math.toDegrees(Math.atan2(velocity.f_82480_, Math.hypot(velocity.f_82479_, velocity.f_82481_)))));
            pose.m_85841_(0.55F, 0.55F, 0.55F);
            // Flares pass 0xF000F0, the packed value for full block and sky light, in place of the
            // world light, so a flare draws fully lit even in darkness.
            this.items.m_269128_(projectile.m_7846_(), ItemDisplayContext.FIXED,
                projectile.isFlare() ? 0xF000F0 : light, OverlayTexture.f_118083_, pose, buffers,
                projectile.m_9236_(), projectile.m_19879_());
            pose.m_85849_();
            super.m_7392_(projectile, yaw, partial, pose, buffers, light);
        }

        @Override
        public ResourceLocation m_5478_(MissionGearProjectile projectile)
        {
            // The projectile's pixels come from the item model drawn above; the block atlas
            // returned here only fills the required texture lookup.
            return TextureAtlas.f_118259_;
        }
    }

    /**
     * This class is registered on the default game bus rather than the mod bus, which is where
     * item tooltip events are posted.
     */
    @Mod.EventBusSubscriber(modid = "galdetra", value = Dist.CLIENT)
    public static final class Tooltips
    {
        @SubscribeEvent
        public static void tooltip(ItemTooltipEvent event)
        {
            ItemStack stack = event.getItemStack();
            if (stack.m_150930_(GaldeTra.SAKE.get()) || stack.m_150930_(ShinobiFieldGear.ICHIRAKU_RAMEN.get()))
            {
                // Derives the key from the description id, e.g. "item.galdetra.sake" becomes
                // "tooltip.galdetra.sake". Every "item." in the id is replaced.
                event.getToolTip().add(Component.m_237115_(stack.m_41778_().replace("item.", "tooltip."))
                    .m_130940_(ChatFormatting.GRAY));
            }
            // poisonCharges needs a value read from the client level. Without a level, both the
            // poison line and the flare line are skipped, but the sake and ramen line above has
            // already been added.
            ClientLevel level = Minecraft.m_91087_().f_91073_;
            if (level == null) return;
            int charges = ShinobiMissionSystems.poisonCharges(event.getItemStack(), level.m_46467_());
            // Zero or negative counts add nothing. A count of 3 adds the untranslated text "Poison
            // coating: 3 melee contacts remaining".
            if (charges > 0)
            {
                event.getToolTip().add(Component.m_237113_("Poison coating: " + charges + " melee contacts remaining")
                    .m_130940_(ChatFormatting.DARK_GREEN));
            }
            // This check sits after the early return, so a flare shows its colour name only while
            // a client level exists.
            if (event.getItemStack().m_150930_(ShinobiMissionGear.SIGNAL_FLARE.get()))
            {
                event.getToolTip().add(Component.m_237113_("Signal color: " +
                    ShinobiMissionSystems.flareName(event.getItemStack())).m_130940_(ChatFormatting.GRAY));
            }
        }
    }
}
