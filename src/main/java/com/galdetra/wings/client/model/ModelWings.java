/*
 * Base for wing models that are posed from an animator instead of through the inherited model draw
 * call. Subclasses implement render with the animator and partial ticks, and can use setAngles to
 * pose a mirrored left and right part.
 */
package com.galdetra.wings.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.galdetra.wings.client.flight.Animator;
import com.galdetra.wings.util.Mth;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.Vec3;

public abstract class ModelWings<A extends Animator> extends Model {

    public ModelWings() {
        super(RenderType::m_110452_);
    }

    /**
     * Does nothing; wings are drawn through
     * {@link #render(Animator, float, PoseStack, VertexConsumer, int, int, float, float, float, float)}.
     */
    @Deprecated
    @Override
    public void m_7695_(PoseStack matrixStack, VertexConsumer buffer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
    }

    /**
     * Implementations read the animator's pose for this partial tick, apply it to their parts,
     * then draw.
     */
    public abstract void render(A animator, float partialTicks, PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha);

    /**
     * Both parts share the converted x angle, while y and z go to the left part and their negation
     * to the right. For example, a y of 20 gives the right part the negative of the left part's
     * value.
     */
    static void setAngles(ModelPart left, ModelPart right, Vec3 angles) {
        right.f_104203_ = left.f_104203_ = Mth.toRadians((float) angles.f_82479_);
        right.f_104204_ = -(left.f_104204_ = Mth.toRadians((float) angles.f_82480_));
        right.f_104205_ = -(left.f_104205_ = Mth.toRadians((float) angles.f_82481_));
    }
}
