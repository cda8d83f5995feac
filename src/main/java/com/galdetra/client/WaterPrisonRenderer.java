/*
 * Draws a textured water sphere around each living entity marked as imprisoned, with a dark
 * variant for entities marked as netherwater. update and netherwater store the client level's
 * m_46467_ time of the latest active mark, and the AFTER_PARTICLES pass drops marks older than 20
 * ticks, so callers must keep resending a mark to keep its sphere. Both maps and the remembered
 * world are cleared whenever the client level changes or the tracked level unloads, so ids from
 * one level never draw in another.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galdetra", value = Dist.CLIENT)
public final class WaterPrisonRenderer {
    private static final ResourceLocation WATER = new ResourceLocation("minecraft", "block/water_still");
    /**
     * Entity id to the level time of its latest active mark; an id may sit in both maps, and then
     * the netherwater colours are used.
     */
    private static final Map<Integer, Long> PRISONS = new HashMap<>();
    private static final Map<Integer, Long> NETHERWATER = new HashMap<>();
    /**
     * The level the two maps belong to, compared by identity with the current client level on
     * every update and render.
     */
    private static ClientLevel world;

    private WaterPrisonRenderer() {
    }

    public static void update(int entity, boolean active) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // A level switch wipes both maps before recording, so the first mark in a new level starts
        // from empty maps.
        if (world != level) {
            PRISONS.clear();
            NETHERWATER.clear();
            world = level;
        }
        // With no client level the mark is dropped, and world has already been set to null above.
        if (level == null) return;
        if (active) PRISONS.put(entity, level.m_46467_());
        else PRISONS.remove(entity);
    }

    public static void netherwater(int entity, boolean active) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (world != level) {
            PRISONS.clear();
            NETHERWATER.clear();
            world = level;
        }
        if (level == null) return;
        if (active) NETHERWATER.put(entity, level.m_46467_());
        else NETHERWATER.remove(entity);
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        if (event.getLevel() == world) {
            PRISONS.clear();
            NETHERWATER.clear();
            world = null;
        }
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft mc = Minecraft.m_91087_();
        // A frame that finds a changed or null level only resets state and draws nothing; drawing
        // resumes on a later frame once world matches the client level.
        if (mc.f_91073_ != world || world == null) {
            PRISONS.clear();
            NETHERWATER.clear();
            world = mc.f_91073_;
            return;
        }
        // Marks expire 20 ticks after their last refresh: one set at time 100 is kept through time
        // 120 and removed at 121, since 121 - 100 = 21 > 20.
        PRISONS.entrySet().removeIf(e -> world.m_46467_() - e.getValue() > 20L);
        NETHERWATER.entrySet().removeIf(e -> world.m_46467_() - e.getValue() > 20L);
        if (PRISONS.isEmpty() && NETHERWATER.isEmpty()) return;
        TextureAtlasSprite sprite = mc.m_91258_(TextureAtlas.f_118259_).apply(WATER);
        RenderType type = RenderType.m_110473_(TextureAtlas.f_118259_);
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        VertexConsumer consumer = buffers.m_6299_(type);
        PoseStack pose = event.getPoseStack();
        Vec3 camera = event.getCamera().m_90583_();
        // The union of both key sets means an id present in both maps still gets only one sphere.
        HashSet<Integer> entities = new HashSet<>(PRISONS.keySet());
        entities.addAll(NETHERWATER.keySet());
        for (int entity : entities) {
            boolean netherwater = NETHERWATER.containsKey(entity);
            // Ids that no longer resolve to a LivingEntity, or that fail m_6084_, are skipped but
            // stay in the maps until they expire.
            if (!(world.m_6815_(entity) instanceof LivingEntity target) || !target.m_6084_()) continue;
            AABB box = target.m_20191_();
            // The radius is half the box diagonal plus 0.15, so the sphere encloses every corner
            // of the box: a 0.6 × 1.8 × 0.6 box gives sqrt(3.96) × 0.5 + 0.15 ≈ 1.14.
            double half = Math.sqrt(box.m_82362_() * box.m_82362_()
                    + box.m_82376_() * box.m_82376_()
                    + box.m_82385_() * box.m_82385_()) * .5D + .15D;
            // The box center is moved by m_20318_ at the frame's partial tick minus m_20182_.
            Vec3 center = box.m_82399_().m_82549_(target.m_20318_(event.getPartialTick()).m_82546_(target.m_20182_()));
            // Squared distance is compared with the squared limit, so a sphere is skipped when its
            // center is more than 96 plus its radius from the camera.
            if (center.m_82557_(camera) > Math.pow(96D + half, 2D)) continue;
            pose.m_85836_();
            // Vertices are placed relative to the camera, so the translation is the sphere center
            // minus the camera position.
            pose.m_85837_(center.f_82479_ - camera.f_82479_, center.f_82480_ - camera.f_82480_,
                    center.f_82481_ - camera.f_82481_);
            int rings = 16;
            int segments = 24;
            int light = mc.m_91290_().m_114394_(target, event.getPartialTick());
            // 16 rings by 24 segments make 384 quads with four vertex calls each, walking v from 0
            // to 1 and u from 0 to 1.
            for (int i = 0; i < rings; ++i)
                for (int j = 0; j < segments; ++j) {
                    vertex(consumer, pose.m_85850_(), sprite, j / (float) segments, i / (float) rings, half, light, netherwater);
                    vertex(consumer, pose.m_85850_(), sprite, j / (float) segments, (i + 1) / (float) rings, half, light, netherwater);
                    vertex(consumer, pose.m_85850_(), sprite, (j + 1) / (float) segments, (i + 1) / (float) rings, half, light, netherwater);
                    vertex(consumer, pose.m_85850_(), sprite, (j + 1) / (float) segments, i / (float) rings, half, light, netherwater);
                }
            pose.m_85849_();
        }
        // Called once after every sphere has been emitted, so all spheres share this one batch of
        // type.
        buffers.m_109912_(type);
    }

    /**
     * Maps (u, v) in [0, 1] to a unit-sphere point, with theta = 2πu around Y and phi = πv from
     * the top, so v = 0 gives (0, 1, 0) and v = 1 gives (0, -1, 0). The unit point doubles as the
     * normal, while the position is scaled by half. Plain water is blue at alpha 135 and
     * netherwater near black at alpha 210, and u and v times 16 are passed to the sprite lookups.
     */
    private static void vertex(VertexConsumer consumer, PoseStack.Pose pose, TextureAtlasSprite sprite, float u, float v, double half, int light, boolean netherwater) {
        double theta = u * Math.PI * 2D;
        double phi = v * Math.PI;
        float x = (float) (Math.sin(phi) * Math.cos(theta));
        float y = (float) Math.cos(phi);
        float z = (float) (Math.sin(phi) * Math.sin(theta));
        consumer.m_252986_(pose.m_252922_(), (float) (x * half), (float) (y * half), (float) (z * half)).m_6122_(netherwater ? 3 : 65, netherwater ? 9 : 145, netherwater ? 17 : 225, netherwater ? 210 : 135).m_7421_(sprite.m_118367_(u * 16F), sprite.m_118393_(v * 16F)).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(pose.m_252943_(), x, y, z).m_5752_();
    }
}
