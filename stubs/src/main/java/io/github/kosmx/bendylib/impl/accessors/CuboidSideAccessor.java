// Stand-in for bendy-lib 4 (Forge 1.20.1): io.github.kosmx.bendylib.impl.accessors.CuboidSideAccessor, as the mod uses it. Not the real class.
// What bendy-lib adds to ModelPart.Cube: access to its polygons.
package io.github.kosmx.bendylib.impl.accessors;

import net.minecraft.client.model.geom.ModelPart;

public interface CuboidSideAccessor {
    ModelPart.Polygon[] getSides();
}
