/*
 * Draws CanonJutsuProjectileEntity projectiles, choosing geometry from getKind() and a few entity
 * flags. m_7392_ wraps its drawing in an m_85836_/m_85849_ pair on the pose and turns the pose to
 * follow the entity's velocity. It then walks an else-if chain in which the first match wins; the
 * last branch picks a render type and runs a second chain that ends in a fireball. Small shapes
 * are built by hand: box and renderFireArrow scale the pose and call renderCube, which emits six
 * faces through quad, four coloured vertices at a time. Other shapes come from helper renderers
 * such as JutsuEffectRenderer and ProjectileMaterialMeshes.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.galdetra.CanonJutsuProjectileEntity;
import com.galdetra.MomoshikiTechniques;
import com.galdetra.ProjectileVisualBounds;
import com.galdetra.GaldeTra;
import com.galdetra.UrashikiTechniques;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * One renderer serves every kind; adding a kind means adding a branch before the final else, or
 * the kind falls back to the fireball.
 */
public final class CanonJutsuProjectileRenderer extends EntityRenderer<CanonJutsuProjectileEntity> {
    /**
     * Taken from the context at construction and used only by the SHURIKEN_COPY branch.
     */
    private final ItemRenderer items;

    public CanonJutsuProjectileRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.items = context.m_174025_();
    }

    @Override
    public void m_7392_(
            CanonJutsuProjectileEntity entity,
            float yaw,
            float partialTick,
            PoseStack pose,
            MultiBufferSource buffers,
            int light) {
        // The kind-22 tether is drawn before the m_85836_ call below, so it uses the caller's pose
        // without this method's velocity rotations.
        if (entity.getKind() == 22) {
            UrashikiRenderer.tether(entity, pose, buffers, partialTick);
        }
        pose.m_85836_();
        Vec3 velocity = entity.m_20184_();
        // Kinds 26 and 27 draw a block state and return before the velocity rotations, so they
        // keep a fixed orientation.
        if (entity.getKind() == 26 || entity.getKind() == 27) {
            // Worked sizes: kind 26 gets w = 3, h = 3; kind 27 gets w = 1, h = 6.
            float h = entity.getKind() == 26 ? 3.0F : 6.0F;
            float w = entity.getKind() == 26 ? 3.0F : 1.0F;
            // The shift by half the size comes before the scale, so the block is centred on the
            // entity. For kind 27 that is a shift of (-0.5, -3, -0.5) and then a scale of (1, 6,
            // 1).
            pose.m_252880_(-w / 2.0F, -h / 2.0F, -w / 2.0F);
            pose.m_85841_(w, h, w);
            Minecraft.m_91087_().m_91289_().m_110912_(
                    Blocks.f_50080_.m_49966_(),
                    pose,
                    buffers,
                    light,
                    OverlayTexture.f_118083_
            );
            pose.m_85849_();
            return;
        }
        // The first rotation is the atan2 of two velocity components, so the model turns with the
        // direction of travel.
        pose.m_252781_(Axis.f_252436_.m_252961_((float) Math.atan2(velocity.f_82479_, velocity.f_82481_)));
        // Kind 15 skips the second, tilt rotation and so is turned only by the first.
        if (entity.getKind() != 15) {
            pose.m_252781_(Axis.f_252529_.m_252961_((float) -Math.atan2(velocity.f_82480_, velocity.m_165924_())));
        }
        if (entity.getKind() == CanonJutsuProjectileEntity.ENDER_GATE) {
            VertexConsumer out = buffers.m_6299_(JutsuSurfaceRenderType.CHAKRA);
            // Two spheres share one buffer: an outer one of radius 0.24 at alpha 0xAF and an inner
            // one of radius 0.13 at 0xFF.
            JutsuEffectRenderer.sphere(
                    out,
                    pose.m_85850_().m_252922_(),
                    Vec3.f_82478_,
                    0.24,
                    3664258,
                    0xAF
            );
            JutsuEffectRenderer.sphere(
                    out,
                    pose.m_85850_().m_252922_(),
                    Vec3.f_82478_,
                    0.13,
                    13369309,
                    0xFF
            );
        } else if (entity.getKind() == CanonJutsuProjectileEntity.WORLDSHAPED_BLOCK
                && entity.m_7846_().m_41720_() instanceof BlockItem block) {
            pose.m_85841_(0.65F, 0.65F, 0.65F);
            // The spin angle grows with age, 11 per tick including partialTick, so it stays smooth
            // between ticks.
            pose.m_252781_(Axis.f_252436_.m_252977_((entity.f_19797_ + partialTick) * 11F));
            JutsuEffectRenderer.shapedBlock(pose, buffers, block.m_40614_().m_49966_(), light);
        } else if (entity.getKind() == CanonJutsuProjectileEntity.WHITE_RAGE) {
            VertexConsumer out = buffers.m_6299_(JutsuSurfaceRenderType.CHAKRA);
            // The 0.44 scale also shrinks the sphere's offset below, so its z of 1.12 ends up
            // about 0.49 from the centre.
            pose.m_85841_(0.44F, 0.44F, 0.44F);
            JutsuEffectRenderer.creature(
                    pose,
                    out,
                    15323099,
                    0xCD,
                    entity.f_19797_ + partialTick,
                    true
            );
            JutsuEffectRenderer.sphere(
                    out,
                    pose.m_85850_().m_252922_(),
                    new Vec3(0, -0.16, 1.12),
                    0.25,
                    16774053,
                    0xFF
            );
        } else if (entity.getKind() == 25) {
            // A thin tube from z = -1.4 to z = 1.4, 2.8 long along the rotated travel direction,
            // with radius 0.07.
            JutsuEffectRenderer.tube(
                    buffers.m_6299_(JutsuSurfaceRenderType.SURFACE),
                    pose.m_85850_().m_252922_(),
                    new Vec3(0, 0, -1.4),
                    new Vec3(0, 0, 1.4),
                    0.07,
                    1250074,
                    0xFF
            );
        } else if (UrashikiTechniques.special(entity.getKind())) {
            UrashikiRenderer.projectile(entity, pose, buffers, partialTick);
        } else if (entity.getKind() == CanonJutsuProjectileEntity.TENSEIGAN_SILVER_WHEEL) {
            TenseiganEffectRenderer.silverWheel(
                    pose,
                    buffers.m_6299_(JutsuSurfaceRenderType.CHAKRA),
                    entity.f_19797_ + partialTick,
                    0xE1
            );
        } else if (MomoshikiTechniques.special(entity.getKind())) {
            MomoshikiProjectileMeshes.render(
                    pose, buffers, entity.getKind(),
                    entity.f_19797_ + partialTick
            );
        } else if (entity.getKind() == CanonJutsuProjectileEntity.KARMA_RELEASE) {
            JutsuEffectRenderer.sphere(
                    buffers.m_6299_(JutsuSurfaceRenderType.CHAKRA), pose.m_85850_().m_252922_(),
                    Vec3.f_82478_, 0.3, 12419565, 0xFF
            );
        } else if (entity.isFissionSpit()) {
            VertexConsumer out = buffers.m_6299_(JutsuSurfaceRenderType.SURFACE);
            ProjectileMaterialMeshes.tailedBeastBomb(
                    pose, out, 0.22F, entity.f_19797_ + partialTick);
        } else if (entity.getKind() == CanonJutsuProjectileEntity.SHURIKEN_COPY) {
            // Spins at 45 per tick before the item stack is drawn; m_19879_() is passed along with
            // the level to the item renderer.
            pose.m_252781_(Axis.f_252403_.m_252977_((entity.f_19797_ + partialTick) * 45F));
            items.m_269128_(GaldeTra.SHURIKEN.get().m_7968_(), ItemDisplayContext.GROUND, light,
                    OverlayTexture.f_118083_, pose, buffers, entity.m_9236_(), entity.m_19879_());
        } else {
            RenderType type;
            // The render type is chosen once from the numeric kind and shared by every sub-branch
            // below, so the type each named constant gets depends on its value.
            switch (entity.getKind()) {
                case 1, 2, 5, 7, 8, 10, 11, 12, 13 -> type = JutsuSurfaceRenderType.SURFACE;
                case 9 -> type = JutsuSurfaceRenderType.TWO_SIDED;
                default -> type = RenderType.m_110502_();
            }
            VertexConsumer out = buffers.m_6299_(type);
            if (entity.getKind() == CanonJutsuProjectileEntity.GIANT_TAILED_BEAST_BOMB) {
                ProjectileMaterialMeshes.tailedBeastBomb(
                        pose, out,
                        entity.isTenTailsColossal() ? 3.8F : entity.isTenTailsBarrage() ? 0.8F : 1.85F,
                        entity.f_19797_ + partialTick
                );
            } else if (entity.getKind() == CanonJutsuProjectileEntity.PHYSICAL_SENBON || entity.getKind() == CanonJutsuProjectileEntity.POISON_SENBON) {
                // A needle 0.035 wide and 0.9 long, centred on the origin. The poison kind adds a
                // slightly wider 0.15-long band centred at z = 0.4.
                box(pose, out, 0, 0, 0, 0.035F, 0.035F, 0.9F, 190, 200, 208);
                if (entity.getKind() == CanonJutsuProjectileEntity.POISON_SENBON) {
                    box(pose, out, 0, 0, 0.4F, 0.04F, 0.04F, 0.15F, 87, 160, 64);
                }
            } else if (entity.getKind() == CanonJutsuProjectileEntity.PUPPET_WATER_JET) {
                // The jet is shifted back 0.4 along z before the mesh is built.
                pose.m_85837_(0, 0, -0.4);
                ProjectileMaterialMeshes.waterBullet(
                        pose,
                        out,
                        0.11F,
                        9F,
                        entity.f_19797_ + partialTick
                );
            } else if (entity.getKind() == CanonJutsuProjectileEntity.WATER_SHARK) {
                JutsuEffectRenderer.shark(
                        pose,
                        out,
                        2333680,
                        entity.f_19797_ + partialTick
                );
            } else if (entity.getKind() == CanonJutsuProjectileEntity.CLAY_BIRD) {
                BakutonRenderer.bird(
                        pose,
                        out,
                        entity.f_19797_ + partialTick
                );
            } else if (entity.getKind() == CanonJutsuProjectileEntity.PAPER_SHURIKEN) {
                pose.m_252781_(Axis.f_252403_.m_252977_((entity.f_19797_ + partialTick) * 55F));
                // Each of the four blades gets its own m_85836_/m_85849_ pair, so the i * 90
                // rotations do not add up. Without it, the last blade would carry 0 + 90 + 180 +
                // 270.
                for (int i = 0; i < 4; i++) {
                    pose.m_85836_();
                    pose.m_252781_(Axis.f_252403_.m_252977_(i * 90));
                    quad(
                            out,
                            pose.m_85850_().m_252922_(),
                            0, 0, 0, 0.12F,
                            0.05F, 0, 0.42F,
                            0.34F, 0, 0, 0.16F,
                            0, 245, 245, 235, 255
                    );
                    pose.m_85849_();
                }
            } else if (entity.getKind() == CanonJutsuProjectileEntity.PRESSURE_BLAST) {
                // One age-based scale from ProjectileVisualBounds is applied to the sphere and
                // both arcs together, so they grow as a unit.
                float size = ProjectileVisualBounds.pressureScale(
                        entity.f_19797_ + partialTick
                );
                pose.m_85841_(size, size, size);
                JutsuEffectRenderer.sphere(
                        out,
                        pose.m_85850_().m_252922_(),
                        Vec3.f_82478_,
                        0.55,
                        13949913,
                        0x12
                );
                JutsuEffectRenderer.arc(
                        out, pose.m_85850_().m_252922_(),
                        0.56, 0.2, 2.6, 0.018, 15462893, 0x5A
                );
                JutsuEffectRenderer.arc(
                        out, pose.m_85850_().m_252922_(),
                        0.5, 3.4, 5.8, 0.01, 15462893, 0x2D
                );
            } else if (entity.getKind() == CanonJutsuProjectileEntity.LIGHTNING_SPEAR) {
                ProjectileMaterialMeshes.lightning(
                        pose,
                        out,
                        2.8F,
                        0.02F,
                        entity.m_19879_() * 71L + entity.f_19797_ / 2
                );
            } else if (entity.getKind() == CanonJutsuProjectileEntity.SENBON) {
                ProjectileMaterialMeshes.lightning(
                        pose,
                        out,
                        1.25F,
                        0.009F,
                        entity.m_19879_() * 31L + entity.f_19797_ / 2
                );
            } else if (entity.getKind() == CanonJutsuProjectileEntity.FIRE_ARROW) {
                renderFireArrow(pose, out);
            } else if (entity.getKind() == CanonJutsuProjectileEntity.WATER_FANG) {
                ProjectileMaterialMeshes.waterBullet(
                        pose,
                        out,
                        0.2F,
                        3.3F,
                        entity.f_19797_ + partialTick
                );
                ProjectileMaterialMeshes.waterDroplets(
                        pose,
                        out,
                        0.2F,
                        entity.f_19797_ + partialTick
                );
            } else {
                // The fallback for any kind not matched above.
                ProjectileMaterialMeshes.fireball(
                        pose, out, 0.58F,
                        entity.f_19797_ + partialTick
                );
            }
        }
        pose.m_85849_();
        super.m_7392_(entity, yaw, partialTick, pose, buffers, light);
    }

    /**
     * Draws an axis-aligned block centred at (x, y, z) with the given width, height and depth, at
     * a fixed alpha of 0xF0. It works by scaling renderCube's unit cube (radius 0.5); for example,
     * a width of 0.035 spans ±0.0175.
     */
    static void box(
            PoseStack pose,
            VertexConsumer out,
            float x,
            float y,
            float z,
            float width,
            float height,
            float depth,
            int red,
            int green,
            int blue
    ) {
        pose.m_85836_();
        pose.m_252880_(x, y, z);
        pose.m_85841_(width, height, depth);
        // The 0.5 radius makes the cube span exactly one unit before scaling, so the scale factors
        // equal the final dimensions.
        renderCube(out, pose.m_85850_().m_252922_(), 0.5F, red, green, blue, 0xF0);
        pose.m_85849_();
    }

    private static void renderFireArrow(PoseStack pose, VertexConsumer out) {
        pose.m_85836_();
        pose.m_85841_(0.09F, 0.09F, 0.95F);
        renderCube(out, pose.m_85850_().m_252922_(), 0.5F, 0xFF, 0x69, 0x0A, 0xF0);
        // There is no m_85836_ between the two scales, so this one stacks on the previous one: the
        // glow cube ends up 0.036 × 0.036 × 0.9595.
        pose.m_85841_(0.40F, 0.40F, 1.01F);
        renderCube(out, pose.m_85850_().m_252922_(), 0.5F, 0xFF, 0xF5, 0xB4, 0xFF);
        pose.m_85849_();

        // Taken after the m_85849_, so the arrowhead uses the unscaled pose.
        Matrix4f m = pose.m_85850_().m_252922_();
        float r = 0.16F;
        float base = 0.28F;
        float tip = 0.72F;
        // The four side faces of a pyramid from a square base at z = 0.28 (half-width 0.16) to a
        // point at z = 0.72. Each quad repeats the tip vertex to form a triangle, and the faces
        // alternate between two colours.
        quad(out, m, -r, -r, base, r, -r, base, 0, 0, tip, 0, 0, tip, 0xFF, 0xAA, 0x14, 0xFF);
        quad(out, m, r, -r, base, r, r, base, 0, 0, tip, 0, 0, tip, 0xFF, 0xCD, 0x41, 0xFF);
        quad(out, m, r, r, base, -r, r, base, 0, 0, tip, 0, 0, tip, 0xFF, 0xAA, 0x14, 0xFF);
        quad(out, m, -r, r, base, -r, -r, base, 0, 0, tip, 0, 0, tip, 0xFF, 0xCD, 0x41, 0xFF);
        // Two fins, rotated by 0 and by 90, each shifted to z = -0.36 and flattened to 0.025 thick
        // inside its own m_85836_/m_85849_ pair.
        for (int i = 0; i < 2; i++) {
            pose.m_85836_();
            pose.m_252781_(Axis.f_252403_.m_252977_(i * 90));
            pose.m_85837_(0, 0, -0.36);
            pose.m_85841_(0.34F, 0.025F, 0.25F);
            renderCube(out, pose.m_85850_().m_252922_(), 0.5F, 0xFF, 0x55, 0x05, 0xE6);
            pose.m_85849_();
        }
    }

    /**
     * Emits the six faces of a cube spanning -radius to radius on each axis through quad, all in
     * one colour and alpha.
     */
    private static void renderCube(
            VertexConsumer consumer,
            Matrix4f matrix,
            float radius,
            int red,
            int green,
            int blue,
            int alpha
    ) {
        quad(consumer, matrix, -radius, -radius, radius, radius, -radius, radius, radius, radius,
                radius, -radius, radius, radius, red, green, blue, alpha);
        quad(consumer, matrix, radius, -radius, -radius, -radius, -radius, -radius, -radius, radius,
                -radius, radius, radius, -radius, red, green, blue, alpha);
        quad(consumer, matrix, -radius, -radius, -radius, -radius, -radius, radius, -radius, radius,
                radius, -radius, radius, -radius, red, green, blue, alpha);
        quad(consumer, matrix, radius, -radius, radius, radius, -radius, -radius, radius, radius, -radius,
                radius, radius, radius, red, green, blue, alpha);
        quad(consumer, matrix, -radius, radius, radius, radius, radius, radius, radius, radius, -radius,
                -radius, radius, -radius, red, green, blue, alpha);
        quad(consumer, matrix, -radius, -radius, -radius, radius, -radius, -radius, radius, -radius,
                radius, -radius, -radius, radius, red, green, blue, alpha);
    }

    /**
     * Writes four vertices, each transformed by matrix, with the same colour. Callers that need a
     * triangle pass one point twice.
     */
    private static void quad(
            VertexConsumer consumer,
            Matrix4f matrix,
            float x1,
            float y1,
            float z1,
            float x2,
            float y2,
            float z2,
            float x3,
            float y3,
            float z3,
            float x4,
            float y4,
            float z4,
            int red,
            int green,
            int blue,
            int alpha
    ) {
        consumer.m_252986_(matrix, x1, y1, z1).m_6122_(red, green, blue, alpha).m_5752_();
        consumer.m_252986_(matrix, x2, y2, z2).m_6122_(red, green, blue, alpha).m_5752_();
        consumer.m_252986_(matrix, x3, y3, z3).m_6122_(red, green, blue, alpha).m_5752_();
        consumer.m_252986_(matrix, x4, y4, z4).m_6122_(red, green, blue, alpha).m_5752_();
    }

    @Override
    public ResourceLocation m_5478_(CanonJutsuProjectileEntity entity) {
        // Returns a fixed atlas constant for every entity; the drawing above goes through the
        // render types taken from the buffers.
        return TextureAtlas.f_118259_;
    }
}
