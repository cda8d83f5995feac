// Stand-in for Minecraft 1.20.1: net.minecraft.client.renderer.entity.LivingEntityRenderer, as the mod uses it. Not the real class.
// Keeps its model and layers. Rendering poses the model from the entity (scale, prepare, setupAnim) and runs
// every layer, as the real one does; no vertex reaches a screen.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.LivingEntity;

public abstract class LivingEntityRenderer<T extends net.minecraft.world.entity.LivingEntity, M extends net.minecraft.client.model.EntityModel<T>> extends net.minecraft.client.renderer.entity.EntityRenderer<T> implements net.minecraft.client.renderer.entity.RenderLayerParent<T, M> {
    protected M f_115290_;
    protected final List<RenderLayer<T, M>> f_115291_ = new ArrayList<>();

    public LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.f_115290_ = model;
        this.f_114477_ = shadowRadius;
    }

    public final boolean m_115326_(RenderLayer<T, M> layer) { return f_115291_.add(layer); }
    @Override public M m_7200_() { return f_115290_; }
    @Override public abstract net.minecraft.resources.ResourceLocation m_5478_(T entity);
    public List<RenderLayer<T, M>> layers() { return f_115291_; }

    /**
     * Unlike Forge's renderer, no RenderLivingEvent is posted, riding, sleeping and dying poses
     * are skipped, and layers also run for spectators.
     */
    @Override public void m_7392_(T entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        pose.m_85836_();
        f_115290_.f_102608_ = entity.m_21324_(partialTick);
        f_115290_.f_102609_ = entity.m_20159_();
        f_115290_.f_102610_ = entity.m_6162_();
        float bodyRot = entity.f_20884_ + (entity.f_20883_ - entity.f_20884_) * partialTick;
        float headRot = entity.f_20886_ + (entity.f_20885_ - entity.f_20886_) * partialTick;
        float age = entity.f_19797_ + partialTick;
        m_7523_(entity, pose, age, bodyRot, partialTick);
        pose.m_85841_(-1.0F, -1.0F, 1.0F);
        m_7546_(entity, pose, partialTick);
        pose.m_252880_(0.0F, -1.501F, 0.0F);
        float swingSpeed = 0F, swing = 0F;
        // Minecraft also zeroes the swing for a seated passenger and triples its position for
        // babies; here only aliveness gates it.
        if (entity.m_6084_()) {
            swingSpeed = Math.min(entity.f_267362_.m_267711_(partialTick), 1.0F);
            swing = entity.f_267362_.m_267590_(partialTick);
        }
        f_115290_.m_6839_(entity, swing, swingSpeed, partialTick);
        f_115290_.m_6973_(entity, swing, swingSpeed, age, headRot - bodyRot, entity.m_146909_());
        RenderType type = m_7225_(entity, m_5933_(entity), false, false);
        if (type != null) f_115290_.m_7695_(pose, buffers.m_6299_(type), light, m_115338_(entity, m_6931_(entity, partialTick)), 1F, 1F, 1F, 1F);
        for (RenderLayer<T, M> layer : f_115291_)
            layer.m_6494_(pose, buffers, light, entity, swing, swingSpeed, partialTick, age, headRot - bodyRot, entity.m_146909_());
        pose.m_85849_();
        super.m_7392_(entity, yaw, partialTick, pose, buffers, light);
    }

    /**
     * translucent and glowing are ignored, so an invisible entity gets no type, where Minecraft
     * may pick a translucent or outline one.
     */
    protected RenderType m_7225_(T entity, boolean visible, boolean translucent, boolean glowing) {
        return visible ? f_115290_.m_103119_(m_5478_(entity)) : null;
    }
    protected boolean m_5933_(T entity) { return !entity.m_20145_(); }
    public static int m_115338_(LivingEntity entity, float whiteOverlay) {
        return OverlayTexture.m_118093_(OverlayTexture.m_118088_(whiteOverlay), OverlayTexture.m_118096_(entity.f_20916_ > 0 || entity.f_20919_ > 0));
    }
    protected float m_6931_(T entity, float partialTick) { return 0.0F; }
    protected void m_7523_(T entity, PoseStack pose, float age, float bodyRot, float partialTick) {
        pose.m_252781_(com.mojang.math.Axis.f_252436_.m_252977_(180.0F - bodyRot));
    }
    protected void m_7546_(T entity, PoseStack pose, float partialTick) { }
    @Override protected boolean m_6512_(T entity) { return super.m_6512_(entity) && !entity.m_20145_(); }
}
