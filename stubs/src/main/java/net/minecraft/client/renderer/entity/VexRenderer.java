// Stand-in for Minecraft 1.20.1: net.minecraft.client.renderer.entity.VexRenderer, as the mod uses it. Not the real class.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.monster.Vex;

public class VexRenderer extends net.minecraft.client.renderer.entity.MobRenderer<net.minecraft.world.entity.monster.Vex, net.minecraft.client.model.EntityModel<net.minecraft.world.entity.monster.Vex>> {
    private static final ResourceLocation VEX = new ResourceLocation("textures/entity/illager/vex.png");

    public VexRenderer(EntityRendererProvider.Context context) {
        // Builds a plain humanoid mesh rather than baking Minecraft's vex layer, and adds no
        // held-item layer.
        super(context, (EntityModel<Vex>) new HumanoidModel<Vex>(LayerDefinition.m_171565_(HumanoidModel.m_170681_(CubeDeformation.f_171458_, 0F), 32, 32).m_171564_()), 0.3F);
    }
    @Override protected int m_6086_(Vex entity, net.minecraft.core.BlockPos pos) { return 15; }
    @Override public ResourceLocation m_5478_(Vex entity) { return VEX; }
}
