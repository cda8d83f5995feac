// Stand-in for Minecraft 1.20.1: net.minecraft.client.model.geom.ModelPart, as the mod uses it. Not the real class.
// A part keeps its pose (position, rotation, scale, initial pose), visibility, cubes and named children.
// Transforms apply to a PoseStack for real; rendering draws nothing. With what bendy-lib's mixins add to it: the part's
// cuboids (IModelPartAccessor), and each cube's mutators (MutableCuboid, kept in a MutableCuboidState).
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.core.Direction;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class ModelPart implements io.github.kosmx.bendylib.impl.accessors.IModelPartAccessor {
    public float f_104200_, f_104201_, f_104202_;
    public float f_104203_, f_104204_, f_104205_;
    public float f_233553_ = 1F, f_233554_ = 1F, f_233555_ = 1F;
    public boolean f_104207_ = true;
    public boolean f_233556_;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;
    private PartPose initialPose = PartPose.f_171404_;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = cubes;
        this.children = children;
    }

    public PartPose m_171308_() { return PartPose.m_171423_(f_104200_, f_104201_, f_104202_, f_104203_, f_104204_, f_104205_); }
    public PartPose m_233568_() { return initialPose; }
    public void m_233560_(PartPose pose) { initialPose = pose; }
    public void m_233569_() { m_171322_(initialPose); }
    public void m_171322_(PartPose pose) {
        f_104200_ = pose.f_171405_; f_104201_ = pose.f_171406_; f_104202_ = pose.f_171407_;
        f_104203_ = pose.f_171408_; f_104204_ = pose.f_171409_; f_104205_ = pose.f_171410_;
        f_233553_ = f_233554_ = f_233555_ = 1F;
    }
    public void m_104315_(ModelPart other) {
        f_233553_ = other.f_233553_; f_233554_ = other.f_233554_; f_233555_ = other.f_233555_;
        f_104203_ = other.f_104203_; f_104204_ = other.f_104204_; f_104205_ = other.f_104205_;
        f_104200_ = other.f_104200_; f_104201_ = other.f_104201_; f_104202_ = other.f_104202_;
    }
    public boolean m_233562_(String name) { return children.containsKey(name); }
    public ModelPart m_171324_(String name) {
        ModelPart part = children.get(name);
        if (part == null) throw new NoSuchElementException("Can't find part " + name);
        return part;
    }
    public void m_104227_(float x, float y, float z) { f_104200_ = x; f_104201_ = y; f_104202_ = z; }
    public void m_171327_(float xRot, float yRot, float zRot) { f_104203_ = xRot; f_104204_ = yRot; f_104205_ = zRot; }
    public void m_252854_(Vector3f v) { f_104200_ += v.x(); f_104201_ += v.y(); f_104202_ += v.z(); }
    public void m_253123_(Vector3f v) { f_104203_ += v.x(); f_104204_ += v.y(); f_104205_ += v.z(); }
    public void m_253072_(Vector3f v) { f_233553_ += v.x(); f_233554_ += v.y(); f_233555_ += v.z(); }
    public boolean m_171326_() { return cubes.isEmpty(); }
    public Stream<ModelPart> m_171331_() { return Stream.concat(Stream.of(this), children.values().stream().flatMap(ModelPart::m_171331_)); }
    public Map<String, ModelPart> children() { return children; }
    public List<Cube> cubes() { return cubes; }
    @Override public List<Cube> getCuboids() { return cubes; }

    /** Moves the pose stack to this part: translate by the position (in sixteenths), rotate Z-Y-X, scale. */
    public void m_104299_(PoseStack pose) {
        pose.m_252880_(f_104200_ / 16F, f_104201_ / 16F, f_104202_ / 16F);
        if (f_104203_ != 0F || f_104204_ != 0F || f_104205_ != 0F) pose.m_252781_(new Quaternionf().rotationZYX(f_104205_, f_104204_, f_104203_));
        if (f_233553_ != 1F || f_233554_ != 1F || f_233555_ != 1F) pose.m_85841_(f_233553_, f_233554_, f_233555_);
    }

    public void m_104301_(PoseStack pose, VertexConsumer out, int light, int overlay) { m_104306_(pose, out, light, overlay, 1F, 1F, 1F, 1F); }
    /**
     * Draws nothing in this stub; the game draws a visible part's cubes and then its children at
     * this part's pose, and skips the cubes when f_233556_ is set.
     */
    public void m_104306_(PoseStack pose, VertexConsumer out, int light, int overlay, float r, float g, float b, float a) { }

    /** Visits every cube of this part and its visible children with the pose it would be drawn at. */
    public void m_171309_(PoseStack pose, Visitor visitor) { visit(pose, visitor, ""); }
    private void visit(PoseStack pose, Visitor visitor, String path) {
        if (cubes.isEmpty() && children.isEmpty()) return;
        pose.m_85836_();
        m_104299_(pose);
        PoseStack.Pose last = pose.m_85850_();
        for (int i = 0; i < cubes.size(); i++) visitor.m_171341_(last, path, i, cubes.get(i));
        String prefix = path + "/";
        children.forEach((name, child) -> child.visit(pose, visitor, prefix + name));
        pose.m_85849_();
    }

    @FunctionalInterface
    public interface Visitor {
        void m_171341_(PoseStack.Pose pose, String path, int index, Cube cube);
    }

    public static class Cube implements io.github.kosmx.bendylib.MutableCuboid {
        private final Polygon[] f_104341_;
        private final io.github.kosmx.bendylib.impl.MutableCuboidState mutators;
        public final float f_104335_, f_104336_, f_104337_, f_104338_, f_104339_, f_104340_;

        /** A box at (x, y, z) sized (w, h, d) pixels, grown by the deformation, with box UV from (u, v). */
        public Cube(int u, int v, float x, float y, float z, float w, float h, float d, float growX, float growY, float growZ,
                    boolean mirror, float texW, float texH, Set<Direction> faces) {
            f_104335_ = x; f_104336_ = y; f_104337_ = z; f_104338_ = x + w; f_104339_ = y + h; f_104340_ = z + d;
            mutators = new io.github.kosmx.bendylib.impl.MutableCuboidState(new io.github.kosmx.bendylib.ICuboidBuilder.Data(u, v, x, y, z, w, h, d, growX, growY, growZ, mirror, texW, texH));
            float x0 = x - growX, y0 = y - growY, z0 = z - growZ, x1 = x + w + growX, y1 = y + h + growY, z1 = z + d + growZ;
            if (mirror) { float t = x1; x1 = x0; x0 = t; }
            Vertex a = new Vertex(x0, y0, z0, 0F, 0F), b = new Vertex(x1, y0, z0, 0F, 8F), c = new Vertex(x1, y1, z0, 8F, 8F), e = new Vertex(x0, y1, z0, 8F, 0F);
            Vertex f = new Vertex(x0, y0, z1, 0F, 0F), g = new Vertex(x1, y0, z1, 0F, 8F), h2 = new Vertex(x1, y1, z1, 8F, 8F), k = new Vertex(x0, y1, z1, 8F, 0F);
            float u0 = u, u1 = u + d, u2 = u + d + w, u3 = u + d + w + w, u4 = u + d + w + d, u5 = u + d + w + d + w;
            float v0 = v, v1 = v + d, v2 = v + d + h;
            java.util.List<Polygon> list = new java.util.ArrayList<>();
            if (faces.contains(Direction.DOWN)) list.add(new Polygon(new Vertex[] {g, f, a, b}, u1, v0, u2, v1, texW, texH, mirror, Direction.DOWN));
            if (faces.contains(Direction.UP)) list.add(new Polygon(new Vertex[] {c, e, k, h2}, u2, v1, u3, v0, texW, texH, mirror, Direction.UP));
            if (faces.contains(Direction.WEST)) list.add(new Polygon(new Vertex[] {a, f, k, e}, u0, v1, u1, v2, texW, texH, mirror, Direction.WEST));
            if (faces.contains(Direction.NORTH)) list.add(new Polygon(new Vertex[] {b, a, e, c}, u1, v1, u2, v2, texW, texH, mirror, Direction.NORTH));
            if (faces.contains(Direction.EAST)) list.add(new Polygon(new Vertex[] {g, b, c, h2}, u2, v1, u4, v2, texW, texH, mirror, Direction.EAST));
            if (faces.contains(Direction.SOUTH)) list.add(new Polygon(new Vertex[] {f, g, h2, k}, u4, v1, u5, v2, texW, texH, mirror, Direction.SOUTH));
            f_104341_ = list.toArray(new Polygon[0]);
        }
        public Polygon[] polygons() { return f_104341_; }
        @Override public boolean registerMutator(String name, io.github.kosmx.bendylib.ICuboidBuilder<io.github.kosmx.bendylib.impl.ICuboid> builder) { return mutators.registerMutator(name, builder); }
        @Override public boolean unregisterMutator(String name) { return mutators.unregisterMutator(name); }
        @Override public net.minecraft.util.Tuple<String, io.github.kosmx.bendylib.impl.ICuboid> getActiveMutator() { return mutators.getActiveMutator(); }
        @Override public io.github.kosmx.bendylib.ICuboidBuilder<io.github.kosmx.bendylib.impl.ICuboid> getCuboidBuilder(String name) { return mutators.getCuboidBuilder(name); }
        @Override public io.github.kosmx.bendylib.impl.ICuboid getMutator(String name) { return mutators.getMutator(name); }
        @Override public io.github.kosmx.bendylib.impl.ICuboid getAndActivateMutator(String name) { return mutators.getAndActivateMutator(name); }
        /**
         * Writes nothing here; the game transforms each polygon's four vertices and its normal by
         * the pose and sends them, with the colour, light and overlay, to the consumer.
         */
        public void m_171332_(PoseStack.Pose pose, VertexConsumer out, int light, int overlay, float r, float g, float b, float a) { }
    }

    public static class Polygon {
        public final Vertex[] f_104359_;
        public final Vector3f f_104360_;

        public Polygon(Vertex[] vertices, float u0, float v0, float u1, float v1, float texW, float texH, boolean mirror, Direction direction) {
            this.f_104359_ = vertices;
            vertices[0] = vertices[0].m_104384_(u1 / texW, v0 / texH);
            vertices[1] = vertices[1].m_104384_(u0 / texW, v0 / texH);
            vertices[2] = vertices[2].m_104384_(u0 / texW, v1 / texH);
            vertices[3] = vertices[3].m_104384_(u1 / texW, v1 / texH);
            if (mirror) for (int i = 0; i < vertices.length / 2; i++) {
                Vertex t = vertices[i];
                vertices[i] = vertices[vertices.length - 1 - i];
                vertices[vertices.length - 1 - i] = t;
            }
            this.f_104360_ = new Vector3f(direction.m_122429_(), direction.m_122430_(), direction.m_122431_());
            if (mirror) f_104360_.mul(-1F, 1F, 1F);
        }
    }

    public static class Vertex {
        public final Vector3f f_104371_;
        public final float f_104372_, f_104373_;

        public Vertex(float x, float y, float z, float u, float v) { this(new Vector3f(x, y, z), u, v); }
        public Vertex(Vector3f pos, float u, float v) { this.f_104371_ = pos; this.f_104372_ = u; this.f_104373_ = v; }
        public Vertex m_104384_(float u, float v) { return new Vertex(f_104371_, u, v); }
    }
}
