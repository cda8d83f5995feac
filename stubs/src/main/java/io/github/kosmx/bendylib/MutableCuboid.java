// Stand-in for bendy-lib 4 (Forge 1.20.1): io.github.kosmx.bendylib.MutableCuboid, as the mod uses it. Not the real class.
// What bendy-lib adds to ModelPart.Cube: named replacement cuboids (mutators), one of them active.
package io.github.kosmx.bendylib;

import io.github.kosmx.bendylib.impl.ICuboid;

import net.minecraft.util.Tuple;

public interface MutableCuboid {
    boolean registerMutator(String name, ICuboidBuilder<ICuboid> builder);

    boolean unregisterMutator(String name);

    Tuple<String, ICuboid> getActiveMutator();

    ICuboidBuilder<ICuboid> getCuboidBuilder(String name);

    ICuboid getMutator(String name);

    ICuboid getAndActivateMutator(String name);

    default boolean hasMutator(String key) { return getCuboidBuilder(key) != null; }
}
