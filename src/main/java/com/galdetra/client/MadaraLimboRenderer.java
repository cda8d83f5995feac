package com.galdetra.client;

import com.galdetra.MadaraLimboEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

/** Renders the limbo clone as an outline only, without the textured body. */
public final class MadaraLimboRenderer extends MobRenderer<MadaraLimboEntity, PlayerModel<MadaraLimboEntity>> {
    private static final ResourceLocation TEXTURE = new ResourceLocation("galdetra",
        "textures/entity/ten_tails_madara.png");

    /**
     * Shadow radius 0; the outline layer provides the only visible drawing.
     */
    public MadaraLimboRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new PlayerModel<>(ctx.m_174023_(ModelLayers.f_171162_), false), 0F);
        m_115326_(new LimboOutlineLayer(this));
    }

    // Rendered only when there is a local player the entity is not hidden from.
    @Override public boolean m_5523_(MadaraLimboEntity entity, Frustum culling, double x, double y, double z) {
        LocalPlayer local = Minecraft.m_91087_().f_91074_;
        // Uses the same viewer check as LimboOutlineLayer, so culling and outline drawing agree.
        return local != null && !entity.m_20177_(local) && super.m_5523_(entity, culling, x, y, z);
    }
    // No render type, so the body itself is never drawn.
    @Override protected RenderType m_7225_(MadaraLimboEntity entity,
                                           boolean bodyVisible, boolean translucent, boolean glowing) { return null; }
    @Override public ResourceLocation m_5478_(MadaraLimboEntity entity) { return TEXTURE; }
}
