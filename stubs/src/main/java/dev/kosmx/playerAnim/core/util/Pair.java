// Stand-in for PlayerAnimator 1.0.2 (Forge 1.20.1): dev.kosmx.playerAnim.core.util.Pair, as the mod uses it. Not the real class.
package dev.kosmx.playerAnim.core.util;

public class Pair<L, R> {
    private final L left;
    private final R right;

    public Pair(L left, R right) { this.left = left; this.right = right; }

    public L getLeft() { return left; }
    public R getRight() { return right; }

    @Override public boolean equals(Object o) { return o instanceof Pair<?, ?> p && java.util.Objects.equals(p.left, left) && java.util.Objects.equals(p.right, right); }
    @Override public int hashCode() { return java.util.Objects.hash(left, right); }
}
