// Stand-in for Minecraft 1.20.1: net.minecraft.client.renderer.texture.AbstractTexture, as the mod uses it. Not the real class.
// Holds a texture id (handed out in order, -1 once released); binding does nothing.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {
    private static int nextId = 1;
    protected int f_117950_ = -1;

    public int m_117963_() {
        if (f_117950_ == -1) f_117950_ = nextId++;
        return f_117950_;
    }
    public void m_117964_() { f_117950_ = -1; }
    public void m_117966_() { m_117963_(); }
    @Override public void close() { m_117964_(); }
}
