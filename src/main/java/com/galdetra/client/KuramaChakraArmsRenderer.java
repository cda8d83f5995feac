/*
 * Loads a quad mesh from a JSON resource on each client resource reload and draws it stretched
 * from the pose origin along a direction vector, tinted by a per-colour copy of its texture. The
 * reload listener releases the cached recoloured textures and replaces `mesh` through `parse`.
 * `render` and `renderHeld` turn the pose so the mesh's +Z axis follows the direction, then
 * `renderMesh` fits the mesh depth to the wanted reach. `texture(color)` builds each recoloured
 * texture on first use and keeps it in `COLORS` until the next reload. A failed load leaves an
 * empty mesh, so drawing does nothing.
 */
package com.galdetra.client;

import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;
import com.mojang.math.Axis;
import com.galdetra.ChakraSkinPalette;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.HashMap;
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

@Mod.EventBusSubscriber(modid = "galdetra", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class KuramaChakraArmsRenderer {
    private static final ResourceLocation MODEL = new ResourceLocation("galdetra", "meshes/entity/kurama_chakra_arms.mesh.json");
    private static final ResourceLocation TEXTURE = new ResourceLocation("galdetra", "textures/entity/kurama_chakra_arms.png");
    /**
     * Layout is [quad][corner 0..3][x, y, z, u, v]; the whole array is swapped on reload, never
     * edited in place, and the empty default makes renderMesh return early.
     */
    private static volatile float[][][] mesh = new float[0][][];
    /**
     * Colour to registered texture id; a colour whose recolour failed maps to the stock TEXTURE,
     * which reload skips when releasing.
     */
    private static final Map<Integer, ResourceLocation> COLORS = new HashMap<>();

    private KuramaChakraArmsRenderer() {
    }

    @SubscribeEvent
    public static void reload(RegisterClientReloadListenersEvent event) {
        event.registerReloadListener((ResourceManagerReloadListener)manager -> {
            // Only the dynamically registered recolours are handed back to the texture manager;
            // the stock TEXTURE is left alone even when cached as a failure fallback.
            COLORS.values().stream().filter(id -> !id.equals(TEXTURE)).forEach(id -> Minecraft.m_91087_().m_91097_().m_118513_(id));
            COLORS.clear();
            // Any exception here, a missing resource or a rejection from parse, falls through to
            // an empty mesh and a log entry.
            try (Reader reader = manager.m_215593_(MODEL).m_215508_()) {
                mesh = parse(reader);
            } catch (Exception error) {
                mesh = new float[0][][];
                LogUtils.getLogger().error("Could not load Kurama chakra arms", error);
            }
        });
    }

    /**
     * Expects {"quads": [[[x,y,z,u,v] ×4], …]}; wrong counts or non-finite numbers throw
     * IllegalArgumentException, while wrong JSON types fail inside Gson.
     */
    public static float[][][] parse(Reader reader) {
        var quads = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("quads");
        // Caps the face count before allocating the result array.
        if (quads.size() > 1024) throw new IllegalArgumentException("Too many chakra arm faces");
        var result = new float[quads.size()][4][5];
        for (int q = 0; q < quads.size(); q++) {
            var quad = quads.get(q).getAsJsonArray();
            if (quad.size() != 4) throw new IllegalArgumentException("Expected a quad");
            for (int v = 0; v < 4; v++) {
                var vertex = quad.get(v).getAsJsonArray();
                if (vertex.size() != 5) throw new IllegalArgumentException("Expected position and UV");
                for (int n = 0; n < 5; n++) {
                    float value = vertex.get(n).getAsFloat();
                    // A NaN or infinite coordinate would otherwise feed the max depth search in
                    // renderMesh and the emitted vertices.
                    if (!Float.isFinite(value)) throw new IllegalArgumentException("Invalid arm vertex");
                    result[q][v][n] = value;
                }
            }
        }
        return result;
    }

    /**
     * 0xD62828 goes through redChakraPixel and other colours through ChakraSkinPalette.shift; the
     * result registers under "galdetra/chakra_arms_" plus the hex value, e.g.
     * "chakra_arms_d62828". On an IOException the stock texture is cached for that colour, so the
     * read is not retried until the next reload.
     */
    private static ResourceLocation texture(int color) {
        if (color == 0xFFB52E) return TEXTURE;
        return COLORS.computeIfAbsent(color, rgb -> {
            Minecraft client = Minecraft.m_91087_();
            try (InputStream stream = client.m_91098_().m_215595_(TEXTURE)) {
                NativeImage image = NativeImage.m_85058_(stream);
                ChakraSkinPalette palette = new ChakraSkinPalette(rgb);
                for (int y = 0; y < image.m_85084_(); y++) {
                    for (int x = 0; x < image.m_84982_(); x++) {
                        image.m_84988_(x, y, rgb == 0xD62828 ? redChakraPixel(image.m_84985_(x, y)) : palette.shift(image.m_84985_(x, y)));
                    }
                }
                return client.m_91097_().m_118490_("galdetra/chakra_arms_" + Integer.toHexString(rgb),
                    new DynamicTexture(image));
            } catch (IOException error) {
                LogUtils.getLogger().error("Could not recolor chakra arms", error);
                return TEXTURE;
            }
        });
    }

    // Pixels are ABGR; reddish opaque pixels are remapped to the red chakra tint by their red intensity.
    private static int redChakraPixel(int pixel) {
        // Example: pixel 0xFF1030C8 has red 200 and blue 16; the alpha is non-zero and 200 > 36,
        // so blue and green become (40·200+127)/255 = 31 and red (214·200+127)/255 = 168, giving
        // 0xFF1F1FA8 with alpha kept.
        int red = pixel & 0xFF, blue = pixel >>> 16 & 0xFF;
        return pixel >>> 24 != 0 && red > blue + 20 ? pixel & 0xFF000000 | ((40 * red + 127) / 255) << 16
            | ((40 * red + 127) / 255) << 8 | ((214 * red + 127) / 255) : pixel;
    }

    /**
     * Animates a thrust: the reach grows with progress, holds, then shrinks, and the batch for
     * this render type is flushed right after drawing.
     */
    public static void render(PoseStack pose, MultiBufferSource.BufferSource buffers, Vec3 direction,
                              float progress, int alpha, int color) {
        double distance = direction.m_82553_();
        // A near-zero direction has no usable heading for the atan2 rotations.
        if (distance < .01) return;
        pose.m_85836_();
        // Yaw from atan2(x, z) swings +Z toward the direction's horizontal part; the pitch is
        // negated because a positive turn about X carries +Z toward −Y.
        pose.m_252781_(Axis.f_252436_.m_252961_((float)Math.atan2(direction.f_82479_, direction.f_82481_)));
        pose.m_252781_(Axis.f_252529_.m_252961_((float)-Math.atan2(direction.f_82480_, direction.m_165924_())));
        // Example: progress 0.1 gives 0.5, any value in 0.2 to 0.5 gives 1, and 0.75 gives (1 −
        // 0.75)/0.5 = 0.5.
        float extension = progress < .2F ? progress / .2F : progress < .5F ? 1F : (1F - progress) / .5F;
        RenderType type = RenderType.m_110473_(texture(color));
        // The clamp keeps the reach from going negative once progress passes 1.
        renderMesh(pose, buffers.m_6299_(type), mesh, (float)distance * Math.max(0F, extension), alpha);
        buffers.m_109912_(type);
        pose.m_85849_();
    }

    /**
     * Static variant: full reach equal to the direction's length, fixed alpha 220, and no flush,
     * so the caller's buffers own the batch; 1e-4 on the squared length matches the 0.01 length
     * cut-off in render.
     */
    static void renderHeld(PoseStack pose, MultiBufferSource buffers, Vec3 direction, int color) {
        if (direction.m_82556_() < 1e-4) return;
        pose.m_85836_();
        pose.m_252781_(Axis.f_252436_.m_252961_((float)Math.atan2(direction.f_82479_, direction.f_82481_)));
        pose.m_252781_(Axis.f_252529_.m_252961_((float)-Math.atan2(direction.f_82480_, direction.m_165924_())));
        renderMesh(pose, buffers.m_6299_(RenderType.m_110473_(texture(color))), mesh,
            (float)direction.m_82553_(), 220);
        pose.m_85849_();
    }

    public static void renderMesh(PoseStack pose, VertexConsumer out, float[][][] quads, float reach, int alpha) {
        // Uses a fixed light value for the shorter overload.
        renderMesh(pose, out, quads, reach, alpha, 15728880);
    }

    static void renderMesh(PoseStack pose, VertexConsumer out, float[][][] quads, float reach, int alpha, int light) {
        float baseReach = 0F;
        // The deepest z sets the mesh's native reach; the mesh is taken to extend along +Z from
        // its root.
        for (var quad : quads) for (var vertex : quad) baseReach = Math.max(baseReach, vertex[2]);
        // An empty mesh or one with no positive depth has nothing to scale against.
        if (baseReach <= 0F) return;
        for (var quad : quads) {
            Vec3[] vertices = new Vec3[4];
            for (int i = 0; i < 4; i++) {
                float[] v = quad[i];
                // Shorter reach scales the mesh; longer reach stretches vertices in proportion to their depth.
                float z = reach < baseReach ? v[2] * reach / baseReach
                    : v[2] + (reach - baseReach) * Math.max(0F, Math.min(1F, v[2] / .825F));
                // Example with base reach 2: reach 1 maps z 1.5 to 0.75; reach 4 maps z 0.4 to 0.4
                // + 2·(0.4/0.825) ≈ 1.37 and z 1.5 (clamped factor 1) to 3.5, so the root stays
                // put and the tip moves fully.
                vertices[i] = new Vec3(v[0], v[1], z);
            }
            // The face normal comes from the first three corners after depth scaling, so lighting
            // follows the stretched shape; it is passed through the pose's normal matrix.
            Vec3 normal = vertices[1].m_82546_(vertices[0]).m_82537_(vertices[2].m_82546_(vertices[0])).m_82541_();
            for (int i = 0; i < 4; i++) {
                Vec3 v = vertices[i];
                out.m_252986_(pose.m_85850_().m_252922_(), (float)v.f_82479_, (float)v.f_82480_, (float)v.f_82481_)
                    .m_6122_(255, 255, 255, alpha).m_7421_(quad[i][3], quad[i][4])
                    .m_86008_(OverlayTexture.f_118083_).m_85969_(light)
                    .m_252939_(pose.m_85850_().m_252943_(), (float)normal.f_82479_, (float)normal.f_82480_, (float)normal.f_82481_)
                    .m_5752_();
            }
        }
    }
}
