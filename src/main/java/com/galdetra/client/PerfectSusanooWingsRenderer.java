/*
 * Loads the Perfect Susanoo wing mesh on each client resource reload and draws it as two mirrored
 * wings, each made of four chained joints posed by an AnimatorAvian. The style number selects a
 * tint, and styles without a tint are not drawn. render adds the wearer's palette, renderNpc draws
 * without one, and mistPoint replays the same joint transforms without drawing to find the centre
 * of one wing segment for a player. All three read the shared joints array, which reload replaces
 * as a whole.
 */
package com.galdetra.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;
import com.mojang.math.Axis;
import com.galdetra.ChakraModeEvents;
import com.galdetra.GaldeTra;
import com.galdetra.ShinobiTacticsCombat;
import com.galdetra.SusanooPalette;
import com.galdetra.wings.client.flight.Animator;
import com.galdetra.wings.client.flight.AnimatorAvian;
import com.galdetra.wings.client.flight.FlightViews;

import java.io.BufferedReader;
import java.io.Reader;
import java.io.StringReader;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

@Mod.EventBusSubscriber(value = Dist.CLIENT, modid = "galdetra", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class PerfectSusanooWingsRenderer {
    /**
     * One wing joint: its name, its translation offset, and its quads as arrays of vertices, each
     * an array of coordinates.
     */
    public record Joint(String name, float x, float y, float z, float[][][] quads) {}

    private static final ResourceLocation MODEL = new ResourceLocation("galdetra", "meshes/entity/susanoo_wings.mesh.json");
    private static final ResourceLocation TEXTURE = new ResourceLocation("galdetra", "textures/entity/perfect_susanoo_wings.png");
    /**
     * Replaced as a whole on reload, and each reader copies it into a local once, so one draw
     * never mixes an old mesh with a new one. An empty array means no mesh is loaded.
     */
    private static volatile Joint[] joints = new Joint[0];
    /**
     * Per-joint rest angles subtracted from the matching animator rotation components, so a
     * rotation equal to the rest value adds no turn.
     */
    private static final float[] REST_Y = {-23.5f, 13.0f, 12.0f, 4.0f};
    private static final float[] REST_Z = {-16.0f, 29.0f, -28.0f, 18.3f};

    public static Joint[] parse(Reader reader) {
        // The file must hold a JSON array with one object per joint.
        JsonArray root = JsonParser.parseReader(reader).getAsJsonArray();
        Joint[] result = new Joint[root.size()];
        for (int i = 0; i < result.length; i++) {
            JsonObject object = root.get(i).getAsJsonObject();
            JsonArray offset = object.getAsJsonArray("offset");
            result[i] = new Joint(object.get("name").getAsString(), offset.get(0).getAsFloat(),
                    offset.get(1).getAsFloat(), offset.get(2).getAsFloat(),
                    KuramaChakraArmsRenderer.parse(new StringReader(object.toString())));
        }
        // Exactly eight joints are required. Any other count throws after parsing, and the reload
        // listener turns that into an empty mesh.
        if (result.length != 8) throw new IllegalArgumentException("Expected two four-joint Susanoo wings");
        return result;
    }

    @SubscribeEvent
    public static void reload(RegisterClientReloadListenersEvent event) {
        event.registerReloadListener((ResourceManagerReloadListener) manager -> {
            // Any failure to open or parse the file clears the mesh and logs the error, so render
            // returns false rather than drawing the previous joints.
            try (BufferedReader reader = manager.m_215593_(MODEL).m_215508_()) { joints = parse(reader); }
            catch (Exception exception) { joints = new Joint[0]; LogUtils.getLogger().error("Cannot load Perfect Susanoo wings", exception); }
        });
    }

    public static int color(int style) {
        // Only the listed styles have a tint. Any other style, such as 18, gives -1 and suppresses
        // drawing.
        return style == 0 ? 0xAD64E6
                : style == 1 ? 0xEF873A
                : style == 2 ? 0x538CE5
                : style == 3 ? 0x48C9DC
                : style == 4 ? 0x75CB57
                : style == 5 ? 0xEE4545
                : style == 9 ? 0xFFFFFF
                : style == 17 ? 0xE4C654
                : style == 19 ? 0xEF91BF
                : style == 21 ? 0x55505F
                : style == 23 ? 0x000000
                : style == 25 ? 0x154D2D
                : style == 27 ? 0xE52030
                : style == 29 ? 0x800020 : -1;
    }

    public static boolean render(PoseStack pose, MultiBufferSource bufferSource, AnimatorAvian animator,
                                 int style, float partialTicks, Player player) {
        int color = color(style);
        Joint[] local = joints;
        // Returns false without drawing when the style has no tint or the mesh is not loaded.
        if (color < 0 || local.length != 8) return false;
        VertexConsumer base = bufferSource.m_6299_(RenderType.m_110458_(TEXTURE));
        SusanooPalette palette = SusanooPalette.equipped(player);
        // With a mixed palette, the vertices pass through SplitSusanooVertices and the tint
        // becomes white.
        if (palette.mixed()) {
            base = new SplitSusanooVertices(base, pose.m_85850_().m_252922_(), palette);
            color = 0xFFFFFF;
        }
        renderJoints(pose, base, local, animator, color, partialTicks);
        return true;
    }

    /** Renders the wings without a player palette. */
    public static void renderNpc(PoseStack pose, MultiBufferSource bufferSource, AnimatorAvian animator,
                                 int style, float partialTicks) {
        int color = color(style);
        Joint[] local = joints;
        if (color < 0 || local.length != 8) return;
        renderJoints(pose, bufferSource.m_6299_(RenderType.m_110458_(TEXTURE)), local,
                animator, color, partialTicks);
    }

    public static void renderJoints(PoseStack pose, VertexConsumer base, Joint[] local,
            AnimatorAvian animator, int color, float partialTicks) {
        // Each wing starts from the pose at entry: side 0 draws joints 0 to 3 mirrored with sign
        // -1, and side 1 draws joints 4 to 7 with sign +1.
        for (int side = 0; side < 2; side++) {
            pose.m_85836_();
            float sign = side == 0 ? -1f : 1f;
            // The pose is not popped between joints, so each joint is placed relative to the
            // previous one and its mesh is drawn in that accumulated frame.
            for (int joint = 0; joint < 4; joint++) {
                Joint data = local[side * 4 + joint];
                applyJoint(pose, data, animator, joint, sign, partialTicks);
                SusanooRigRenderer.renderMesh(pose, base, data.quads(), color);
            }
            pose.m_85849_();
        }
    }

    private static void applyJoint(PoseStack pose, Joint data, AnimatorAvian animator,
            int joint, float sign, float partialTicks) {
        Vec3 rotation = animator.getSusanooWingRotation(joint, partialTicks);
        // The offset comes before the rotations, so each joint turns about its own offset point.
        pose.m_252880_(data.x, data.y, data.z);
        // The first two rotations use rest-relative angles mirrored by sign; the third uses the
        // raw angle for both wings.
        pose.m_252781_(Axis.f_252403_.m_252977_(sign * ((float) rotation.f_82481_ - REST_Z[joint])));
        pose.m_252781_(Axis.f_252436_.m_252977_(sign * ((float) rotation.f_82480_ - REST_Y[joint])));
        pose.m_252781_(Axis.f_252529_.m_252977_((float) rotation.f_82479_));
    }

    public static Vector3f mistPoint(Player player, int side, int layer, float partialTicks) {
        // Returns null for sides outside 0 to 1, layers outside 0 to 2, or an unloaded mesh.
        if (side < 0 || side > 1 || layer < 0 || layer > 2 || joints.length != 8) return null;
        MobEffectInstance active = player.m_21124_(GaldeTra.PERFECT_SUSANOO_EFFECT.get());
        // No effect, or an effect value with no tint, means no wings and so no point.
        if (active == null || color(active.m_19564_()) < 0) return null;
        // Wings are also treated as absent during a chakra mode, the full Heaven Seal form, or
        // butterfly chakra.
        if (ChakraModeEvents.mode(player) >= 0 || HeavenSealAppearance.fullForm(player)
                || player.m_21023_(ShinobiTacticsCombat.BUTTERFLY_CHAKRA.get())) return null;
        // A one-element array so the nested lambdas can store the animator they find.
        AnimatorAvian[] animator = {null};
        FlightViews.get(player).ifPresent(view -> view.ifFormPresent(form -> {
            Animator current = form.getAnimator();
            if (current instanceof AnimatorAvian avian) animator[0] = avian;
        }));
        if (animator[0] == null) return null;
        // Starts from the identity matrix, so the result is relative to the player model's origin
        // rather than to a render pose.
        PoseStack pose = new PoseStack();
        // Crouch offset.
        if (player.m_6047_()) pose.m_85837_(0.0, 0.2, 0.0);
        // Side 0 reads wing 1 (joints 4 to 7, sign +1) and side 1 reads wing 0. For example, side
        // 0 with layer 1 chains joints 4, 5 and 6 and takes its quads from joint 6.
        int joint = 1 - side;
        float sign = joint == 0 ? -1f : 1f;
        // Replays the joint chain up to layer + 1, accumulating transforms as renderJoints does;
        // layer 2 reaches the last joint.
        for (int segment = 0; segment <= layer + 1; segment++)
            applyJoint(pose, joints[joint * 4 + segment], animator[0], segment, sign, partialTicks);
        float[][][] quads = joints[joint * 4 + layer + 1].quads;
        if (quads.length == 0) return null;
        // Use the center of the joint's largest quad.
        float[][] marker = null;
        float bestNormal = -1f;
        for (float[][] candidate : quads) {
            Vector3f edge0 = new Vector3f(candidate[1][0] - candidate[0][0],
                    candidate[1][1] - candidate[0][1], candidate[1][2] - candidate[0][2]);
            Vector3f edge1 = new Vector3f(candidate[2][0] - candidate[0][0],
                    candidate[2][1] - candidate[0][1], candidate[2][2] - candidate[0][2]);
            // The squared length of the cross product of two edges grows with the quad's area, so
            // it ranks the quads without needing a square root.
            float normal = edge0.cross(edge1).lengthSquared();
            if (normal > bestNormal) { bestNormal = normal; marker = candidate; }
        }
        if (marker == null) return null;
        Vector3f point = new Vector3f();
        // Averaging the vertices gives the centre of the chosen quad.
        for (float[] vertex : marker) point.add(vertex[0], vertex[1], vertex[2]);
        point.div(marker.length);
        // Applies the accumulated joint chain to the centre point.
        return pose.m_85850_().m_252922_().transformPosition(point);
    }
}
