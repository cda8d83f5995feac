// Stand-in for Minecraft 1.20.1: net.minecraft.client.renderer.entity.EndCrystalRenderer, as the mod uses it. Not the real class.
package net.minecraft.client.renderer.entity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;

public class EndCrystalRenderer extends net.minecraft.client.renderer.entity.EntityRenderer<net.minecraft.world.entity.boss.enderdragon.EndCrystal> {
    private static final ResourceLocation TEXTURE = new ResourceLocation("textures/entity/end_crystal/end_crystal.png");
    /**
     * No model is baked and render is not overridden; the game draws the crystal's cubes.
     */
    public EndCrystalRenderer(EntityRendererProvider.Context context) { super(context); f_114477_ = 0.5F; }
    @Override public ResourceLocation m_5478_(EndCrystal entity) { return TEXTURE; }
}
