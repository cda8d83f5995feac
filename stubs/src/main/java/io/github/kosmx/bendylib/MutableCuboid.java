// Stand-in for bendy-lib: io.github.kosmx.bendylib.MutableCuboid, as the mod uses it. Not the real class.
package io.github.kosmx.bendylib;

public interface MutableCuboid {
}
