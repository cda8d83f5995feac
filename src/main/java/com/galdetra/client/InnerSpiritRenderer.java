/*
 * Draws an inner spirit by rendering a mob of a matching type in its place. The beast id picks an
 * entity type, one mob per spirit is created and cached in a weak map, and each frame that mob is
 * moved onto the spirit and drawn by its own renderer.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.galdetra.InnerSpiritEntity;

import java.util.WeakHashMap;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.registries.ForgeRegistries;

public final class InnerSpiritRenderer extends EntityRenderer<InnerSpiritEntity> {
    /**
     * Weak keys let a cached mob go once its spirit is no longer referenced elsewhere.
     */
    private final WeakHashMap<InnerSpiritEntity, Mob> models = new WeakHashMap<>();

    public InnerSpiritRenderer(EntityRendererProvider.Context context) { super(context); }

    @Override
    public void m_7392_(InnerSpiritEntity spirit, float yaw, float partial,
                        PoseStack pose, MultiBufferSource buffers, int light) {
        // The id "traveler" maps to the vanilla villager type; any other id is looked up in the
        // galdetra namespace.
        boolean traveler = spirit.beastId().equals("traveler");
        ResourceLocation typeId = traveler
                ? new ResourceLocation("minecraft", "villager")
                : new ResourceLocation("galdetra", spirit.beastId());
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(typeId);
        Mob model = models.get(spirit);
        // A new mob is made when none is cached or the id now names a different type. If the type
        // is unknown, or creation does not give a Mob, the cached mob, if any, keeps being drawn.
        if (type != null && (model == null || model.m_6095_() != type)) {
            Entity created = type.m_20615_(spirit.m_9236_());
            if (created instanceof Mob mob) { model = mob; models.put(spirit, mob); }
        }
        if (model != null) {
            // Copying the age keeps the mob's tick-driven animation in step with the spirit.
            model.f_19797_ = spirit.f_19797_;
            model.m_7678_(spirit.m_20185_(), spirit.m_20186_(), spirit.m_20189_(), 180f, 0f);
            // Setting the current and previous yaw fields to the same 180 leaves nothing to
            // interpolate, so the model holds one facing.
            model.f_20885_ = model.f_20886_ = model.f_20883_ = model.f_20884_ = 180f;
            pose.m_85836_();
            // The traveler is drawn at full size; beast copies are shrunk.
            if (!traveler) pose.m_85841_(0.65f, 0.65f, 0.65f);
            f_114476_.m_114382_(model)
                    .m_7392_(model, 180f, partial, pose, buffers, light);
            pose.m_85849_();
        }
        super.m_7392_(spirit, yaw, partial, pose, buffers, light);
    }

    @Override
    public ResourceLocation m_5478_(InnerSpiritEntity entity) {
        // This resolves to textures/entity/<beastId>.png, so a traveler spirit points at
        // traveler.png rather than a villager texture.
        return new ResourceLocation("galdetra",
                "textures/entity/" + entity.beastId() + ".png");
    }
}
