// Stand-in for Minecraft 1.20.1: net.minecraft.client.resources.model.BakedModel, as the mod uses it. Not the real class.
package net.minecraft.client.resources.model;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.List;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.level.block.state.BlockState;

public interface BakedModel {
    List<BakedQuad> m_213637_(BlockState state, Direction side, RandomSource random);
    boolean m_7541_();
    boolean m_7521_();
    TextureAtlasSprite m_6160_();
    /**
     * Leaves the pose untouched; Forge applies the model's display transform to it.
     */
    default BakedModel applyTransform(ItemDisplayContext context, PoseStack pose, boolean leftHand) { return this; }
}
