/*
 * Reads a JSON list of joints, each naming an earlier joint as its parent, and swaps the parsed
 * array in on every resource reload. A failed load leaves an empty array. Rendering walks the
 * joint tree depth-first, pushing and popping the pose stack so that children inherit their
 * parent's transform. Joints named as root, wrist or palm take the animator's Susanoo wing
 * rotation minus a rest pose, bend joints take a damped share of axis 3, and an unfold progress
 * folds the wings by extra angles. renderPlayer takes the player's avian animator, or an idle one,
 * together with the player's unfold value, while render uses the animator it is given at full
 * unfold.
 */
package com.galdetra.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;
import com.mojang.math.Axis;
import com.galdetra.wings.client.flight.Animator;
import com.galdetra.wings.client.flight.AnimatorAvian;
import com.galdetra.wings.client.flight.FlightViews;
import com.galdetra.wings.client.model.ModelWings;

import java.io.BufferedReader;
import java.io.Reader;
import java.io.StringReader;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Loads a 39-joint curse-mark wing mesh and drives it with the Susanoo wing rotations
 * of the avian animator.
 */
@Mod.EventBusSubscriber(modid = "galdetra", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class HeavenSealWingsModel extends ModelWings<AnimatorAvian> {
    /**
     * parent is -1 for a root and otherwise the index of an earlier joint. quads comes from
     * KuramaChakraArmsRenderer.parse on the joint's own JSON, and each vertex is read as x, y, z,
     * u, v.
     */
    public record Joint(
            String name,
            int parent,
            Vec3 offset,
            Vec3 rotation,
            float[][][] quads
    ) {}

    private static final ResourceLocation MODEL = new ResourceLocation(
            "galdetra", "meshes/heaven_seal_wings.json"
    );
    public static final ResourceLocation TEXTURE = new ResourceLocation(
            "galdetra",
            "textures/entity/heaven_seal/sasuke_wings.png"
    );
    private static final AnimatorAvian IDLE = new AnimatorAvian();
    /**
     * Rest angles indexed by axis 0-3 and subtracted from the animator's rotation, so a wing at
     * rest adds nothing beyond each joint's own rotation.
     */
    private static final float[] REST_Y = { -23.5F, 13.0F, 12.0F, 4.0F };
    private static final float[] REST_Z = { -16.0F, 29.0F, -28.0F, 18.3F };

    /**
     * The reload listener replaces the whole array reference. Each render reads the field once,
     * and an empty array draws nothing.
     */
    private static volatile Joint[] joints = new Joint[0];

    /**
     * Requiring every parent to lie below its own index keeps the hierarchy acyclic and puts
     * parents first. A parent of 3 at index 2 is rejected. Malformed JSON fails inside Gson
     * instead.
     */
    public static Joint[] parse(Reader reader) {
        JsonArray array = JsonParser.parseReader(reader).getAsJsonArray();
        Joint[] result = new Joint[array.size()];
        for (int i = 0; i < result.length; i++) {
            JsonObject object = array.get(i).getAsJsonObject();
            int parent = object.get("parent").getAsInt();
            if (parent < -1 || parent >= i) {
                throw new IllegalArgumentException("Invalid wing joint hierarchy");
            }
            JsonArray offset = object.getAsJsonArray("offset");
            JsonArray rotation = object.getAsJsonArray("rotation");
            result[i] = new Joint(
                    object.get("name").getAsString(), parent,
                    new Vec3(
                            offset.get(0).getAsDouble(),
                            offset.get(1).getAsDouble(),
                            offset.get(2).getAsDouble()
                    ),
                    new Vec3(
                            rotation.get(0).getAsDouble(),
                            rotation.get(1).getAsDouble(),
                            rotation.get(2).getAsDouble()
                    ),
                    KuramaChakraArmsRenderer.parse(
                            new StringReader(object.toString())
                    )
            );
        }
        // The count is checked only after every joint has parsed, so a well-formed file with the
        // wrong number of joints still fails.
        if (result.length != 39) {
            throw new IllegalArgumentException("Expected the complete 39-joint curse mark rig");
        }
        return result;
    }

    @SubscribeEvent
    public static void reloadHeavenSealWings(
            RegisterClientReloadListenersEvent event
    ) {
        event.registerReloadListener((ResourceManagerReloadListener) manager -> {
            try (BufferedReader reader = manager.m_215593_(MODEL).m_215508_()) {
                joints = parse(reader);
            } catch (Exception exception) {
                // Any exception empties the array, so a bad file stops the wings rendering instead
                // of leaving the old mesh.
                joints = new Joint[0];
                LogUtils.getLogger().error(
                        "Cannot load Sasuke curse mark wings", exception
                );
            }
        });
    }

    public static void renderPlayer(
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int packedLight,
            Player player,
            float partialTick
    ) {
        // A one-element array lets the lambda replace the animator. IDLE stays when there is no
        // flight view, no form, or an animator that is not avian.
        AnimatorAvian[] animator = { IDLE };
        FlightViews.get(player).ifPresent(flight -> flight.ifFormPresent(form -> {
            Animator candidate = form.getAnimator();
            if (candidate instanceof AnimatorAvian avian) {
                animator[0] = avian;
            }
        }));
        renderJoints(
                poseStack,
                bufferSource.m_6299_(RenderType.m_110458_(TEXTURE)),
                joints,
                animator[0],
                partialTick,
                HeavenSealAppearance.unfold(player, partialTick),
                packedLight,
                OverlayTexture.f_118083_
        );
    }

    @Override
    public void render(
            AnimatorAvian animator,
            float partialTick,
            PoseStack poseStack,
            VertexConsumer consumer,
            int packedLight,
            int packedOverlay,
            float red,
            float green,
            float blue,
            float alpha
    ) {
        // An unfold of 1.0 draws the wings fully open. The colour arguments are unused because
        // every vertex is emitted white.
        renderJoints(
                poseStack,
                consumer,
                joints,
                animator,
                partialTick,
                1.0F,
                packedLight,
                packedOverlay
        );
    }

    public static void renderJoints(
            PoseStack poseStack,
            VertexConsumer consumer,
            Joint[] source,
            AnimatorAvian animator,
            float partialTick,
            float visibleProgress,
            int packedLight,
            int packedOverlay
    ) {
        // Smoothstep easing, 3p² - 2p³: 0.5 stays 0.5 and 0.25 becomes 0.15625. Only root joints
        // start a walk, and their children are reached by recursion.
        float eased = visibleProgress * visibleProgress * (3.0F - 2.0F * visibleProgress);
        for (int i = 0; i < source.length; i++) {
            if (source[i].parent == -1) {
                renderJoint(
                        i,
                        poseStack,
                        consumer,
                        source,
                        animator,
                        partialTick,
                        eased,
                        packedLight,
                        packedOverlay
                );
            }
        }
    }

    private static void renderJoint(
            int index,
            PoseStack poseStack,
            VertexConsumer consumer,
            Joint[] source,
            AnimatorAvian animator,
            float partialTick,
            float unfold,
            int packedLight,
            int packedOverlay
    ) {
        Joint joint = source[index];
        // Pushed here and popped at the end, so this joint's transforms reach only its own
        // children and not its siblings.
        poseStack.m_85836_();
        poseStack.m_85837_(
                joint.offset.f_82479_,
                joint.offset.f_82480_,
                joint.offset.f_82481_
        );
        rotate(
                poseStack,
                joint.rotation.f_82479_,
                joint.rotation.f_82480_,
                joint.rotation.f_82481_
        );

        String name = joint.name;
        // Joints prefixed right_ are mirrored by negating their yaw and roll.
        float side = name.startsWith("right_") ? -1.0F : 1.0F;
        int axis = name.endsWith("wing_root") ? 0
                : name.endsWith("wing_wrist") ? 1
                : name.endsWith("wing_palm") ? 2 : -1;
        if (axis >= 0) {
            Vec3 rotation = animator.getSusanooWingRotation(axis, partialTick);
            // Only the root gets the extra yaw fold: 55 at unfold 0, shrinking linearly to 0 at
            // unfold 1.
            rotate(
                    poseStack,
                    rotation.f_82479_,
                    side * (
                            rotation.f_82480_ - REST_Y[axis]
                                    + (axis == 0 ? 55.0F * (1.0F - unfold) : 0.0F)
                    ),
                    side * (rotation.f_82481_ - REST_Z[axis])
            );
        } else if (name.endsWith("_bend")) {
            // Bend joints follow a damped share of the wingtip rotation.
            Vec3 rotation = animator.getSusanooWingRotation(3, partialTick);
            // Pitch takes 0.35 of the wingtip pitch minus up to 25 while folded. Yaw takes 0.2 of
            // the wingtip's offset from rest, and roll stays 0.
            rotate(
                    poseStack,
                    rotation.f_82479_ * 0.35D - 25.0F * (1.0F - unfold),
                    side * (rotation.f_82480_ - REST_Y[3]) * 0.2D,
                    0.0D
            );
        }

        for (float[][] vertices : joint.quads) {
            Vec3 a = new Vec3(vertices[0][0], vertices[0][1], vertices[0][2]);
            Vec3 b = new Vec3(vertices[1][0], vertices[1][1], vertices[1][2]);
            Vec3 c = new Vec3(vertices[2][0], vertices[2][1], vertices[2][2]);
            // The face normal is the normalised cross product (b - a) x (c - a) of the first three
            // vertices. Every quad therefore needs at least three vertices, and winding order sets
            // the normal's direction.
            Vec3 normal = b.m_82546_(a).m_82537_(c.m_82546_(a)).m_82541_();
            for (float[] vertex : vertices) {
                consumer.m_252986_(
                        poseStack.m_85850_().m_252922_(),
                        vertex[0], vertex[1], vertex[2]
                )
                        .m_6122_(255, 255, 255, 255)
                        .m_7421_(vertex[3], vertex[4])
                        .m_86008_(packedOverlay)
                        .m_85969_(packedLight)
                        .m_252939_(
                                poseStack.m_85850_().m_252943_(),
                                (float) normal.f_82479_,
                                (float) normal.f_82480_,
                                (float) normal.f_82481_
                        )
                        .m_5752_();
            }
        }
        // Children are searched only after this index, because parse guarantees parents come
        // first. Each child is drawn while this joint's pose is still pushed.
        for (int i = index + 1; i < source.length; i++) {
            if (source[i].parent == index) {
                renderJoint(
                        i,
                        poseStack,
                        consumer,
                        source,
                        animator,
                        partialTick,
                        unfold,
                        packedLight,
                        packedOverlay
                );
            }
        }
        poseStack.m_85849_();
    }

    /**
     * Applies roll, then yaw, then pitch to the pose. Changing this order changes the result
     * whenever more than one angle is nonzero.
     */
    private static void rotate(PoseStack poseStack, double pitch, double yaw, double roll) {
        poseStack.m_252781_(Axis.f_252403_.m_252977_((float) roll));
        poseStack.m_252781_(Axis.f_252436_.m_252977_((float) yaw));
        poseStack.m_252781_(Axis.f_252529_.m_252977_((float) pitch));
    }
}
