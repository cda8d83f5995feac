// Stand-in for GeckoLib 4 (1.20.1): software.bernie.geckolib.core.animation.RawAnimation, as the mod uses it. Not the real class.
// The ordered stages (animation name, loop type) a controller is told to play.
package software.bernie.geckolib.core.animation;

import java.util.ArrayList;
import java.util.List;

public final class RawAnimation {
    public enum LoopType { PLAY_ONCE, HOLD_ON_LAST_FRAME, LOOP }

    public record Stage(String animationName, LoopType loopType) {}

    private final List<Stage> stages = new ArrayList<>();

    private RawAnimation() {}

    public static RawAnimation begin() { return new RawAnimation(); }

    public RawAnimation then(String animationName, LoopType loopType) { stages.add(new Stage(animationName, loopType)); return this; }

    public RawAnimation thenPlay(String animationName) { return then(animationName, LoopType.PLAY_ONCE); }

    public RawAnimation thenLoop(String animationName) { return then(animationName, LoopType.LOOP); }

    public RawAnimation thenPlayAndHold(String animationName) { return then(animationName, LoopType.HOLD_ON_LAST_FRAME); }

    public List<Stage> getAnimationStages() { return stages; }

    @Override public boolean equals(Object o) { return o instanceof RawAnimation r && r.stages.equals(stages); }

    @Override public int hashCode() { return stages.hashCode(); }
}
