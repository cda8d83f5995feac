/*
 * Draws the in-flight look of an ExpandedJutsuProjectile by picking one of several geometry
 * routines from the projectile's technique. The render method pushes one pose, turns local +Z
 * toward the velocity, and chooses a render type and an RGB colour per technique. A third switch
 * then draws the shape through JutsuEffectRenderer, ProjectileMaterialMeshes, block models or the
 * local splinter, box and quad helpers. Every helper and branch that changes the pose pushes and
 * pops its own entry, and the outer entry is popped before the base renderer runs. Animation
 * everywhere is driven by tickCount plus the partial tick.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.galdetra.ExpandedJutsu;
import com.galdetra.ExpandedJutsuProjectile;
import com.galdetra.ProjectileVisualBounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class ExpandedJutsuRenderer extends EntityRenderer<ExpandedJutsuProjectile> {
    public ExpandedJutsuRenderer(EntityRendererProvider.Context context) { super(context); }
    /**
     * Shapes are drawn with vertex colours, so this only has to name a texture, and it returns the
     * block atlas location.
     */
    @Override public ResourceLocation m_5478_(ExpandedJutsuProjectile entity) { return TextureAtlas.f_118259_; }

    /**
     * Branches that rotate or scale without their own push/pop act on the outer pose entry pushed
     * next, and that entry is popped before the base render call.
     */
    @Override public void m_7392_(ExpandedJutsuProjectile entity, float yaw, float partial, PoseStack pose,
                                 MultiBufferSource buffers, int light) {
        pose.m_85836_();
        // Face the direction of travel.
        var v = entity.m_20184_();
        // Yaw about +Y from atan2(vx, vz). For a velocity of (1, 0, 0) this is atan2(1, 0) = π/2,
        // which turns local +Z onto +X.
        pose.m_252781_(Axis.f_252436_.m_252961_((float) Math.atan2(v.f_82479_, v.f_82481_)));
        // Pitch about +X from the vertical speed over the horizontal distance, negated. For
        // straight-up motion (0, 1, 0) this is -atan2(1, 0) = -π/2, which turns +Z onto +Y.
        // Because it is applied after yaw, it tilts the already-yawed axis.
        pose.m_252781_(Axis.f_252529_.m_252961_((float) -Math.atan2(v.f_82480_, v.m_165924_())));
        var j = entity.technique();
        // The fire dragon and lightning beast use the vanilla lightning render type, and two
        // others use the CHAKRA type. Every other technique draws into SURFACE, so a new enum
        // constant falls back to SURFACE unless it is listed here.
        RenderType type = switch (j) {
            case DRAGON_FLAME_SONG, LIGHTNING_BEAST -> RenderType.m_110502_();
            case PHOENIX_NAIL_CRIMSON, BLACK_PANTHER -> JutsuSurfaceRenderType.CHAKRA;
            default -> JutsuSurfaceRenderType.SURFACE;
        };
        VertexConsumer out = buffers.m_6299_(type);
        // Packed 0xRRGGBB with no alpha. For example, 0x38B6EE unpacks in the helpers to r=56,
        // g=182, b=238.
        int color = switch (j) {
            case FIVE_FEEDING_SHARKS, WATER_GUN, HEAVENLY_WEEPING, GREAT_SHARK_BULLET -> 0x38B6EE;
            case DRAGON_FLAME_SONG, PHOENIX_NAIL_CRIMSON -> 0xFF761B;
            case LIGHTNING_BEAST -> 0x91DFFF;
            case BLACK_PANTHER, SHADOW_SEWING -> 0x292137;
            case WOOD_CUTTING, EARTH_MAUSOLEUM_DUMPLING -> 0x91735A;
            default -> 0xE6FFF4;
        };
        switch (j) {
            case FIVE_FEEDING_SHARKS, GREAT_SHARK_BULLET -> {
                // The shark mesh is scaled uniformly by a per-entity factor before drawing, so its
                // size follows ProjectileVisualBounds rather than a constant.
                float sharkScale = ProjectileVisualBounds.sharkScale(entity);
                pose.m_85841_(sharkScale, sharkScale, sharkScale);
                JutsuEffectRenderer.shark(pose, out, color, entity.f_19797_ + partial);
            }
            case DRAGON_FLAME_SONG -> {
                JutsuEffectRenderer.creature(pose, out, color, 220, entity.f_19797_ + partial, true);
                JutsuEffectRenderer.trail(pose, out, 0xFFB544, 200, entity.f_19797_ + partial, 1.6F);
            }
            // Lightning beast and black panther share the same creature and trail calls and differ
            // only in the colour from the switch above.
            case LIGHTNING_BEAST, BLACK_PANTHER -> {
                JutsuEffectRenderer.creature(pose, out, color, 220, entity.f_19797_ + partial, false);
                JutsuEffectRenderer.trail(pose, out, 0xACDFFF, 210, entity.f_19797_ + partial, 1.4F);
            }
            // Rolls 8° about X per tick, then places two block models as terrain: a 2.4×2.2×2.2
            // one centred at the origin and a smaller 1.8×0.8×1.8 one lifted 0.9 up and shifted
            // 0.2 sideways.
            case EARTH_MAUSOLEUM_DUMPLING -> { pose.m_252781_(Axis.f_252529_.m_252977_((entity.f_19797_ + partial) * 8.0F)); terrainBlock(pose, buffers, Blocks.f_152496_, 0.0F, 0.0F, 2.4F, 2.2F, 2.2F, light); terrainBlock(pose, buffers, Blocks.f_50546_, 0.2F, 0.9F, 1.8F, 0.8F, 1.8F, light); }
            // The boolean picks the wood palette and fixed twist over the spinning dark variant.
            case WOOD_CUTTING, SHADOW_SEWING -> splinter(out, pose.m_85850_().m_252922_(), j == ExpandedJutsu.WOOD_CUTTING, entity.f_19797_ + partial);
            case WATER_GUN, HEAVENLY_WEEPING -> ProjectileMaterialMeshes.waterBullet(pose, out, 0.026F, 36.0F, entity.f_19797_ + partial);
            case PAPER_CHAKRAM -> {
                // Spins about the travel axis at 35° per tick, which is 700° per second at 20
                // ticks per second.
                pose.m_252781_(Axis.f_252403_.m_252977_((entity.f_19797_ + partial) * 35.0F));
                // Sixteen blades spaced 22.5° apart fill the full 360°. Each blade gets its own
                // push/pop so the per-blade turn does not pile onto the next one.
                for (int i = 0; i < 16; i++) {
                    pose.m_85836_(); pose.m_252781_(Axis.f_252403_.m_252977_(i * 22.5F));
                    Matrix4f matrix = pose.m_85850_().m_252922_();
                    int paperLight = 0xE6E1D4;
                    int paperDark = 0xFBF7EA;
                    Vec3 root = new Vec3(0.84, -0.16, 0.0);
                    Vec3 topRoot = new Vec3(0.84, 0.18, 0.0);
                    Vec3 tip = new Vec3(1.045, 0.16, 0.0);
                    Vec3 lowerTip = new Vec3(0.99, -0.15, 0.0);
                    Vec3 foldCrest = new Vec3(0.92, -0.05, 0.022);
                    // The two quads share the root–tip edge through foldCrest, which sits 0.022
                    // off the plane, so the blade reads as folded paper with a light and a dark
                    // face.
                    JutsuEffectRenderer.quad(out, matrix, root, foldCrest, tip, lowerTip, paperLight, 250);
                    JutsuEffectRenderer.quad(out, matrix, root, topRoot, tip, foldCrest, paperDark, 250);
                    pose.m_85849_();
                }
            }
            case WIND_CUTTER -> {
                // The non-uniform scale flattens both arcs to half height and stretches them 1.6×
                // sideways. A wide coloured arc is then overlaid by a thin white one.
                pose.m_85841_(1.6F, 0.5F, 1.0F);
                JutsuEffectRenderer.arc(out, pose.m_85850_().m_252922_(), 1.0, -1.4, 1.4, 0.08, color, 200);
                JutsuEffectRenderer.arc(out, pose.m_85850_().m_252922_(), 1.1, -1.5, 1.2, 0.018, 0xFFFFFF, 150);
            }
            case PHOENIX_NAIL_CRIMSON -> {
                // Spins at 55° per tick, and four arms sit 90° apart. Each arm is a grey 0.50-long
                // bar centred 0.23 out, capped by a coloured 0.30 head centred 0.40 out.
                pose.m_252781_(Axis.f_252403_.m_252977_((entity.f_19797_ + partial) * 55.0F));
                for (int i = 0; i < 4; i++) {
                    pose.m_85836_();
                    pose.m_252781_(Axis.f_252403_.m_252977_(i * 90));
                    box(pose, out, 0.23F, 0, 0, 0.50F, 0.12F, 0.035F, 0x544E48);
                    box(pose, out, 0.40F, 0, 0, 0.30F, 0.18F, 0.08F, color);
                    pose.m_85849_();
                }
            }
            // Any technique without a branch draws a single 0.25×0.25×0.5 box stretched along the
            // travel axis.
            default -> box(pose, out, 0, 0, 0, 0.25F, 0.25F, 0.5F, color);
        }
        pose.m_85849_();
        // The base renderer runs only after the pop, so it sees the caller's pose without the
        // heading rotation.
        super.m_7392_(entity, yaw, partial, pose, buffers, light);
    }

    /**
     * Draws the block's default state as a box centred on (x, y, 0) with size (sx, sy, sz).
     */
    private static void terrainBlock(PoseStack pose, MultiBufferSource buffers, Block block, float x, float y, float sx, float sy, float sz, int light) {
        pose.m_85836_();
        pose.m_252880_(x, y, 0.0F);
        pose.m_85841_(sx, sy, sz);
        // The block model fills the unit cube from 0 to 1, so shifting by -0.5 after scaling
        // centres it. With sx = 2.4 the block spans -1.2 to 1.2.
        pose.m_85837_(-0.5, -0.5, -0.5);
        Minecraft.m_91087_().m_91289_().m_110912_(block.m_49966_(), pose, buffers, light, OverlayTexture.f_118083_);
        pose.m_85849_();
    }

    /**
     * Builds a six-sided spike along Z in four stations: a tail point at -0.80, a full-radius ring
     * at -0.65, a ring at 0.66 of that radius turned 0.2 rad at 0.51, and a tip at 0.975.
     */
    private static void splinter(VertexConsumer out, Matrix4f matrix, boolean wood, float age) {
        // Wood uses a fixed 0.25 rad twist. The other variant turns 0.18 rad per tick, so it
        // visibly spins.
        double radius = wood ? 0.075 : 0.0275, twist = wood ? 0.25 : age * 0.18;
        Vec3 tip = new Vec3(0, 0, 0.975), tail = new Vec3(0, 0, -0.80);
        for (int i = 0; i < 6; i++) {
            // Each face spans π/3 (60°), and six faces close the ring.
            double a0 = twist + i * Math.PI / 3.0, a1 = a0 + Math.PI / 3.0;
            Vec3 r0 = new Vec3(radius * Math.cos(a0), radius * Math.sin(a0), -0.65);
            Vec3 r1 = new Vec3(radius * Math.cos(a1), radius * Math.sin(a1), -0.65);
            Vec3 m0 = new Vec3(radius * 0.66 * Math.cos(a0 + 0.2), radius * 0.66 * Math.sin(a0 + 0.2), 0.51);
            Vec3 m1 = new Vec3(radius * 0.66 * Math.cos(a1 + 0.2), radius * 0.66 * Math.sin(a1 + 0.2), 0.51);
            // The palette alternates by face parity so neighbouring faces differ in shade.
            int bark = wood ? (i % 2 == 0 ? 0x634835 : 0x896346) : (i % 2 == 0 ? 0x171526 : 0x352D48);
            int cut = wood ? (i % 2 == 0 ? 0xC59C6B : 0xAD7B4D) : 0x4E425F;
            // The first and last quads repeat a vertex, tail or tip, so they form the triangular
            // cone caps.
            JutsuEffectRenderer.quad(out, matrix, tail, r1, r0, tail, bark, 238);
            JutsuEffectRenderer.quad(out, matrix, r0, r1, m1, m0, bark, 249);
            JutsuEffectRenderer.quad(out, matrix, m0, m1, tip, tip, cut, 245);
        }
    }

    /**
     * Draws the six faces of a unit cube centred on the origin after translating to (x, y, z) and
     * scaling. Its own push/pop leaves the caller's pose unchanged.
     */
    private static void box(PoseStack pose, VertexConsumer out, float x, float y, float z, float sx, float sy, float sz, int color) {
        pose.m_85836_(); pose.m_252880_(x, y, z); pose.m_85841_(sx, sy, sz); Matrix4f m = pose.m_85850_().m_252922_();
        quad(out, m, -.5f, -.5f, .5f, .5f, -.5f, .5f, .5f, .5f, .5f, -.5f, .5f, .5f, color);
        quad(out, m, .5f, -.5f, -.5f, -.5f, -.5f, -.5f, -.5f, .5f, -.5f, .5f, .5f, -.5f, color);
        quad(out, m, -.5f, -.5f, -.5f, -.5f, -.5f, .5f, -.5f, .5f, .5f, -.5f, .5f, -.5f, color);
        quad(out, m, .5f, -.5f, .5f, .5f, -.5f, -.5f, .5f, .5f, -.5f, .5f, .5f, .5f, color);
        quad(out, m, -.5f, .5f, .5f, .5f, .5f, .5f, .5f, .5f, -.5f, -.5f, .5f, -.5f, color);
        quad(out, m, -.5f, -.5f, -.5f, .5f, -.5f, -.5f, .5f, -.5f, .5f, -.5f, -.5f, .5f, color);
        pose.m_85849_();
    }

    /**
     * Splits packed 0xRRGGBB into channels. For 0xFF761B, r=255, g=118, b=27. Every vertex gets
     * the fixed alpha 235.
     */
    private static void quad(VertexConsumer out, Matrix4f m, float ax, float ay, float az, float bx, float by, float bz, float cx, float cy, float cz, float dx, float dy, float dz, int color) {
        int r = color >> 16 & 255, g = color >> 8 & 255, b = color & 255;
        out.m_252986_(m, ax, ay, az).m_6122_(r, g, b, 235).m_5752_();
        out.m_252986_(m, bx, by, bz).m_6122_(r, g, b, 235).m_5752_();
        out.m_252986_(m, cx, cy, cz).m_6122_(r, g, b, 235).m_5752_();
        out.m_252986_(m, dx, dy, dz).m_6122_(r, g, b, 235).m_5752_();
    }
}
