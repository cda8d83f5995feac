/*
 * Draws a translucent rib-cage model around a player, or around any wearer passed to renderCage,
 * while Susanoo is active. Cubes are read from a JSON model resource the first time they are
 * needed, keeping only elements under the first outliner entry, and that result is kept for later
 * calls. renderCage picks a texture by style, hands amplified rib-cage effects to the skeletal
 * renderer, and otherwise moves each cube to its pivot, rotates it and emits six quads through
 * vertex wrappers.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.galdetra.SharinganEvents;
import com.galdetra.GaldeTra;
import com.galdetra.SusanooPalette;
import com.galdetra.SusanooPower;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public final class SusanooRibCageLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    private static final org.slf4j.Logger LOGGER = com.mojang.logging.LogUtils.getLogger();
    private static final ResourceLocation TEXTURE = new ResourceLocation("galdetra", "textures/entity/susanoo_rib_cage.png");
    private static final ResourceLocation ITACHI_TEXTURE = new ResourceLocation("galdetra", "textures/entity/itachi_susanoo_rib_cage.png");
    private static final ResourceLocation MADARA_TEXTURE = new ResourceLocation("galdetra", "textures/entity/madara_susanoo_rib_cage.png");
    private static final ResourceLocation OBITO_TEXTURE = new ResourceLocation("galdetra", "textures/entity/obito_susanoo_rib_cage.png");
    private static final ResourceLocation SHISUI_TEXTURE = new ResourceLocation("galdetra", "textures/entity/shisui_susanoo_rib_cage.png");
    private static final ResourceLocation ARTIFICIAL_TEXTURE = new ResourceLocation("galdetra", "textures/entity/artificial_susanoo_rib_cage.png");
    private static final ResourceLocation ETERNAL_TEXTURE = new ResourceLocation("galdetra", "textures/entity/eternal_susanoo_rib_cage.png");
    private static final ResourceLocation MODEL = new ResourceLocation("galdetra", "models/entity/susanoo_rib_cage.bbmodel");
    private static final ResourceLocation SASUKE_MANGEKYO_POWER = new ResourceLocation("galdetra", "sasuke_mangekyo_sharingan");
    /**
     * Filled once by getCubes and never reset; after a failed load it holds whatever was parsed,
     * possibly nothing, so no cage is drawn.
     */
    private static java.util.List<CubeDef> cubes;

    public SusanooRibCageLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffers, int packedLight, AbstractClientPlayer player,
                       float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                       float netHeadYaw, float headPitch) {
        // Invisible players and players with no Susanoo sign are skipped; sasuke is not a switch
        // case, so the default texture is used.
        if (player.m_20145_() || !isSusanooActive(player)) return;
        renderCage(pose, buffers, player, "sasuke");
    }

    /**
     * Takes any living entity and style; unknown styles fall back to the default texture.
     */
    public static void renderCage(PoseStack pose, MultiBufferSource buffers, LivingEntity wearer, String style) {
        ResourceLocation texture = switch (style) {
            case "itachi" -> ITACHI_TEXTURE;
            case "madara" -> MADARA_TEXTURE;
            case "madara_eternal" -> BlackSusanooTextures.black(MADARA_TEXTURE);
            case "obito" -> OBITO_TEXTURE;
            case "shisui" -> SHISUI_TEXTURE;
            case "artificial" -> ARTIFICIAL_TEXTURE;
            case "eternal" -> ETERNAL_TEXTURE;
            case "izuna" -> IzunaSusanooTextures.gold(ETERNAL_TEXTURE);
            case "sarada" -> SaradaSusanooTextures.maroon(ETERNAL_TEXTURE);
            case "hikari" -> HikariSusanooTextures.red(ETERNAL_TEXTURE);
            case "ale" -> AleSusanooTextures.green(ETERNAL_TEXTURE);
            case "geo" -> GeoSusanooTextures.black(ETERNAL_TEXTURE);
            case "rin" -> PinkSusanooTextures.pink(ETERNAL_TEXTURE);
            default -> TEXTURE;
        };
        var palette = SusanooPalette.equipped(wearer);
        // A mixed palette replaces the style texture with the eternal one, and later splits the
        // vertex stream.
        if (palette.mixed()) texture = ETERNAL_TEXTURE;
        // An amplified rib cage effect is drawn by the skeletal renderer instead.
        if (wearer.m_21023_(GaldeTra.SUSANOO_RIB_CAGE_EFFECT.get())
                && wearer.m_21124_(GaldeTra.SUSANOO_RIB_CAGE_EFFECT.get()).m_19564_() > 0) {
            // Only amplifiers above 0 go here; amplifier 0 still uses the cube model below.
            SusanooSkeletalRenderer.render(pose, buffers, wearer, texture, style);
            return;
        }

        // The surface wrapper gets the pose matrix and a time value of tick count plus partial
        // tick.
        VertexConsumer consumer = SusanooSurfaceVertices.wrap(
                buffers.m_6299_(RenderType.m_110458_(texture)),
                pose.m_85850_().m_252922_(),
                wearer.f_19797_ + Minecraft.m_91087_().m_91296_());
        // Mixed palettes pass through both wrappers, this one outermost.
        if (palette.mixed()) consumer = new SplitSusanooVertices(consumer, pose.m_85850_().m_252922_(), palette);
        int overlay = LivingEntityRenderer.m_115338_(wearer, 0.0F);

        for (CubeDef cube : getCubes()) {
            pose.m_85836_();
            // Model units are sixteenths of a block and y is measured down from 24, so a pivot at
            // y 24 lands at 0.
            pose.m_252880_(cube.ox / 16.0F, (24.0F - cube.oy) / 16.0F, cube.oz / 16.0F);
            // Rotations apply about the pivot in z, y, x order, with z and x negated; zero angles
            // are skipped.
            if (cube.rz != 0.0F) pose.m_252781_(com.mojang.math.Axis.f_252403_.m_252977_(-cube.rz));
            if (cube.ry != 0.0F) pose.m_252781_(com.mojang.math.Axis.f_252436_.m_252977_(cube.ry));
            if (cube.rx != 0.0F) pose.m_252781_(com.mojang.math.Axis.f_252529_.m_252977_(-cube.rx));
            float x1 = (cube.x1 - cube.ox) / 16.0F;
            float x2 = (cube.x2 - cube.ox) / 16.0F;
            // Flipping y swaps the bounds: with oy 24 and a cube from 20 to 28, y1 is -0.25 and y2
            // 0.25.
            float y1 = (cube.oy - cube.y2) / 16.0F;
            float y2 = (cube.oy - cube.y1) / 16.0F;
            float z1 = (cube.z1 - cube.oz) / 16.0F;
            float z2 = (cube.z2 - cube.oz) / 16.0F;
            renderBox(pose.m_85850_(), consumer, overlay, x1, y1, z1, x2, y2, z2);
            pose.m_85849_();
        }
    }

    /**
     * Any one sign counts: the rib-cage effect, the rib-cage modifier on the armor attribute, or a
     * non-null susanoo_rib_cage ability.
     */
    private static boolean isSusanooActive(AbstractClientPlayer player) {
        if (player.m_21023_(GaldeTra.SUSANOO_RIB_CAGE_EFFECT.get())) return true;
        var armor = player.m_21051_(net.minecraft.world.entity.ai.attributes.Attributes.f_22284_);
        return armor != null && armor.m_22111_(SharinganEvents.RIB_CAGE_ARMOR_MODIFIER_ID) != null
                || SusanooPower.ability(player, "susanoo_rib_cage", true) != null;
    }

    /**
     * Six faces, each with its outward axis normal: -z, +z, -x, +x, -y, +y.
     */
    private static void renderBox(PoseStack.Pose pose, VertexConsumer consumer, int overlay, float x1, float y1, float z1, float x2, float y2, float z2) {
        quad(pose, consumer, overlay, x1, y1, z1, x2, y1, z1, x2, y2, z1, x1, y2, z1, 0.0F, 0.0F, -1.0F);
        quad(pose, consumer, overlay, x2, y1, z2, x1, y1, z2, x1, y2, z2, x2, y2, z2, 0.0F, 0.0F, 1.0F);
        quad(pose, consumer, overlay, x1, y1, z2, x1, y1, z1, x1, y2, z1, x1, y2, z2, -1.0F, 0.0F, 0.0F);
        quad(pose, consumer, overlay, x2, y1, z1, x2, y1, z2, x2, y2, z2, x2, y2, z1, 1.0F, 0.0F, 0.0F);
        quad(pose, consumer, overlay, x1, y1, z2, x2, y1, z2, x2, y1, z1, x1, y1, z1, 0.0F, -1.0F, 0.0F);
        quad(pose, consumer, overlay, x1, y2, z1, x2, y2, z1, x2, y2, z2, x1, y2, z2, 0.0F, 1.0F, 0.0F);
    }

    /**
     * Every face maps the whole texture, corners (0,0) to (1,1), rather than a per-face region.
     */
    private static void quad(PoseStack.Pose pose, VertexConsumer consumer, int overlay, float x1, float y1, float z1, float x2, float y2, float z2, float x3, float y3, float z3, float x4, float y4, float z4, float nx, float ny, float nz) {
        vertex(consumer, pose.m_252922_(), pose.m_252943_(), overlay, x1, y1, z1, 0.0F, 0.0F, nx, ny, nz);
        vertex(consumer, pose.m_252922_(), pose.m_252943_(), overlay, x2, y2, z2, 1.0F, 0.0F, nx, ny, nz);
        vertex(consumer, pose.m_252922_(), pose.m_252943_(), overlay, x3, y3, z3, 1.0F, 1.0F, nx, ny, nz);
        vertex(consumer, pose.m_252922_(), pose.m_252943_(), overlay, x4, y4, z4, 0.0F, 1.0F, nx, ny, nz);
    }

    private static void vertex(VertexConsumer consumer, org.joml.Matrix4f matrix, org.joml.Matrix3f normal, int overlay, float x, float y, float z, float u, float v, float nx, float ny, float nz) {
        // White with alpha 215 and a fixed light value, independent of the packedLight the layer
        // receives.
        consumer.m_252986_(matrix, x, y, z).m_6122_(255, 255, 255, 215).m_7421_(u, v).m_86008_(overlay).m_85969_(15728880).m_252939_(normal, nx, ny, nz).m_5752_();
    }

    private static java.util.List<CubeDef> getCubes() {
        if (cubes != null) return cubes;

        java.util.List<CubeDef> loaded = new java.util.ArrayList<>();
        // A missing resource or malformed JSON lands in the catch below.
        try (var reader = Minecraft.m_91087_().m_91098_().m_215593_(MODEL).m_215508_()) {
            var root = com.google.gson.JsonParser.parseReader(reader).getAsJsonObject();
            var modelElements = new java.util.HashSet<String>();
            // Only uuids reachable from the first outliner entry are kept; other elements are
            // skipped.
            collectChildren(root.getAsJsonArray("outliner").get(0), modelElements);
            for (var elementJson : root.getAsJsonArray("elements")) {
                var element = elementJson.getAsJsonObject();
                if (!modelElements.contains(element.get("uuid").getAsString())) continue;
                float[] from = vector(element.getAsJsonArray("from"));
                float[] to = vector(element.getAsJsonArray("to"));
                // Missing origin or rotation defaults to zeros: no pivot offset, no rotation.
                float[] origin = element.has("origin") ? vector(element.getAsJsonArray("origin")) : new float[]{0.0F, 0.0F, 0.0F};
                float[] rotation = element.has("rotation") ? vector(element.getAsJsonArray("rotation")) : new float[]{0.0F, 0.0F, 0.0F};
                loaded.add(new CubeDef(from[0], from[1], from[2], to[0], to[1], to[2],
                        origin[0], origin[1], origin[2], rotation[0], rotation[1], rotation[2]));
            }
        } catch (Exception exception) {
            LOGGER.error("Could not load Susanoo rib cage model", exception);
        }
        // Cached as an immutable copy so callers cannot change the shared list.
        cubes = java.util.List.copyOf(loaded);
        return cubes;
    }

    /**
     * Strings are element uuids, arrays are walked item by item, objects only through their
     * children; anything else is ignored.
     */
    private static void collectChildren(com.google.gson.JsonElement value, java.util.Set<String> uuids) {
        if (value.isJsonPrimitive()) {
            uuids.add(value.getAsString());
        } else if (value.isJsonArray()) {
            for (var child : value.getAsJsonArray()) collectChildren(child, uuids);
        } else if (value.isJsonObject() && value.getAsJsonObject().has("children")) {
            collectChildren(value.getAsJsonObject().get("children"), uuids);
        }
    }

    /**
     * Arrays shorter than three throw, which getCubes logs as a load failure.
     */
    private static float[] vector(com.google.gson.JsonArray values) {
        return new float[]{values.get(0).getAsFloat(), values.get(1).getAsFloat(), values.get(2).getAsFloat()};
    }

    /**
     * From/to corners, pivot origin and rotation angles, in model units as read from the file.
     */
    private record CubeDef(float x1, float y1, float z1,
                           float x2, float y2, float z2,
                           float ox, float oy, float oz,
                           float rx, float ry, float rz) {}
}
