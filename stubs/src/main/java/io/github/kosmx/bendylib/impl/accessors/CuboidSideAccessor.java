// Stand-in for bendy-lib: io.github.kosmx.bendylib.impl.accessors.CuboidSideAccessor, as the mod uses it. Not the real class.
package io.github.kosmx.bendylib.impl.accessors;

public interface CuboidSideAccessor {
}
