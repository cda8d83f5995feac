// Stand-in for DataFixerUpper, as Minecraft 1.20.1 ships it: com.mojang.datafixers.util.Pair, as the mod uses it. Not the real class.
package com.mojang.datafixers.util;

public class Pair<F, S> {
}
