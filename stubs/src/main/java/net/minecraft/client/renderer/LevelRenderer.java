// Stand-in for Minecraft 1.20.1: net.minecraft.client.renderer.LevelRenderer, as the mod uses it. Not the real class.
// renderLevel: Forge's render stages in order, with the entities the client holds or tracks (in view of the camera) drawn by
// their renderers after the blocks, in the client's level, and those Minecraft says glow outlined; no block or vertex is drawn
// (a renderer that calls OpenGL is skipped, GameRenderer.draw).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.LinkedHashSet;
import java.util.Set;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.LightLayer;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;
import org.joml.Matrix4f;

public class LevelRenderer {
    /** The entities the server sent the client (its StartTracking until its StopTracking), besides those of the client's level. */
    public final Set<Entity> tracked = new LinkedHashSet<>();
    /** The entities the last frame drew with an outline (those Minecraft's shouldEntityAppearGlowing named). */
    public final Set<Entity> glowing = new LinkedHashSet<>();
    private int ticks;

    /** Packed block and sky light at a position, from the level's brightness. */
    public static int m_109541_(BlockGetter level, BlockPos pos) {
        if (!(level instanceof LevelReader reader)) return LightTexture.f_173040_;
        return LightTexture.m_109885_(reader.m_45517_(LightLayer.BLOCK, pos), reader.m_45517_(LightLayer.SKY, pos));
    }

    public static void m_109608_(PoseStack pose, VertexConsumer out, double x0, double y0, double z0,
                                 double x1, double y1, double z1, float r, float g, float b, float a) { }

    /** renderLevel: the stages around the entities, each entity in the frustum drawn by its renderer at its place relative to the camera. */
    public void m_109599_(PoseStack pose, float partialTick, long nanoTime, boolean outline, Camera camera, GameRenderer gameRenderer,
                          LightTexture light, Matrix4f projection) {
        Minecraft minecraft = Minecraft.m_91087_();
        ticks++;
        Frustum frustum = new Frustum(pose.m_85850_().m_252922_(), projection);
        double cx = camera.m_90583_().f_82479_, cy = camera.m_90583_().f_82480_, cz = camera.m_90583_().f_82481_;
        frustum.m_113002_(cx, cy, cz);
        for (RenderLevelStageEvent.Stage stage : new RenderLevelStageEvent.Stage[] {RenderLevelStageEvent.Stage.AFTER_SKY,
                RenderLevelStageEvent.Stage.AFTER_SOLID_BLOCKS, RenderLevelStageEvent.Stage.AFTER_CUTOUT_MIPPED_BLOCKS_BLOCKS, RenderLevelStageEvent.Stage.AFTER_CUTOUT_BLOCKS})
            stage(stage, pose, projection, partialTick, camera, frustum);
        Set<Entity> entities = new LinkedHashSet<>();
        minecraft.f_91073_.m_104735_().forEach(entities::add);
        entities.addAll(tracked);
        MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
        glowing.clear();
        for (Entity entity : entities) {
            if (entity.m_213877_() || entity == camera.m_90592_() && !camera.m_90594_() || !minecraft.m_91290_().m_114397_(entity, frustum, cx, cy, cz)) continue;
            net.minecraft.world.level.Level own = entity.drawnIn(minecraft.f_91073_); // the client's copy of a tracked entity is in the client's level
            try {
                if (minecraft.m_91314_(entity)) glowing.add(entity); // its outline is drawn
                gameRenderer.draw("the renderer of " + net.minecraft.world.entity.EntityType.m_20613_(entity.m_6095_()), () -> minecraft.m_91290_().m_114384_(entity,
                        entity.m_20185_() - cx, entity.m_20186_() - cy, entity.m_20189_() - cz, entity.m_146908_(), partialTick, pose, buffers, minecraft.m_91290_().m_114394_(entity, partialTick)));
            } finally {
                entity.drawnIn(own);
            }
        }
        for (RenderLevelStageEvent.Stage stage : new RenderLevelStageEvent.Stage[] {RenderLevelStageEvent.Stage.AFTER_ENTITIES,
                RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES, RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS, RenderLevelStageEvent.Stage.AFTER_TRIPWIRE_BLOCKS,
                RenderLevelStageEvent.Stage.AFTER_PARTICLES, RenderLevelStageEvent.Stage.AFTER_WEATHER, RenderLevelStageEvent.Stage.AFTER_LEVEL})
            stage(stage, pose, projection, partialTick, camera, frustum);
    }

    private void stage(RenderLevelStageEvent.Stage stage, PoseStack pose, Matrix4f projection, float partialTick, Camera camera, Frustum frustum) {
        MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, this, pose, projection, ticks, partialTick, camera, frustum));
    }
}
