/*
 * Chooses and builds the client-side animations for players using techniques and emotes. At client
 * setup, two modifier layers are registered on each player. Then play resolves an entity id and
 * routes an integer technique code to the emote layer (codes 200 and up) or to the attack layer.
 * There, playAttack picks a JSON clip, a helper clip or a keyframe animation built here from pose
 * calls, and starts it at the given age. The static fields load or build every clip once when the
 * class initializes, so a missing resource stops initialization. play also records which newly
 * started animation the camera follows, and cameraOffset turns that animation's body and head
 * transforms into a world-space eye offset.
 */
package com.galdetra.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.galdetra.TaijutsuEvents.Technique;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer;
import dev.kosmx.playerAnim.api.layered.ModifierLayer;
import dev.kosmx.playerAnim.core.data.AnimationFormat;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import dev.kosmx.playerAnim.core.util.Ease;
import dev.kosmx.playerAnim.core.util.Vec3f;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.TreeMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import org.joml.Quaternionf;
import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "galdetra", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class TaijutsuAnimations {
    /**
     * Layer id for attacks, registered at priority 2000; the emote layer uses 1000.
     */
    private static final ResourceLocation LAYER = new ResourceLocation("galdetra", "taijutsu");
    /**
     * Indexed directly by technique code. The fallback branch of playAttack reads it only for
     * codes below its length, and a null slot plays nothing.
     */
    private static final KeyframeAnimation[] ANIMATIONS = {whirlwind(), risingWind(), dynamicEntry(), heavenlyFootRaise(),
        heavenlyFootSlam(), heavenlyFootLand(), HandJutsuAnimations.thrust(false), HandJutsuAnimations.thrust(true),
        physical(Technique.LEAF_GREAT_WHIRLWIND), physical(Technique.LEAF_STRONG_WHIRLWIND), physical(Technique.LEAF_DROP),
        null, physical(Technique.LION_COMBO), physical(Technique.SHADOW_DANCING_LEAF), physical(Technique.FRONT_LOTUS), null,
        physical(Technique.THOUSAND_YEARS_DEATH), null, physical(Technique.ERUPTING_PROPULSION_FIST)};
    /**
     * Keyed by technique code and checked before every other branch of playAttack, so a code found
     * here never reaches the later branches. The second argument is the length in ticks used when
     * the file gives no animation_length; for 64_palms it is also the number of repeats.
     */
    private static final Map<Integer, PalBendAnimation.Clip> SUPPLIED = Map.of(
        0, loadSupplied("konohawhirlwind.json", 7),
        1, loadSupplied("leafrisingwind.json", 6),
        2, loadSupplied("dynamic_entry.json", Technique.DYNAMIC_ENTRY.duration),
        8, loadSupplied("leafgreatwhirlwind.json", 24),
        115, loadSupplied("64_palms.json", 32));
    /**
     * Played for code 112.
     */
    private static final PalBendAnimation.Clip FIRE_BREATHING = HandSignAnimations.load("firebreathing.json", "ceva", 35);
    /**
     * Played for code 104; its length is forced to 0.5 s, which matches the age < 10 check.
     */
    private static final PalBendAnimation.Clip NINJA_DASH = loadNinjaDash();
    /**
     * The kick clip plays for Technique.FRONT_LOTUS.animation and the grab clip for code 113.
     */
    private static final PalBendAnimation.Clip LOTUS_KICK = loadLotus("kick");
    private static final PalBendAnimation.Clip LOTUS_GRAB = loadLotus("grab");
    /**
     * Layer id for emotes, registered at priority 1000 and driven only by codes of 200 and up.
     */
    private static final ResourceLocation EMOTE_LAYER = new ResourceLocation("galdetra", "emotes");
    /**
     * Position is the code minus 200, so 200 selects itachi_pose and 201 selects ninja_dash.
     */
    private static final PalBendAnimation.Clip[] EMOTES = {loadEmote("itachi_pose"), loadEmote("ninja_dash")};

    /**
     * Used for both registered layers. It adds two fields that play and cameraOffset read across
     * calls.
     */
    static final class AttackLayer extends ModifierLayer<IAnimation> {
        /**
         * The last hand dash started by codes 106 or 108, so code 107 can stop that dash without
         * cancelling a later animation.
         */
        private PalBendAnimation handDash;
        /**
         * The animation that play marked as taijutsu. cameraOffset uses it only while it is still
         * the layer's current animation.
         */
        private IAnimation cameraAnimation;
    }

    private TaijutsuAnimations() {
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // enqueueWork defers registration to the main thread instead of running it during parallel
        // mod setup. Each factory call gives every player a fresh AttackLayer.
        event.enqueueWork(() -> {
            PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(LAYER, 2000, player -> new AttackLayer());
            PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(EMOTE_LAYER, 1000, player -> new AttackLayer());
        });
    }

    /**
     * Looks up the entity by id. Anything that is not an AbstractClientPlayer, including a failed
     * lookup, goes to NpcJutsuAnimations with the same arguments.
     */
    public static void play(int playerId, int technique, int age) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // With no client level loaded there is nothing to animate.
        if (level == null) return;
        if (!(level.m_6815_(playerId) instanceof AbstractClientPlayer player)) {
            NpcJutsuAnimations.play(playerId, technique, age);
            return;
        }
        // Codes of 200 and up affect only the emote layer and never touch the attack layer.
        if (technique >= 200) {
            if (PlayerAnimationAccess.getPlayerAssociatedData(player).get(EMOTE_LAYER) instanceof AttackLayer layer) {
                int index = technique - 200;
                // Code 202 clears the emote. Other codes start only when the index fits EMOTES and
                // age lies in [0, 600), and 600 ticks is the 30 s length set by loadEmote. For
                // example, code 201 with age 40 starts ninja_dash 40 ticks in.
                if (technique == 202) layer.setAnimation(null);
                else if (index >= 0 && index < EMOTES.length && age >= 0 && age < 600) layer.setAnimation(new PalBendAnimation(EMOTES[index], age, true));
            }
            return;
        }
        // If the layer stored under LAYER is not an AttackLayer, nothing plays.
        if (PlayerAnimationAccess.getPlayerAssociatedData(player).get(LAYER) instanceof AttackLayer layer) play(layer, technique, age);
    }

    /**
     * Compares the layer's animation by identity before and after playAttack to tell whether
     * anything was started or cleared. If nothing changed (for example, an out-of-range age),
     * cameraAnimation keeps its old value.
     */
    static void play(AttackLayer layer, int technique, int age) {
        IAnimation before = layer.getAnimation();
        playAttack(layer, technique, age);
        if (before != layer.getAnimation()) {
            // Codes 0-5, 8-18, 113 and 115 make the camera follow the new animation. Any other
            // change, including clearing with a negative code, drops camera tracking. For example,
            // code 9 tracks and code 110 clears cameraAnimation.
            boolean taijutsu = technique >= 0 && technique <= 5 || technique >= 8 && technique <= 18 || technique == 113 || technique == 115;
            layer.cameraAnimation = taijutsu ? layer.getAnimation() : null;
        }
    }

    /**
     * Returns Vec3.f_82478_ when any of the four player checks holds, or when the camera animation
     * is missing, replaced, or inactive. Otherwise it passes eye height and the body yaw from
     * Mth.m_14189_ over partialTick, f_20884_ and f_20883_.
     */
    public static Vec3 cameraOffset(AbstractClientPlayer player, float partialTick) {
        if (!player.m_6084_() || player.m_5803_() || player.m_20159_() || player.m_5833_()) return Vec3.f_82478_;
        IAnimation animation = PlayerAnimationAccess.getPlayerAssociatedData(player).get(LAYER);
        if (!(animation instanceof AttackLayer layer) || layer.cameraAnimation == null
            || layer.getAnimation() != layer.cameraAnimation || !layer.isActive()) return Vec3.f_82478_;
        return cameraOffset(layer.cameraAnimation, partialTick, player.m_20192_(),
            Mth.m_14189_(partialTick, player.f_20884_, player.f_20883_));
    }

    /**
     * Reads body position, body rotation and head position at partialTick, with zero as the
     * fallback. It builds the eye point relative to a pivot 0.7 blocks up and rotates it by the
     * body rotation. It then adds the body translation and moves back from the pivot, so with
     * every transform at zero the result is zero. For example, with eyeHeight 1.62 and only a body
     * X rotation of π/2, the eye (0, 0.92, 0) becomes (0, 0, 0.92), giving (0, -0.92, 0.92) before
     * yaw.
     */
    static Vec3 cameraOffset(IAnimation animation, float partialTick, float eyeHeight, float bodyYawDegrees) {
        Vec3f zero = Vec3f.ZERO;
        Vec3f body = animation.get3DTransform("body", TransformType.POSITION, partialTick, zero);
        Vec3f rotation = animation.get3DTransform("body", TransformType.ROTATION, partialTick, zero);
        Vec3f head = animation.get3DTransform("head", TransformType.POSITION, partialTick, zero);
        // Model pixels to blocks, relative to the body pivot
        Vector3f eye = new Vector3f(-head.getX() * 0.9375F / 16.0F, eyeHeight - 0.7F - head.getY() * 0.9375F / 16.0F,
            head.getZ() * 0.9375F / 16.0F);
        // JOML's rotationZYX takes the Z, Y, X angles in that order, so the components are passed
        // reversed.
        new Quaternionf().rotationZYX(rotation.getZ(), rotation.getY(), rotation.getX()).transform(eye);
        eye.add(body.getX(), body.getY() + 0.7F - eyeHeight, body.getZ());
        // m_82524_ receives 180 minus body yaw, in radians, to turn the model-space offset toward
        // the body's facing. A body yaw of 180 gives an angle of zero.
        return new Vec3(eye.x, eye.y, eye.z).m_82524_((float) Math.toRadians(180.0F - bodyYawDegrees));
    }

    /**
     * The order of checks decides which branch wins: SUPPLIED first, then lotus, then the explicit
     * codes, then negative codes clear, and finally the ANIMATIONS fallback. A negative age
     * changes nothing. Branches that test isActive leave the current animation alone once the age
     * is past the clip's end.
     */
    private static void playAttack(AttackLayer layer, int technique, int age) {
        PalBendAnimation.Clip supplied = SUPPLIED.get(technique);
        if (supplied != null) {
            if (age >= 0) {
                PalBendAnimation playing = PalBendAnimation.playerAngles(supplied, age, false);
                if (playing.isActive()) layer.setAnimation(playing);
            }
            return;
        }
        if (technique == Technique.FRONT_LOTUS.animation || technique == 113) {
            // Ages 0-79 cover the 80 ticks of the 4.0 s length forced by loadLotus.
            if (age >= 0 && age < 80) layer.setAnimation(new PalBendAnimation(technique == Technique.FRONT_LOTUS.animation ? LOTUS_KICK : LOTUS_GRAB, age, true));
            return;
        }
        if (technique == 106 || technique == 108) {
            // A dash starts only in its first 10 ticks. Code 108 selects serialDash and code 106
            // selects dash.
            if (age >= 0 && age < 10) {
                layer.handDash = technique == 108 ? HandJutsuAnimations.serialDash(age) : HandJutsuAnimations.dash(age);
                layer.setAnimation(layer.handDash);
            }
        } else if (technique == 107) {
            // Clears only if the remembered dash is still playing, so another animation started
            // since then survives. handDash is forgotten either way.
            if (layer.getAnimation() == layer.handDash) layer.setAnimation(null);
            layer.handDash = null;
        } else if (technique < 0) layer.setAnimation(null);
        else if (technique == 110) {
            if (age >= 0) {
                PalBendAnimation playing = HandJutsuAnimations.bigFormation(age);
                if (playing.isActive()) layer.setAnimation(playing);
            }
        } else if (technique == 109) {
            if (age >= 0) {
                PalBendAnimation playing = HandJutsuAnimations.serialHit(age);
                if (playing.isActive()) layer.setAnimation(playing);
            }
        } else if (technique == 6) {
            if (age >= 0) {
                IAnimation playing = HandJutsuAnimations.rasenganHit(age);
                if (playing.isActive()) layer.setAnimation(playing);
            }
        } else if (technique == 112) {
            if (age >= 0) {
                PalBendAnimation playing = PalBendAnimation.playerAngles(FIRE_BREATHING, age, false);
                if (playing.isActive()) layer.setAnimation(playing);
            }
        } else if (technique == 104) {
            if (age >= 0 && age < 10) layer.setAnimation(new PalBendAnimation(NINJA_DASH, age, true));
        } else if (technique < ANIMATIONS.length && ANIMATIONS[technique] != null && age >= 0 && age < ANIMATIONS[technique].stopTick) {
            layer.setAnimation(new KeyframeAnimationPlayer(ANIMATIONS[technique], age));
        }
    }

    /**
     * Parses the first entry under "animations" whatever its key is. It then normalises the bone
     * names "Body", "UpperB" and "upper body" to lowercase ones and fills in a missing length as
     * duration / 20 seconds.
     */
    static PalBendAnimation.Clip loadSupplied(String name, int duration) {
        try (InputStream input = Objects.requireNonNull(TaijutsuAnimations.class.getResourceAsStream(
            "/assets/galdetra/animations/" + name))) {
            try (InputStreamReader reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
                JsonObject animation = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("animations")
                    .entrySet().iterator().next().getValue().getAsJsonObject();
                JsonObject bones = animation.getAsJsonObject("bones");
                if (bones.has("Body")) bones.add("body", bones.remove("Body"));
                for (String name2 : List.of("UpperB", "upper body")) if (bones.has(name2)) bones.add("upper_body", bones.remove(name2));
                // Key times in these files are seconds, so 7 ticks becomes 0.35.
                if (!animation.has("animation_length")) animation.addProperty("animation_length", duration / 20.0);
                if (name.equals("leafgreatwhirlwind.json")) {
                    // Stretch ticks 9-18 so they end at tick 42, shifting the rest after them
                    for (var bone : bones.entrySet()) {
                        for (var channel : bone.getValue().getAsJsonObject().entrySet()) {
                            // Channels whose value is not an object keyed by time keep their
                            // original form.
                            if (!channel.getValue().isJsonObject()) continue;
                            JsonObject retimed = new JsonObject();
                            for (var key : channel.getValue().getAsJsonObject().entrySet()) {
                                // A key that is not a number throws NumberFormatException here.
                                double old = Double.parseDouble(key.getKey()) * 20.0;
                                // For example, a key at 0.6 s (12 ticks) moves to 9 + 3 × 11/3 =
                                // 20 ticks (1.0 s). A key at 1.0 s (20 ticks) shifts by 24 to 44
                                // ticks (2.2 s).
                                double time = old <= 9.0 ? old : old <= 18.0 ? 9.0 + (old - 9.0) * 11.0 / 3.0 : 42.0 + (old - 18.0);
                                retimed.add(Double.toString(time / 20.0), key.getValue());
                            }
                            channel.setValue(retimed);
                        }
                    }
                    // Replaces the 24-tick length given in SUPPLIED with the technique's own
                    // duration.
                    animation.addProperty("animation_length", Technique.LEAF_GREAT_WHIRLWIND.duration / 20.0);
                }
                PalBendAnimation.Clip clip = PalBendAnimation.Clip.read(animation);
                // Only 64_palms is post-processed; every other file returns the parsed clip.
                if (!name.equals("64_palms.json")) return clip;
                // Squeeze the whole clip into a single tick and repeat it for every tick of the duration
                Map<String, Map<String, NavigableMap<Double, Vec3f>>> twice = new HashMap<>();
                clip.bones().forEach((bone, channels) -> {
                    Map<String, NavigableMap<Double, Vec3f>> copy = new HashMap<>();
                    channels.forEach((channel, keys) -> {
                        // The TreeMap keeps the repeated keys ordered by time. Two keys that land
                        // on the same time overwrite each other.
                        TreeMap<Double, Vec3f> shifted = new TreeMap<>();
                        for (int pass = 0; pass < duration; pass++)
                            for (var key : keys.entrySet())
                                shifted.put(pass / 20.0 + Math.min(0.049999, key.getKey() * 0.05 / clip.length()), key.getValue());
                        copy.put(channel, shifted);
                    });
                    twice.put(bone, copy);
                });
                // With duration 32, the result is 32 repeats over 1.6 s. It is built from bones
                // only.
                return new PalBendAnimation.Clip(duration / 20.0, twice);
            }
        } catch (IOException error) {
            // A missing resource fails earlier, as a NullPointerException from requireNonNull.
            // Because callers are static initializers, either failure stops the class from
            // initializing.
            throw new IllegalStateException("Cannot load supplied animation " + name, error);
        }
    }

    private static PalBendAnimation.Clip loadLotus(String name) {
        try (InputStream input = Objects.requireNonNull(TaijutsuAnimations.class.getResourceAsStream(
            "/assets/galdetra/animations/primary_lotus_" + name + ".json"))) {
            try (InputStreamReader reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
                JsonObject animation = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("animations")
                    .getAsJsonObject("primary_lotus_" + name);
                // Forces the length to 4.0 s (80 ticks) for both clips.
                animation.addProperty("animation_length", 4.0);
                // The grab clip loses its body bone keys.
                if (name.equals("grab")) animation.getAsJsonObject("bones").remove("body");
                return PalBendAnimation.Clip.read(animation);
            }
        } catch (IOException error) {
            throw new IllegalStateException("Cannot load Primary Lotus " + name, error);
        }
    }

    private static PalBendAnimation.Clip loadNinjaDash() {
        try (InputStream input = Objects.requireNonNull(TaijutsuAnimations.class.getResourceAsStream(
            "/assets/galdetra/animations/ninja_dash.json"))) {
            try (InputStreamReader reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
                JsonObject animation = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("animations")
                    .getAsJsonObject("ninja_dash");
                var clip = PalBendAnimation.Clip.read(animation);
                // Keeps the bones and entity rotations but sets the length to 0.5 s (10 ticks).
                return new PalBendAnimation.Clip(0.5, clip.bones(), clip.entityRotations());
            }
        } catch (IOException error) {
            throw new IllegalStateException("Cannot load Ninja Dash animation", error);
        }
    }

    private static PalBendAnimation.Clip loadEmote(String name) {
        try (InputStream input = Objects.requireNonNull(TaijutsuAnimations.class.getResourceAsStream(
            "/assets/galdetra/animations/" + name + ".json"))) {
            try (InputStreamReader reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
                JsonObject animation = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("animations")
                    .getAsJsonObject(name);
                for (String bone : new String[] {"right_arm", "left_arm", "right_leg", "left_leg", "torso"}) {
                    JsonObject part = animation.getAsJsonObject("bones").getAsJsonObject(bone);
                    // Gson returns null for an absent member, so missing bones are skipped. Listed
                    // bones without a rotation get an explicit zero one.
                    if (part != null && !part.has("rotation")) part.add("rotation", JsonParser.parseString("[0,0,0]"));
                }
                var clip = PalBendAnimation.Clip.read(animation);
                // Forces a 30 s length (600 ticks) for every emote.
                return new PalBendAnimation.Clip(30.0, clip.bones(), clip.entityRotations());
            }
        } catch (IOException error) {
            throw new IllegalStateException("Cannot load emote " + name, error);
        }
    }

    private static KeyframeAnimation.AnimationBuilder builder(Technique technique) {
        KeyframeAnimation.AnimationBuilder b = new KeyframeAnimation.AnimationBuilder(AnimationFormat.UNKNOWN);
        b.name = technique.name();
        // For example, a duration of 20 gives endTick 16 and stopTick 20. Each technique starts
        // from the neutral pose keyed at tick 0.
        b.endTick = technique.duration - 4;
        b.stopTick = technique.duration;
        pose(b, 0, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
        return b;
    }

    private static KeyframeAnimation whirlwind() {
        KeyframeAnimation.AnimationBuilder b = builder(Technique.LEAF_WHIRLWIND);
        pose(b, 3, 8.0F, -75.0F, -35.0F, 25.0F, -55.0F, -70.0F, 0.0F);
        pose(b, 5, -8.0F, 20.0F, -100.0F, 10.0F, -35.0F, -85.0F, 0.08F);
        pose(b, 8, 8.0F, 145.0F, -80.0F, 15.0F, -25.0F, -70.0F, 0.0F);
        pose(b, 11, 18.0F, 75.0F, -15.0F, -25.0F, -65.0F, -45.0F, 0.0F);
        pose(b, 16, 25.0F, -30.0F, 15.0F, -65.0F, -75.0F, -30.0F, -0.12F);
        pose(b, 18, 12.0F, -110.0F, 10.0F, -35.0F, -55.0F, -45.0F, 0.0F);
        pose(b, 20, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
        return b.build();
    }

    private static KeyframeAnimation risingWind() {
        KeyframeAnimation.AnimationBuilder b = builder(Technique.LEAF_RISING_WIND);
        pose(b, 3, 22.0F, -15.0F, -30.0F, 20.0F, -75.0F, -65.0F, -0.15F);
        pose(b, 5, -10.0F, 0.0F, -80.0F, 10.0F, -45.0F, -95.0F, 0.0F);
        pose(b, 7, -25.0F, 0.0F, -145.0F, 5.0F, -25.0F, -110.0F, 0.1F);
        pose(b, 10, -15.0F, 10.0F, -110.0F, 0.0F, -40.0F, -80.0F, 0.05F);
        pose(b, 13, 5.0F, 0.0F, -35.0F, 0.0F, -55.0F, -45.0F, 0.0F);
        pose(b, 16, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
        return b.build();
    }

    private static KeyframeAnimation dynamicEntry() {
        KeyframeAnimation.AnimationBuilder b = builder(Technique.DYNAMIC_ENTRY);
        pose(b, 3, 20.0F, -15.0F, -30.0F, 25.0F, -65.0F, -85.0F, -0.1F);
        pose(b, 5, -20.0F, 0.0F, -100.0F, 55.0F, 25.0F, -120.0F, 0.0F);
        pose(b, 9, -20.0F, 0.0F, -100.0F, 55.0F, 25.0F, -120.0F, 0.0F);
        pose(b, 13, -12.0F, 0.0F, -85.0F, 40.0F, 10.0F, -90.0F, 0.0F);
        pose(b, 16, 18.0F, 0.0F, -20.0F, 15.0F, -45.0F, -40.0F, -0.08F);
        pose(b, 18, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
        return b.build();
    }

    private static KeyframeAnimation physical(Technique t) {
        KeyframeAnimation.AnimationBuilder b = builder(t);
        // Blows are 11 ticks apart, each with a windup 3 ticks before the hit. For example,
        // firstImpact 6 with 3 blows gives hits at 6, 17 and 28 and windups at 3, 14 and 25.
        for (int i = 0; i < t.blows(); i++) {
            int hit = t.firstImpact() + i * 11;
            boolean last = i == t.blows() - 1;
            pose(b, hit - 3, 15.0F, -25.0F, -30.0F, 10.0F, -65.0F, -60.0F, -0.05F);
            switch (t) {
                case LEAF_GREAT_WHIRLWIND -> pose(b, hit, -8.0F, 145.0F, -105.0F, 15.0F, -40.0F, -80.0F, 0.06F);
                case LEAF_STRONG_WHIRLWIND -> pose(b, hit, 15.0F, 180.0F, 100.0F, 10.0F, -65.0F, -30.0F, 0.0F);
                case LEAF_DROP -> {
                    // Keys a raised pose at hit - 3, the same tick as the shared windup.
                    pose(b, hit - 3, -15.0F, 0.0F, -165.0F, 10.0F, -40.0F, -95.0F, 0.08F);
                    pose(b, hit, 35.0F, 0.0F, -20.0F, 20.0F, -85.0F, -45.0F, -0.08F);
                }
                case SHADOW_DANCING_LEAF -> {
                    pose(b, hit, 15.0F, 0.0F, -25.0F, 25.0F, -45.0F, -45.0F, 0.0F);
                    // Holds the strike pose until duration - 5 and skips the recovery pose below.
                    pose(b, t.duration - 5, 15.0F, 0.0F, -25.0F, 25.0F, -45.0F, -45.0F, 0.0F);
                }
                // Turn steps by 120 degrees per blow (0, 120, 240), and the last blow uses its own
                // lean, kick and height.
                case FRONT_LOTUS -> pose(b, hit, last ? 45.0F : -20.0F, i * 120, last ? -30.0F : -100.0F, 20.0F, -110.0F, -110.0F, last ? -0.1F : 0.1F);
                // Turn alternates between +35 and -35 degrees from blow to blow.
                case LION_COMBO -> pose(b, hit, last ? 35.0F : -10.0F, i % 2 == 0 ? 35.0F : -35.0F, last ? -95.0F : -45.0F, 10.0F, -110.0F, -65.0F, 0.0F);
                case THOUSAND_YEARS_DEATH -> {
                    pose(b, hit, 30.0F, 0.0F, 15.0F, -25.0F, -90.0F, -90.0F, -0.12F);
                    // Adds arm keys at the hit tick after the pose has keyed the arms.
                    rotation(b.rightArm, hit, -90.0F, 20.0F, -15.0F);
                    rotation(b.leftArm, hit, -90.0F, -20.0F, 15.0F);
                }
                case ERUPTING_PROPULSION_FIST -> {
                    pose(b, hit, 25.0F, 45.0F, 10.0F, -25.0F, -95.0F, -55.0F, 0.0F);
                    rotation(b.rightArm, hit, -95.0F, 0.0F, 0.0F);
                }
                // Any other technique listed in ANIMATIONS makes class initialization throw.
                default -> throw new IllegalArgumentException("Not an extended physical move: " + t);
            }
            if (t != Technique.SHADOW_DANCING_LEAF)
                pose(b, Math.min(hit + 4, t.duration - 4), 8.0F, 0.0F, 0.0F, 0.0F, -35.0F, -35.0F, 0.0F);
        }
        pose(b, t.duration - 4, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
        return b.build();
    }

    private static KeyframeAnimation heavenlyFootRaise() {
        KeyframeAnimation.AnimationBuilder b = new KeyframeAnimation.AnimationBuilder(AnimationFormat.UNKNOWN);
        b.name = "HEAVENLY_FOOT_RAISE";
        b.endTick = 7;
        b.stopTick = 11;
        // Loops back to returnTick 6 after endTick 7, and the identical poses at 6 and 7 hold the
        // leg raised while looping.
        b.isLooped = true;
        b.returnTick = 6;
        pose(b, 0, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
        pose(b, 3, -10.0F, 0.0F, -70.0F, 10.0F, -55.0F, -80.0F, 0.0F);
        pose(b, 6, -18.0F, 0.0F, -165.0F, 5.0F, -40.0F, -110.0F, 0.0F);
        pose(b, 7, -18.0F, 0.0F, -165.0F, 5.0F, -40.0F, -110.0F, 0.0F);
        return b.build();
    }

    private static KeyframeAnimation heavenlyFootSlam() {
        KeyframeAnimation.AnimationBuilder b = new KeyframeAnimation.AnimationBuilder(AnimationFormat.UNKNOWN);
        b.name = "HEAVENLY_FOOT_SLAM";
        b.endTick = 5;
        b.stopTick = 9;
        // Loops back to tick 4, and the matching poses at 4 and 5 hold the landed stance.
        b.isLooped = true;
        b.returnTick = 4;
        pose(b, 0, -18.0F, 0.0F, -165.0F, 5.0F, -40.0F, -110.0F, 0.0F);
        pose(b, 2, 5.0F, 0.0F, -85.0F, 15.0F, -60.0F, -70.0F, 0.0F);
        pose(b, 4, 20.0F, 0.0F, -20.0F, 20.0F, -75.0F, -45.0F, 0.0F);
        pose(b, 5, 20.0F, 0.0F, -20.0F, 20.0F, -75.0F, -45.0F, 0.0F);
        return b.build();
    }

    private static KeyframeAnimation heavenlyFootLand() {
        KeyframeAnimation.AnimationBuilder b = new KeyframeAnimation.AnimationBuilder(AnimationFormat.UNKNOWN);
        b.name = "HEAVENLY_FOOT_LAND";
        b.endTick = 8;
        b.stopTick = 12;
        // Starts from the pose the slam holds and settles to neutral by endTick 8, without
        // looping.
        pose(b, 0, 20.0F, 0.0F, -20.0F, 20.0F, -75.0F, -45.0F, 0.0F);
        pose(b, 2, 25.0F, 0.0F, -25.0F, 25.0F, -80.0F, -55.0F, -0.04F);
        pose(b, 5, 12.0F, 0.0F, -12.0F, 10.0F, -40.0F, -30.0F, 0.0F);
        pose(b, 8, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
        return b.build();
    }

    /**
     * Maps one set of numbers onto the whole rig. lean pitches the body, and the head gets half of
     * it in the opposite direction. turn sets body yaw. Nonzero kicks and guards also add an
     * outward roll of 8 and 20 degrees. height goes to the body y channel. For example, a lean of
     * 20 keys the head at -10.
     */
    private static void pose(KeyframeAnimation.AnimationBuilder b, int tick, float lean, float turn, float rightKick,
        float leftKick, float rightGuard, float leftGuard, float height) {
        rotation(b.body, tick, lean, turn, 0.0F);
        rotation(b.head, tick, -lean / 2.0F, 0.0F, 0.0F);
        // The torso is keyed to zero at every pose tick.
        rotation(b.torso, tick, 0.0F, 0.0F, 0.0F);
        rotation(b.rightLeg, tick, rightKick, 0.0F, rightKick == 0.0F ? 0.0F : 8.0F);
        rotation(b.leftLeg, tick, leftKick, 0.0F, leftKick == 0.0F ? 0.0F : -8.0F);
        rotation(b.rightArm, tick, rightGuard, 0.0F, rightGuard == 0.0F ? 0.0F : 20.0F);
        rotation(b.leftArm, tick, leftGuard, 0.0F, leftGuard == 0.0F ? 0.0F : -20.0F);
        // The y channel is enabled before keying height.
        b.body.y.setEnabled(true);
        b.body.y.addKeyFrame(tick, height, Ease.INOUTSINE);
    }

    private static void rotation(KeyframeAnimation.StateCollection part, int tick, float pitch, float yaw, float roll) {
        key(part.pitch, tick, pitch);
        key(part.yaw, tick, yaw);
        key(part.roll, tick, roll);
    }

    /**
     * Enables the channel on every key so that any keyed channel is applied. It converts degrees
     * to radians and uses INOUTSINE easing throughout.
     */
    private static void key(KeyframeAnimation.StateCollection.State state, int tick, float degrees) {
        state.setEnabled(true);
        state.addKeyFrame(tick, (float) Math.toRadians(degrees), Ease.INOUTSINE);
    }
}
