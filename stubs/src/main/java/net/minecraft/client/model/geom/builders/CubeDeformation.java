// Stand-in for Minecraft 1.20.1: net.minecraft.client.model.geom.builders.CubeDeformation, as the mod uses it. Not the real class.
package net.minecraft.client.model.geom.builders;

public class CubeDeformation {
    public static final CubeDeformation f_171458_ = new CubeDeformation(0F);
    final float growX, growY, growZ;

    public CubeDeformation(float x, float y, float z) { growX = x; growY = y; growZ = z; }
    public CubeDeformation(float grow) { this(grow, grow, grow); }
    public CubeDeformation m_171469_(float grow) { return new CubeDeformation(growX + grow, growY + grow, growZ + grow); }
    public CubeDeformation m_171471_(float x, float y, float z) { return new CubeDeformation(growX + x, growY + y, growZ + z); }
}
