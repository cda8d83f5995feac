/*
 * Draws Kokujin weapons as procedural geometry. The `render` method works out an animation time
 * and a 0–1 growth factor from the stack's stored formation time, places the pose for the display
 * context, and calls `mesh`. The `mesh` method draws the form's body through RaiWeaponMeshes and
 * then 14 drifting smoke wisps, each made of two `segment` cones. The `mesh` method is public and
 * takes a plain form index, so it can be called without an item stack.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.galdetra.Kokujin;
import com.galdetra.KokujinWeaponItem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Item renderer for Kokujin weapons. */
public final class KokujinWeaponRenderer {
    /** Extra scale applied on top of the vanilla item scales when held. */
    public static final float HELD_SCALE = 1.75f;

    private KokujinWeaponRenderer() {}

    public static void render(ItemStack stack, ItemDisplayContext context,
            PoseStack pose, MultiBufferSource buffers) {
        KokujinWeaponItem weapon = (KokujinWeaponItem) stack.m_41720_();
        Minecraft mc = Minecraft.m_91087_();
        // Time is the level's time value modulo 24000 plus the partial tick. For example, a time
        // of 24010 gives 10 plus the partial tick. Without a level, time is 0.
        float time = mc.f_91073_ == null ? 0f
                : mc.f_91073_.m_46467_() % 24000L + mc.m_91296_();
        float growth = 1f;
        if (mc.f_91073_ != null && stack.m_41782_()) {
            // The age is in ticks since the stored "KokujinFormed" long. It is clamped to 0–1 over
            // 16 ticks and then eased: age 4 gives 0.25, which eases to 0.15625, and age 8 gives
            // 0.5. Stacks that fail m_41782_ keep a growth of 1.
            float age = mc.f_91073_.m_46467_()
                    - stack.m_41783_().m_128454_("KokujinFormed")
                    + mc.m_91296_();
            growth = Math.max(0f, Math.min(1f, age / 16f));
            growth = growth * growth * (3f - 2f * growth); // smooth-step
        }
        // Only the four hand contexts count as held. Any other display context takes the downward
        // shift below.
        boolean held = context == ItemDisplayContext.FIRST_PERSON_LEFT_HAND
                || context == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                || context == ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                || context == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND;
        pose.m_85836_();
        pose.m_85837_(0.5, 0.5, 0.5); // center the geometry in the item's unit cube
        // Scaling comes after centering, so the mesh grows about the cube's center rather than its
        // corner.
        if (held) pose.m_85841_(HELD_SCALE, HELD_SCALE, HELD_SCALE);
        // Non-held displays shift the mesh down (and the scythe sideways).
        if (!held && weapon.form != Kokujin.Form.HAMMER) {
            // The hammer gets no shift. The scythe also moves −0.4 on x.
            pose.m_85837_(weapon.form == Kokujin.Form.SCYTHE ? -0.4 : 0.0, -0.8, 0.0);
        }
        mesh(pose, buffers.m_6299_(JutsuSurfaceRenderType.SURFACE),
                weapon.form.ordinal(), growth, time);
        pose.m_85849_();
    }

