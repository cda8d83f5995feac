/*
 * Supplies a custom render type and shader for drawing a player's two eye quads. The shader is
 * loaded during shader registration and stored in a static field. The render type reads it through
 * a supplier, so types made before loading still use the loaded instance. render picks each eye's
 * texture, falling back to the player's own skin, and passes position, rotation and tint to
 * RotatedEyeGeometry.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.galdetra.EyePositionSettings;
import com.galdetra.PlayerEyeAppearance;

import java.io.IOException;
import java.util.function.Function;

import net.minecraft.Util;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Render type and custom shader for the eye quads drawn at full brightness over a player. */
@Mod.EventBusSubscriber(modid = "galdetra", bus = Mod.EventBusSubscriber.Bus.MOD,
        value = Dist.CLIENT)
public final class TitanEyes extends RenderType {
    private static ShaderInstance shader;
    /**
     * Builds a render type per texture on the custom shader, with QUADS mode and a buffer size of
     * 256.
     */
    private static final Function<ResourceLocation, RenderType> MATERIAL =
            Util.m_143827_(texture -> m_173215_("galdetra_titan_eyes",
                    DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 256, false,
                    false, RenderType.CompositeState.m_110628_()
                            .m_173292_(new RenderStateShard.ShaderStateShard(() -> shader))
                            .m_173290_(new RenderStateShard.TextureStateShard(texture, false, false))
                            .m_110671_(f_110152_).m_110677_(f_110154_)
                            .m_110691_(false)));

    /**
     * Never called by the code shown; the class extends RenderType to reach its protected factory
     * and state constants.
     */
    private TitanEyes(String name, VertexFormat format, VertexFormat.Mode mode, int buffer,
                      boolean crumbling, boolean sorted, Runnable setup, Runnable clear) {
        super(name, format, mode, buffer, crumbling, sorted, setup, clear);
    }

    @SubscribeEvent
    public static void registerShader(RegisterShadersEvent event) throws IOException {
        event.registerShader(new ShaderInstance(event.getResourceProvider(), new ResourceLocation(
                "galdetra", "titan_eyes"), DefaultVertexFormat.f_85812_),
                loaded -> shader = loaded);
    }

    /**
     * Loops over the left eye (eye 0, u = 45) and the right eye (eye 1, u = 41). Each eye reads
     * its own position and rotation from the player's EyePositionSettings and its own appearance
     * by player id and eye index.
     */
    static void render(PoseStack pose, MultiBufferSource buffers, AbstractClientPlayer player,
                       int mode) {
        EyePositionSettings settings = PlayerEyePositions.get(player.m_20148_());
        int color = BeastChakraSkins.cloakColor(mode);
        for (int eye = 0; eye < 2; eye++) {
            boolean left = eye == 0;
            float u = left ? 45.0f : 41.0f;
            PlayerEyeAppearance appearance =
                    PlayerEyeAppearances.get(player.m_20148_(), eye);
            ResourceLocation texture = appearance.texture(settings.compactEyes());
            // A null texture from the appearance means the eye is drawn from the player's skin
            // texture instead.
            boolean skin = texture == null;
            VertexConsumer out = buffers.m_6299_(MATERIAL.apply(skin
                    ? player.m_108560_() : texture));
            // Only with the skin fallback and HAT shown is the top byte forced to 0xff, so a color
            // of 0x00abcdef becomes 0xffabcdef. Otherwise the color passes through unchanged.
            int tint = skin && player.m_36170_(PlayerModelPart.HAT)
                    ? 0xff000000 | color : color;
            // Skin-based eyes are always drawn in compact layout, whatever the compactEyes setting
            // says.
            RotatedEyeGeometry.draw(false, out, pose.m_85850_().m_252922_(),
                    pose.m_85850_().m_252943_(), u, 0x00F000F0,
                    left ? settings.leftX() : settings.rightX(),
                    left ? settings.leftY() : settings.rightY(), skin || settings.compactEyes(),
                    appearance.compactTexture != null,
                    left ? settings.leftRotation() : settings.rightRotation(), skin, tint);
        }
    }
}
