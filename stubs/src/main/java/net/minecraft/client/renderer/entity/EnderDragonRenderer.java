// Stand-in for Minecraft 1.20.1: net.minecraft.client.renderer.entity.EnderDragonRenderer, as the mod uses it. Not the real class.
// createBodyLayer gives the dragon's part tree (body, neck, head with jaw, wings with tips, legs with tips and feet).
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;

public class EnderDragonRenderer extends net.minecraft.client.renderer.entity.EntityRenderer<net.minecraft.world.entity.boss.enderdragon.EnderDragon> {
    private static final ResourceLocation TEXTURE = new ResourceLocation("textures/entity/enderdragon/dragon.png");

    /**
     * Render is not overridden, so unlike the game no dragon model is drawn.
     */
    public EnderDragonRenderer(EntityRendererProvider.Context context) { super(context); f_114477_ = 0.5F; }
    @Override public ResourceLocation m_5478_(EnderDragon entity) { return TEXTURE; }

    public static LayerDefinition m_173974_() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        // The head lacks the game's scale and nostril boxes.
        PartDefinition head = root.m_171599_("head", CubeListBuilder.m_171558_().m_171514_(176, 44).m_171481_(-6F, -1F, -24F, 12F, 5F, 16F)
                .m_171514_(112, 30).m_171481_(-8F, -8F, -10F, 16F, 16F, 16F), PartPose.f_171404_);
        head.m_171599_("jaw", CubeListBuilder.m_171558_().m_171514_(176, 65).m_171481_(-6F, 0F, -16F, 12F, 4F, 16F), PartPose.m_171419_(0F, 4F, -8F));
        // The game's neck also carries a scale box.
        root.m_171599_("neck", CubeListBuilder.m_171558_().m_171514_(192, 104).m_171481_(-5F, -5F, -5F, 10F, 10F, 10F), PartPose.f_171404_);
        // The game's body also carries back scales.
        root.m_171599_("body", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-12F, 0F, -16F, 24F, 24F, 64F), PartPose.m_171419_(0F, 4F, 8F));
        for (String side : new String[] {"left", "right"}) {
            float sign = side.equals("left") ? 1F : -1F;
            // The game's wing and wing tip each also carry a flat membrane box.
            PartDefinition wing = root.m_171599_(side + "_wing", CubeListBuilder.m_171558_().m_171514_(112, 88)
                    .m_171481_(side.equals("left") ? 0F : -56F, -4F, -4F, 56F, 8F, 8F), PartPose.m_171419_(12F * sign, 5F, 2F));
            wing.m_171599_(side + "_wing_tip", CubeListBuilder.m_171558_().m_171514_(112, 136)
                    .m_171481_(side.equals("left") ? 0F : -56F, -2F, -2F, 56F, 4F, 4F), PartPose.m_171419_(56F * sign, 0F, 0F));
            for (String part : new String[] {"front", "hind"}) {
                boolean front = part.equals("front");
                PartDefinition leg = root.m_171599_(side + "_" + part + "_leg", CubeListBuilder.m_171558_().m_171514_(front ? 112 : 0, front ? 104 : 0)
                        .m_171481_(-4F, -4F, -4F, front ? 8F : 16F, 24F, front ? 8F : 16F), PartPose.m_171419_(12F * sign, front ? 20F : 16F, front ? -12F : 42F));
                PartDefinition tip = leg.m_171599_(side + "_" + part + "_leg_tip", CubeListBuilder.m_171558_().m_171514_(front ? 226 : 196, front ? 138 : 0)
                        .m_171481_(-3F, -1F, -3F, front ? 6F : 12F, 24F, front ? 6F : 12F), PartPose.m_171419_(0F, front ? 20F : 32F, front ? -1F : -4F));
                tip.m_171599_(side + "_" + part + "_foot", CubeListBuilder.m_171558_().m_171514_(front ? 144 : 112, front ? 104 : 0)
                        .m_171481_(-4F, 0F, -12F, front ? 8F : 18F, 4F, front ? 16F : 24F), PartPose.m_171419_(0F, front ? 23F : 31F, front ? 0F : 4F));
            }
        }
        return LayerDefinition.m_171565_(mesh, 256, 256);
    }
}
