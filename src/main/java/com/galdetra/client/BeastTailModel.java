/*
 * Builds animated tail meshes for the tailed-beast chakra modes from Bedrock-style geometry JSON
 * and draws them. source picks the beast file, scale and root bones for a mode; load indexes every
 * bone by name and bakes each root recursively into ModelParts, collecting the parts that will
 * sway. render and mistPoint both call updatePose first, which resets those parts to their baked
 * pose and adds time-based sway plus, for the first six, a flight wingbeat. mistPoint repeats the
 * render transform to locate a wing tip, so it changes the same part poses that rendering uses.
 */
package com.galdetra.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.galdetra.wings.client.flight.FlightViews;

import java.io.Reader;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;

import org.joml.Vector3f;

final class BeastTailModel {
    /**
     * Roots are bone names looked up in the geometry file; scale is applied uniformly when
     * rendering.
     */
    record Source(String beast, float scale, String... roots) {}

    /**
     * Modes 0 and 1 share one beast; mode 2 and any mode outside 0 to 10 give null, which callers
     * treat as having no beast tail.
     */
    static Source source(int chakraMode) {
        return switch (chakraMode) {
            case 0, 1 ->
                new Source("kurama", 0.55F, "nine_tails");
            case 3 -> new Source("shukaku", 0.80F, "tail_1");
            case 4 -> new Source("matatabi", 0.85F, "two_tails");
            case 5 -> new Source("isobu", 0.70F, "three_tails");
            case 6 -> new Source("son_goku", 0.65F, "four_tails");
            case 7 -> new Source("kokuo", 0.70F, "five_tails");
            case 8 -> new Source("saiken", 0.60F, "six_tails");
            case 9 ->
                new Source("chomei", 0.40F, "six_wing_tails", "seventh_true_tail");
            case 10 ->
                new Source("gyuki", 0.50F, "eight_octopus_tentacles");
            default -> null;
        };
    }

    /**
     * Holds no cubes; its children are the baked root bones, keyed by bone name.
     */
    private final ModelPart root;
    /**
     * Parts that updatePose animates, in the order load adds them; indices 0 to 5 are the ones the
     * wingbeat moves and that mistPoint addresses as wing*3+tailIndex.
     */
    private final List<ModelPart> moving;
    private final float scale;

    private BeastTailModel(ModelPart root, List<ModelPart> moving, float scale) {
        this.root = root;
        this.moving = moving;
        this.scale = scale;
    }

    static BeastTailModel load(Reader reader, Source source) {
        // Reads only the first geometry entry; a missing key or wrong JSON type throws, which the
        // loader in BijuuTailRenderer catches and logs.
        JsonArray bones = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("minecraft:geometry").get(0)
            .getAsJsonObject().getAsJsonArray("bones");
        // Insertion order keeps children and moving parts in the file's bone order; a repeated
        // name keeps the later bone in the earlier slot.
        Map<String, JsonObject> byName = new LinkedHashMap<>();
        for (JsonElement element : bones) {
            byName.put(element.getAsJsonObject().get("name").getAsString(), element.getAsJsonObject());
        }

        Map<String, ModelPart> baked = new LinkedHashMap<>();
        List<ModelPart> moving = new ArrayList<>();
        for (String rootName : source.roots()) {
            // A missing root throws NullPointerException naming the bone.
            JsonObject bone = Objects.requireNonNull(byName.get(rootName), "Missing tail bone " + rootName);
            // The root is baked against its own pivot, so its offset from the model origin is
            // zero.
            ModelPart part = bake(bone, vector(bone, "pivot"), byName);
            baked.put(rootName, part);
            // These roots are animated as a whole; every other root sways through its direct child
            // bones instead.
            if (rootName.equals("tail_1") || rootName.equals("seventh_true_tail")) {
                moving.add(part);
                continue;
            }
            for (JsonObject candidate : byName.values()) {
                if (candidate.has("parent") && candidate.get("parent").getAsString().equals(rootName)) {
                    // The child exists because bake added every bone naming this root as parent
                    // under that same name.
                    moving.add(part.m_171324_(candidate.get("name").getAsString()));
                }
            }
        }
        // The wrapping root keeps a zero pose, so each root sits at whatever pose origin the
        // caller has set.
        return new BeastTailModel(new ModelPart(List.of(), baked), moving, source.scale());
    }

    /**
     * Each cube becomes its own child part named cube_N, then every bone whose parent is this bone
     * is baked beneath it, and the resulting part is posed relative to parentPivot.
     */
    private static ModelPart bake(JsonObject bone, float[] parentPivot, Map<String, JsonObject> byName) {
        float[] pivot = vector(bone, "pivot");
        Map<String, ModelPart> children = new LinkedHashMap<>();
        if (bone.has("cubes")) {
            int index = 0;
            for (JsonElement element : bone.getAsJsonArray("cubes")) {
                JsonObject cube = element.getAsJsonObject();
                float[] origin = vector(cube, "origin");
                float[] size = vector(cube, "size");
                float[] cubePivot = cube.has("pivot") ? vector(cube, "pivot") : pivot;
                float inflate = cube.has("inflate") ? cube.get("inflate").getAsFloat() : 0f;
                // Converts the file's corner origin to part-local space with Y flipped; origin
                // (0,4,0), size (2,3,2) and pivot (1,8,1) give a box starting at (-1,1,-1), and a
                // cube without its own pivot uses the bone pivot, so its wrapper has zero offset.
                ModelPart.Cube baked = new ModelPart.Cube(0, 0, origin[0] - cubePivot[0], cubePivot[1] - origin[1] - size[1],
                    origin[2] - cubePivot[2], size[0], size[1], size[2], inflate, inflate, inflate, false, 256, 256,
                    EnumSet.allOf(Direction.class));
                ModelPart part = new ModelPart(List.of(baked), Map.of());
                // Posing the wrapper at the cube pivot lets a per-cube rotation turn the cube
                // about that pivot.
                setPose(part, cubePivot, pivot, vector(cube, "rotation"));
                children.put("cube_" + index++, part);
            }
        }
        String name = bone.get("name").getAsString();
        for (JsonObject candidate : byName.values()) {
            if (candidate.has("parent") && candidate.get("parent").getAsString().equals(name)) {
                children.put(candidate.get("name").getAsString(), bake(candidate, pivot, byName));
            }
        }
        ModelPart part = new ModelPart(List.of(), children);
        setPose(part, pivot, parentPivot, vector(bone, "rotation"));
        return part;
    }

