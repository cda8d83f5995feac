// Stand-in for Minecraft 1.20.1: net.minecraft.client.model.PlayerModel, as the mod uses it. Not the real class.
// The humanoid parts plus the second skin layer (sleeves, pants, jacket), ear and cloak; the layer follows its base part.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.List;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.HumanoidArm;

public class PlayerModel<T extends net.minecraft.world.entity.LivingEntity> extends net.minecraft.client.model.HumanoidModel<T> {
    public final ModelPart f_103374_, f_103375_, f_103376_, f_103377_, f_103378_;
    private final ModelPart f_103373_, f_103379_;
    private final boolean f_103380_;

    public PlayerModel(ModelPart root, boolean slim) {
        super(root, RenderType::m_110473_);
        f_103380_ = slim;
        f_103379_ = root.m_171324_("ear");
        f_103373_ = root.m_171324_("cloak");
        f_103374_ = root.m_171324_("left_sleeve");
        f_103375_ = root.m_171324_("right_sleeve");
        f_103376_ = root.m_171324_("left_pants");
        f_103377_ = root.m_171324_("right_pants");
        f_103378_ = root.m_171324_("jacket");
    }

    public static MeshDefinition m_170825_(CubeDeformation g, boolean slim) {
        MeshDefinition mesh = HumanoidModel.m_170681_(g, 0F);
        PartDefinition root = mesh.m_171576_();
        CubeDeformation outer = g.m_171469_(0.25F);
        root.m_171599_("ear", CubeListBuilder.m_171558_().m_171514_(24, 0).m_171488_(-3F, -6F, -1F, 6F, 6F, 1F, g), PartPose.f_171404_);
        // The cloak box here uses the model's full texture size; the game builds it with a 1 by
        // 0.5 texture scale, which halves the texture height used for its UVs.
        root.m_171599_("cloak", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171488_(-5F, 0F, -1F, 10F, 16F, 1F, g), PartPose.m_171419_(0F, 0F, 0F));
        float w = slim ? 3F : 4F, armY = slim ? 2.5F : 2F;
        root.m_171599_("left_arm", CubeListBuilder.m_171558_().m_171514_(32, 48).m_171488_(-1F, -2F, -2F, w, 12F, 4F, g), PartPose.m_171419_(5F, armY, 0F));
        root.m_171599_("left_sleeve", CubeListBuilder.m_171558_().m_171514_(48, 48).m_171488_(-1F, -2F, -2F, w, 12F, 4F, outer), PartPose.m_171419_(5F, armY, 0F));
        root.m_171599_("right_arm", CubeListBuilder.m_171558_().m_171514_(40, 16).m_171488_(1F - w, -2F, -2F, w, 12F, 4F, g), PartPose.m_171419_(-5F, armY, 0F));
        root.m_171599_("right_sleeve", CubeListBuilder.m_171558_().m_171514_(40, 32).m_171488_(1F - w, -2F, -2F, w, 12F, 4F, outer), PartPose.m_171419_(-5F, armY, 0F));
        root.m_171599_("left_leg", CubeListBuilder.m_171558_().m_171514_(16, 48).m_171488_(-2F, 0F, -2F, 4F, 12F, 4F, g), PartPose.m_171419_(1.9F, 12F, 0F));
        root.m_171599_("left_pants", CubeListBuilder.m_171558_().m_171514_(0, 48).m_171488_(-2F, 0F, -2F, 4F, 12F, 4F, outer), PartPose.m_171419_(1.9F, 12F, 0F));
        root.m_171599_("right_pants", CubeListBuilder.m_171558_().m_171514_(0, 32).m_171488_(-2F, 0F, -2F, 4F, 12F, 4F, outer), PartPose.m_171419_(-1.9F, 12F, 0F));
        root.m_171599_("jacket", CubeListBuilder.m_171558_().m_171514_(16, 32).m_171488_(-4F, 0F, -2F, 8F, 12F, 4F, outer), PartPose.f_171404_);
        return mesh;
    }

    @Override protected Iterable<ModelPart> parts() {
        return List.of(f_102808_, f_102809_, f_102810_, f_102811_, f_102812_, f_102813_, f_102814_, f_103374_, f_103375_, f_103376_, f_103377_, f_103378_);
    }

    @Override public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        super.m_6973_(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        f_103376_.m_104315_(f_102814_);
        f_103377_.m_104315_(f_102813_);
        f_103374_.m_104315_(f_102812_);
        f_103375_.m_104315_(f_102811_);
        f_103378_.m_104315_(f_102810_);
        // Here the cloak moves only on Y, and only by crouching; the game also sets its Z and uses
        // other offsets when the chest slot holds an item.
        f_103373_.f_104201_ = f_102817_ ? 2F : 0F;
    }

    @Override public void m_8009_(boolean visible) {
        super.m_8009_(visible);
        f_103374_.f_104207_ = visible; f_103375_.f_104207_ = visible;
        f_103376_.f_104207_ = visible; f_103377_.f_104207_ = visible;
        f_103378_.f_104207_ = visible; f_103373_.f_104207_ = visible; f_103379_.f_104207_ = visible;
    }

    @Override public void m_6002_(HumanoidArm arm, PoseStack pose) {
        ModelPart part = m_102851_(arm);
        if (f_103380_) {
            float shift = 0.5F * (arm == HumanoidArm.RIGHT ? 1F : -1F);
            part.f_104200_ += shift;
            part.m_104299_(pose);
            part.f_104200_ -= shift;
        } else {
            part.m_104299_(pose);
        }
    }
}
