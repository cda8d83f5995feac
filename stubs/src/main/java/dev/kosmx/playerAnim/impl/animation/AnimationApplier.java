// Stand-in for PlayerAnimator 1.0.2 (Forge 1.20.1): dev.kosmx.playerAnim.impl.animation.AnimationApplier, as the mod uses it. Not the real class.
// Applies a player's animation to the model parts.
package dev.kosmx.playerAnim.impl.animation;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.core.impl.AnimationProcessor;
import dev.kosmx.playerAnim.core.util.Vec3f;

import net.minecraft.client.model.geom.ModelPart;

public class AnimationApplier extends AnimationProcessor {
    public AnimationApplier(IAnimation animation) { super(animation); }

    /** Moves and turns the part by the animation, from the part's current pose. */
    public void updatePart(String partName, ModelPart part) {
        Vec3f pos = get3DTransform(partName, TransformType.POSITION, new Vec3f(part.f_104200_, part.f_104201_, part.f_104202_));
        part.m_104227_(pos.getX(), pos.getY(), pos.getZ());
        Vec3f rot = get3DTransform(partName, TransformType.ROTATION, new Vec3f(part.f_104203_, part.f_104204_, part.f_104205_));
        part.m_171327_(rot.getX(), rot.getY(), rot.getZ());
    }
}
