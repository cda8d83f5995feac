// Stand-in for DataFixerUpper's serialization, as Minecraft 1.20.1 ships it: com.mojang.serialization.MapCodec, as the mod uses it. Not the real class.
package com.mojang.serialization;

public abstract class MapCodec<A> {
    private final Codec<A> codec = new Codec<>() {};
    /** This map codec as a codec (the same object each time). */
    public Codec<A> codec() { return codec; }
}
