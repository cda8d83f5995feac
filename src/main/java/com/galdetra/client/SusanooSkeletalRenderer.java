/*
 * Draws an animated skeletal figure for a living entity from a JSON model whose outliner,
 * elements, groups, keyframed rotation animations and texture resolution are read by parse into a
 * Model record. render reloads that model whenever the resource manager instance changes. It gets
 * per-bone rotations from animate, using a Playback object kept per wearer, then draws the body
 * through SusanooSurfaceVertices (and SplitSusanooVertices for mixed palettes) and the eye quads
 * in a second pass. attack and receivePunch write combo and attack timing into the same Playback
 * map. animate chooses standing, block or one of three attack clips and blends into it from the
 * previous pose with a smoothstep curve.
 */
package com.galdetra.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;
import com.mojang.math.Axis;
import com.galdetra.CombatGuard;
import com.galdetra.GaldeTra;
import com.galdetra.SusanooPalette;
import com.galdetra.SusanooPunchNetwork;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class SusanooSkeletalRenderer {
  private static final float BODY_SCALE = 2F;
  /**
   * Applied only to group nodes named "right arm" or "left arm", scaling about the group's origin
   * so the scale carries down to its children.
   */
  private static final float ARM_SCALE = 1.5F;
  private static final float MODEL_BASE_Y = 7F;
  private static final ResourceLocation MODEL =
      new ResourceLocation("galdetra", "models/entity/susanoo_skeletal_stage.bbmodel");
  /**
   * One Playback per wearer; weak keys let entries go once nothing else holds the entity.
   */
  private static final Map<LivingEntity, Playback> PLAYBACK = new WeakHashMap<>();
  /**
   * Null after a failed load, and render then draws nothing until the manager instance changes and
   * a reload is tried.
   */
  private static Model model;
  /**
   * Compared by identity in render to detect a new resource manager and reload the model.
   */
  private static Object resources;
  private SusanooSkeletalRenderer() {}

  /**
   * Clears the wearer's playback when the looked-up SUSANOO_RIB_CAGE_EFFECT is null or its
   * m_19564_ value is below 1. For any player only the local one sends a SusanooPunchNetwork
   * request, and only when CombatGuardClient.preventsAttacks is false; player combos then come
   * back through receivePunch. Other entities advance their combo locally at tick plus partial
   * time.
   */
  public static void attack(final LivingEntity wearer) {
    final var effect = wearer.m_21124_(GaldeTra.SUSANOO_RIB_CAGE_EFFECT.get());
    if (effect == null || effect.m_19564_() < 1) {
      PLAYBACK.remove(wearer);
      return;
    }
    if (wearer instanceof Player) {
      final Player local =
          wearer == net.minecraft.client.Minecraft.m_91087_().f_91074_ ? (Player) wearer : null;
      if (local != null && !CombatGuardClient.preventsAttacks()) SusanooPunchNetwork.request();
      return;
    }
    PLAYBACK.computeIfAbsent(wearer, key -> new Playback())
        .attack(wearer.f_19797_ + net.minecraft.client.Minecraft.m_91087_().m_91296_());
  }

  /**
   * combo is clamped to 0..2, and the elapsed level time since start (never negative) is
   * subtracted from the wearer's tick count so attackStart lives on the same clock animate uses.
   * Example: wearer tick 500, level time 1010, start 1004 gives attackStart 494, six ticks into
   * the clip. lastFrame is set so the next animate call does not see a stale gap and reset the
   * combo.
   */
  public static void receivePunch(final int entityId, final int combo, final long start) {
    final var level = net.minecraft.client.Minecraft.m_91087_().f_91073_;
    if (level == null || !(level.m_6815_(entityId) instanceof final LivingEntity wearer)) return;
    final var state = PLAYBACK.computeIfAbsent(wearer, key -> new Playback());
    state.combo = Math.max(0, Math.min(2, combo));
    state.attackStart = wearer.f_19797_ - Math.max(0, level.m_46467_() - start);
    state.lastFrame = wearer.f_19797_;
  }

  static void render(
      final PoseStack pose,
      final MultiBufferSource buffers,
      final LivingEntity wearer,
      final ResourceLocation texture,
      final String style) {
    final var manager = net.minecraft.client.Minecraft.m_91087_().m_91098_();
    // Reloads the model only when the manager object changes; a parse or read failure is logged
    // and leaves model null.
    if (resources != manager) {
      resources = manager;
      try (var reader = manager.m_215593_(MODEL).m_215508_()) {
        model = parse(reader);
      } catch (final Exception exception) {
        LogUtils.getLogger().error("Could not load skeletal Susanoo", exception);
        model = null;
      }
    }
    if (model == null) return;
    final float partial = net.minecraft.client.Minecraft.m_91087_().m_91296_();
    final float now = wearer.f_19797_ + partial;
    final var state = PLAYBACK.computeIfAbsent(wearer, key -> new Playback());
    final boolean guard =
        wearer.m_21254_() || (wearer instanceof final Player player && CombatGuard.active(player));
    // Players get a swing of 0, so their attacks are driven only by network combos, never by the
    // swing value.
    final float swing = wearer instanceof Player ? 0F : wearer.m_21324_(partial);
    final var rotations = animate(model, state, now, guard, swing);
    // The body consumer is built from the pose matrix taken before renderPose adds its own
    // transforms, so the surface wave is computed in that space.
    var consumer =
        SusanooSurfaceVertices.wrap(
            buffers.m_6299_(RenderType.m_110458_(texture)), pose.m_85850_().m_252922_(), now);
    final var palette = SusanooPalette.equipped(wearer);
    if (palette.mixed())
      consumer = new SplitSusanooVertices(consumer, pose.m_85850_().m_252922_(), palette);
    renderPose(
        model, pose, consumer, LivingEntityRenderer.m_115338_(wearer, 0F), rotations);
    final String variant;
    // Several styles share the "_eternal" texture, "madara_eternal" uses "_madara", and any other
    // style falls back to the unsuffixed texture.
    switch (style) {
      case "madara", "obito", "itachi", "shisui", "artificial", "eternal" -> variant = "_" + style;
      case "izuna", "rin", "ale", "hikari", "sarada" -> variant = "_eternal";
      case "madara_eternal" -> variant = "_madara";
      default -> variant = "";
    }
    final var base =
        new ResourceLocation(
            "galdetra", "textures/entity/full_susanoo_player" + variant + ".png");
    final var eyeTexture =
        switch (style) {
          case "rin" -> PinkSusanooTextures.pink(base);
          case "ale" -> AleSusanooTextures.skin(base);
          case "geo" -> GeoSusanooTextures.skin(base);
          case "hikari" -> HikariSusanooTextures.skin(base);
          case "sarada" -> SaradaSusanooTextures.skin(base);
          case "izuna" -> IzunaSusanooTextures.gold(base);
          case "madara_eternal" -> BlackSusanooTextures.black(base);
          default -> base;
        };
    // Eyes go to their own buffer with the style's eye texture, after the body pass, using the
    // same rotations so they follow the head.
    renderEyes(
        model,
        pose,
        buffers.m_6299_(
            RenderType.m_110458_(SusanooEyeTextures.skin(wearer, eyeTexture, true))),
        rotations);
  }

  public static Map<String, float[]> animate(
      final Model model,
      final Playback state,
      final float now,
      final boolean guard,
      final float swing) {
    // Time running backwards or a gap over 10 ticks discards the blend source and current clip;
    // the combo is also cleared if time went backwards or more than 26 ticks have passed since the
    // last attack started.
    if (now < state.lastFrame || now - state.lastFrame > 10F) {
      state.current = Map.of();
      state.animation = "";
      state.guard = false;
      state.swing = 0F;
      if (now < state.lastFrame || now - state.attackStart > 26F) state.resetCombo();
    }
    // A new swing counts when the swing value rises from zero or drops below the last value, and
    // more than 2 ticks after the previous attack start.
    if (guard) state.resetCombo();
    else if (swing > 0F && (state.swing <= 0F || swing < state.swing) && now - state.attackStart > 2F) state.attack(now);
    // guardStart is set only on the frame guarding begins, so the block clip plays from that
    // moment.
    if (guard && !state.guard) state.guardStart = now;
    state.guard = guard;
    state.swing = swing;
    final String attack = state.attackAnimation();
    // Clip lengths are in seconds, so multiplying by 20 gives ticks; after that many ticks the
    // attack ends and the pose returns to standing.
    final boolean attacking = !guard && now - state.attackStart < model.lengths.get(attack) * 20F;
    final String animation = guard ? "block" : attacking ? attack : "standing";
    // Standing is sampled from time 0 on the wearer's absolute clock, so a looping standing clip
    // stays in phase with age.
    final float start = attacking ? state.attackStart : animation.equals("block") ? state.guardStart : 0F;
    // A restarted attack with the same clip also starts a fresh blend, taking the last displayed
    // pose as the blend source.
    if (!animation.equals(state.animation)
        || (attacking && start != state.playingAttackStart)) {
      state.from = state.current;
      state.transitionStart = now;
      state.animation = animation;
      state.playingAttackStart = start;
    }
    final var target = samplePose(model, animation, (now - start) / 20F);
    // Blend times in ticks: 1 into an attack, 2 into block, 4 into standing.
    final float duration = attacking ? 1F : animation.equals("block") ? 2F : 4F;
    float alpha = Math.min(1F, Math.max(0F, (now - state.transitionStart) / duration));
    // Smoothstep easing; example: standing one tick in gives 0.25, then 0.25 × 0.25 × 2.5 =
    // 0.15625.
    alpha = alpha * alpha * (3F - 2F * alpha);
    // Blending writes into target's arrays, which sample always creates fresh, so keyframe data is
    // not altered. Bones missing from the old pose blend from zero, and bones only in the old pose
    // are dropped.
    if (!state.from.isEmpty() && alpha < 1F)
      for (final var entry : target.entrySet()) {
        final var prior = state.from.getOrDefault(entry.getKey(), new float[3]);
        final var value = entry.getValue();
        for (int axis = 0; axis < 3; axis++)
          value[axis] = prior[axis] + (value[axis] - prior[axis]) * alpha;
      }
    // Kept as the source for the next transition.
    state.current = target;
    state.lastFrame = now;
    return target;
  }

  public static final class Playback {
    private String animation = "";
    /**
     * Negative infinity makes the first animate call see a stale gap and start clean.
     */
    private float lastFrame = Float.NEGATIVE_INFINITY;
    private float attackStart = Float.NEGATIVE_INFINITY;
    private float guardStart;
    private float transitionStart;
    private float playingAttackStart;
    private boolean guard;
    private float swing;
    /**
     * -1 means no combo; attackAnimation then gives the plain "attack" clip.
     */
    private int combo = -1;
    private Map<String, float[]> from = Map.of();
    private Map<String, float[]> current = Map.of();

    /**
     * Ignored while guarding or within 2 ticks of the last start. Within 26 ticks the combo cycles
     * 0, 1, 2, 0; otherwise, or if time went backwards, it restarts at 0. Example: attacks at
     * ticks 100 and 110 give combo 0 then 1; a third at 140 is 30 ticks on and resets to 0.
     */
    public void attack(final float now) {
      if (guard || now >= attackStart && now - attackStart <= 2F) return;
      combo = now >= attackStart && now - attackStart <= 26F ? (combo + 1) % 3 : 0;
      attackStart = now;
    }

    public String attackAnimation() {
      return combo == 1 ? "attack_cross" : combo == 2 ? "attack_uppercut" : "attack";
    }

    private void resetCombo() {
      combo = -1;
      attackStart = Float.NEGATIVE_INFINITY;
    }
  }

  /**
   * Returns one rotation per animated bone id; an unknown animation gives an empty map, so every
   * bone keeps its modelled rotation.
   */
  public static Map<String, float[]> samplePose(
      final Model model, final String animation, final float time) {
    final float length = model.lengths.getOrDefault(animation, 0F);
    // The double modulo keeps looped time within [0, length) even for negative input, e.g. length
    // 2 and time -0.5 give 1.5. Non-looping clips pass time through and sample holds the last key.
    final float loopedTime =
        model.loops.contains(animation) && length > 0F
            ? ((time % length) + length) % length
            : time;
    final var result = new HashMap<String, float[]>();
    for (final var track :
        model.animations.getOrDefault(animation, Map.of()).entrySet())
      result.put(track.getKey(), sample(track.getValue(), loopedTime));
    return result;
  }

  /**
   * Nodes from "elements" and "groups" share one map keyed by uuid; animator keys are matched
   * against these ids in renderNode. Only rotation channels are accepted, any other throws, and
   * only the first data point of each keyframe is used.
   */
  public static Model parse(final Reader reader) {
    final var root = JsonParser.parseReader(reader).getAsJsonObject();
    final var nodes = new HashMap<String, JsonObject>();
    for (final var key : List.of("elements", "groups"))
      for (final var value : root.getAsJsonArray(key)) {
        final var object = value.getAsJsonObject();
        nodes.put(object.get("uuid").getAsString(), object);
      }
    final var animations = new HashMap<String, Map<String, List<Key>>>();
    final var lengths = new HashMap<String, Float>();
    final var loops = new HashSet<String>();
    for (final var value : root.getAsJsonArray("animations")) {
      final var source = value.getAsJsonObject();
      final String name = source.get("name").getAsString();
      if (source.get("loop").getAsString().equals("loop")) loops.add(name);
      lengths.put(
          name,
          source.get("length").getAsFloat());
      final var node = new HashMap<String, List<Key>>();
      for (final var bone :
          source.getAsJsonObject("animators").entrySet()) {
        final var frames =
            bone.getValue().getAsJsonObject().getAsJsonArray("keyframes");
        if (frames == null) continue;
        final var keys = new ArrayList<Key>();
        for (final var frame : frames) {
          final var item = frame.getAsJsonObject();
          if (!item.get("channel").getAsString().equals("rotation"))
            throw new IllegalArgumentException("Unsupported skeletal animation channel");
          final var data = item.getAsJsonArray("data_points").get(0).getAsJsonObject();
          keys.add(
              new Key(
                  item.get("time").getAsFloat(),
                  new float[] {
                    data.get("x").getAsFloat(),
                    data.get("y").getAsFloat(),
                    data.get("z").getAsFloat()
                  }));
        }
        // Sorted so sample can scan keys in time order.
        keys.sort(Comparator.comparingDouble(Key::time));
        node.put(bone.getKey(), keys);
      }
      animations.put(name, node);
    }
    return new Model(
        root.getAsJsonArray("outliner"),
        nodes,
        animations,
        lengths,
        loops,
        root.getAsJsonObject("resolution").get("width").getAsFloat(),
        root.getAsJsonObject("resolution").get("height").getAsFloat());
  }

  /**
   * Samples a clip at a given time and draws it directly, without Playback or blending.
   */
  public static void renderModel(
      final Model model,
      final PoseStack pose,
      final VertexConsumer out,
      final int overlay,
      final String animation,
      final float time) {
    renderPose(model, pose, out, overlay, samplePose(model, animation, time));
  }

  public static void renderPose(
      final Model model,
      final PoseStack pose,
      final VertexConsumer out,
      final int overlay,
      final Map<String, float[]> rotations) {
    renderPass(model, pose, out, overlay, rotations, false);
  }

  public static void renderEyes(
      final Model model,
      final PoseStack pose,
      final VertexConsumer out,
      final Map<String, float[]> rotations) {
    // Eye pass: only the head's eye quads are emitted, with a fixed overlay value.
    renderPass(model, pose, out, OverlayTexture.f_118083_, rotations, true);
  }

  private static void renderPass(
      final Model model,
      final PoseStack pose,
      final VertexConsumer out,
      final int overlay,
      final Map<String, float[]> rotations,
      final boolean eyes) {
    pose.m_85836_();
    pose.m_85837_(0D, 2.375D, 0D);
    // Model pixels to world units, with Y flipped.
    pose.m_85841_(0.125F, -0.125F, 0.125F);
    for (final var child : model.roots)
      renderNode(model, child, pose, out, overlay, rotations, eyes);
    pose.m_85849_();
  }

  private static void renderNode(
      final Model model,
      final JsonElement entry,
      final PoseStack pose,
      final VertexConsumer out,
      final int overlay,
      final Map<String, float[]> rotations,
      final boolean eyes) {
    // Outliner entries are either uuid strings for cubes or objects for groups that carry their
    // own children.
    final var id = entry.isJsonPrimitive() ? entry.getAsString() : entry.getAsJsonObject().get("uuid").getAsString();
    final var node = model.nodes.get(id);
    // A hidden, non-exported, unknown or "DO_NOT_EXPORT" node is skipped together with its whole
    // subtree.
    if (node == null
        || node.has("visibility") && !node.get("visibility").getAsBoolean()
        || node.has("export") && !node.get("export").getAsBoolean()
        || node.get("name").getAsString().contains("DO_NOT_EXPORT")) return;
    pose.m_85836_();
    final float[] origin = vector(node, "origin");
    final float[] rotation = vector(node, "rotation");
    final float[] animated = rotations.getOrDefault(id, new float[3]);
    // Rotation about the node's origin: move to the origin, rotate Z, then Y, then X by the
    // modelled angle plus the animated offset, optionally scale the arms, then move back.
    pose.m_252880_(origin[0], origin[1], origin[2]);
    pose.m_252781_(Axis.f_252403_.m_252977_(rotation[2] + animated[2]));
    pose.m_252781_(Axis.f_252436_.m_252977_(rotation[1] + animated[1]));
    pose.m_252781_(Axis.f_252529_.m_252977_(rotation[0] + animated[0]));
    final String name = node.get("name").getAsString();
    if (entry.isJsonObject() && (name.equals("right arm") || name.equals("left arm")))
      pose.m_85841_(ARM_SCALE, ARM_SCALE, ARM_SCALE);
    pose.m_252880_(-origin[0], -origin[1], -origin[2]);
    if (entry.isJsonObject()) {
      // The eye quads are drawn inside the head group's transform, so they follow head animation.
      if (eyes && name.equals("head")) {
        eyeQuad(pose, out, -3.4F, -0.90F, 9F / 64F, 11F / 64F);
        eyeQuad(pose, out, 1.05F, 3.40F, 13F / 64F, 15F / 64F);
      }
      for (final var child : entry.getAsJsonObject().getAsJsonArray("children"))
        renderNode(model, child, pose, out, overlay, rotations, eyes);
    } else if (!eyes) {
      final float[] f = vector(node, "from");
      final float[] t = vector(node, "to");
      final float x = f[0], y = f[1], z = f[2], X = t[0], Y = t[1], Z = t[2];
      face(model, node, "north", pose, out, overlay, new float[] {X,Y,z,x,Y,z,x,y,z,X,y,z}, 0F, 0F, -1F);
      face(model, node, "south", pose, out, overlay, new float[] {x,Y,Z,X,Y,Z,X,y,Z,x,y,Z}, 0F, 0F, 1F);
      face(model, node, "west", pose, out, overlay, new float[] {x,Y,z,x,Y,Z,x,y,Z,x,y,z}, -1F, 0F, 0F);
      face(model, node, "east", pose, out, overlay, new float[] {X,Y,Z,X,Y,z,X,y,z,X,y,Z}, 1F, 0F, 0F);
      face(model, node, "up", pose, out, overlay, new float[] {x,Y,z,X,Y,z,X,Y,Z,x,Y,Z}, 0F, 1F, 0F);
      face(model, node, "down", pose, out, overlay, new float[] {x,y,Z,X,y,Z,X,y,z,x,y,z}, 0F, -1F, 0F);
    }
    pose.m_85849_();
  }


  /**
   * Draws one quad at a fixed model-space rectangle (y 50.15 to 52.85, z 0.2) in white with
   * constant light and a normal of (0, 0, -1); the u range comes from the caller and the v range
   * is fixed.
   */
  private static void eyeQuad(
      final PoseStack pose,
      final VertexConsumer out,
      final float left,
      final float right,
      final float u0,
      final float u1) {
    final float[] xyz = {right, 52.85F, .2F, left, 52.85F, .2F, left, 50.15F, .2F, right, 50.15F, .2F};
    final float[] u = {u1,u0,u0,u1}, v = {.1875F,.1875F,.203125F,.203125F};
    for (int i = 0; i < 4; i++)
      out.m_252986_(pose.m_85850_().m_252922_(), xyz[i*3], xyz[i*3+1], xyz[i*3+2])
          .m_6122_(255,255,255,255).m_7421_(u[i],v[i]).m_86008_(OverlayTexture.f_118083_)
          .m_85969_(15728880).m_252939_(pose.m_85850_().m_252943_(),0,0,-1).m_5752_();
  }

  private static void face(
      final Model model,
      final JsonObject node,
      final String name,
      final PoseStack pose,
      final VertexConsumer out,
      final int overlay,
      final float[] positions,
      final float nx,
      final float ny,
      final float nz) {
    final var face = node.getAsJsonObject("faces").getAsJsonObject(name);
    // Faces without a texture are not drawn.
    if (face == null || !face.has("texture") || face.get("texture").isJsonNull()) return;
    final var uv = face.getAsJsonArray("uv");
    // UVs are in texture pixels and divided by the model resolution to give 0..1 coordinates.
    final float u = uv.get(0).getAsFloat() / model.width, v = uv.get(1).getAsFloat() / model.height;
    final float U = uv.get(2).getAsFloat() / model.width, V = uv.get(3).getAsFloat() / model.height;
    final float[] us = {u,U,U,u}, vs = {v,v,V,V};
    // Each 90 degrees of face rotation shifts which UV corner a vertex takes; at 90, vertex 0
    // takes corner 1, (U, v).
    final int rotate = face.has("rotation") ? face.get("rotation").getAsInt() / 90 : 0;
    for (int i = 0; i < 4; i++) {
      final int j = (i + rotate) % 4;
      out.m_252986_(
              pose.m_85850_().m_252922_(), positions[i * 3], positions[i * 3 + 1], positions[i * 3 + 2])
          .m_6122_(
              255,
              255,
              255,
              215)
          .m_7421_(us[j], vs[j])
          .m_86008_(overlay)
          .m_85969_(15728880)
          .m_252939_(pose.m_85850_().m_252943_(), nx, ny, nz)
          .m_5752_();
    }
  }

  /**
   * A missing array reads as three zeros, so absent origin or rotation means no offset.
   */
  private static float[] vector(final JsonObject node, final String name) {
    final var value = node.getAsJsonArray(name);
    return value == null
        ? new float[3]
        : new float[] {
          value.get(0).getAsFloat(), value.get(1).getAsFloat(), value.get(2).getAsFloat()
        };
  }

  /**
   * Clamps to the first key before it and the last key after it, and interpolates linearly in
   * between. Example: keys at 0 s (0,0,0) and 0.5 s (30,0,0) give 12 on x at 0.2 s, since alpha is
   * 0.4.
   */
  public static float[] sample(final List<Key> keys, final float time) {
    if (keys == null || keys.isEmpty()) return new float[3];
    var previous = keys.get(0);
    if (time <= previous.time) return previous.rotation.clone();
    for (int index = 1; index < keys.size(); index++) {
      final var next = keys.get(index);
      if (time <= next.time) {
        final float alpha = (time - previous.time) / (next.time - previous.time);
        final float[] result = new float[3];
        for (int axis = 0; axis < 3; axis++)
          result[axis] =
              previous.rotation[axis] + alpha * (next.rotation[axis] - previous.rotation[axis]);
        return result;
      }
      previous = next;
    }
    return previous.rotation.clone();
  }

  /**
   * time uses the same seconds as clip lengths; rotation holds x, y, z angles.
   */
  public record Key(float time, float[] rotation) {}

  public record Model(
      JsonArray roots,
      Map<String, JsonObject> nodes,
      Map<String, Map<String, List<Key>>> animations,
      Map<String, Float> lengths,
      Set<String> loops,
      float width,
      float height) {}
}
