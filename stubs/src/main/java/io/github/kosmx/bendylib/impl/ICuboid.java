// Stand-in for bendy-lib 4 (Forge 1.20.1): io.github.kosmx.bendylib.impl.ICuboid, as the mod uses it. Not the real class.
package io.github.kosmx.bendylib.impl;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

public interface ICuboid {
    void render(PoseStack.Pose matrices, VertexConsumer vertexConsumer, float red, float green, float blue, float alpha, int light, int overlay);

    void copyState(ICuboid other);

    default boolean disableAfterDraw() { return true; }
}
