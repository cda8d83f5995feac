// Stand-in for Minecraft 1.20.1: net.minecraft.client.renderer.entity.ArmorStandRenderer, as the mod uses it. Not the real class.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.decoration.ArmorStand;

public class ArmorStandRenderer extends net.minecraft.client.renderer.entity.LivingEntityRenderer<net.minecraft.world.entity.decoration.ArmorStand, net.minecraft.client.model.EntityModel<net.minecraft.world.entity.decoration.ArmorStand>> {
    public static final ResourceLocation f_113782_ = new ResourceLocation("textures/entity/armorstand/wood.png");

    public ArmorStandRenderer(EntityRendererProvider.Context context) {
        // A plain humanoid mesh and no layers; the game bakes the armor stand model and adds armor
        // and held-item layers.
        super(context, (EntityModel<ArmorStand>) new HumanoidModel<ArmorStand>(LayerDefinition.m_171565_(HumanoidModel.m_170681_(CubeDeformation.f_171458_, 0F), 64, 64).m_171564_()), 0.0F);
    }
    @Override public ResourceLocation m_5478_(ArmorStand entity) { return f_113782_; }
}
