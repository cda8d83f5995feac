// Stand-in for Minecraft 1.20.1: net.minecraft.client.model.geom.builders.CubeListBuilder, as the mod uses it. Not the real class.
// Collects box definitions (texture offset, origin, size, deformation, mirror) for PartDefinition to bake.
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.core.Direction;

public class CubeListBuilder {
    private final List<Box> cubes = new ArrayList<>();
    private int u, v;
    private boolean mirror;

    public static CubeListBuilder m_171558_() { return new CubeListBuilder(); }
    public CubeListBuilder m_171514_(int u, int v) { this.u = u; this.v = v; return this; }
    public CubeListBuilder m_171480_() { return m_171555_(true); }
    public CubeListBuilder m_171555_(boolean mirror) { this.mirror = mirror; return this; }
    public CubeListBuilder m_171481_(float x, float y, float z, float w, float h, float d) { return m_171488_(x, y, z, w, h, d, CubeDeformation.f_171458_); }
    public CubeListBuilder m_171488_(float x, float y, float z, float w, float h, float d, CubeDeformation grow) {
        cubes.add(new Box(u, v, x, y, z, w, h, d, grow, mirror));
        return this;
    }
    List<Box> cubes() { return cubes; }

    record Box(int u, int v, float x, float y, float z, float w, float h, float d, CubeDeformation grow, boolean mirror) {
        ModelPart.Cube bake(int texW, int texH) {
            // Always bakes all six faces with a texture scale of 1; the game's box definitions
            // also carry a texture scale, which multiplies the texture size, and a set of faces.
            return new ModelPart.Cube(u, v, x, y, z, w, h, d, grow.growX, grow.growY, grow.growZ, mirror, texW, texH, EnumSet.allOf(Direction.class));
        }
    }
}
