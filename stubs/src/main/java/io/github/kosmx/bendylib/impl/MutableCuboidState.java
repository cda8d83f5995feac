// Stand-in for bendy-lib 4 (Forge 1.20.1): the state bendy-lib's mixin adds to each ModelPart.Cube. Not the real class.
// The cube's dimensions, its mutators by name, and the active one. ModelPart.Cube delegates MutableCuboid to it.
package io.github.kosmx.bendylib.impl;

import io.github.kosmx.bendylib.ICuboidBuilder;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.util.Tuple;

public final class MutableCuboidState {
    private final ICuboidBuilder.Data data;
    private final Map<String, ICuboidBuilder<ICuboid>> builders = new HashMap<>();
    private final Map<String, ICuboid> mutators = new HashMap<>();
    private String activeName;

    public MutableCuboidState(ICuboidBuilder.Data data) { this.data = data; }

    public boolean registerMutator(String name, ICuboidBuilder<ICuboid> builder) {
        if (builders.containsKey(name)) return false;
        builders.put(name, builder);
        return true;
    }

    public boolean unregisterMutator(String name) {
        if (builders.remove(name) == null) return false;
        mutators.remove(name);
        if (name.equals(activeName)) activeName = null;
        return true;
    }

    public Tuple<String, ICuboid> getActiveMutator() { return activeName == null ? null : new Tuple<>(activeName, mutators.get(activeName)); }

    public ICuboidBuilder<ICuboid> getCuboidBuilder(String name) { return builders.get(name); }

    public ICuboid getMutator(String name) {
        ICuboidBuilder<ICuboid> builder = builders.get(name);
        return builder == null ? null : mutators.computeIfAbsent(name, n -> builder.build(data));
    }

    public ICuboid getAndActivateMutator(String name) {
        ICuboid mutator = getMutator(name);
        if (mutator != null) activeName = name;
        return mutator;
    }
}
