// Stand-in for Minecraft 1.20.1: net.minecraft.client.renderer.block.BlockModelShaper, as the mod uses it. Not the real class.
package net.minecraft.client.renderer.block;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.world.level.block.state.BlockState;

public class BlockModelShaper {
    private final TextureAtlasSprite missing = new TextureAtlasSprite(null, 0F, 1F, 0F, 1F);
    /** No block models are baked here: every block shows the missing sprite, which spans the whole atlas. */
    public TextureAtlasSprite m_110882_(BlockState state) { return missing; }
}
