// Stand-in for Minecraft 1.20.1: net.minecraft.client.renderer.texture.TextureManager, as the mod uses it. Not the real class.
// A real map from location to texture object; nothing is uploaded to a GPU.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> textures = new HashMap<>();
    private final Map<String, Integer> prefixes = new HashMap<>();

    public AbstractTexture m_118506_(ResourceLocation id) {
        // Stores an unloaded texture on a miss; Minecraft also loads a newly made texture from
        // resources when registering it.
        return textures.computeIfAbsent(id, SimpleTexture::new);
    }
    public AbstractTexture m_174786_(ResourceLocation id, AbstractTexture fallback) { return textures.getOrDefault(id, fallback); }
    public void m_118495_(ResourceLocation id, AbstractTexture texture) {
        AbstractTexture old = textures.put(id, texture);
        if (old != null && old != texture) old.close();
    }
    public ResourceLocation m_118490_(String prefix, DynamicTexture texture) {
        int n = prefixes.merge(prefix, 1, Integer::sum);
        ResourceLocation id = new ResourceLocation(String.format(java.util.Locale.ROOT, "dynamic/%s_%d", prefix, n));
        m_118495_(id, texture);
        return id;
    }
    public void m_118513_(ResourceLocation id) {
        AbstractTexture old = textures.remove(id);
        if (old != null) old.close();
    }
    public TextureAtlas atlas(ResourceLocation id) {
        return (TextureAtlas) textures.computeIfAbsent(id, TextureAtlas::new);
    }
}
