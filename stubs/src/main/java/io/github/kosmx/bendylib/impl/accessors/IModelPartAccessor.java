// Stand-in for bendy-lib 4 (Forge 1.20.1): io.github.kosmx.bendylib.impl.accessors.IModelPartAccessor, as the mod uses it. Not the real class.
// What bendy-lib adds to ModelPart: access to its cubes.
package io.github.kosmx.bendylib.impl.accessors;

import java.util.List;

import net.minecraft.client.model.geom.ModelPart;

public interface IModelPartAccessor {
    List<ModelPart.Cube> getCuboids();
}
