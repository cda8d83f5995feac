// Stand-in for GeckoLib 4 (1.20.1): software.bernie.geckolib.core.animation.AnimationProcessor, as the mod uses it. Not the real class.
// The bones of the model being animated, by name.
package software.bernie.geckolib.core.animation;

import java.util.HashMap;
import java.util.Map;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animatable.GeoAnimatable;

public class AnimationProcessor<T extends GeoAnimatable> {
    private final Map<String, GeoBone> bones = new HashMap<>();

    public void setActiveModel(BakedGeoModel model) {
        bones.clear();
        model.topLevelBones().forEach(this::register);
    }

    private void register(GeoBone bone) {
        bones.put(bone.getName(), bone);
        bone.getChildBones().forEach(this::register);
    }

    public GeoBone getBone(String boneName) { return bones.get(boneName); }

    public java.util.Collection<GeoBone> getRegisteredBones() { return bones.values(); }
}
