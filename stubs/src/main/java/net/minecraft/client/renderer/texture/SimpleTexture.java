// Stand-in for Minecraft 1.20.1: net.minecraft.client.renderer.texture.SimpleTexture, as the mod uses it. Not the real class.
// A texture read from the resource manager by location.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import java.io.IOException;
import java.io.InputStream;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public class SimpleTexture extends net.minecraft.client.renderer.texture.AbstractTexture {
    protected final ResourceLocation f_118129_;

    public SimpleTexture(ResourceLocation location) { this.f_118129_ = location; }

    protected TextureImage m_6335_(ResourceManager resources) { return TextureImage.m_118155_(resources, f_118129_); }

    public static class TextureImage implements java.io.Closeable {
        private final IOException exception;
        private final NativeImage image;

        public TextureImage(IOException exception) { this.exception = exception; this.image = null; }
        public TextureImage(NativeImage image) { this.exception = null; this.image = image; }

        /**
         * Reads only the image; Minecraft also reads the texture's metadata section for blur and
         * clamp settings.
         */
        public static TextureImage m_118155_(ResourceManager resources, ResourceLocation id) {
            try (InputStream in = resources.m_215595_(id)) {
                return new TextureImage(NativeImage.m_85058_(in));
            } catch (IOException e) {
                return new TextureImage(e);
            }
        }
        public NativeImage m_118158_() throws IOException {
            if (exception != null) throw exception;
            return image;
        }
        @Override public void close() { if (image != null) image.close(); }
    }
}
