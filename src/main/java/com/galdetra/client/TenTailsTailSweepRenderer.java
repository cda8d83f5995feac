/*
 * Loads the ten-tail sweep mesh on each resource reload and draws it as a fan of tails driven by
 * TailSweepGeometry. Reload checks that there are exactly ten tails, each with a positive finite
 * length. For each tail it parses the quads and measures how far the mesh reaches. Any failure
 * leaves an empty array, which makes render draw nothing. render reads the array once, then gives
 * each tail its own rotation and scale. It stretches each tail along its local z axis by the
 * sweep's extension, then flushes the batch straight away.
 */
package com.galdetra.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;
import com.mojang.math.Axis;
import com.galdetra.TailSweepGeometry;

import java.io.BufferedReader;
import java.io.StringReader;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galdetra", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class TenTailsTailSweepRenderer {
    private static final ResourceLocation MODEL =
            new ResourceLocation("galdetra", "meshes/entity/ten_tails_tail_sweep.mesh.json");
    public static final ResourceLocation TEXTURE =
            new ResourceLocation("galdetra", "textures/entity/ten_tails_third_form.png");
    private record Tail(float length, float extent, float[][][] quads) {}
    /**
     * Replaced whole, never mutated; volatile makes the new array visible to the render thread.
     */
    private static volatile Tail[] tails = new Tail[0];
    private TenTailsTailSweepRenderer() {}

    @SubscribeEvent
    public static void reload(RegisterClientReloadListenersEvent event) {
        event.registerReloadListener((ResourceManagerReloadListener) manager -> {
            try (BufferedReader reader = manager.m_215593_(MODEL).m_215508_()) {
                JsonArray data = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("tails");
                // A count other than ten rejects the whole file, because render indexes yaw and
                // pitch by tail number.
                if (data.size() != 10) throw new IllegalArgumentException("Expected all ten source tails");
                Tail[] loaded = new Tail[10];
                for (int i = 0; i < loaded.length; ++i) {
                    JsonObject tail = data.get(i).getAsJsonObject();
                    float length = tail.get("length").getAsFloat();
                    if (!Float.isFinite(length) || length <= 0) throw new IllegalArgumentException("Invalid tail length");
                    // The tail object is re-serialised so the shared mesh parser can read it.
                    float[][][] quads = KuramaChakraArmsRenderer.parse(new StringReader(tail.toString()));
                    float extent = length;
                    // extent is the farthest vertex from the origin, at least the length; length 3
                    // with a vertex at (3, 4, 0) gives 5.
                    for (float[][] quad : quads) for (float[] vertex : quad) extent = Math.max(extent,
                            (float) Math.sqrt(vertex[0]*vertex[0] + vertex[1]*vertex[1] + vertex[2]*vertex[2]));
                    loaded[i] = new Tail(length, extent, quads);
                }
                tails = loaded;
            } catch (Exception exception) {
                // Any exception, including malformed JSON, leaves no tails rather than a partial
                // set.
                tails = new Tail[0];
                LogUtils.getLogger().error("Cannot load Ten-Tails sweep tails", exception);
            }
        });
    }

    public static void render(PoseStack pose, MultiBufferSource.BufferSource buffers, float progress, float reach, int light) {
        // Read once into a local so a reload mid-frame cannot mix two arrays.
        Tail[] model = tails;
        float extension = TailSweepGeometry.extension(progress);
        // Nothing is drawn before the sweep extends or when loading failed.
        if (extension <= 0 || model.length == 0) return;
        RenderType type = RenderType.m_110458_(TEXTURE);
        VertexConsumer vertices = buffers.m_6299_(type);
        for (int i = 0; i < model.length; ++i) {
            Tail tail = model[i];
            pose.m_85836_();
            pose.m_252781_(Axis.f_252436_.m_252977_(TailSweepGeometry.tenYaw(i, progress)));
            pose.m_252781_(Axis.f_252529_.m_252977_(TailSweepGeometry.tenPitch(i, progress)));
            // Scale is derived from the tail's measured extent, so longer meshes do not overshoot
            // reach.
            float scale = TailSweepGeometry.tenScale(tail.extent, reach);
            // Only z is multiplied by extension, so tails grow along their length while width
            // stays fixed.
            pose.m_85841_(scale, scale, scale * extension);
            // 255 is passed as the alpha argument.
            KuramaChakraArmsRenderer.renderMesh(pose, vertices, tail.quads, tail.length, 255, light);
            pose.m_85849_();
        }
        // Flushes this render type now, so the tails are drawn before the caller continues.
        buffers.m_109912_(type);
    }
}
