// Stand-in for Minecraft 1.20.1: net.minecraft.client.renderer.LevelRenderer, as the mod uses it. Not the real class.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.LightLayer;

public class LevelRenderer {
    /** Packed block and sky light at a position, from the level's brightness. */
    public static int m_109541_(BlockGetter level, BlockPos pos) {
        if (!(level instanceof LevelReader reader)) return LightTexture.f_173040_;
        return LightTexture.m_109885_(reader.m_45517_(LightLayer.BLOCK, pos), reader.m_45517_(LightLayer.SKY, pos));
    }

    public static void m_109608_(PoseStack pose, VertexConsumer out, double x0, double y0, double z0,
                                 double x1, double y1, double z1, float r, float g, float b, float a) { }
}
