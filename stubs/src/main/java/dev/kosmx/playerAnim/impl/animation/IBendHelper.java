// Stand-in for PlayerAnimator 1.0.2 (Forge 1.20.1): dev.kosmx.playerAnim.impl.animation.IBendHelper, as the mod uses it. Not the real class.
package dev.kosmx.playerAnim.impl.animation;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.kosmx.playerAnim.core.util.Pair;

import org.joml.Quaternionf;

public interface IBendHelper {
    /** Bends the pose by (axis, angle) about the middle of a 12-pixel part. */
    static void rotateMatrixStack(PoseStack matrices, Pair<Float, Float> pair) {
        float offset = 0.375F, axis = -pair.getLeft(), bend = pair.getRight();
        matrices.m_252880_(0, offset, 0);
        matrices.m_252781_(new Quaternionf().rotationAxis(bend, (float) Math.cos(axis), 0, (float) Math.sin(axis)));
        matrices.m_252880_(0, -offset, 0);
    }
}
