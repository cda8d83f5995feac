// Stand-in for Minecraft 1.20.1: net.minecraft.client.renderer.entity.ItemRenderer, as the mod uses it. Not the real class.
// No item models are baked here: every item has the empty model. Drawing does nothing.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.List;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class ItemRenderer {
    private static final TextureAtlasSprite MISSING = new TextureAtlasSprite(null, 0F, 1F, 0F, 1F);
    public static final BakedModel EMPTY = new BakedModel() {
        public List<BakedQuad> m_213637_(BlockState state, Direction side, RandomSource random) { return List.of(); }
        public boolean m_7541_() { return false; }
        public boolean m_7521_() { return false; }
        public TextureAtlasSprite m_6160_() { return MISSING; }
    };

    /**
     * Every stack gets the same empty, quadless model, not its baked model as in Minecraft.
     */
    public BakedModel m_174264_(ItemStack stack, Level level, LivingEntity entity, int seed) { return EMPTY; }

    public void m_269128_(ItemStack stack, ItemDisplayContext context, int light, int overlay, PoseStack pose, MultiBufferSource buffers, Level level, int seed) { }
    public void m_269491_(LivingEntity entity, ItemStack stack, ItemDisplayContext context, boolean leftHand, PoseStack pose,
                          MultiBufferSource buffers, Level level, int light, int overlay, int seed) { }

    /**
     * isItem and glint are ignored, returning the plain buffer; Minecraft adds a glint buffer when
     * glint is true.
     */
    public static VertexConsumer m_115184_(MultiBufferSource buffers, RenderType type, boolean isItem, boolean glint) { return buffers.m_6299_(type); }
    public static VertexConsumer m_115222_(MultiBufferSource buffers, RenderType type, boolean isItem, boolean glint) { return buffers.m_6299_(type); }
}
