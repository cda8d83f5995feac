// Stand-in for Minecraft 1.20.1: net.minecraft.client.renderer.texture.TextureAtlas, as the mod uses it. Not the real class.
// Nothing is stitched: each sprite asked for is given the whole atlas as its rectangle.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class TextureAtlas extends net.minecraft.client.renderer.texture.AbstractTexture {
    public static final ResourceLocation f_118259_ = new ResourceLocation("textures/atlas/blocks.png");
    public static final ResourceLocation f_118260_ = new ResourceLocation("textures/atlas/particles.png");
    private final ResourceLocation location;
    private final Map<ResourceLocation, TextureAtlasSprite> sprites = new HashMap<>();

    public TextureAtlas(ResourceLocation location) { this.location = location; }
    public ResourceLocation m_118330_() { return location; }
    public TextureAtlasSprite m_118316_(ResourceLocation name) {
        return sprites.computeIfAbsent(name, n -> new TextureAtlasSprite(n, 0F, 1F, 0F, 1F));
    }
}