    /** Draws the weapon body plus its trailing smoke wisps. */
    public static void mesh(PoseStack pose, VertexConsumer vertices,
            int formId, float growth, float time) {
        // The formId argument is an ordinal, so an out-of-range value throws here.
        Kokujin.Form form = Kokujin.Form.values()[formId];
        // The per-form mesh index and handle offset are passed unchanged to renderShadow.
        int mesh = switch (form) {
            case DUAL_BLADES -> 0;
            case HAMMER -> 16;
            case SCYTHE -> 19;
            case DUAL_AXES -> 2;
        };
        double handle = switch (form) {
            case DUAL_BLADES -> -0.65;
            case HAMMER -> 12.35;
            case SCYTHE -> 0.0;
            case DUAL_AXES -> -0.175;
        };
        // The body is drawn first, with the same pose, consumer, growth and time that the wisps
        // use.
        RaiWeaponMeshes.renderShadow(mesh, pose, vertices, handle, 1f, growth, time);

        Matrix4f matrix = pose.m_85850_().m_252922_();
        // The wisp column's height scales with growth, so it rises from nothing while the weapon
        // forms.
        double height = (form == Kokujin.Form.HAMMER ? 2.875
                : form == Kokujin.Form.DUAL_AXES ? 1.45 : 2.1) * growth;
        for (int i = 0; i < 14; i++) {
            // Each wisp's phase loops from 0 to 1, and a 0.071 step per index staggers the wisps.
            // As the phase rises, a wisp spreads outward, sinks and fades. At age 0 the radius is
            // 0.09 and alpha is 55, and at age 0.5 they are 0.045 and 27.
            double age = (time * 0.025 + i * 0.071) % 1.0;
            // Wisp i sits at (i+0.5)/14 of the height, and each step of 2.4 radians spreads the
            // wisps around the axis.
            double u = (i + 0.5) / 14.0, angle = i * 2.4;
            Vec3 root = new Vec3(Math.sin(angle) * (0.12 + age * 0.22),
                    u * height - age * 0.2, Math.cos(angle) * (0.12 + age * 0.22));
            Vec3 tip = root.m_82520_(Math.sin(time * 0.1 + i) * 0.06, -0.08 - age * 0.18, 0.04);
            Vec3 midpoint = root.m_165921_(tip, 0.5);
            double radius = 0.09 * (1.0 - age);
            int alpha = (int)(55.0 * (1.0 - age));
            // Each wisp is two cones: root to midpoint widens from 0.35·radius to radius, and
            // midpoint to tip narrows to 0.001.
            segment(vertices, matrix, root, midpoint,
                    radius * 0.35, radius, 0x050207, alpha, false);
            segment(vertices, matrix, midpoint, tip,
                    radius, 0.001, 0x050207, alpha, false);
        }
    }

    private static void segment(VertexConsumer vertices, Matrix4f matrix, Vec3 from,
            Vec3 to, double radius, double tipRadius, int rgb, int alpha,
            boolean preserveFrame) {
        Vec3 axis = to.m_82546_(from).m_82541_();
        // When `from` equals `to`, the axis has near-zero length and the segment is skipped.
        if (axis.m_82556_() < 0.001) return;
        // The helper vector is picked so that it is never nearly parallel to the axis, which keeps
        // the cross product below non-zero.
        Vec3 helper = Math.abs(axis.f_82480_) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        // With preserveFrame set, fixed Z and Y vectors are used as the frame. Every call in this
        // file passes false.
        Vec3 firstAxis = preserveFrame ? new Vec3(0, 0, 1) : axis.m_82537_(helper).m_82541_();
        Vec3 secondAxis = preserveFrame ? new Vec3(0, 1, 0) : axis.m_82537_(firstAxis).m_82541_();
        // Draws eight sides of 45° each. Each quad joins two adjacent ring points at `from`
        // (scaled by radius) to the same two at `to` (scaled by tipRadius).
        for (int i = 0; i < 8; i++) {
            double first = i * Math.PI / 4.0, second = (i + 1) * Math.PI / 4.0;
            Vec3 r0 = firstAxis.m_82490_(Math.cos(first))
                    .m_82549_(secondAxis.m_82490_(Math.sin(first)));
            Vec3 r1 = firstAxis.m_82490_(Math.cos(second))
                    .m_82549_(secondAxis.m_82490_(Math.sin(second)));
            JutsuEffectRenderer.quad(vertices, matrix,
                    from.m_82549_(r0.m_82490_(radius)), to.m_82549_(r0.m_82490_(tipRadius)),
                    to.m_82549_(r1.m_82490_(tipRadius)), from.m_82549_(r1.m_82490_(radius)),
                    rgb, alpha);
        }
    }
}
