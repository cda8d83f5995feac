// Stand-in for GeckoLib 4 (1.20.1): software.bernie.geckolib.model.GeoModel, as the mod uses it. Not the real class.
// Keeps the resource paths its subclasses give, loads a geo model's bones from the classpath when it
// ships one, and runs an instance's controllers then setCustomAnimations.
package software.bernie.geckolib.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationProcessor;
import software.bernie.geckolib.core.animation.AnimationState;

public abstract class GeoModel<T extends GeoAnimatable> {
    private static final Map<ResourceLocation, BakedGeoModel> BAKED = new HashMap<>();
    private final AnimationProcessor<T> processor = new AnimationProcessor<>();
    private BakedGeoModel currentModel;

    public abstract ResourceLocation getModelResource(T animatable);

    public abstract ResourceLocation getTextureResource(T animatable);

    public abstract ResourceLocation getAnimationResource(T animatable);

    public void setCustomAnimations(T animatable, long instanceId, AnimationState<T> animationState) {}

    public AnimationProcessor<T> getAnimationProcessor() { return processor; }

    public Optional<GeoBone> getBone(String name) { return Optional.ofNullable(processor.getBone(name)); }

    public BakedGeoModel getBakedModel(ResourceLocation location) {
        BakedGeoModel model = BAKED.computeIfAbsent(location, GeoModel::load);
        if (model != currentModel) { currentModel = model; processor.setActiveModel(model); }
        return model;
    }

    /** Ticks the instance's controllers, then lets the model adjust its bones. */
    public void handleAnimations(T animatable, long instanceId, AnimationState<T> state, double tick) {
        getBakedModel(getModelResource(animatable));
        AnimatableManager<T> manager = animatable.getAnimatableInstanceCache().getManagerForId(instanceId);
        manager.tick(animatable, tick, state.getPartialTick(), state.isMoving());
        setCustomAnimations(animatable, instanceId, state);
    }

    /**
     * Reads only bone names, parents and pivots from the jar, with no cubes, and BAKED is never
     * cleared, whereas GeckoLib rebuilds its baked models on each resource reload.
     */
    private static BakedGeoModel load(ResourceLocation location) {
        List<GeoBone> top = new ArrayList<>();
        try (InputStream in = GeoModel.class.getResourceAsStream("/assets/" + location.m_135827_() + "/" + location.m_135815_())) {
            // A model file missing from the classpath gives a model with no bones in this stub,
            // whereas GeckoLib throws when asked for a model it has not baked.
            if (in == null) return new BakedGeoModel(top);
            JsonObject geometry = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject()
                    .getAsJsonArray("minecraft:geometry").get(0).getAsJsonObject();
            Map<String, GeoBone> byName = new HashMap<>();
            if (geometry.has("bones")) for (JsonElement element : geometry.getAsJsonArray("bones")) {
                JsonObject json = element.getAsJsonObject();
                GeoBone parent = json.has("parent") ? byName.get(json.get("parent").getAsString()) : null;
                GeoBone bone = new GeoBone(parent, json.get("name").getAsString());
                if (json.has("pivot")) {
                    var p = json.getAsJsonArray("pivot");
                    bone.updatePivot(-p.get(0).getAsFloat(), p.get(1).getAsFloat(), p.get(2).getAsFloat());
                }
                byName.put(bone.getName(), bone);
                (parent == null ? top : parent.getChildBones()).add(bone);
            }
        } catch (java.io.IOException | RuntimeException e) {
            throw new IllegalStateException("Cannot read geo model " + location, e);
        }
        return new BakedGeoModel(top);
    }
}
