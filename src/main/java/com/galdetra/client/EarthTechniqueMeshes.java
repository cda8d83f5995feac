/*
 * Builds and streams client-side meshes for earth-style effects: a tumbling rock lump, a spike
 * that rises out of and sinks back into the ground, and thin mud or oil layers that follow the
 * terrain. Rock and spike faces are shaded by comparing each face normal with one fixed light
 * direction. The rock's vertices and triangles are computed once into static arrays and reused on
 * every draw. Every textured path writes through atlasConsumer, whose wrapper maps local 0..1
 * texture coordinates onto one atlas sprite. Because of that, vertex, spikeVertex and fluidVertex
 * all supply UVs in sprite-local space rather than atlas space.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.galdetra.JutsuVisuals;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class EarthTechniqueMeshes {
    private EarthTechniqueMeshes() {}

    private static final ResourceLocation STONE =
            new ResourceLocation("minecraft", "block/stone");

    /**
     * Computed once at class load; every index triple in FACES refers to an entry of POINTS, so
     * both arrays must change together.
     */
    private static final Vec3[] POINTS = points();
    private static final int[][] FACES = faces();
    /**
     * Fixed light direction shared by the rock and spike shading; only its dot product with a face
     * normal is used, and negative results are clamped to zero.
     */
    private static final Vec3 LIGHT = new Vec3(-0.4, 0.8, -0.45).m_82541_();

    // Hexagonal cross-sections of the spike: the base ring, the shoulder ring
    // and a single tip point.
    private static final Vec3[] SPIKE_BASE = {
        new Vec3(0.92, -0.14, 0.18), new Vec3(0.14, -0.14, 0.85),
        new Vec3(-0.77, -0.14, 0.49), new Vec3(-0.94, -0.14, -0.28),
        new Vec3(-0.14, -0.14, -0.90), new Vec3(0.76, -0.14, -0.58)
    };

    /**
     * Each column's shoulder sits at its own height, from 0.22 to 0.57, so the spike's wall bends
     * at a different height on each side; spikeMesh cuts extra slices at these heights so that no
     * wall quad spans a bend.
     */
    private static final Vec3[] SPIKE_SHOULDER = {
        new Vec3(0.71, 0.22, 0.13), new Vec3(0.24, 0.44, 0.49),
        new Vec3(-0.37, 0.57, 0.33), new Vec3(-0.58, 0.30, -0.13),
        new Vec3(-0.05, 0.38, -0.55), new Vec3(0.47, 0.52, -0.31)
    };

    private static final Vec3 SPIKE_TIP = new Vec3(0.0, 1.0, 0.0);

    /**
     * Renders a small tumbling stone lump.
     */
    public static void render(
            PoseStack pose,
            MultiBufferSource buffers,
            float size,
            float ticks
    ) {
        // The stone texture is looked up by location in the block atlas, and the lump is drawn
        // with a fixed light value rather than one sampled from the world.
        TextureAtlasSprite sprite = Minecraft.m_91087_()
                .m_91258_(TextureAtlas.f_118259_)
                .apply(STONE);
        render(pose, buffers, sprite, size, ticks, 15728880);
    }

    public static void render(
            PoseStack pose,
            MultiBufferSource buffers,
            BlockState material,
            float size,
            float ticks,
            int packedLight
    ) {
        // Unlike the stone overload, this one takes its sprite from the given block state and uses
        // the caller's light value.
        TextureAtlasSprite sprite = Minecraft.m_91087_()
                .m_91289_()
                .m_110907_()
                .m_110882_(material);
        render(pose, buffers, sprite, size, ticks, packedLight);
    }

    private static void render(
            PoseStack pose,
            MultiBufferSource buffers,
            TextureAtlasSprite sprite,
            float size,
            float ticks,
            int packedLight
    ) {
        pose.m_85836_();
        // Both angles grow linearly with ticks but at different rates about two axes, so the lump
        // tumbles instead of spinning evenly.
        pose.m_252781_(Axis.f_252403_.m_252977_(ticks * 8.0F));
        pose.m_252781_(Axis.f_252529_.m_252977_(ticks * 6.0F));
        mesh(pose, atlasConsumer(buffers, sprite), size, packedLight);
        pose.m_85849_();
    }

    /** Extends over the first 23% of progress, holds, then retracts over the last 30%. */
    static void renderSpike(
            PoseStack pose,
            MultiBufferSource buffers,
            BlockState material,
            Vec3 root,
            Vec3 tip,
            float length,
            float ticks,
            int packedLight
    ) {
        Vec3 offset = tip.m_82546_(root);
        // ticks is progress from 0 to 1, and visibility is the smaller of a rising ramp and a
        // falling ramp, capped at 1. For example, 0.1 gives min(0.435, 3.0) = 0.435, 0.5 gives 1,
        // and 0.8 gives min(3.48, 0.667) = 0.667. At 0 or at 1 and beyond it is at most 0, so
        // nothing is drawn.
        float visible = Math.min(1.0F, Math.min(ticks / 0.23F, (1.0F - ticks) / 0.3F));
        if (visible <= 0.0F || offset.m_82556_() < 1.0E-4) {
            return;
        }
        TextureAtlasSprite sprite = Minecraft.m_91087_()
                .m_91289_()
                .m_110907_()
                .m_110882_(material);
        pose.m_85836_();
        // The two rotations, atan2(x, z) about one axis and then an angle from atan2 with the
        // offset's y about another, turn the spike's local +Y toward the root-to-tip offset.
        pose.m_252781_(Axis.f_252436_.m_252961_((float) Math.atan2(offset.f_82479_, offset.f_82481_)));
        pose.m_252781_(Axis.f_252529_.m_252961_(
                (float) Math.atan2(offset.m_165924_(), offset.f_82480_)));
        // The `length` parameter becomes the spike's radius, while its height is the root-to-tip
        // distance capped at 12.
        spikeMesh(pose, atlasConsumer(buffers, sprite),
                length, Math.min(12.0, offset.m_82553_()), visible, packedLight);
        pose.m_85849_();
    }

    /**
     * Emits the spike as a bottom cap and stacked wall slices. Slices are cut at
     * every texture tile height and at every shoulder height; each ring runs from
     * the base to its shoulder vertex and from there to the tip.
     */
    public static void spikeMesh(
            PoseStack pose,
            VertexConsumer out,
            float radius,
            double length,
            float visible,
            int packedLight
    ) {
        if (visible <= 0.0F || length <= 0.0) {
            return;
        }
        pose.m_85836_();
        // The spike is shifted down by the hidden fraction of its height and the bottom cap is cut
        // at u0, so the cap stays at a world height of -0.14 × length. For example, with visible
        // 0.5, u0 is 0.36 and 0.36·length − 0.5·length = −0.14·length. The spike therefore rises
        // out of a fixed ground line rather than scaling up.
        pose.m_85837_(0.0, (visible - 1.0F) * length, 0.0);
        pose.m_85841_(radius, (float) length, radius);
        double u0 = 1.0F - visible + SPIKE_BASE[0].f_82480_;
        Vec3[] low = spikeRing(u0);
        Vec3 base = new Vec3(0.0, u0, 0.0);
        Vec3 bottom = new Vec3(0.0, -1.0, 0.0);
        for (int i = 0; i < low.length; i++) {
            Vec3 a = low[(i + 1) % low.length];
            // Each cap triangle is sent as four vertices with the last one repeated, which makes
            // it a degenerate quad. The cap uses the planar vertex helper with a fixed grey of
            // 195, and its downward normal makes u follow x and v follow z.
            vertex(pose, out, base, bottom, 1.0F, packedLight, 195);
            vertex(pose, out, low[i], bottom, 1.0F, packedLight, 195);
            vertex(pose, out, a, bottom, 1.0F, packedLight, 195);
            vertex(pose, out, a, bottom, 1.0F, packedLight, 195);
        }
        // Each pass emits one band of wall from u0 to u1 and then makes the top ring the next
        // bottom ring. The loop ends once u0 reaches 1, the tip height.
        while (u0 < 1.0 - 1.0E-6) {
            // texV is the index of the texture tile, counted along the spike's real length, that
            // the band starts in. The 1.0E-6 keeps a band that starts exactly on a tile boundary
            // from rounding down into the previous tile.
            int texV = Mth.m_14107_(u0 * length + 1.0E-6);
            // The band ends at the next tile boundary or at the nearest shoulder above u0,
            // whichever is lower. For length 3 starting at −0.14, the cuts fall at 0, 0.22, 0.30,
            // 0.333, 0.38 and so on. Each pass keeps u1 greater than u0, so the loop always
            // advances.
            double u1 = Math.min(1.0, (texV + 1) / length);
            for (Vec3 shoulder : SPIKE_SHOULDER) {
                if (shoulder.f_82480_ > u0 + 1.0E-6) {
                    u1 = Math.min(u1, shoulder.f_82480_);
                }
            }
            Vec3[] high = spikeRing(u1);
            for (int i = 0; i < low.length; i++) {
                int j = (i + 1) % low.length;
                // The face normal is the cross product of the upward edge and the edge along the
                // ring. It comes from this band's own ring points, so faces above and below a
                // shoulder get different normals.
                Vec3 normal = high[i].m_82546_(low[i])
                        .m_82537_(low[j].m_82546_(low[i]))
                        .m_82541_();
                // The grey runs from 201 for faces turned away from LIGHT up to 246 for faces
                // turned fully toward it.
                int warmth = (int) (255.0 * (0.79
                        + Math.max(0.0, normal.m_82526_(LIGHT)) * 0.18));
                // Each face takes its horizontal texture axis from the base edge of the same side:
                // z if that edge runs more along z than x, otherwise x. This keeps the texture
                // from smearing across the side.
                Vec3 side = SPIKE_BASE[j].m_82546_(SPIKE_BASE[i]);
                boolean xAxis = Math.abs(side.f_82481_) > Math.abs(side.f_82479_);
                spikeVertex(pose, out, low[i], normal, xAxis, length, texV,
                        packedLight, warmth);
                spikeVertex(pose, out, high[i], normal, xAxis, length, texV,
                        packedLight, warmth);
                spikeVertex(pose, out, high[j], normal, xAxis, length, texV,
                        packedLight, warmth);
                spikeVertex(pose, out, low[j], normal, xAxis, length, texV,
                        packedLight, warmth);
            }
            low = high;
            u0 = u1;
        }
        pose.m_85849_();
    }

    private static Vec3[] spikeRing(double y) {
        Vec3[] vertices = new Vec3[SPIKE_BASE.length];
        for (int i = 0; i < vertices.length; i++) {
            Vec3 shoulder = SPIKE_SHOULDER[i];
            // Below its shoulder a column's point moves between the base and the shoulder; at or
            // above it, the point moves between the shoulder and the shared tip. At y = 1 every
            // column therefore meets at the tip, and at the base height the interpolation factor
            // is 0.
            Vec3 lower = y < shoulder.f_82480_ ? SPIKE_BASE[i] : shoulder;
            Vec3 upper = y < shoulder.f_82480_ ? shoulder : SPIKE_TIP;
            vertices[i] = lower.m_165921_(upper,
                    (y - lower.f_82480_) / (upper.f_82480_ - lower.f_82480_));
        }
        return vertices;
    }

    private static void spikeVertex(
            PoseStack pose,
            VertexConsumer out,
            Vec3 point,
            Vec3 normal,
            boolean xAxis,
            double length,
            int texV,
            int packedLight,
            int warmth
    ) {
        // Unit-space coordinates lie within about ±0.94, so u stays roughly between 0.05 and 0.95
        // of the sprite.
        float u = (float) (0.5 + 0.48 * (xAxis ? point.f_82481_ : point.f_82479_));
        // v is the position inside the current tile, measured along the real length, and flipped.
        // It is clamped just inside 0..1 so a band edge on a tile boundary does not sample the
        // neighbouring sprite.
        float v = (float) Mth.m_14008_(
                1.0 - (point.f_82480_ * length - texV), 0.001, 0.999);
        out.m_252986_(pose.m_85850_().m_252922_(),
                        (float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_)
                .m_6122_(warmth, warmth, warmth, 255)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(packedLight)
                .m_252939_(pose.m_85850_().m_252943_(),
                        (float) normal.f_82479_, (float) normal.f_82480_, (float) normal.f_82481_)
                .m_5752_();
    }

    public static void mesh(
            PoseStack pose,
            VertexConsumer out,
            float size,
            int packedLight
    ) {
        // A size that is NaN, infinite, zero or negative draws nothing.
        if (!Float.isFinite(size) || size <= 0.0F) {
            return;
        }
        // Positions are scaled by the size, capped at 24, but UVs come from the unscaled points.
        // The texture therefore stretches with the rock and does not tile.
        float metersPerTexture = Math.min(24.0F, size);
        for (int n = 0; n < FACES.length; n++) {
            Vec3 a = POINTS[FACES[n][0]];
            Vec3 b = POINTS[FACES[n][1]];
            Vec3 c = POINTS[FACES[n][2]];
            // Triangles with a near-zero cross product have no usable normal and are skipped.
            Vec3 normal = b.m_82546_(a).m_82537_(c.m_82546_(a));
            double length = normal.m_82553_();
            if (length < 1.0E-10) {
                continue;
            }
            normal = normal.m_82490_(1.0 / length);
            // The rock is roughly star-shaped around the origin, so a face whose normal points
            // against a + b + c (three times its centroid) is wound inward. Swapping b and c and
            // flipping the normal makes it face outward.
            if (normal.m_82526_(a.m_82549_(b).m_82549_(c)) < 0.0) {
                Vec3 swap = b;
                b = c;
                c = swap;
                normal = normal.m_82490_(-1.0);
            }
            // The rock uses a narrower and brighter shading range than the spike, from 209 to 249.
            int warmth = (int) (255.0 * (0.82
                    + Math.max(0.0, normal.m_82526_(LIGHT)) * 0.16));
            vertex(pose, out, a, normal, metersPerTexture, packedLight, warmth);
            vertex(pose, out, b, normal, metersPerTexture, packedLight, warmth);
            vertex(pose, out, c, normal, metersPerTexture, packedLight, warmth);
            vertex(pose, out, c, normal, metersPerTexture, packedLight, warmth);
        }
    }

    private static void vertex(
            PoseStack pose,
            VertexConsumer out,
            Vec3 point,
            Vec3 normal,
            float metersPerTexture,
            int packedLight,
            int warmth
    ) {
        double absX = Math.abs(normal.f_82479_);
        double absY = Math.abs(normal.f_82480_);
        double absZ = Math.abs(normal.f_82481_);
        // Planar projection chosen by the dominant normal axis: a mostly vertical normal maps (x,
        // z), a mostly x-facing normal maps (z, y), and otherwise the mapping is (x, y).
        // Coordinates within ±1 land between 0.04 and 0.96.
        float u = (float) ((absY >= absX && absY >= absZ ? point.f_82479_
                : absX >= absZ ? point.f_82481_ : point.f_82479_) * 0.46 + 0.5);
        float v = (float) ((absY >= absX && absY >= absZ ? point.f_82481_
                : point.f_82480_) * 0.46 + 0.5);
        out.m_252986_(pose.m_85850_().m_252922_(),
                        (float) point.f_82479_ * metersPerTexture,
                        (float) point.f_82480_ * metersPerTexture,
                        (float) point.f_82481_ * metersPerTexture)
                .m_6122_(warmth, warmth, warmth, 255)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(packedLight)
                .m_252939_(pose.m_85850_().m_252943_(),
                        (float) normal.f_82479_, (float) normal.f_82480_, (float) normal.f_82481_)
                .m_5752_();
    }

    /** A fixed asymmetric rock with 26 welded vertices and 48 triangles. */
    private static Vec3[] points() {
        // Index 0 is the top apex, indices 1 to 24 are three rings of eight points (ring r, point
        // p at 1 + 8r + p), and index 25 is the bottom apex.
        Vec3[] result = new Vec3[26];
        result[0] = new Vec3(0.08, 0.94, 0.025);
        double[] levels = {0.58, 0.015, -0.59};
        double[] widths = {0.65, 1.0, 0.66};
        for (int ring = 0; ring < 3; ring++) {
            for (int point = 0; point < 8; point++) {
                // Points are 45° apart, and the top and bottom rings are turned by −0.085 and
                // +0.085 radians so that ring edges don't line up vertically.
                double angle = point * Math.PI / 4.0 + (ring - 1) * 0.085;
                // Sine terms with unrelated frequencies make each point's radius vary by up to
                // 6.5% and its height by up to 0.045. Together with the 0.94 and 0.83 factors on x
                // and z, the rock ends up lumpy and oval.
                double radius = widths[ring]
                        * (1.0 + Math.sin(point * 2.37 + ring * 1.7) * 0.065);
                result[1 + ring * 8 + point] = new Vec3(
                        Math.cos(angle) * radius * 0.94,
                        levels[ring] + Math.sin(point * 1.9 + ring * 2.1) * 0.045,
                        Math.sin(angle) * radius * 0.83
                );
            }
        }
        result[25] = new Vec3(-0.075, -0.91, -0.04);
        return result;
    }

    private static int[][] faces() {
        // Each of the 8 sectors adds 6 triangles: one top-fan triangle, two triangles for each of
        // the two bands between rings, and one bottom-fan triangle, giving 48 in total.
        int[][] result = new int[48][3];
        int n = 0;
        for (int i = 0; i < 8; i++) {
            int next = (i + 1) % 8;
            result[n++] = new int[] {0, 1 + i, 1 + next};
            for (int ring = 0; ring < 2; ring++) {
                int upper = 1 + ring * 8;
                int lower = upper + 8;
                result[n++] = new int[] {upper + i, lower + i, lower + next};
                result[n++] = new int[] {upper + i, lower + next, upper + next};
            }
            // The bottom fan links to the lowest ring, which starts at index 17. Winding here does
            // not matter, because mesh reorients every face outward.
            result[n++] = new int[] {25, 17 + next, 17 + i};
        }
        return result;
    }

    /** Whether the shape is drawn as a liquid layer on the ground. */
    public static boolean isGroundFluid(JutsuVisuals.Shape shape) {
        return shape == JutsuVisuals.Shape.MUD_POOL
                || shape == JutsuVisuals.Shape.MUD_FLOW
                || shape == JutsuVisuals.Shape.OIL_SLICK;
    }

    /**
     * Draws the fluid over every block column within the radius, each resting on
     * the collision surface near the effect's height. A mud pool whose centre
     * column has no such surface lies flat at the effect's height instead.
     */
    static void groundFluid(
            PoseStack pose,
            MultiBufferSource buffers,
            ClientLevel level,
            JutsuVisuals.Effect effect,
            float ticks
    ) {
        Vec3 origin = effect.from();
        // Both this method and groundFluidTile cap the radius at 5, so the columns visited and the
        // edge shape agree.
        float radius = Math.min(5.0F, effect.size());
        // Oil slicks take their texture from one block and both mud shapes from another; only the
        // block's sprite is used, tinted per vertex later.
        Block fluid = effect.shape() == JutsuVisuals.Shape.OIL_SLICK
                ? Blocks.f_50472_ : Blocks.f_220864_;
        TextureAtlasSprite still = Minecraft.m_91087_().m_91289_()
                .m_110907_().m_110882_(fluid.m_49966_());
        VertexConsumer out = atlasConsumer(buffers, still);

        int firstX = Mth.m_14107_(origin.f_82479_ - radius);
        int lastX = Mth.m_14107_(origin.f_82479_ + radius);
        int mudCenterY = Mth.m_14107_(origin.f_82480_ + 0.6);
        BlockPos.MutableBlockPos cell = new BlockPos.MutableBlockPos();
        // Non-pool shapes always follow the terrain. A mud pool follows it only if its centre
        // column finds a surface near the effect height; otherwise every column is drawn flat at
        // that height and none are skipped.
        boolean grounded = effect.shape() != JutsuVisuals.Shape.MUD_POOL
                || Double.isFinite(surfaceHeight(level, cell,
                Mth.m_14107_(origin.f_82479_), mudCenterY,
                Mth.m_14107_(origin.f_82481_), origin.f_82480_));
        for (int bx = firstX; bx <= lastX; bx++) {
            // The column range covers every block the radius square touches. For example, x = 10.3
            // with radius 2 visits columns 8 through 12; tiles outside the round edge are clipped
            // away later.
            for (int bz = Mth.m_14107_(origin.f_82481_ - radius); bz <= Mth.m_14107_(origin.f_82481_ + radius); bz++) {
                double surfaceY = grounded
                        ? surfaceHeight(level, cell, bx, mudCenterY, bz, origin.f_82480_)
                        : origin.f_82480_;
                // Columns with no surface near the effect height are skipped, which leaves gaps at
                // drops and walls.
                if (!Double.isFinite(surfaceY)) {
                    continue;
                }
                // Light is sampled in the block just above the surface, where surfaceY + 0.1
                // rounds down into. The shared mutable position is reset here because
                // surfaceHeight has just moved it.
                int light = LevelRenderer.m_109541_(
                        level, cell.m_122178_(bx, Mth.m_14107_(surfaceY + 0.1), bz));
                // Tile coordinates are passed relative to the effect origin, so the pose is
                // expected to be centred on that origin.
                groundFluidTile(pose, out, effect, bx - origin.f_82479_,
                        bz - origin.f_82481_, surfaceY - origin.f_82480_, ticks, light);
            }
        }
    }

    /**
     * Renders one block column in sub-cells, clipped to the irregular round
     * edge of the fluid.
     */
    public static void groundFluidTile(
            PoseStack pose,
            VertexConsumer out,
            JutsuVisuals.Effect effect,
            double blockX,
            double blockZ,
            double base,
            float ticks,
            int light
    ) {
        float radius = Math.min(5.0F, effect.size());
        Vec3[] grid = new Vec3[4];
        Vec3[] polygon = new Vec3[8];
        // Sub-cell size depends on the radius: a pool smaller than 1 splits each block into 16
        // cells, one smaller than 4 into 4 cells, and larger pools use whole blocks. Small pools
        // therefore still get a round outline.
        double cell = radius < 1.0F ? 0.25 : radius < 4.0F ? 0.5 : 1.0;
        for (double dx = 0.0; dx < 1.0; dx += cell) {
            for (double dz = 0.0; dz < 1.0; dz += cell) {
                double x = blockX + dx;
                double z = blockZ + dz;
                // The corners are listed in order around the cell, so consecutive entries share an
                // edge and the clipping below walks the outline.
                grid[0] = fluidCorner(x, z, radius);
                grid[1] = fluidCorner(x, z + cell, radius);
                grid[2] = fluidCorner(x + cell, z + cell, radius);
                grid[3] = fluidCorner(x + cell, z, radius);
                int points = 0;
                for (int i = 0; i < 4; i++) {
                    Vec3 from = grid[i];
                    Vec3 to = grid[(i + 1) % 4];
                    // Clips the cell against the pool edge. Corners on or inside the edge are
                    // kept, and each edge that crosses the boundary adds the point where the
                    // inside value reaches zero. For example, values 0.3 and −0.1 give a factor of
                    // 0.75.
                    if (from.f_82480_ >= 0.0) {
                        polygon[points++] = from;
                    }
                    if ((from.f_82480_ >= 0.0) != (to.f_82480_ >= 0.0)) {
                        polygon[points++] = from.m_165921_(to,
                                from.f_82480_ / (from.f_82480_ - to.f_82480_));
                    }
                }
                // A full cell, or a clip that leaves four points, is sent as one quad.
                if (points == 4) {
                    for (int i = 0; i < 4; i++) {
                        fluidVertex(pose, out, effect, polygon[i],
                                blockX, blockZ, base, radius, ticks, light);
                    }
                    continue;
                }
                // Any other polygon is fanned from its first point into triangles, each sent as a
                // quad with its last vertex repeated. Fewer than three points emit nothing.
                for (int i = 1; i + 1 < points; i++) {
                    fluidVertex(pose, out, effect, polygon[0],
                            blockX, blockZ, base, radius, ticks, light);
                    fluidVertex(pose, out, effect, polygon[i],
                            blockX, blockZ, base, radius, ticks, light);
                    fluidVertex(pose, out, effect, polygon[i + 1],
                            blockX, blockZ, base, radius, ticks, light);
                    fluidVertex(pose, out, effect, polygon[i + 1],
                            blockX, blockZ, base, radius, ticks, light);
                }
            }
        }
    }

    /** Corner whose y tells how far it lies inside the slightly irregular edge; negative outside. */
    private static Vec3 fluidCorner(double x, double z, float radius) {
        // The edge radius wobbles between about 0.9 and 1.0 times the radius, depending on
        // position.
        double boundary = radius * (0.95
                + 0.035 * Math.sin(x * 2.0 + z)
                + 0.015 * Math.cos(z * 3.0 - x));
        // y is boundary² − x² − z², which is positive inside the edge and negative outside. Only
        // its sign and the interpolation use it; the point's height is set later by fluidVertex.
        return new Vec3(x, boundary * boundary - x * x - z * z, z);
    }

    /**
     * Returns the top of the first collision shape, scanning three blocks down
     * from startY, that lies within 0.8 of targetY, or NaN if there is none.
     */
    private static double surfaceHeight(
            ClientLevel level,
            BlockPos.MutableBlockPos cell,
            int bx,
            int startY,
            int bz,
            double targetY
    ) {
        // Checks startY and the two blocks below it, from the top down, so the highest matching
        // surface wins.
        for (int y = startY; y >= startY - 2; y--) {
            cell.m_122178_(bx, y, bz);
            BlockState state = level.m_8055_(cell);
            VoxelShape shape = state.m_60812_(level, cell);
            if (shape.m_83281_()) {
                continue;
            }
            // top is the block's y plus the shape's highest point. For example, a full block at 64
            // gives 65, which matches a target of 64.4 because the difference is 0.6.
            double top = y + shape.m_83297_(Direction.Axis.Y);
            if (Math.abs(top - targetY) <= 0.8) {
                return top;
            }
        }
        return Double.NaN;
    }

    private static void fluidVertex(
            PoseStack pose,
            VertexConsumer out,
            JutsuVisuals.Effect effect,
            Vec3 corner,
            double blockX,
            double blockZ,
            double base,
            float radius,
            float ticks,
            int light
    ) {
        double x = corner.f_82479_;
        double z = corner.f_82481_;
        boolean foam = effect.shape() == JutsuVisuals.Shape.MUD_FLOW;
        // bank falls from 1 at the centre to 0 at the radius and is clamped there, so the layer
        // thins toward its edge.
        double bank = Math.max(0.0, 1.0 - (x * x + z * z) / (radius * radius));
        double phase;
        if (foam) {
            // Mud flow waves travel along the effect direction. Other shapes use rings whose phase
            // moves outward from the centre as ticks increase.
            phase = (x * effect.direction().f_82479_ + z * effect.direction().f_82481_)
                    * 3.6 - ticks * 0.32;
        } else {
            phase = Math.sqrt(x * x + z * z) * 4.0 - ticks * 0.13;
        }
        // The inner sine warps the phase by position, so the crests aren't perfectly straight or
        // round.
        double wave = 0.5 + 0.5 * Math.cos(phase + 0.45 * Math.sin(x * 2.3 + z));
        // Above the base offset of 0.025, a flow rises up to 0.37 and a pool up to 0.095, both
        // scaled by bank.
        double height = 0.025 + bank
                * (foam ? 0.11 + 0.26 * wave * wave : 0.035 + 0.06 * wave);
        // The mud colour is a warm grey from 211 to 246, with green and blue lowered slightly to
        // tint it toward sand.
        int sand = (int) (211.0 + wave * 35.0);
        int red = sand;
        int green = sand - 6;
        int blue = sand - 11;
        // Oil stays almost flat, between 0.018 and 0.030. Its colour is the effect tint at 76%
        // plus a sheen based on wave⁶, which stays near zero except close to crests. For example,
        // wave 0.9 gives 0.53.
        if (effect.shape() == JutsuVisuals.Shape.OIL_SLICK) {
            height = 0.018 + bank * 0.012;
            double opticalPhase = Math.pow(wave, 6.0);
            int tint = effect.color();
            red = (int) (((tint >> 16) & 255) * 0.76 + 17.0 * opticalPhase);
            green = (int) (((tint >> 8) & 255) * 0.76 + 20.0 * opticalPhase);
            blue = (int) ((tint & 255) * 0.76 + 24.0 * opticalPhase);
        }
        out.m_252986_(pose.m_85850_().m_252922_(), (float) x, (float) (base + height), (float) z)
                .m_6122_(red, green, blue, 255)
                .m_7421_((float) Mth.m_14008_(x - blockX, 0.0, 1.0),
                        (float) Mth.m_14008_(z - blockZ, 0.0, 1.0))
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(light)
                .m_252939_(pose.m_85850_().m_252943_(), 0.0F, 1.0F, 0.0F)
                .m_5752_();
    }

    private static VertexConsumer atlasConsumer(
            MultiBufferSource buffers,
            TextureAtlasSprite sprite
    ) {
        // All geometry goes into the buffer for the block atlas's render type, because every
        // sprite used here lives in that atlas.
        return new AtlasConsumer(
                buffers.m_6299_(RenderType.m_110446_(TextureAtlas.f_118259_)), sprite);
    }

    /**
     * Forwards every vertex call to the wrapped consumer unchanged except the float UV call. It
     * returns itself from the chained calls so that later calls also pass through the wrapper.
     */
    private static final class AtlasConsumer implements VertexConsumer {
        private final VertexConsumer out;
        private final TextureAtlasSprite sprite;

        private AtlasConsumer(
                VertexConsumer out,
                TextureAtlasSprite sprite
        ) {
            this.out = out;
            this.sprite = sprite;
        }

        @Override
        public VertexConsumer m_5483_(
                double x,
                double y,
                double z
        ) {
            out.m_5483_(x, y, z);
            return this;
        }

        @Override
        public VertexConsumer m_6122_(
                int r,
                int g,
                int b,
                int a
        ) {
            out.m_6122_(r, g, b, a);
            return this;
        }

        @Override
        public VertexConsumer m_7421_(
                float u,
                float v
        ) {
            // Local 0..1 coordinates are multiplied by 16 before being handed to the sprite's two
            // coordinate lookups, which turns them into coordinates within the sprite's region of
            // the atlas.
            out.m_7421_(sprite.m_118367_(u * 16.0F), sprite.m_118393_(v * 16.0F));
            return this;
        }

        @Override
        public VertexConsumer m_7122_(
                int u,
                int v
        ) {
            out.m_7122_(u, v);
            return this;
        }

        @Override
        public VertexConsumer m_7120_(
                int u,
                int v
        ) {
            out.m_7120_(u, v);
            return this;
        }

        @Override
        public VertexConsumer m_5601_(
                float x,
                float y,
                float z
        ) {
            out.m_5601_(x, y, z);
            return this;
        }

        @Override
        public void m_5752_() {
            out.m_5752_();
        }

        @Override
        public void m_7404_(
                int r,
                int g,
                int b,
                int a
        ) {
            out.m_7404_(r, g, b, a);
        }

        @Override
        public void m_141991_() {
            out.m_141991_();
        }
    }
}
