// Stand-in for bendy-lib: io.github.kosmx.bendylib.impl.ICuboid, as the mod uses it. Not the real class.
package io.github.kosmx.bendylib.impl;

public interface ICuboid {
}
