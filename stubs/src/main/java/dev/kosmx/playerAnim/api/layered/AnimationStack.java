// Stand-in for PlayerAnimator 1.0.2 (Forge 1.20.1): dev.kosmx.playerAnim.api.layered.AnimationStack, as the mod uses it. Not the real class.
// A player's layers in priority order; higher priorities apply after (over) lower ones.
package dev.kosmx.playerAnim.api.layered;

import java.util.ArrayList;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.firstPerson.FirstPersonConfiguration;
import dev.kosmx.playerAnim.api.firstPerson.FirstPersonMode;
import dev.kosmx.playerAnim.core.util.Pair;
import dev.kosmx.playerAnim.core.util.Vec3f;

public class AnimationStack implements IAnimation {
    private final ArrayList<Pair<Integer, IAnimation>> layers = new ArrayList<>();

    public void addAnimLayer(int priority, IAnimation layer) {
        int i = 0;
        while (i < layers.size() && layers.get(i).getLeft() <= priority) i++;
        layers.add(i, new Pair<>(priority, layer));
    }

    public boolean removeLayer(IAnimation layer) { return layers.removeIf(entry -> entry.getRight() == layer); }

    public boolean removeLayer(int priority) { return layers.removeIf(entry -> entry.getLeft() == priority); }

    @Override public boolean isActive() {
        for (Pair<Integer, IAnimation> entry : layers) if (entry.getRight().isActive()) return true;
        return false;
    }

    @Override public void tick() { for (Pair<Integer, IAnimation> entry : layers) entry.getRight().tick(); }

    @Override public Vec3f get3DTransform(String modelName, TransformType type, float tickDelta, Vec3f value0) {
        for (Pair<Integer, IAnimation> entry : layers)
            if (entry.getRight().isActive()) value0 = entry.getRight().get3DTransform(modelName, type, tickDelta, value0);
        return value0;
    }

    @Override public void setupAnim(float tickDelta) {
        for (Pair<Integer, IAnimation> entry : layers) if (entry.getRight().isActive()) entry.getRight().setupAnim(tickDelta);
    }

    private IAnimation top(float tickDelta) {
        for (int i = layers.size() - 1; i >= 0; i--) {
            IAnimation layer = layers.get(i).getRight();
            if (layer.isActive() && layer.getFirstPersonMode(tickDelta) != FirstPersonMode.NONE) return layer;
        }
        return null;
    }

    @Override public FirstPersonMode getFirstPersonMode(float tickDelta) {
        IAnimation top = top(tickDelta);
        return top == null ? FirstPersonMode.NONE : top.getFirstPersonMode(tickDelta);
    }

    @Override public FirstPersonConfiguration getFirstPersonConfiguration(float tickDelta) {
        IAnimation top = top(tickDelta);
        return top == null ? IAnimation.super.getFirstPersonConfiguration(tickDelta) : top.getFirstPersonConfiguration(tickDelta);
    }
}
