/*
 * Draws scroll items from a JSON quad mesh, tinting every vertex with one color per item. The mesh
 * and palette are parsed lazily on the first render after a resource reload: the reload listener
 * clears the cached faces and colors and resets loaded, then load fills them once. Jutsu scrolls
 * take their color from the palette by ability id, summoning scrolls from their own trim color,
 * and any other item draws nothing. One shared renderer instance is created on first request.
 */
package com.galdetra.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;
import com.galdetra.JutsuScrollItem;
import com.galdetra.SummoningScrollItem;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.util.GsonHelper;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galdetra", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class JutsuScrollRenderer extends BlockEntityWithoutLevelRenderer {
    /**
     * Each vertex array is read as x, y, z, u, v by the render method, and normal as x, y, z.
     */
    private record Face(float[] normal, float[][] vertices) {}
    private static JutsuScrollRenderer instance;
    private static List<Face> faces = List.of();
    private static Map<String, Integer> colors = Map.of();
    private static boolean loaded;

    private JutsuScrollRenderer() { super(Minecraft.m_91087_().m_167982_(), Minecraft.m_91087_().m_167973_()); }
    public static JutsuScrollRenderer instance() { if (instance == null) instance = new JutsuScrollRenderer(); return instance; }

    /**
     * Clearing the caches here forces load to reread both JSON files on the next render after any
     * resource reload.
     */
    @SubscribeEvent
    public static void reload(RegisterClientReloadListenersEvent event) { event.registerReloadListener((ResourceManagerReloadListener) manager -> { loaded = false; faces = List.of(); colors = Map.of(); }); }

    private static float[] floats(JsonArray array) {
        float[] result = new float[array.size()];
        for (int i = 0; i < result.length; i++) result[i] = array.get(i).getAsFloat();
        return result;
    }

    private static void load() {
        if (loaded) return;
        // Set before reading, so a failed parse is logged once and not retried every frame; faces
        // stay empty until the next reload.
        loaded = true;
        ResourceManager resources = Minecraft.m_91087_().m_91098_();
        try (BufferedReader mesh = resources.m_215597_(new ResourceLocation("galdetra", "meshes/scroll/mesh.json")); BufferedReader palette = resources.m_215597_(new ResourceLocation("galdetra", "meshes/scroll/colors.json"))) {
            ArrayList<Face> list = new ArrayList<>();
            for (JsonElement element : GsonHelper.m_13859_(mesh).getAsJsonArray("faces")) {
                JsonObject face = element.getAsJsonObject();
                JsonArray vertices = face.getAsJsonArray("vertices");
                // Only the first four vertices of a face are used; a face with fewer makes get
                // throw, which the catch below turns into a logged error.
                float[][] points = new float[4][];
                for (int i = 0; i < 4; i++) points[i] = floats(vertices.get(i).getAsJsonArray());
                list.add(new Face(floats(face.getAsJsonArray("normal")), points));
            }
            HashMap<String, Integer> map = new HashMap<>();
            // Each palette entry maps an ability id to an object whose color is a hex string, e.g.
            // FF8800 parses to 0xFF8800.
            GsonHelper.m_13859_(palette).entrySet().forEach(entry -> map.put(entry.getKey(), Integer.parseInt(entry.getValue().getAsJsonObject().get("color").getAsString(), 16)));
            // Published only after both files parsed, so a failure partway leaves the empty lists
            // from the reload in place.
            faces = List.copyOf(list);
            colors = Map.copyOf(map);
        } catch (Exception e) { LogUtils.getLogger().error("Unable to load the jutsu scroll mesh/palette", e); }
    }

    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext context, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        load();
        int color;
        // An ability missing from the palette falls back to 0x56DFFF.
        if (stack.m_41720_() instanceof JutsuScrollItem scroll) color = colors.getOrDefault(scroll.abilityId(), 0x56DFFF);
        else if (stack.m_41720_() instanceof SummoningScrollItem summoning) color = summoning.trimColor();
        else return;
        VertexConsumer out = buffers.m_6299_(JutsuScrollRenderType.SCROLL);
        pose.m_85836_();
        // Shifts the mesh by half a block on each axis; the matching pop below restores the
        // caller's pose.
        pose.m_85837_(0.5, 0.5, 0.5);
        for (Face face : faces) for (float[] vertex : face.vertices) {
            // The packed color is split per channel, e.g. 0x56DFFF gives red 86, green 223, blue
            // 255, with alpha fixed at 255; each face's four vertices form one quad of the QUADS
            // render type.
            out.m_252986_(pose.m_85850_().m_252922_(), vertex[0], vertex[1], vertex[2]).m_6122_(color >> 16 & 255, color >> 8 & 255, color & 255, 255)
                .m_7421_(vertex[3], vertex[4]).m_86008_(overlay).m_85969_(light)
                .m_252939_(pose.m_85850_().m_252943_(), face.normal[0], face.normal[1], face.normal[2]).m_5752_();
        }
        pose.m_85849_();
    }
}
