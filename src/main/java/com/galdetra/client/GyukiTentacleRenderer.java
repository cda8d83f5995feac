/*
 * Draws eight tentacles from a five-joint mesh that a client reload listener loads into a volatile
 * array. On any load failure the array is left empty and render draws nothing. render sizes the
 * tentacles from total joint length, widest vertex offset and requested reach, then chains each
 * arm's joints with angles TailSweepGeometry derives from arm, joint and progress.
 */
package com.galdetra.client;

import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;
import com.mojang.math.Axis;
import com.galdetra.TailSweepGeometry;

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
public final class GyukiTentacleRenderer {
    private static final ResourceLocation MODEL = new ResourceLocation("galdetra",
            "meshes/entity/gyuki_tentacle.mesh.json");
    private static final ResourceLocation TEXTURE = new ResourceLocation("galdetra",
            "textures/entity/gyuki.png");

    /**
     * One mesh joint: the distance the next joint is placed along z, and the quads
     * KuramaChakraArmsRenderer.parse produced for it.
     */
    private record Joint(float length, float[][][] quads) {
    }

    /**
     * Replaced as a whole on each reload and never modified in place, so a reader sees either the
     * old or the new array.
     */
    private static volatile Joint[] joints = new Joint[0];

    private GyukiTentacleRenderer() {
    }

    @SubscribeEvent
    public static void reload(RegisterClientReloadListenersEvent event) {
        event.registerReloadListener((ResourceManagerReloadListener) manager -> {
            try (var reader = manager.m_215593_(MODEL).m_215508_()) {
                var data = JsonParser.parseReader(reader).getAsJsonObject()
                        .getAsJsonArray("segments");
                // Throwing lands in the catch below, which empties joints; a missing or
                // non-numeric field fails the same way.
                if (data.size() != 5) {
                    throw new IllegalArgumentException("Expected five tentacle joints");
                }
                var loaded = new Joint[data.size()];
                for (int i = 0; i < loaded.length; i++) {
                    var segment = data.get(i).getAsJsonObject();
                    float length = segment.get("length").getAsFloat();
                    if (!Float.isFinite(length) || length <= 0F) {
                        throw new IllegalArgumentException("Invalid tentacle length");
                    }
                    loaded[i] = new Joint(length,
                            KuramaChakraArmsRenderer.parse(new StringReader(segment.toString())));
                }
                joints = loaded;
            } catch (Exception error) {
                joints = new Joint[0];
                LogUtils.getLogger().error("Could not load Gyuki tentacle model", error);
            }
        });
    }

    public static void render(PoseStack pose, MultiBufferSource.BufferSource buffers,
            float progress, float reach) {
        // Reading the field once means a reload during this call cannot swap the array between the
        // loops below.
        var model = joints;
        if (model.length == 0) return;
        float length = 0F;
        float edge = 0F;
        for (var joint : model) {
            length += joint.length;
            for (var quad : joint.quads) {
                for (var vertex : quad) {
                    // edge becomes the largest distance of any vertex from the z axis, which
                    // gyukiScale receives along with the total length and reach.
                    edge = Math.max(edge, (float) Math.hypot(vertex[0], vertex[1]));
                }
            }
        }
        float extension = TailSweepGeometry.extension(progress);
        if (extension <= 0F) return;
        var type = RenderType.m_110458_(TEXTURE);
        var out = buffers.m_6299_(type);
        float scale = TailSweepGeometry.gyukiScale(length, edge, reach);
        for (int arm = 0; arm < 8; arm++) {
            pose.m_85836_();
            pose.m_252781_(Axis.f_252436_.m_252977_(TailSweepGeometry.gyukiYaw(arm, progress)));
            pose.m_252880_(0F, TailSweepGeometry.gyukiHeight(arm), 0F);
            // Only the z factor carries extension, so the tentacle lengthens while its
            // cross-section keeps the plain scale.
            pose.m_85841_(scale, scale, scale * extension);
            for (int joint = 0; joint < model.length; joint++) {
                pose.m_252781_(Axis.f_252436_.m_252977_(
                        TailSweepGeometry.gyukiJointYaw(arm, joint, progress)));
                pose.m_252781_(Axis.f_252529_.m_252977_(
                        TailSweepGeometry.gyukiJointPitch(joint, progress)));
                KuramaChakraArmsRenderer.renderMesh(pose, out, model[joint].quads,
                        model[joint].length, 255);
                // Step slightly short of the joint length so consecutive joints overlap.
                pose.m_252880_(0F, 0F, model[joint].length * 0.96F);
            }
            pose.m_85849_();
        }
        // m_109912_ is called once for this render type, after all eight arms have been queued.
        buffers.m_109912_(type);
    }
}
