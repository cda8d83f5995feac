// Stand-in for PlayerAnimator 1.0.2 (Forge 1.20.1): dev.kosmx.playerAnim.core.util.Ease, as the mod uses it. Not the real class.
// Easing of the progress (0..1) between two keyframes.
package dev.kosmx.playerAnim.core.util;

import java.util.function.DoubleUnaryOperator;

public enum Ease {
    LINEAR(f -> f),
    CONSTANT(f -> 0),
    INOUTSINE(f -> -(Math.cos(Math.PI * f) - 1) / 2),
    OUTCUBIC(f -> 1 - Math.pow(1 - f, 3));

    private final DoubleUnaryOperator function;

    Ease(DoubleUnaryOperator function) { this.function = function; }

    public float invoke(float f) { return (float) function.applyAsDouble(f); }
}
