/*
 * Loads quad meshes for the Rai weapons from JSON resources and draws them in two ways: textured
 * with optional chakra edge tubes, or as a dark wobbling shadow that grows in. It also turns each
 * mesh into sample points for mist effects. All these paths parse lazily into CACHE by kind index
 * and share its faces. The textured render and mistPoint both apply sourcePose so their
 * coordinates agree, while renderShadow works directly in the caller's pose. A client resource
 * reload empties every cache and hands back generated textures, so everything is rebuilt from the
 * new resources on the next draw.
 */
package com.galdetra.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;
import com.mojang.math.Axis;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "galdetra", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class RaiWeaponMeshes {
    /**
     * Kind indices into NAMES: 20 is "yasaka_magatama", 25 and 26 are the drill sword handle and
     * blade.
     */
    public static final int YASAKA_MAGATAMA = 20;
    public static final int DRILL_HANDLE = 25;
    public static final int DRILL_BLADE = 26;
    /**
     * The array index is the kind number every method takes; entry n loads meshes/rai/<name>.json,
     * so reordering changes which mesh each kind gets.
     */
    private static final String[] NAMES = {
        "sword", "spear", "axe", "shuriken", "kunai", "susanoo_sword", "claws", "claymore", "hammer",
        "flying_raijin_kunai", "kubikiribocho", "samehada", "triple_blade_scythe",
        "gunbai", "sai", "black_brass_spear", "adamantine_staff", "hiramekarei",
        "hiramekarei_doubled", "kokujin_scythe", "yasaka_magatama", "kama", "tetsubo",
        "scythe", "jumonji_yari", "drill_sword_handle", "drill_sword_blade"
    };
    /**
     * One quad: a texture location, four vertices of {x, y, z, u, v} in model units, and a unit
     * normal computed at load time.
     */
    private record Face(ResourceLocation texture, float[][] vertices, Vector3f normal) {}
    /**
     * A failed load caches an empty list, so a broken mesh is not retried until the next reload.
     */
    private static final Map<Integer, List<Face>> CACHE = new HashMap<>();
    private static final Map<Integer, Vector3f[]> MIST_POINTS = new HashMap<>();
    private static final Map<ResourceLocation, ResourceLocation> NEUTRAL_TEXTURES = new HashMap<>();
    private RaiWeaponMeshes() {}

    public static float lengthScale(int kind) {
        return 1f;
    }

    @SubscribeEvent
    public static void reload(RegisterClientReloadListenersEvent event) {
        event.registerReloadListener((ResourceManagerReloadListener) manager -> {
            CACHE.clear();
            MIST_POINTS.clear();
            var textures = Minecraft.m_91087_().m_91097_();
            NEUTRAL_TEXTURES.forEach((source, generated) -> {
                // Entries mapped to themselves are fallbacks from a failed neutralTexture, not
                // locations created here, so they are skipped.
                if (!source.equals(generated)) {
                    textures.m_118513_(generated);
                }
            });
            NEUTRAL_TEXTURES.clear();
        });
    }

    private static ResourceLocation neutralTexture(ResourceLocation texture) {
        // Built once per source: the image is read, recoloured and wrapped in a DynamicTexture
        // under galdetra/neutral_weapon/ plus the source path; the location m_118490_ returns is
        // cached and used for drawing.
        return NEUTRAL_TEXTURES.computeIfAbsent(texture, source -> {
            Minecraft client = Minecraft.m_91087_();
            try (InputStream stream = client.m_91098_().m_215595_(source)) {
                NativeImage image = NativeImage.m_85058_(stream);
                // Replace every colour channel with the brightest one, keeping alpha.
                for (int y = 0; y < image.m_85084_(); y++) {
                    for (int x = 0; x < image.m_84982_(); x++) {
                        int pixel = image.m_84985_(x, y);
                        // Example: pixel 0x80102030 has channels 0x30, 0x20 and 0x10, so value is
                        // 0x30 and the written pixel is 0x80303030.
                        int value = Math.max(pixel & 255, Math.max(pixel >>> 8 & 255, pixel >>> 16 & 255));
                        image.m_84988_(x, y,
                            (pixel & 0xFF000000) | value | (value << 8) | (value << 16));
                    }
                }
                return client.m_91097_().m_118490_(
                    "galdetra/neutral_weapon/" + source.m_135815_(),
                    new DynamicTexture(image));
            } catch (IOException error) {
                LogUtils.getLogger().error("Cannot neutralize Susanoo weapon texture {}", source, error);
                // The fallback is cached too, so the coloured source texture is used without
                // another read attempt until a reload.
                return source;
            }
        });
    }
    private static List<Face> load(int kind) {
        var path = new ResourceLocation("galdetra", "meshes/rai/" + NAMES[kind] + ".json");
        try (var reader = Minecraft.m_91087_().m_91098_().m_215597_(path)) {
            JsonObject data = JsonParser.parseReader(reader).getAsJsonObject();
            JsonArray textures = data.getAsJsonArray("textures");
            List<Face> faces = new ArrayList<>();
            for (JsonElement surface : data.getAsJsonArray("faces")) {
                JsonObject face = surface.getAsJsonObject();
                JsonArray vertices = face.getAsJsonArray("vertices");
                // Each face needs at least four vertices of at least five numbers; anything
                // shorter throws, and the catch turns the whole mesh into an empty list.
                float[][] points = new float[4][5];
                for (int i = 0; i < 4; i++) {
                    JsonArray vertex = vertices.get(i).getAsJsonArray();
                    for (int j = 0; j < 5; j++) {
                        points[i][j] = vertex.get(j).getAsFloat();
                    }
                }
                Vector3f a = new Vector3f(points[1][0] - points[0][0],
                    points[1][1] - points[0][1], points[1][2] - points[0][2]);
                Vector3f b = new Vector3f(points[2][0] - points[0][0],
                    points[2][1] - points[0][1], points[2][2] - points[0][2]);
                // Cross product of edges 0→1 and 0→2: vertices (0,0,0), (1,0,0), (1,1,0) give
                // (1,0,0)×(1,1,0) = (0,0,1), so the winding of the first three vertices sets the
                // facing.
                Vector3f normal = a.cross(b);
                // Collinear or repeated first vertices would give a zero normal that cannot be
                // normalized, so such faces are dropped.
                if (normal.lengthSquared() < 1.0e-12f) continue;
                normal.normalize();
                faces.add(new Face(new ResourceLocation(textures.get(face.get("texture").getAsInt()).getAsString()), points, normal));
            }
            return List.copyOf(faces);
        } catch (Exception error) {
            LogUtils.getLogger().error("Cannot load Rai weapon mesh {}", path, error);
            return List.of();
        }
    }

    public static void renderShadow(int kind, PoseStack pose, VertexConsumer out, double grip,
                                    float modelScale, float growth, float time) {
        int index = 0;
        for (Face face : CACHE.computeIfAbsent(kind, RaiWeaponMeshes::load)) {
            // Faces turned toward X or Z come out lighter: normal (1,0,0) gives highlight 0.65 and
            // colour (10, 5, 16), while a face pointing straight up stays (3, 2, 5).
            double highlight = Math.abs(face.normal.x) * 0.65 + Math.abs(face.normal.z) * 0.35;
            int r = 3 + (int) (highlight * 12.0);
            int g = 2 + (int) (highlight * 6.0);
            int b = 5 + (int) (highlight * 17.0);
            for (float[] point : face.vertices) {
                double y = (point[1] - grip) * modelScale / 16.0;
                double x = point[0] * modelScale / 16.0F;
                double z = point[2] * modelScale / 16.0F;
                // Wobble amplitude falls from 0.136 at growth 0 to 0.006 at growth 1 and scales
                // with distance from the grip, capped at 1, so points at the grip stay still.
                double liquid = ((1f - growth) * 0.13 + 0.006) * Math.min(1.0, Math.abs(y));
                x = x * growth + Math.sin(y * 8.0 - time * 0.25) * liquid;
                z = z * growth + Math.cos(y * 7.0 + time * 0.2) * liquid;
                out.m_252986_(pose.m_85850_().m_252922_(), (float) x, (float) (y * growth), (float) z)
                    .m_6122_(r, g, b, 255).m_5752_();
            }
            // Only every fifth face (0, 5, 10, ...) gets a tube, and only past growth 0.8; it
            // starts at vertex 0 pushed 0.03 model units along the normal and ends at
            // from.m_165921_(end, 0.32) with the same offset at vertex 2, ignoring growth and
            // wobble.
            if (index++ % 5 == 0 && growth > 0.8f) {
                float[] a = face.vertices[0];
                float[] c = face.vertices[2];
                Vec3 from = new Vec3((a[0] + face.normal.x * 0.03) * modelScale / 16.0,
                    (a[1] - grip + face.normal.y * 0.03) * modelScale / 16.0,
                    (a[2] + face.normal.z * 0.03) * modelScale / 16.0);
                Vec3 end = new Vec3((c[0] + face.normal.x * 0.03) * modelScale / 16.0,
                    (c[1] - grip + face.normal.y * 0.03) * modelScale / 16.0,
                    (c[2] + face.normal.z * 0.03) * modelScale / 16.0);
                JutsuEffectRenderer.tube(out, pose.m_85850_().m_252922_(), from, from.m_165921_(end, 0.32),
                    0.0018, 0x5D426F, 110);
            }
        }
    }
    public static void render(int kind, PoseStack pose, MultiBufferSource buffers) {
        render(kind, pose, buffers, true, 15728880, OverlayTexture.f_118083_);
    }

    public static void render(int kind, PoseStack pose, MultiBufferSource buffers,
                              boolean chakra, int light, int overlay) {
        // Chakra colour 0xF0FF2D41 has alpha 240, below 255, so the full overload also draws edge
        // tubes; opaque white 0xFFFFFFFF draws none. Kind 3, the shuriken, is drawn 3.3 times
        // larger.
        render(kind, pose, buffers, chakra ? 0xF0_FF_2D_41 : 0xFFFFFFFF,
            kind == 3 ? 3.3F : 1.0F, light, overlay);
    }

    public static void render(int kind, PoseStack pose, MultiBufferSource buffers,
                              int color, float modelScale, int light, int overlay) {
        render(kind, pose, buffers, color, modelScale, light, overlay, false);
    }

    public static void render(int kind, PoseStack pose, MultiBufferSource buffers,
                              int color, float modelScale, int light, int overlay, boolean neutral) {
        pose.m_85836_();
        sourcePose(kind, pose, modelScale);
        for (Face face : CACHE.computeIfAbsent(kind, RaiWeaponMeshes::load)) {
            var out = buffers.m_6299_(RenderType.m_110473_(
                kind != 5 && !neutral ? face.texture : neutralTexture(face.texture)));
            for (float[] p : face.vertices) {
                out.m_252986_(pose.m_85850_().m_252922_(), p[0], p[1], p[2])
                        .m_6122_((color >> 16) & 255, (color >> 8) & 255, color & 255, (color >>> 24) & 255)
                        .m_7421_(p[3], p[4])
                        .m_86008_(overlay)
                        .m_85969_(light)
                        .m_252939_(pose.m_85850_().m_252943_(), face.normal.x, face.normal.y, face.normal.z)
                        .m_5752_();
            }
        }
        if ((color >>> 24 & 255) < 255 && !neutral && kind != 5) {
            var edgeOut = buffers.m_6299_(JutsuSurfaceRenderType.CHAKRA);
            int faces = 0;
            for (Face face : CACHE.getOrDefault(kind, List.of())) {
                if (faces++ >= 48) break;
                int longest = 0;
                double length = 0;
                // Picks the longest edge by squared length; the comparison is strict, so on a tie
                // the earlier edge wins.
                for (int i = 0; i < 4; i++) {
                    float[] a = face.vertices[i];
                    float[] b = face.vertices[(i + 1) % 4];
                    double dx = a[0] - b[0];
                    double dy = a[1] - b[1];
                    double dz = a[2] - b[2];
                    double candidate = dx * dx + dy * dy + dz * dz;
                    if (candidate > length) {
                        length = candidate;
                        longest = i;
                    }
                }
                // Squared length under 4 means the longest edge is shorter than 2 model units, and
                // such small faces get no tube.
                if (length < 4.0) {
                    continue;
                }
                float[] a = face.vertices[longest];
                float[] b = face.vertices[(longest + 1) % 4];
                Vector3f n = face.normal;
                Vec3 from = new Vec3(a[0] + n.x * 0.025, a[1] + n.y * 0.025, a[2] + n.z * 0.025);
                Vec3 to = new Vec3(b[0] + n.x * 0.025, b[1] + n.y * 0.025, b[2] + n.z * 0.025);
                JutsuEffectRenderer.tube(edgeOut, pose.m_85850_().m_252922_(), from, to,
                    0.065, color & 0x00FFFFFF, 95);
            }
        }
        pose.m_85849_();
    }

    /**
     * Rotates 90° about Axis.f_252529_, then scales by modelScale / 16 with lengthScale on Y;
     * modelScale 16 gives scale 1.
     */
    private static void sourcePose(int kind, PoseStack pose, float modelScale) {
        pose.m_252781_(Axis.f_252529_.m_252977_(90f));
        float scale = modelScale / 16f;
        pose.m_85841_(scale, scale * lengthScale(kind), scale);
    }

    /**
     * Returns null for kinds outside NAMES, points outside 0–2, or a mesh that yields no samples.
     */
    static Vector3f mistPoint(int kind, int point, PoseStack pose, float modelScale) {
        if (kind < 0 || kind >= NAMES.length || point < 0 || point > 2) {
            return null;
        }
        Vector3f[] points = MIST_POINTS.computeIfAbsent(kind, key ->
            WeaponMistGeometry.sample(CACHE.computeIfAbsent(key, RaiWeaponMeshes::load).stream()
                .map(Face::vertices).toList()));
        if (points.length == 0) return null;
        pose.m_85836_();
        sourcePose(kind, pose, modelScale);
        // A fresh vector is transformed so the cached sample stays unchanged, and the push and pop
        // leave the caller's pose as it was.
        Vector3f position = pose.m_85850_().m_252922_()
            .transformPosition(new Vector3f(points[point]));
        pose.m_85849_();
        return position;
    }
}
