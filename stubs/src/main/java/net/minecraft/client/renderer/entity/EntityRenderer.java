// Stand-in for Minecraft 1.20.1: net.minecraft.client.renderer.entity.EntityRenderer, as the mod uses it. Not the real class.
// Keeps its dispatcher, font and shadow; light and visibility queries compute from the entity; drawing does nothing.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;

public abstract class EntityRenderer<T extends net.minecraft.world.entity.Entity> {
    protected final EntityRenderDispatcher f_114476_;
    private final Font font;
    protected float f_114477_;
    protected float f_114478_ = 1.0F;

    protected EntityRenderer(EntityRendererProvider.Context context) {
        this.f_114476_ = context.m_174022_();
        this.font = context.m_174028_();
    }

    /**
     * Ignores partialTick, sampling light at the block position rather than Minecraft's
     * interpolated light probe.
     */
    public final int m_114505_(T entity, float partialTick) {
        BlockPos pos = entity.m_20183_();
        return LightTexture.m_109885_(m_6086_(entity, pos), m_114508_(entity, pos));
    }
    protected int m_114508_(T entity, BlockPos pos) { return entity.m_9236_().m_45517_(LightLayer.SKY, pos); }
    protected int m_6086_(T entity, BlockPos pos) { return entity.m_6060_() ? 15 : entity.m_9236_().m_45517_(LightLayer.BLOCK, pos); }

    public boolean m_5523_(T entity, Frustum frustum, double camX, double camY, double camZ) {
        // Camera position is unused, so distance never culls, unlike Minecraft, which asks the
        // entity first.
        return frustum == null || frustum.m_113029_(entity.m_20191_().m_82400_(0.5D));
    }
    public Vec3 m_7860_(T entity, float partialTick) { return Vec3.f_82478_; }
    public void m_7392_(T entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        if (m_6512_(entity)) m_7649_(entity, entity.m_5446_(), pose, buffers, light);
    }
    protected boolean m_6512_(T entity) { return entity.m_20151_() && entity.m_8077_(); }
    public abstract ResourceLocation m_5478_(T entity);
    public Font m_114481_() { return font; }
    public EntityRenderDispatcher m_234579_() { return f_114476_; }
    /**
     * Draws no name tag, unlike Minecraft.
     */
    protected void m_7649_(T entity, Component name, PoseStack pose, MultiBufferSource buffers, int light) { }
    public float shadowRadius() { return f_114477_; }
}
