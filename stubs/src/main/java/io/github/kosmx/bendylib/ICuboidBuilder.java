// Stand-in for bendy-lib: io.github.kosmx.bendylib.ICuboidBuilder, as the mod uses it. Not the real class.
package io.github.kosmx.bendylib;

public interface ICuboidBuilder<C> {
    public static class Data {
    }
}
