// Stand-in for Minecraft 1.20.1: net.minecraft.client.renderer.ShaderInstance, as the mod uses it. Not the real class.
// A named shader program; nothing is compiled.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexFormat;
import java.io.IOException;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

public class ShaderInstance implements AutoCloseable {
    private final ResourceLocation name;
    private final VertexFormat format;

    public ShaderInstance(ResourceProvider provider, ResourceLocation name, VertexFormat format) throws IOException {
        this.name = name;
        this.format = format;
    }
    public ShaderInstance(ResourceProvider provider, String name, VertexFormat format) throws IOException {
        this(provider, new ResourceLocation(name), format);
    }
    public String m_173365_() { return name.toString(); }
    public VertexFormat m_173364_() { return format; }
    @Override public void close() { }
}
