// Stand-in for Minecraft 1.20.1: net.minecraft.client.model.HumanoidModel, as the mod uses it. Not the real class.
// Keeps the humanoid parts and poses them for real (head look, walk swing, crouch, attack swing); drawing does nothing.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.List;
import java.util.function.Function;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.HumanoidArm;

public class HumanoidModel<T extends net.minecraft.world.entity.LivingEntity> extends net.minecraft.client.model.EntityModel<T> implements net.minecraft.client.model.ArmedModel, net.minecraft.client.model.HeadedModel {
    public final ModelPart f_102808_, f_102809_, f_102810_, f_102811_, f_102812_, f_102813_, f_102814_;
    public ArmPose f_102815_ = ArmPose.EMPTY;
    public ArmPose f_102816_ = ArmPose.EMPTY;
    public boolean f_102817_;
    public float f_102818_;

    public HumanoidModel(ModelPart root) { this(root, RenderType::m_110458_); }
    public HumanoidModel(ModelPart root, Function<ResourceLocation, RenderType> renderType) {
        super(renderType);
        f_102808_ = root.m_171324_("head");
        f_102809_ = root.m_171324_("hat");
        f_102810_ = root.m_171324_("body");
        f_102811_ = root.m_171324_("right_arm");
        f_102812_ = root.m_171324_("left_arm");
        f_102813_ = root.m_171324_("right_leg");
        f_102814_ = root.m_171324_("left_leg");
    }

    public static MeshDefinition m_170681_(CubeDeformation g, float y) {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        root.m_171599_("head", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171488_(-4F, -8F, -4F, 8F, 8F, 8F, g), PartPose.m_171419_(0F, y, 0F));
        root.m_171599_("hat", CubeListBuilder.m_171558_().m_171514_(32, 0).m_171488_(-4F, -8F, -4F, 8F, 8F, 8F, g.m_171469_(0.5F)), PartPose.m_171419_(0F, y, 0F));
        root.m_171599_("body", CubeListBuilder.m_171558_().m_171514_(16, 16).m_171488_(-4F, 0F, -2F, 8F, 12F, 4F, g), PartPose.m_171419_(0F, y, 0F));
        root.m_171599_("right_arm", CubeListBuilder.m_171558_().m_171514_(40, 16).m_171488_(-3F, -2F, -2F, 4F, 12F, 4F, g), PartPose.m_171419_(-5F, 2F + y, 0F));
        root.m_171599_("left_arm", CubeListBuilder.m_171558_().m_171514_(40, 16).m_171480_().m_171488_(-1F, -2F, -2F, 4F, 12F, 4F, g), PartPose.m_171419_(5F, 2F + y, 0F));
        root.m_171599_("right_leg", CubeListBuilder.m_171558_().m_171514_(0, 16).m_171488_(-2F, 0F, -2F, 4F, 12F, 4F, g), PartPose.m_171419_(-1.9F, 12F + y, 0F));
        root.m_171599_("left_leg", CubeListBuilder.m_171558_().m_171514_(0, 16).m_171480_().m_171488_(-2F, 0F, -2F, 4F, 12F, 4F, g), PartPose.m_171419_(1.9F, 12F + y, 0F));
        return mesh;
    }

    protected Iterable<ModelPart> parts() { return List.of(f_102808_, f_102809_, f_102810_, f_102811_, f_102812_, f_102813_, f_102814_); }

