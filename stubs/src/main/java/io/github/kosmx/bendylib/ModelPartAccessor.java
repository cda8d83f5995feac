// Stand-in for bendy-lib 4 (Forge 1.20.1): io.github.kosmx.bendylib.ModelPartAccessor, as the mod uses it. Not the real class.
package io.github.kosmx.bendylib;

import io.github.kosmx.bendylib.impl.accessors.IModelPartAccessor;

import java.util.List;
import java.util.Optional;

import net.minecraft.client.model.geom.ModelPart;

public interface ModelPartAccessor {
    static List<ModelPart.Cube> getCuboids(ModelPart modelPart) { return ((IModelPartAccessor) (Object) modelPart).getCuboids(); }

    static Optional<ModelPart.Cube> optionalGetCuboid(ModelPart modelPart, int index) {
        List<ModelPart.Cube> cuboids = getCuboids(modelPart);
        return index >= 0 && index < cuboids.size() ? Optional.of(cuboids.get(index)) : Optional.empty();
    }
}