    /**
     * Missing keys give a zero vector, so an absent pivot, rotation or origin defaults to the
     * origin; an array shorter than three throws.
     */
    private static float[] vector(JsonObject object, String key) {
        if (!object.has(key)) {
            return new float[]{0f, 0f, 0f};
        }
        JsonArray values = object.getAsJsonArray(key);
        return new float[]{values.get(0).getAsFloat(), values.get(1).getAsFloat(), values.get(2).getAsFloat()};
    }

    private static void setPose(ModelPart part, float[] pivot, float[] parentPivot, float[] rotation) {
        float degrees = 0.017453292f;
        // The offset is the pivot minus the parent pivot with Y negated; rotations are converted
        // from degrees to radians.
        PartPose pose = PartPose.m_171423_(pivot[0] - parentPivot[0], parentPivot[1] - pivot[1], pivot[2] - parentPivot[2],
            rotation[0] * degrees, rotation[1] * degrees, rotation[2] * degrees);
        // Storing the pose as both the initial and the current pose lets the reset in updatePose
        // return to it.
        part.m_233560_(pose);
        part.m_171322_(pose);
    }

    /**
     * Callers pass the player's tick count plus partial tick as yaw, so sway and wingbeat follow
     * time.
     */
    void render(PoseStack pose, VertexConsumer vertices, float yaw, float flyingAmount) {
        updatePose(yaw, flyingAmount);
        // Scaling inside a pushed pose keeps the scale from reaching the caller's later draws.
        pose.m_85836_();
        pose.m_85841_(scale, scale, scale);
        root.m_104301_(pose, vertices, 15728880, OverlayTexture.f_118083_);
        pose.m_85849_();
    }

    private void updatePose(float yaw, float flyingAmount) {
        float wing = wingbeat(yaw, flyingAmount);
        for (int index = 0; index < moving.size(); index++) {
            ModelPart part = moving.get(index);
            // Resetting first stops the sway from piling up frame after frame.
            part.m_233569_();
            // Each part's phase depends on its index, so tails sway out of step; for index 1 at
            // time 0 the added angle is sin(0.7) times 0.055, about 0.035 radians.
            part.f_104204_ += (float) Math.sin(yaw * 0.055f + index * 0.7f) * 0.055f;
            part.f_104203_ += (float) Math.sin(yaw * 0.045f + index * 0.9f) * 0.035f;
            // The first three moving parts flap with the beat and the next three against it, so
            // the two sides mirror each other.
            if (index < 6) {
                part.f_104204_ += wing * (index < 3 ? 1f : -1f);
            }
        }
    }

    static float wingbeat(float yaw, float flyingAmount) {
        // Peak angle is 0.35 radians times flyingAmount, repeating about every 7.4 ticks; it is
        // zero when flyingAmount is zero.
        return (float) Math.sin(yaw * 0.85f) * 0.35f * flyingAmount;
    }

    static float wingbeat(Player player, float partialTick) {
        // Uses tick count plus partial tick, the same time base that render receives.
        return wingbeat(player.f_19797_ + partialTick, FlightViews.flyingAmount(player, partialTick));
    }

    Vector3f mistPoint(int wing, int tailIndex, float yaw, float flyingAmount) {
        // Null for a wing outside 0 to 1, a tail index outside 0 to 2, fewer than six moving
        // parts, or a model without the six_wing_tails root.
        if (wing < 0 || wing > 1 || tailIndex < 0 || tailIndex > 2 || moving.size() < 6
            || !root.m_233562_("six_wing_tails")) return null;
        updatePose(yaw, flyingAmount);
        PoseStack pose = new PoseStack();
        // Repeats the offset and scale that BijuuTailRenderer.render applies after the body
        // transform, so the point is in the body part's space and the two must change together.
        pose.m_85837_(0d, 0.65d, 0.15d);
        pose.m_85841_(scale, scale, scale);
        root.m_171324_("six_wing_tails").m_104299_(pose);
        // One-element arrays let the visitor lambda update these values.
        Vector3f[] farthest = {null};
        float[] distance = {-1f};
        moving.get(wing * 3 + tailIndex).m_171309_(pose, (current, path, index, cube) -> {
            // The cube's center, turned from pixels into blocks by dividing by 16, is carried
            // through the visited part's matrix.
            Vector3f point = current.m_252922_().transformPosition(new Vector3f(
                (cube.f_104335_ + cube.f_104338_) / 32f, (cube.f_104336_ + cube.f_104339_) / 32f,
                (cube.f_104337_ + cube.f_104340_) / 32f));
            float length = point.lengthSquared();
            // Starting at -1 lets the first cube win; the cube center farthest from the origin is
            // returned, or null if the wing has no cubes.
            if (length > distance[0]) {
                distance[0] = length;
                farthest[0] = point;
            }
        });
        return farthest[0];
    }
}
