// Stand-in for bendy-lib 4 (Forge 1.20.1): io.github.kosmx.bendylib.ICuboidBuilder, as the mod uses it. Not the real class.
package io.github.kosmx.bendylib;

@FunctionalInterface
public interface ICuboidBuilder<C> {
    C build(Data data);

    /** The dimensions and texture placement of the cube being replaced. */
    class Data {
        public int u, v;
        public float x, y, z, sizeX, sizeY, sizeZ, extraX, extraY, extraZ, textureWidth, textureHeight;
        public boolean mirror;

        public Data() {}

        public Data(int u, int v, float x, float y, float z, float sizeX, float sizeY, float sizeZ,
                float extraX, float extraY, float extraZ, boolean mirror, float textureWidth, float textureHeight) {
            this.u = u; this.v = v; this.x = x; this.y = y; this.z = z; this.sizeX = sizeX; this.sizeY = sizeY; this.sizeZ = sizeZ;
            this.extraX = extraX; this.extraY = extraY; this.extraZ = extraZ; this.mirror = mirror;
            this.textureWidth = textureWidth; this.textureHeight = textureHeight;
        }
    }
}