    /**
     * Unlike the game's setupAnim, this one never reads the entity, ageInTicks or f_102818_, so
     * there is no idle arm bob, no swim or crawl blend and no fall-flying slowdown of the limb
     * swing.
     */
    @Override public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        float rad = (float) Math.PI / 180F;
        f_102808_.f_104204_ = netHeadYaw * rad;
        f_102808_.f_104203_ = headPitch * rad;
        f_102810_.f_104204_ = 0F;
        f_102811_.f_104202_ = 0F; f_102811_.f_104200_ = -5F;
        f_102812_.f_104202_ = 0F; f_102812_.f_104200_ = 5F;
        float swing = (float) Math.cos(limbSwing * 0.6662F);
        f_102811_.f_104203_ = (float) Math.cos(limbSwing * 0.6662F + (float) Math.PI) * 2F * limbSwingAmount * 0.5F;
        f_102812_.f_104203_ = swing * 2F * limbSwingAmount * 0.5F;
        f_102811_.f_104205_ = 0F; f_102812_.f_104205_ = 0F;
        f_102813_.f_104203_ = swing * 1.4F * limbSwingAmount;
        f_102814_.f_104203_ = (float) Math.cos(limbSwing * 0.6662F + (float) Math.PI) * 1.4F * limbSwingAmount;
        f_102813_.f_104204_ = 0F; f_102814_.f_104204_ = 0F;
        if (f_102609_) {
            f_102811_.f_104203_ -= (float) Math.PI / 5F;
            f_102812_.f_104203_ -= (float) Math.PI / 5F;
            f_102813_.f_104203_ = -1.4137167F; f_102813_.f_104204_ = (float) Math.PI / 10F;
            f_102814_.f_104203_ = -1.4137167F; f_102814_.f_104204_ = -(float) Math.PI / 10F;
        }
        // Only ITEM is posed here; the game also poses the arms for BLOCK, bow, spear, crossbow,
        // spyglass, horn and brush, which this stub leaves at the walk swing.
        if (f_102816_ == ArmPose.ITEM) f_102811_.f_104203_ = f_102811_.f_104203_ * 0.5F - (float) Math.PI / 10F;
        if (f_102815_ == ArmPose.ITEM) f_102812_.f_104203_ = f_102812_.f_104203_ * 0.5F - (float) Math.PI / 10F;
        // The attack here always swings the right arm, on X only; the game picks the arm from the
        // entity and also turns and shifts both arms.
        if (f_102608_ > 0F) {
            float t = 1F - f_102608_;
            f_102810_.f_104204_ = (float) Math.sin(Math.sqrt(f_102608_) * Math.PI * 2F) * 0.2F;
            f_102811_.f_104203_ -= (float) Math.sin((1F - t * t * t * t) * Math.PI) * 1.2F;
        }
        if (f_102817_) {
            f_102810_.f_104203_ = 0.5F;
            f_102811_.f_104203_ += 0.4F; f_102812_.f_104203_ += 0.4F;
            f_102813_.f_104202_ = 4.0F; f_102814_.f_104202_ = 4.0F;
            f_102813_.f_104201_ = 12.2F; f_102814_.f_104201_ = 12.2F;
            f_102808_.f_104201_ = 4.2F; f_102810_.f_104201_ = 3.2F;
            f_102812_.f_104201_ = 5.2F; f_102811_.f_104201_ = 5.2F;
        } else {
            f_102810_.f_104203_ = 0F;
            f_102813_.f_104202_ = 0F; f_102814_.f_104202_ = 0F;
            f_102813_.f_104201_ = 12F; f_102814_.f_104201_ = 12F;
            f_102808_.f_104201_ = 0F; f_102810_.f_104201_ = 0F;
            f_102812_.f_104201_ = 2F; f_102811_.f_104201_ = 2F;
        }
        f_102809_.m_104315_(f_102808_);
    }

    public void m_8009_(boolean visible) { for (ModelPart p : parts()) p.f_104207_ = visible; }

    public void m_102872_(HumanoidModel<T> other) {
        super.m_102624_(other);
        other.f_102815_ = f_102815_;
        other.f_102816_ = f_102816_;
        other.f_102817_ = f_102817_;
        other.f_102808_.m_104315_(f_102808_);
        other.f_102809_.m_104315_(f_102809_);
        other.f_102810_.m_104315_(f_102810_);
        other.f_102811_.m_104315_(f_102811_);
        other.f_102812_.m_104315_(f_102812_);
        other.f_102813_.m_104315_(f_102813_);
        other.f_102814_.m_104315_(f_102814_);
    }

    protected ModelPart m_102851_(HumanoidArm arm) { return arm == HumanoidArm.LEFT ? f_102812_ : f_102811_; }
    @Override public void m_6002_(HumanoidArm arm, PoseStack pose) { m_102851_(arm).m_104299_(pose); }
    @Override public ModelPart m_5585_() { return f_102808_; }

    /**
     * Draws nothing, because ModelPart drawing is empty in this stub; the game draws the parts and
     * scales them for a young model.
     */
    @Override public void m_7695_(PoseStack pose, VertexConsumer out, int light, int overlay, float r, float g, float b, float a) {
        for (ModelPart p : parts()) p.m_104306_(pose, out, light, overlay, r, g, b, a);
    }

    public enum ArmPose { EMPTY, ITEM, BLOCK, BOW_AND_ARROW, THROW_SPEAR, CROSSBOW_CHARGE, CROSSBOW_HOLD, SPYGLASS, TOOT_HORN, BRUSH }
}
