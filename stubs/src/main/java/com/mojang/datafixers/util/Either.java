// Stand-in for DataFixerUpper, as Minecraft 1.20.1 ships it: com.mojang.datafixers.util.Either, as the mod uses it. Not the real class.
package com.mojang.datafixers.util;

public abstract class Either<L, R> {
}
