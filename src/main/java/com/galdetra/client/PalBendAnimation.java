/*
 * Plays a keyframed clip on the player model through the playerAnim IAnimation hooks. Clip.read
 * parses a JSON tree of bones, channels and keyframes into immutable maps, and get3DTransform
 * answers each per-part query by sampling those maps at a time derived from the tick counter.
 * Besides ordinary parts, it answers prefixed pseudo-part names that work as flags: whether a bone
 * is present, its scale, and whether its rotation is entity-relative. Arm, head and torso results
 * are then composed with an optional upper_body bone. The counter advances only through tick(),
 * and the looping or holdLastFrame modes keep the animation active with no end.
 */
package com.galdetra.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.firstPerson.FirstPersonConfiguration;
import dev.kosmx.playerAnim.api.firstPerson.FirstPersonMode;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.core.util.Vec3f;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class PalBendAnimation implements IAnimation {
    /**
     * Prefix of a pseudo-part queried as a presence flag: the answer is ONE when the clip has the
     * bone, ZERO when it only owns the bone as a helper, and otherwise the caller's value passes
     * through unchanged.
     */
    static final String PRESENT = "galdetra:pal_bend/";
    static final String SCALE = "galdetra:pal_scale/";
    static final String ENTITY_ROTATION = "galdetra:pal_entity_rotation/";

    /**
     * Swaps left and right in arm and leg bend helper names, e.g. "left_arm_bend" becomes
     * "right_arm_bend"; names that do not end in "_bend", or that are other bend helpers, come
     * back unchanged.
     */
    public static String mirrorHelper(String helper) {
        if (!helper.endsWith("_bend")) return helper;
        if (helper.endsWith("left_arm_bend")) return helper.replace("left_arm_bend", "right_arm_bend");
        if (helper.endsWith("right_arm_bend")) return helper.replace("right_arm_bend", "left_arm_bend");
        if (helper.endsWith("left_leg_bend")) return helper.replace("left_leg_bend", "right_leg_bend");
        if (helper.endsWith("right_leg_bend")) return helper.replace("right_leg_bend", "left_leg_bend");
        return helper;
    }

    /**
     * Maps player model part names to clip bone names; any name not listed is used as the bone
     * name unchanged.
     */
    static final Map<String, String> PARTS = Map.of(
            "rightArm", "right_arm",
            "leftArm", "left_arm",
            "rightLeg", "right_leg",
            "leftLeg", "left_leg",
            "torso", "torso",
            "head", "head"
    );

    private static final Vec3f ONE = new Vec3f(1, 1, 1);

    private final Clip clip;
    /**
     * Starts at the age passed in, so a clip can begin partway through; sampleTime turns it into
     * seconds.
     */
    private int tick;
    private final double speed;
    private final boolean palPose;
    /**
     * Selects the sign convention for sampled X and Y rotations and turns on the first-person arm
     * position override.
     */
    private boolean playerAngles;
    private boolean holdLastFrame;
    private boolean looping;

    public static PalBendAnimation playerAngles(Clip clip, int age, boolean holdLastFrame) {
        return playerAngles(clip, age, holdLastFrame, 1D);
    }

    public static PalBendAnimation playerAngles(Clip clip, int age, boolean holdLastFrame, double speed) {
        PalBendAnimation animation = new PalBendAnimation(clip, age, speed);
        animation.playerAngles = true;
        animation.holdLastFrame = holdLastFrame;
        return animation;
    }

    public PalBendAnimation(Clip clip, int age) {
        this(clip, age, 1D);
    }

    public PalBendAnimation(Clip clip, int age, boolean palPose) {
        this(clip, age, 1D, palPose);
    }

    public PalBendAnimation(Clip clip, int age, double speed) {
        this(clip, age, speed, false);
    }

    /**
     * The length must be finite and positive because sampleTime wraps the time with a modulo by
     * it.
     */
    public static PalBendAnimation looping(Clip clip, boolean palPose) {
        if (!Double.isFinite(clip.length) || clip.length <= 0)
            throw new IllegalArgumentException("Invalid looping animation length");
        var animation = new PalBendAnimation(clip, 0, 1D, palPose);
        animation.looping = true;
        return animation;
    }

    private PalBendAnimation(Clip clip, int age, double speed, boolean palPose) {
        if (!Double.isFinite(speed) || speed <= 0) throw new IllegalArgumentException("Invalid animation speed");
        this.clip = clip;
        this.tick = age;
        this.speed = speed;
        this.palPose = palPose;
    }

    @Override
    public void tick() {
        this.tick++;
    }

    @Override
    public boolean isActive() {
        // Finite clips end once the tick passes length*20/speed, rounded up; e.g. a 2 s clip at
        // speed 2 is active for ticks 0 to 19. Looping or holding clips never report inactive.
        return this.looping || this.holdLastFrame || this.tick < Math.ceil(this.clip.length * 20 / this.speed);
    }

    @Override
    public void setupAnim(float tickDelta) {
    }

    public FirstPersonMode getFirstPersonMode(float tickDelta) {
        return FirstPersonMode.THIRD_PERSON_MODEL;
    }

    public FirstPersonConfiguration getFirstPersonConfiguration(float tickDelta) {
        return new FirstPersonConfiguration()
                .setShowRightArm(true)
                .setShowLeftArm(true)
                .setShowRightItem(false)
                .setShowLeftItem(false);
    }

    @Override
    public Vec3f get3DTransform(String modelName, TransformType type, float tickDelta, Vec3f value) {
        // Entity-rotation flag: ONE if the clip marked this bend bone relative_to entity, ZERO if
        // the clip owns the bone without that mark, else the incoming value.
        if (modelName.startsWith(ENTITY_ROTATION)) {
            String bone = modelName.substring(ENTITY_ROTATION.length());
            if (!ownsHelper(bone)) return value;
            return this.clip.entityRotations.contains(bone) ? ONE : Vec3f.ZERO;
        }

        if (modelName.startsWith(PRESENT)) {
            String bone = modelName.substring(PRESENT.length());
            return this.clip.bones.containsKey(bone) ? ONE : ownsHelper(bone) ? Vec3f.ZERO : value;
        }

        if (modelName.startsWith(SCALE)) {
            String bone = modelName.substring(SCALE.length());
            // Scale pseudo-part: the sampled scale if any, identity scale for bones the clip owns
            // so nothing from earlier layers leaks in, otherwise the caller's value.
            Vec3f scale = this.clip.sample(bone, "scale", this.sampleTime(tickDelta));
            return scale != null ? scale : ownsHelper(bone) ? ONE : value;
        }

        String bone = PARTS.getOrDefault(modelName, modelName);
        if (this.playerAngles && FirstPersonMode.isFirstPersonPass() && type == TransformType.POSITION
                && (bone.equals("right_arm") || bone.equals("left_arm"))) {
            // In a first-person pass, arm position keeps the incoming X but fixes Y at 5 and Z at
            // -2 before the sampled offset is applied.
            value = new Vec3f(value.getX(), 5, -2);
        }
        // Only rotation and position have clip channels; every other transform type returns the
        // incoming value.
        var channel = switch (type) {
            case ROTATION -> "rotation";
            case POSITION -> "position";
            default -> null;
        };
        if (channel == null) return value;
        var sampled = this.clip.sample(bone, channel, this.sampleTime(tickDelta));
        // A bend helper whose bone the clip owns but which has no keyframes for this channel is
        // zeroed instead of keeping an outside value.
        if (sampled == null && bone.endsWith("_bend") && ownsHelper(bone)) return Vec3f.ZERO;
        if (sampled == null) return this.upperBody(modelName, type, tickDelta, value);
        if (type == TransformType.ROTATION) {
            // Clip rotations are in degrees; X and Y are negated unless playerAngles is set, and Z
            // is always kept as is.
            return this.upperBody(modelName, type, tickDelta, new Vec3f(
                    (float) Math.toRadians(this.playerAngles ? sampled.getX() : -sampled.getX()),
                    (float) Math.toRadians(this.playerAngles ? sampled.getY() : -sampled.getY()),
                    (float) Math.toRadians(sampled.getZ())
            ));
        }
        if (type == TransformType.POSITION) {
            // The body bone's offset is divided by 16 and added to the current value without the Y
            // flip that other bones get.
            if (bone.equals("body")) {
                return value.add(new Vec3f(
                        sampled.getX() / 16,
                        sampled.getY() / 16,
                        (this.palPose ? -sampled.getZ() : sampled.getZ()) / 16
                ));
            }
            Vec3f offset = new Vec3f(
                    sampled.getX(), -sampled.getY(), this.palPose ? -sampled.getZ() : sampled.getZ()
            );
            // Bend helpers take the sampled offset alone, while ordinary parts add it to the
            // incoming position.
            return this.upperBody(modelName, type, tickDelta, bone.endsWith("_bend") ? offset : value.add(offset));
        }
        return sampled;
    }

    /**
     * Composes a result for the torso, head or an arm with the clip's upper_body bone; any other
     * part, or a clip without that bone, returns the value untouched.
     */
    private Vec3f upperBody(String part, TransformType type, float delta, Vec3f value) {
        if (!Set.of("torso", "head", "rightArm", "leftArm").contains(part) || !this.clip.bones.containsKey("upper_body")) return value;
        double sampleTime = this.sampleTime(delta);
        var clipRotation = this.clip.sample("upper_body", "rotation", sampleTime);
        var rotation = new Quaternionf();
        if (clipRotation != null) {
            // Builds the upper_body rotation from ZYX Euler angles in radians, using the same X
            // and Y sign rule as get3DTransform; with no rotation keyframes it stays the identity.
            rotation.rotationZYX(
                    (float) Math.toRadians(clipRotation.getZ()),
                    (float) Math.toRadians(this.playerAngles ? clipRotation.getY() : -clipRotation.getY()),
                    (float) Math.toRadians(this.playerAngles ? clipRotation.getX() : -clipRotation.getX())
            );
        }
        var vec = new Vector3f(value.getX(), value.getY(), value.getZ());
        if (type == TransformType.ROTATION) {
            // Rotation: the upper_body rotation is multiplied in front of the part's own ZYX
            // rotation and the product is written back into vec as ZYX Euler angles.
            rotation.mul(new Quaternionf().rotationZYX(value.getZ(), value.getY(), value.getX())).getEulerAnglesZYX(vec);
        } else if (type == TransformType.POSITION) {
            // Position: the part's offset is rotated about the upper_body origin, then the
            // upper_body position is added with Y flipped and Z flipped only for palPose.
            rotation.transform(vec);
            var clipPosition = this.clip.sample("upper_body", "position", sampleTime);
            if (clipPosition != null) {
                vec.add(
                        clipPosition.getX(), -clipPosition.getY(), this.palPose ? -clipPosition.getZ() : clipPosition.getZ()
                );
            }
        }

        return new Vec3f(vec.x, vec.y, vec.z);
    }

    /**
     * A bone is owned if the clip has it, or if it is a "_bend" helper whose base bone the clip
     * has; e.g. "right_arm_bend" is owned when "right_arm" is present.
     */
    private boolean ownsHelper(String bone) {
        return this.clip.bones.containsKey(bone) || bone.endsWith("_bend")
                && this.clip.bones.containsKey(bone.substring(0, bone.length() - "_bend".length()));
    }

    private double sampleTime(float delta) {
        // Converts ticks plus partial tick to seconds at 20 ticks per second, scaled by speed;
        // e.g. tick 10, delta 0.5, speed 1 gives 0.525 s.
        double time = ((double) this.tick + delta) * this.speed / 20;
        // Looping wraps the time (1.2 s in a 1 s clip samples 0.2 s); otherwise the time is
        // clamped to the length, which lets holdLastFrame keep showing the final pose.
        return this.looping ? time % this.clip.length : Math.min(this.clip.length, time);
    }

    public record Clip(
            double length,
            Map<String, Map<String, NavigableMap<Double, Vec3f>>> bones,
            Set<String> entityRotations
    ) {
        /**
         * Builds a clip that marks no bones as entity-relative.
         */
        public Clip(double length, Map<String, Map<String, NavigableMap<Double, Vec3f>>> bones) {
            this(length, bones, Set.of());
        }

        /**
         * Reads "animation_length" and a "bones" object; each channel is a number (scale only), a
         * single [x, y, z] array stored at time 0, or an object of second-string keys to [x, y, z]
         * arrays.
         */
        public static Clip read(JsonObject animation) {
            Map<String, Map<String, NavigableMap<Double, Vec3f>>> bones = new HashMap<>();
            Set<String> entityRotations = new HashSet<>();
            animation.getAsJsonObject("bones").entrySet().forEach(bone -> {
                var newMap = new HashMap<String, NavigableMap<Double, Vec3f>>();
                bone.getValue()
                        .getAsJsonObject()
                        .entrySet()
                        .forEach(channel -> {
                            if (channel.getKey().equals("relative_to")) {
                                var relativeTo = channel.getValue().getAsJsonObject();
                                // relative_to is accepted only as exactly {"rotation": "entity"}
                                // on a "_bend" bone; any other form throws. A bone holding only
                                // relative_to still goes into the bones map with no channels, so
                                // it counts as present and owned.
                                if (relativeTo.size() == 1
                                        && relativeTo.has("rotation")
                                        && relativeTo.get("rotation").getAsString().equals("entity")
                                        && bone.getKey().endsWith("_bend")) {
                                    entityRotations.add(bone.getKey());
                                    return;
                                }
                                throw new IllegalArgumentException("Unsupported PAL rotation space: " + bone.getKey());
                            }
                            // Any channel other than rotation, position or scale makes the whole
                            // read fail.
                            if (!Set.of("rotation", "position", "scale").contains(channel.getKey())) {
                                throw new IllegalArgumentException("Unsupported PAL channel: " + channel.getKey());
                            }
                            NavigableMap<Double, Vec3f> newChannel = new TreeMap<>();
                            if (
                                    channel.getKey().equals("scale")
                                            && channel.getValue().isJsonPrimitive()
                                            && channel.getValue().getAsJsonPrimitive().isNumber()
                            ) {
                                float scale = channel.getValue().getAsFloat();
                                // A single number becomes a uniform scale keyframe at time 0.
                                newChannel.put(0D, new Vec3f(scale, scale, scale));
                            } else if (channel.getValue().isJsonArray()) {
                                JsonArray xyz = channel.getValue().getAsJsonArray();

                                newChannel.put(
                                        0D,
                                        new Vec3f(
                                                xyz.get(0).getAsFloat(),
                                                xyz.get(1).getAsFloat(),
                                                xyz.get(2).getAsFloat()
                                        )
                                );
                            } else {
                                channel.getValue().getAsJsonObject().entrySet().forEach(seconds -> {
                                    JsonArray xyz = seconds.getValue().getAsJsonArray();
                                    newChannel.put(
                                            Double.parseDouble(seconds.getKey()),
                                            new Vec3f(
                                                    xyz.get(0).getAsFloat(),
                                                    xyz.get(1).getAsFloat(),
                                                    xyz.get(2).getAsFloat()
                                            )
                                    );
                                });
                            }

                            newMap.put(channel.getKey(), Collections.unmodifiableNavigableMap(newChannel));
                        });
                // Each level is wrapped or copied as unmodifiable, so a parsed clip cannot be
                // changed.
                bones.put(bone.getKey(), Map.copyOf(newMap));
            });
            return new Clip(
                    animation.get("animation_length").getAsDouble(),
                    Map.copyOf(bones),
                    Set.copyOf(entityRotations)
            );
        }

        /**
         * Returns null when the bone or channel is missing or has no keys. Before the first key it
         * returns the first value, after the last it holds the last value, and between keys it
         * interpolates linearly.
         */
        public Vec3f sample(String bone, String type, double seconds) {
            Map<String, NavigableMap<Double, Vec3f>> channels = this.bones.get(bone);
            NavigableMap<Double, Vec3f> map = channels == null ? null : channels.get(type);
            if (map != null && !map.isEmpty()) {
                var floor = map.floorEntry(seconds);
                var ceiling = map.ceilingEntry(seconds);
                if (floor == null) return map.firstEntry().getValue();
                if (ceiling == null || floor.getKey().equals(ceiling.getKey())) return floor.getValue();
                // Fraction between the two keys; e.g. keys 0 → (0,0,0) and 1 → (10,0,0) sampled at
                // 0.25 give 0.25 and a result of (2.5,0,0).
                float piece = (float) ((seconds - floor.getKey()) / (ceiling.getKey() - floor.getKey()));
                return floor.getValue().scale(1 - piece).add(ceiling.getValue().scale(piece));
            } else {
                return null;
            }
        }
    }
}
