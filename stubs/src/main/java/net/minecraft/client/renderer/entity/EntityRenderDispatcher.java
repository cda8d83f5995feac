// Stand-in for Minecraft 1.20.1: net.minecraft.client.renderer.entity.EntityRenderDispatcher, as the mod uses it. Not the real class.
// Keeps the renderer built for each entity type and each player skin (filled by the stand-in loader from the
// registered providers; the two player renderers it builds itself on reload) and the camera orientation;
// looks renderers up, computes light and distance, and has an entity's renderer draw it.
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import org.joml.Quaternionf;

public class EntityRenderDispatcher implements net.minecraft.server.packs.resources.ResourceManagerReloadListener {
    private final Minecraft minecraft;
    public final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();
    public final Map<String, EntityRenderer<? extends net.minecraft.world.entity.player.Player>> playerRenderers = new HashMap<>();
    private Quaternionf cameraOrientation = new Quaternionf();

    public EntityRenderDispatcher(Minecraft minecraft) { this.minecraft = minecraft; }

    @Override public void m_6213_(net.minecraft.server.packs.resources.ResourceManager resources) {
        EntityRendererProvider.Context context = new EntityRendererProvider.Context(this, minecraft.m_91291_(), minecraft.m_91289_(),
                new net.minecraft.client.renderer.ItemInHandRenderer(), resources, minecraft.m_167973_(), minecraft.f_91062_);
        playerRenderers.put("default", new net.minecraft.client.renderer.entity.player.PlayerRenderer(context, false));
        playerRenderers.put("slim", new net.minecraft.client.renderer.entity.player.PlayerRenderer(context, true));
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> m_114382_(T entity) {
        if (entity instanceof AbstractClientPlayer player) {
            EntityRenderer<?> renderer = playerRenderers.get(player.m_108564_());
            return (EntityRenderer<? super T>) (renderer != null ? renderer : playerRenderers.get("default"));
        }
        return (EntityRenderer<? super T>) renderers.get(entity.m_6095_());
    }
    public <E extends Entity> boolean m_114397_(E entity, Frustum frustum, double x, double y, double z) {
        EntityRenderer<? super E> renderer = m_114382_(entity);
        return renderer != null && renderer.m_5523_(entity, frustum, x, y, z);
    }
    public <E extends Entity> int m_114394_(E entity, float partialTick) {
        EntityRenderer<? super E> renderer = m_114382_(entity);
        return renderer == null ? net.minecraft.client.renderer.LightTexture.f_173040_ : renderer.m_114505_(entity, partialTick);
    }
    public double m_114471_(Entity entity) {
        return minecraft.f_91063_.m_109153_().m_90583_().m_82557_(entity.m_20182_());
    }
    /** render: the entity's renderer draws it at x, y, z relative to the camera (plus the renderer's own offset). */
    public <E extends Entity> void m_114384_(E entity, double x, double y, double z, float yaw, float partialTick,
                                              com.mojang.blaze3d.vertex.PoseStack pose, net.minecraft.client.renderer.MultiBufferSource buffers, int light) {
        EntityRenderer<? super E> renderer = m_114382_(entity);
        if (renderer == null) return;
        net.minecraft.world.phys.Vec3 offset = renderer.m_7860_(entity, partialTick);
        pose.m_85836_();
        pose.m_85837_(x + offset.f_82479_, y + offset.f_82480_, z + offset.f_82481_);
        renderer.m_7392_(entity, yaw, partialTick, pose, buffers, light);
        pose.m_85849_();
    }
    public Quaternionf m_253208_() { return cameraOrientation; }
    public void m_252923_(Quaternionf orientation) { cameraOrientation = orientation; }
}
