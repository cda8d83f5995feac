// Stand-in for DataFixerUpper's serialization, as Minecraft 1.20.1 ships it: com.mojang.serialization.Codec, as the mod uses it. Not the real class.
package com.mojang.serialization;

public interface Codec<A> {
}
