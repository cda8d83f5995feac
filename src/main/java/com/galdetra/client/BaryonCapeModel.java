/*
 * Loads a many-tailed cape from a model and a texture named by beast, then animates each tail by
 * rotating its mesh group about a fixed root point. load reads one root/tip pair per tail from
 * JSON, bakes the OBJ mesh and samples the texture's most common opaque colour. pose builds a
 * per-tail matrix from the player's age, movement and an optional wingbeat. render and mistPoint
 * both use pose, so the drawn tail and its reported tip agree.
 */
package com.galdetra.client;

import com.google.common.collect.ImmutableMap;
import com.google.gson.JsonArray;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.client.model.geometry.StandaloneGeometryBakingContext;
import net.minecraftforge.client.model.obj.ObjLoader;
import net.minecraftforge.client.model.obj.ObjModel;
import net.minecraftforge.client.model.renderable.CompositeRenderable;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Beast-tail cape loaded from an {@code .obj} model, each tail posed around its root joint. */
final class BaryonCapeModel {
    private final CompositeRenderable mesh;
    /**
     * One entry per tail, in JSON order; index i drives the mesh group tail_{i+1}.
     */
    private final Tail[] tails;
    /**
     * The most frequent opaque texture colour as an RGB int, readable from elsewhere in the
     * package.
     */
    final int color;

    /**
     * A tail is its mesh group name plus two model-space points: the group rotates about root, and
     * tip is the point mistPoint reports.
     */
    private record Tail(String group, Vector3f root, Vector3f tip) {
    }

    private BaryonCapeModel(CompositeRenderable mesh, Tail[] tails, int color) {
        this.mesh = mesh;
        this.tails = tails;
        this.color = color;
    }

    /**
     * Each joints entry must hold two three-number arrays, root first and then tip. If count
     * differs from joints.size(), IllegalArgumentException is thrown before any tail is built. The
     * stream and image are closed by try-with-resources after the mesh is baked and the colour is
     * taken.
     */
    static BaryonCapeModel load(ResourceManager resources, String beast, JsonArray joints, int count) throws IOException {
        ResourceLocation model = new ResourceLocation("galdetra", "models/entity/baryon/" + beast + ".obj");
        ObjModel obj = ObjLoader.INSTANCE.loadModel(new ObjModel.ModelSettings(model, false, true, false, false, null));
        Tail[] tails = new Tail[count];
        if (joints.size() != count) throw new IllegalArgumentException("Incorrect tail count for " + beast);
        for (int i = 0; i < count; i++) {
            JsonArray joint = joints.get(i).getAsJsonArray();
            String group = "tail_" + (i + 1);
            tails[i] = new Tail(group, vector(joint.get(0).getAsJsonArray()), vector(joint.get(1).getAsJsonArray()));
        }
        ResourceLocation texture = new ResourceLocation("galdetra", "textures/entity/baryon/" + beast + ".png");
        try (InputStream stream = resources.m_215595_(texture); NativeImage image = NativeImage.m_85058_(stream)) {
            return new BaryonCapeModel(obj.bakeRenderable(StandaloneGeometryBakingContext.INSTANCE), tails, dominantColor(image));
        }
    }

    private static Vector3f vector(JsonArray values) {
        return new Vector3f(values.get(0).getAsFloat(), values.get(1).getAsFloat(), values.get(2).getAsFloat());
    }

    private static int dominantColor(NativeImage image) {
        HashMap<Integer, Integer> counts = new HashMap<>();
        int largest = 0, dominant = 0xFFFFFF;
        for (int y = 0; y < image.m_85084_(); y++) {
            for (int x = 0; x < image.m_84982_(); x++) {
                int pixel = image.m_84985_(x, y);
                // Pixels whose top byte is below 128 are skipped. If the image is empty or every
                // pixel is skipped, the result stays 0xFFFFFF.
                if ((pixel >>> 24) < 128) continue;
                // Swaps the lowest and third bytes and drops the top one, so 0xFF112233 becomes
                // 0x332211.
                int rgb = ((pixel & 0xFF) << 16) | (pixel & 0xFF00) | ((pixel >>> 16) & 0xFF);
                int frequency = counts.merge(rgb, 1, Integer::sum);
                // Because the test is strict, a tie keeps the colour that reached that count
                // first.
                if (frequency > largest) {
                    largest = frequency;
                    dominant = rgb;
                }
            }
        }
        return dominant;
    }

    private Matrix4f pose(Player player, int index, float partial, float wingbeat) {
        Tail tail = tails[index];
        float age = player.f_19797_ + partial;
        // The phase offsets tails by 1.70 per index, and players by the low five bits of
        // m_19879_() times 0.30 (0 to 9.3), so tails and players don't sway in unison.
        float phase = index * 1.70F + (player.m_19879_() & 31) * 0.30F;
        // motion is clamped to 0..1 and scales every movement-driven term, so at 0 only the
        // age-driven sway remains.
        float motion = Mth.m_14036_(player.f_267362_.m_267711_(partial), 0.0F, 1.0F);
        float stride = player.f_267362_.m_267590_(partial) * 0.70F + phase;
        // Pitch is flipped for tails whose tip lies below their root. A tip level with its root
        // gives 0, and that tail never pitches.
        float direction = Math.signum(tail.tip.y - tail.root.y);
        float pitch = direction * (0.055F + 0.055F * Mth.m_14031_(age * 0.10F + phase) + motion * (0.22F + 0.07F * Mth.m_14031_(stride)));
        float yaw = 0.10F * Mth.m_14031_(age * 0.075F + phase) + motion * 0.09F * Mth.m_14089_(stride);
        // Only the first six tails take the wingbeat, signed by the side of x = 0 their root lies
        // on, so the two sides swing opposite ways. A root at x 0 gets no wingbeat.
        if (index < 6) yaw += Math.signum(tail.root.x) * wingbeat;
        float roll = 0.08F * Mth.m_14031_(age * 0.11F + phase) + motion * 0.075F * Mth.m_14031_(stride);
        // Moving the root to the origin, rotating, then moving back keeps the root fixed while the
        // rest of the group turns about it.
        return new Matrix4f().translate(tail.root).rotateXYZ(pitch, yaw, roll).translate(-tail.root.x, -tail.root.y, -tail.root.z);
    }

    void render(PoseStack stack, MultiBufferSource buffers, Player player, float partial) {
        ImmutableMap.Builder<String, Matrix4f> parts = ImmutableMap.builder();
        // The wingbeat is only computed for seven-tail models; all others pass 0, which leaves yaw
        // unchanged.
        float wingbeat = tails.length == 7 ? BeastTailModel.wingbeat(player, partial) : 0f;
        // Group names differ by index, which the map builder requires because build() rejects
        // duplicate keys.
        for (int i = 0; i < tails.length; i++) parts.put(tails[i].group, pose(player, i, partial, wingbeat));
        mesh.render(stack, buffers, RenderType::m_110458_, 15728880, OverlayTexture.f_118083_, partial,
                CompositeRenderable.Transforms.of(parts.build()));
    }

    /**
     * Transforms a copy of the stored tip, since transformPosition writes into its argument. It
     * uses the same pose as render, so the point follows the drawn tail. index must be below the
     * tail count.
     */
    Vector3f mistPoint(Player player, int index, float partial) {
        float wingbeat = tails.length == 7 ? BeastTailModel.wingbeat(player, partial) : 0f;
        return pose(player, index, partial, wingbeat).transformPosition(new Vector3f(tails[index].tip));
    }
}
