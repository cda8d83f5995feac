/*
 * Drives the client-side animation of mobs casting techniques. play routes a cast id to either the
 * hand-sign layer or the taijutsu layer of a per-mob State. The tick handler advances those layers
 * and picks a charge animation from whichever rasengan- or chidori-type technique the mob holds.
 * At render time, reset clears the seven humanoid parts and any bends, and apply then writes each
 * active layer's bone transforms onto the model. States sit in a weakly keyed map and are also
 * removed once m_6084_ reports false for their mob.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.galdetra.NpcJutsuCasting;
import com.galdetra.RinneganSasukeEntity;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.core.util.Vec3f;

import io.github.kosmx.bendylib.ModelPartAccessor;
import io.github.kosmx.bendylib.MutableCuboid;
import io.github.kosmx.bendylib.impl.ICuboid;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Tuple;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.PowerHandler;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.ability.AbilityInstance;

import org.joml.Quaternionf;

@Mod.EventBusSubscriber(modid = "galdetra", value = Dist.CLIENT)
public final class NpcJutsuAnimations {

  /**
   * Weak keys let a mob's state be collected once nothing else references the entity, even if the
   * removal branch in tick never runs.
   */
  private static final Map<LivingEntity, State> STATES = new WeakHashMap<>();

  private NpcJutsuAnimations() {}

  /**
   * entity is an id looked up in the current client level. Nothing happens when there is no level
   * or the id does not resolve to a Mob, and a State is created on a mob's first cast.
   * NpcJutsuCasting.signs(id) picks the layer, and only the sign layer also gets the level's
   * m_46467_ value.
   */
  public static void play(int entity, int id, int delay) {
    ClientLevel level = Minecraft.m_91087_().f_91073_;
    if (level == null || !(level.m_6815_(entity) instanceof Mob mob)) return;
    var state = STATES.computeIfAbsent(mob, ignored -> new State());
    if (NpcJutsuCasting.signs(id)) {
      HandSignAnimations.play(state.signs, id, delay, level.m_46467_());
    } else {
      TaijutsuAnimations.play(state.attacks, id, delay);
    }
  }

  /**
   * Only Mobs on a level whose f_46443_ flag is set are handled. Once m_6084_ turns false, the
   * state is dropped and no layer ticks again.
   */
  @SubscribeEvent
  public static void tick(LivingEvent.LivingTickEvent event) {
    var mob = event.getEntity();
    if (!mob.m_9236_().f_46443_ || !(mob instanceof Mob)) return;
    if (!mob.m_6084_()) {
      STATES.remove(mob);
      return;
    }
    var held = heldTechnique(mob);
    var state = STATES.get(mob);
    // A mob that has never cast and holds nothing gets no State, so the map only holds mobs with
    // something to animate.
    if (state == null && held.isEmpty()) return;
    if (state == null) STATES.put(mob, state = new State());

    // Both layers tick on every call, whether or not they are playing.
    state.attacks.tick();
    state.signs.tick();
    if (state.charge != null) state.charge.tick();
    // The charge is rebuilt only when the held key changes, so a continuing hold keeps its running
    // animation. For example, "rasengan" to "" sets it to null. "onyx_chidori" contains "chidori",
    // so it gets chidoriHold rather than a formation.
    if (!held.equals(state.held)) {
      state.held = held;
      state.charge =
          held.isEmpty()
              ? null
              : held.contains("chidori") || held.contains("raikiri")
                  ? HandJutsuAnimations.chidoriHold()
                  : HandJutsuAnimations.formation(held, 0.0F);
    }
  }

  /**
   * Returns the held technique key, or "" for none or when the entity has no power handler. The
   * ONYX_CHIDORI attack wins outright. Otherwise the first enabled ability whose key contains one
   * of the four names is returned, so map iteration order decides which wins when several are
   * enabled.
   */
  private static String heldTechnique(LivingEntity entity) {
    if (entity
            instanceof RinneganSasukeEntity sasuke
        && sasuke.activeAttack() == RinneganSasukeEntity.Attack.ONYX_CHIDORI) {
      return "onyx_chidori";
    }
    PowerHandler handler = PowerManager.getPowerHandler(entity).orElse(null);
    if (handler == null) return "";
    for (IPowerHolder holder : handler.getPowerHolders().values()) {
      for (Map.Entry<String, AbilityInstance> ability : holder.getAbilities().entrySet()) {
        var key = ability.getKey();
        if (ability.getValue().isEnabled()
            && (key.contains("rasengan")
                || key.contains("rasenshuriken")
                || key.contains("chidori")
                || key.contains("raikiri"))) return key;
      }
    }
    return "";
  }

  /**
   * Non-Mobs are skipped. Each of the seven HumanoidModel parts gets m_233569_, and every active
   * PalBendCuboid mutator on its cubes is posed with zero vectors and unit scale (1, 1, 1).
   */
  public static void reset(LivingEntity entity, HumanoidModel<?> model) {
    if (!(entity instanceof Mob)) return;
    for (var part :
        new ModelPart[] {
          model.f_102808_, model.f_102809_, model.f_102810_, model.f_102811_, model.f_102812_,
              model.f_102813_, model.f_102814_
        }) {
      part.m_233569_();
      for (ModelPart.Cube cube : ModelPartAccessor.getCuboids(part)) {
        Tuple<String, ICuboid> active = ((MutableCuboid) cube).getActiveMutator();
        if (active != null && active.m_14419_() instanceof PalBendCuboid bend) {
          bend.pose(Vec3f.ZERO, Vec3f.ZERO, new Vec3f(1, 1, 1), Vec3f.ZERO);
        }
      }
    }
  }

  /**
   * Layers run in the order charge, attacks, signs. Each bone lookup takes the part's current
   * values as its default, so a later layer sees what earlier ones wrote. The pose stack is never
   * restored inside the loop, so the body transforms of several active layers accumulate.
   */
  public static void apply(
      LivingEntity mob, HumanoidModel<?> model, float ticks, PoseStack stack) {
    if (!(mob instanceof Mob)) return;
    var state = STATES.get(mob);
    if (state == null || !mob.m_6084_()) return;
    var animations = new IAnimation[] {state.charge, state.attacks, state.signs};
    for (var animation : animations) {
      if (animation == null || !animation.isActive()) continue;
      animation.setupAnim(ticks);
      var body =
          animation.get3DTransform("body", TransformType.ROTATION, ticks, Vec3f.ZERO);
      var origin =
          animation.get3DTransform("body", TransformType.POSITION, ticks, Vec3f.ZERO);
      // rotate the whole model about a pivot 0.8 blocks above its origin
      stack.m_85837_(-origin.getX(), -origin.getY() + 0.8, origin.getZ());
      stack.m_252781_(
          new Quaternionf().rotationZYX(body.getZ(), -body.getY(), -body.getX()));
      // Undoes only the 0.8 lift, leaving the origin offset and the rotation about the raised
      // pivot in place.
      stack.m_85837_(0.0, -0.8, 0.0);
      apply(animation, "torso", model.f_102810_, ticks);
      apply(animation, "head", model.f_102808_, ticks);
      apply(animation, "rightArm", model.f_102811_, ticks);
      apply(animation, "leftArm", model.f_102812_, ticks);
      apply(animation, "rightLeg", model.f_102813_, ticks);
      apply(animation, "leftLeg", model.f_102814_, ticks);
    }
    // After all layers, the head is passed to m_104315_ on f_102809_. For a PlayerModel, each
    // animated torso, arm and leg part is likewise passed to its paired part.
    model.f_102809_.m_104315_(model.f_102808_);
    if (model
        instanceof PlayerModel<?> player) {
      player.f_103378_.m_104315_(model.f_102810_);
      player.f_103375_.m_104315_(model.f_102811_);
      player.f_103374_.m_104315_(model.f_102812_);
      player.f_103377_.m_104315_(model.f_102813_);
      player.f_103376_.m_104315_(model.f_102814_);
    }
  }

  /**
   * Reads rotation and position for one bone, using the part's current values as defaults, and
   * writes them straight back. It then hands PalBendRendering the same lookup as a Transform
   * lambda, so bend joints use the same partial tick.
   */
  private static void apply(
      IAnimation animation,
      String bone,
      ModelPart target,
      float partial) {
    var rotation =
        animation.get3DTransform(
            bone,
            TransformType.ROTATION,
            partial,
            new Vec3f(target.f_104203_, target.f_104204_, target.f_104205_));
    var position =
        animation.get3DTransform(
            bone,
            TransformType.POSITION,
            partial,
            new Vec3f(target.f_104200_, target.f_104201_, target.f_104202_));
    target.m_171327_(rotation.getX(), rotation.getY(), rotation.getZ());
    target.m_104227_(position.getX(), position.getY(), position.getZ());
    PalBendRendering.apply(
        (PalBendRendering.Transform)
            (joint, type, previous) -> animation.get3DTransform(joint, type, partial, previous),
        bone,
        target);
  }

  /**
   * The attack and sign layers exist for the state's whole life. charge is null whenever nothing
   * is held, and held starts as "" so an empty first lookup does not count as a change.
   */
  private static final class State {
    final TaijutsuAnimations.AttackLayer attacks = new TaijutsuAnimations.AttackLayer();
    final HandSignAnimations.SignLayer signs = new HandSignAnimations.SignLayer();
    IAnimation charge;
    String held = "";
  }
}
