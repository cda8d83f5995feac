/*
 * Keeps the client's list of jutsu visual effects sent by the server and draws them in world space
 * each frame. accept() filters each incoming effect, removes older entries it supersedes and
 * stamps the new one with the current timeline tick. tick() advances that timeline at the end of
 * each client tick and prunes expired effects and stale Kaiten fields. renderTerrain and render
 * then draw the live entries newest first, up to a per-pass cap, and lookup methods expose live
 * entries to body-layer, hand and collision code. Most entry points compare the client level with
 * the cached world and wipe all state when it changes.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.galdetra.BijuuWaveGeometry;
import com.galdetra.GamabuntaEntity;
import com.galdetra.JutsuVisuals;
import com.galdetra.GaldeTra;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "galdetra", value = Dist.CLIENT)
public final class JutsuEffectRenderer {
    /** Client-local timing for one received visual instance. */
    static final class Active {
        private final JutsuVisuals.Effect effect;
        /**
         * Timeline tick at which accept() stored this instance; every age and expiry check
         * measures from here, not from when the server sent the effect.
         */
        private final long born;
        /**
         * Render objects cached on the instance so later frames reuse them; render() fills each
         * one lazily and retries while creation returns null.
         */
        private Entity dragon;
        private GamabuntaEntity fallingToad;
        private ToadSummoningRenderer.SealTerrain sealTerrain;

        Active(JutsuVisuals.Effect effect, long born) {
            this.effect = effect;
            this.born = born;
        }

        JutsuVisuals.Effect effect() { return effect; }
        /**
         * An effect bound to a right-hand entity or a refresh host counts as refreshed; the flag
         * feeds ClientEffectTimeline's lifetime and fade rules.
         */
        boolean refreshed() {
            return effect.rightHandEntity() >= 0 || effect.refreshEntity() >= 0;
        }

        /**
         * Checks run in order and the first match decides. An authored effect never reaches the
         * shape rules: a streaming one lives 12 ticks, any other min(120, ticks), so an authored
         * effect sent with 300 ticks lasts 120.
         */
        int lifetime() {
            // Streaming authored effects live briefly; other authored effects are capped at 120 ticks.
            if (effect.authored() != null) {
                // Streaming authored effects get a short fixed window and are expected to be
                // resent before it runs out.
                return effect.authored().streaming()
                        ? 12
                        : Math.min(120, effect.ticks());
            }
            if (effect.shape() == JutsuVisuals.Shape.SAGE_FOOD_CART_DESTROYER)
                return effect.ticks();
            // A palm burst keeps exactly two ticks only when sent with ticks == 2; with any other
            // count it falls through to the shared timeline rule at the end.
            if (effect.shape() == JutsuVisuals.Shape.BYAKUGAN_PALM_BURST
                    && effect.ticks() == 2) return 2;
            // Held effects run for exactly their sent duration.
            if (effect.shape() == JutsuVisuals.Shape.NEEDLE_JIZO
                    || effect.shape() == JutsuVisuals.Shape.BYAKUGAN_PROTECTING_PALMS
                    || effect.shape() == JutsuVisuals.Shape.SHARINGAN_STAKES
                    || effect.shape() == JutsuVisuals.Shape.SHARINGAN_ILLUSION_LOOP
                    || (effect.refreshEntity() >= 0
                        && (effect.shape() == JutsuVisuals.Shape.MANGEKYO_MARK
                            || effect.shape() == JutsuVisuals.Shape.MANGEKYO_MIND)))
                return effect.ticks();
            // The Kaguya shapes also run for exactly their sent duration, without the timeline
            // adjustment.
            if (effect.shape() == JutsuVisuals.Shape.KAGUYA_ASH_BONE
                    || effect.shape() == JutsuVisuals.Shape.KAGUYA_VACUUM_FIST
                    || effect.shape() == JutsuVisuals.Shape.KAGUYA_HAIR_NEEDLE)
                return effect.ticks();
            // Every remaining shape defers to ClientEffectTimeline, which receives the sent ticks
            // and the refreshed flag.
            return ClientEffectTimeline.lifetime(effect.ticks(),
                    refreshed());
        }
        /**
         * Compares whole timeline ticks: an instance born at tick 100 with lifetime 12 counts as
         * expired from tick 112 onward.
         */
        boolean expired() { return TIMELINE.ticks() - born >= lifetime(); }
    }
    /**
     * Single clock shared by all effects and Kaiten fields; it is reset on world change and
     * advanced only in tick().
     */
    private static final ClientEffectTimeline TIMELINE = new ClientEffectTimeline();
    /**
     * Persistent-data key on the target entity holding the level time until which the
     * body-enchantment glint shows.
     */
    private static final String BODY_ENCHANTMENT_EXPIRY = "galdetra:body_enchantment_glint_until";
    /**
     * Entries sit oldest first because accept() appends at the tail; the render passes walk it
     * from the tail so the newest effects are drawn first.
     */
    private static final ArrayDeque<Active> EFFECTS = new ArrayDeque<>();
    /**
     * When more entries qualify than this cap, the oldest ones are skipped for that frame. For
     * example, with 150 drawable entries only the newest 96 appear.
     */
    private static final int MAX_EFFECTS_PER_PASS = 96;
    /**
     * refreshed is the timeline tick of the last kaiten() call for the entity; tick() drops the
     * field once more than 20 ticks pass without another call.
     */
    private record Kaiten(float radius, long refreshed) {}
    /**
     * Keyed by entity id, so each entity has at most one Kaiten field and a new radius replaces
     * the old.
     */
    private static final Map<Integer, Kaiten> KAITEN = new HashMap<>();
    /**
     * Client level the stored state belongs to; any mismatch with the current level triggers
     * resetWorld.
     */
    private static ClientLevel world;

    private JutsuEffectRenderer() {}
    /**
     * level may be null when the client has left the world; the state is still cleared so nothing
     * carries over into the next world.
     */
    private static void resetWorld(ClientLevel level) {
        EFFECTS.clear(); KAITEN.clear(); TIMELINE.reset(); world = level;
    }

    static float animationTime(float partialTick) {
        // Also checks the world, so animation callers reset stale state even before a tick handler
        // runs.
        Minecraft mc = Minecraft.m_91087_();
        if (world != mc.f_91073_) resetWorld(mc.f_91073_);
        // Reduced modulo 24000, so the returned animation time stays in [0, 24000) and restarts at
        // 0 after that many time units.
        return (float) (TIMELINE.time(partialTick, mc.m_91104_()) % 24000.0);
    }

    /** Starts, refreshes or, for a non-positive radius, removes the Kaiten field around an entity. */
    public static void kaiten(int entityId, float radius) {
        // The world check comes before the null check, so a call made after leaving a world still
        // clears the old fields. Storing the current tick means the caller must call again within
        // 20 ticks: a field put at tick 50 and never refreshed is removed at tick 71.
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (world != level) resetWorld(level);
        if (level == null) return;
        if (radius <= 0f) KAITEN.remove(entityId);
        else KAITEN.put(entityId, new Kaiten(radius, TIMELINE.ticks()));
    }

    public static void bodyEnchantment(int entityId, UUID id, long expires) {
        // The UUID comparison makes a message whose numeric id now points to a different entity
        // change nothing.
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null || !(level.m_6815_(entityId) instanceof LivingEntity target)
                || !target.m_20148_().equals(id)) return;
        // A future expiry is stored on the entity; an expiry at or before the level's current time
        // removes the key, which ends the glint at once.
        if (expires > level.m_46467_())
            target.getPersistentData().m_128356_(BODY_ENCHANTMENT_EXPIRY, expires);
        else target.getPersistentData().m_128473_(BODY_ENCHANTMENT_EXPIRY);
    }

    public static boolean bodyEnchanted(LivingEntity entity) {
        // Shows only while the entity is alive, the m_6084_ check passes, the m_5833_ check fails
        // and the stored expiry is still ahead of the level time.
        return entity.m_6084_() && !entity.m_5833_()
                && entity.getPersistentData().m_128454_(BODY_ENCHANTMENT_EXPIRY)
                > entity.m_9236_().m_46467_();
    }

    static long ticks() {
        return TIMELINE.ticks();
    }

    static double effectTime(float partial) {
        // Fractional timeline time for other renderers, computed with the same arguments as the
        // render passes so ages line up.
        return TIMELINE.time(partial, Minecraft.m_91087_().m_91104_());
    }

    static List<Active> authoredEffects() {
        // Builds a new list in oldest-first order; expired entries are filtered out here but stay
        // in the deque until tick() removes them.
        return EFFECTS.stream().filter(active ->
                active.effect.authored() != null && !active.expired()).toList();
    }

    /** Remove every live authored instance selected by a stop message. */
    public static void stop(JutsuVisuals.StopEffect stop) {
        // Owner must always match. Empty stop content matches any content and a negative stop key
        // matches any key, so a stop with empty content and key -1 removes every authored instance
        // of that owner. Non-authored effects are never removed here.
        EFFECTS.removeIf(active -> {
            JutsuVisuals.Authored state = active.effect.authored();
            return state != null && state.owner() == stop.owner()
                    && (stop.content().isEmpty()
                    || stop.content().equals(state.content()))
                    && (stop.key() < 0 || stop.key() == state.key());
        });
    }

    public static void accept(JutsuVisuals.Effect effect) {
        // Resetting on a world change before the level check means the first effect received in a
        // new world also clears the previous world's entries.
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (world != level) resetWorld(level);
        // Effects for another dimension, or received with no level loaded, are dropped before any
        // state changes.
        if (level == null || !level.m_46472_().m_135782_().equals(effect.dimension())) return;
        // A retired shape is ignored unless it carries authored data, which draws through its own
        // path.
        if (effect.authored() == null && effect.shape() == JutsuVisuals.Shape.RETIRED_EFFECT) return;
        // Sonic booms are drawn as vanilla particles every two blocks along the segment.
        if (effect.shape() == JutsuVisuals.Shape.WARDEN_SONIC_BOOM) {
            // Not stored: particles are spawned once here. Points sit 1, 3, 5 … blocks from the
            // origin, so a 6-block segment gets three; a segment shorter than 1 block, including
            // from equal to to, gets none.
            Vec3 delta = effect.to().m_82546_(effect.from());
            Vec3 direction = delta.m_82541_(); double distance = delta.m_82553_();
            for (double step = 1.0; step <= distance; step += 2.0) {
                Vec3 point = effect.from().m_82549_(direction.m_82490_(step));
                level.m_7106_(ParticleTypes.f_235902_, point.f_82479_, point.f_82480_, point.f_82481_, 0.0, 0.0, 0.0);
            }
            return;
        }
        // The skin is refreshed for every host; only player hosts return early, and other entities
        // also keep a stored effect for the procedural aura.
        if (effect.shape() == JutsuVisuals.Shape.LAVA_ARMOUR && effect.refreshEntity() >= 0) {
            LavaChakraSkin.refresh(effect.refreshEntity());
            // Players show the skin instead of the procedural aura.
            if (level.m_6815_(effect.refreshEntity()) instanceof Player) return;
        }
        // Runs before the host-based refresh below, so a right-hand effect is deduplicated by hand
        // owner whatever its shape.
        if (effect.rightHandEntity() >= 0) // one right-hand effect per entity; a new one replaces the old
            EFFECTS.removeIf(active -> active.effect.rightHandEntity() == effect.rightHandEntity());
        // A live 0x913DDB armor state is not replaced by another color.
        if (effect.shape() == JutsuVisuals.Shape.RAIMEI_ARMOR && effect.color() != 0x913DDB
                && EFFECTS.stream().anyMatch(active ->
                active.effect.shape() == effect.shape()
                        && active.effect.refreshEntity() == effect.refreshEntity()
                        && active.effect.color() == 0x913DDB && !active.expired())) return;
        // Entity-bound effects refresh by host and shape.
        if (effect.refreshEntity() >= 0)
            EFFECTS.removeIf(active -> active.effect.shape() == effect.shape()
                    && active.effect.refreshEntity() == effect.refreshEntity());
        // Static patches refresh by their origin.
        if (effect.shape() == JutsuVisuals.Shape.ONMYO_PILLAR
                || effect.shape() == JutsuVisuals.Shape.LAVA_POOL
                || effect.shape() == JutsuVisuals.Shape.LAVA_ERUPTION
                || effect.shape() == JutsuVisuals.Shape.RUBBER_BARRIER
                || effect.shape() == JutsuVisuals.Shape.QUICKLIME_BIND
                || effect.shape() == JutsuVisuals.Shape.BONE_FERN
                || effect.shape() == JutsuVisuals.Shape.IRON_SAND_BRANCHES
                || effect.shape() == JutsuVisuals.Shape.GOLD_DUST_WALL
                || effect.shape() == JutsuVisuals.Shape.CLAY_DRAGON && effect.ticks() != 2)
            EFFECTS.removeIf(active -> active.effect.shape() == effect.shape()
                    && active.effect.from().m_82557_(effect.from()) < 1.0E-4);
        // By this point older entries with the same hand owner, the same host and shape, or the
        // same static shape with an origin within 0.01 blocks have been removed. When 256 entries
        // remain, the oldest one is dropped so the new one fits.
        if (EFFECTS.size() >= 256) EFFECTS.removeFirst();
        EFFECTS.addLast(new Active(effect, TIMELINE.ticks()));
    }

    /** Live Kokuyo effects attached to the entity. */
    static List<JutsuVisuals.Effect> bodyObsidian(LivingEntity entity) {
        // Returns an empty list when the entity belongs to another level than the stored state or
        // the m_6084_ check fails, so body layers draw nothing from another world.
        if (world != entity.m_9236_() || !entity.m_6084_()) return List.of();
        return EFFECTS.stream().filter(active ->
                KokuyoRenderer.attached(active.effect.shape())
                        && active.effect.refreshEntity() == entity.m_19879_()
                        && !active.expired()).map(active -> active.effect).toList();
    }

    /** Bounds of live Perfect Cubes, for the local player or its root vehicle. */
    public static List<AABB> localCubeBounds(Entity entity) {
        LocalPlayer local = Minecraft.m_91087_().f_91074_;
        // Only the local player, or the entity its m_20201_ call returns, is constrained; every
        // other entity gets an empty list.
        if (local == null || world != entity.m_9236_()
                || (entity != local && entity != local.m_20201_())) return List.of();
        // Matches the half size used by perfectCube, so the collision box equals the drawn
        // 25-block cube centred on the effect's origin.
        double half = 12.5;
        return EFFECTS.stream().filter(active ->
                        active.effect.shape() == JutsuVisuals.Shape.PERFECT_CUBE && !active.expired())
                .map(active -> new AABB(active.effect.from(), active.effect.from()).m_82400_(half)).toList();
    }

    /** Live Raimei body effects attached to the entity. */
    static List<JutsuVisuals.Effect> bodyLightning(LivingEntity entity) {
        // Same filter as bodyObsidian, with the Raimei attachment test in place of the Kokuyo one.
        if (world != entity.m_9236_() || !entity.m_6084_()) return List.of();
        return EFFECTS.stream().filter(active ->
                RaimeiRenderer.attached(active.effect.shape())
                        && active.effect.refreshEntity() == entity.m_19879_()
                        && !active.expired()).map(active -> active.effect).toList();
    }

    /** The live right-hand effect of a player, if any. */
    static JutsuVisuals.Effect rightHandEffect(Player player) {
        // Returns the first live match in oldest-first order; accept() keeps at most one entry per
        // hand owner, so in practice that is the only one.
        if (world != player.m_9236_() || !player.m_6084_() || player.m_5833_()) return null;
        for (Active active : EFFECTS) {
            if (active.effect.rightHandEntity() == player.m_19879_() && !active.expired())
                return active.effect;
        }
        return null;
    }

    /** Render a right-hand effect in the current hand transform. */
    static void renderRightHand(PoseStack pose, MultiBufferSource buffers,
            JutsuVisuals.Effect effect) {
        // Everything is wrapped in a push/pop pair because model() and the shape renderers may
        // rotate or scale the pose without restoring it.
        pose.m_85836_();
        float time = animationTime(Minecraft.m_91087_().m_91296_());
        // Copy of the effect with origin and target at zero and direction +Z, so family renderers
        // draw relative to the hand transform rather than world coordinates.
        JutsuVisuals.Effect local = new JutsuVisuals.Effect(effect.dimension(), effect.shape(),
                Vec3.f_82478_, Vec3.f_82478_, new Vec3(0, 0, 1), effect.color(), effect.size(),
                effect.ticks(), effect.rightHandEntity(), effect.refreshEntity());
        // The fishing rod has its own model; every other shape first goes to
        // ElementalTechniqueRenderer and only falls back to the generic mesh when that returns
        // false.
        if (effect.shape() == JutsuVisuals.Shape.URASHIKI_FISHING_ROD)
            UrashikiRenderer.rod(pose, buffers, time);
        else if (!ElementalTechniqueRenderer.render(pose, buffers, local, 0, time)) {
            // The fallback is scaled by the effect size, drawn at a fixed alpha of 220 and with
            // progress 0, so a held effect does not fade or advance its animation.
            pose.m_85841_(effect.size(), effect.size(), effect.size());
            model(pose, buffers.m_6299_(JutsuSurfaceRenderType.forShape(effect.shape())),
                    effect.shape(), effect.color(), 220, time, 0);
        }
        pose.m_85849_();
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Runs once per client tick, at the END phase only.
        if (event.phase != TickEvent.Phase.END) return;
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // A changed or missing level clears all state, and that tick skips advancing the timeline
        // and pruning.
        if (level != world || level == null) {
            resetWorld(level);
            return;
        }
        // The timeline advances before pruning, so expiry checks in this tick already see the new
        // tick count.
        TIMELINE.advance(Minecraft.m_91087_().m_91104_());
        // A field disappears when its caster can no longer be found in the level, fails the
        // m_6084_ check, or has gone more than 20 ticks without a refresh.
        KAITEN.entrySet().removeIf(entry -> {
            Entity caster = level.m_6815_(entry.getKey());
            return caster == null || !caster.m_6084_()
                    || TIMELINE.ticks() - entry.getValue().refreshed() > 20;
        });
        // Expired entries are removed only here; between ticks the render passes skip them with
        // their own age checks.
        EFFECTS.removeIf(Active::expired);
    }

    @SubscribeEvent
    public static void renderTerrain(RenderLevelStageEvent event) {
        // Runs at the after-entities stage and draws only block-like shapes; all other effects
        // wait for the after-particles pass.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES || EFFECTS.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91073_ != world) return;
        // Fractional timeline time, so age includes the partial tick and spikes and slides move
        // smoothly between ticks.
        double now = TIMELINE.time(event.getPartialTick(), mc.m_91104_());
        Vec3 camera = event.getCamera().m_90583_();
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        int rendered = 0;
        // Walks newest first; only effects actually drawn count toward the cap, and skipped shapes
        // do not use it up.
        Iterator<Active> iterator = EFFECTS.descendingIterator();
        while (iterator.hasNext() && rendered < MAX_EFFECTS_PER_PASS) {
            Active active = iterator.next();
            JutsuVisuals.Effect effect = active.effect();
            boolean spike = effect.shape() == JutsuVisuals.Shape.STONE_SPIKE;
            boolean fluid = EarthTechniqueMeshes.isGroundFluid(effect.shape());
            // Stone spikes, ground fluids and shaped terrain are drawn here; render() excludes the
            // same three kinds.
            if (!spike && !fluid && effect.shape() != JutsuVisuals.Shape.WORLDSHAPED_TERRAIN) continue;
            // Clamped at zero because the fractional time can be marginally behind the stored
            // birth tick.
            double age = Math.max(0, now - active.born);
            if (age >= active.lifetime()) continue;
            // Progress is age over the sent duration, capped at 1: with ticks 20 and age 5 a spike
            // is a quarter grown.
            float progress = (float) Math.min(1, age / effect.ticks());
            // A spike stays rooted at its origin and grows toward the target; fluids and shaped
            // terrain slide from origin to target as progress rises.
            Vec3 center = spike ? effect.from() : effect.from().m_165921_(effect.to(), progress);
            // Culled beyond 80 blocks from the camera; squared distances are compared, so the
            // limit is 6400.
            if (center.m_82557_(camera) > 80.0D * 80.0D) continue;
            pose.m_85836_();
            // The pose is translated by the camera-relative offset because the stage's pose stack
            // is camera-centred.
            pose.m_85837_(center.f_82479_ - camera.f_82479_, center.f_82480_ - camera.f_82480_,
                    center.f_82481_ - camera.f_82481_);
            if (fluid) EarthTechniqueMeshes.groundFluid(pose, buffers, mc.f_91073_, effect,
                    (float) (now % 24000.0));
            else {
                // For these shapes the color field is read as a numeric block state rather than an
                // RGB value.
                BlockState state = Block.m_49803_(effect.color());
                // Light is sampled at the current centre, so a sliding block takes the lighting of
                // where it is now.
                int light = LevelRenderer.m_109541_(mc.f_91073_, BlockPos.m_274446_(center));
                if (spike) EarthTechniqueMeshes.renderSpike(pose, buffers, state,
                        effect.from(), effect.to(), effect.size(), progress, light);
                else shapedBlock(pose, buffers, state, light);
            }
            pose.m_85849_();
            rendered++;
        }
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Runs after particles and skips all work only when there are neither effects nor Kaiten
        // fields.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || (EFFECTS.isEmpty() && KAITEN.isEmpty())) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91073_ != world) return;
        double now = TIMELINE.time(event.getPartialTick(), mc.m_91104_());
        float time = animationTime(event.getPartialTick());
        Vec3 camera = event.getCamera().m_90583_();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        // The default translucent stream serves the Kaiten pass; it is fetched again before the
        // effect loop because the Kaiten renderer may have requested other render types in
        // between.
        VertexConsumer out = buffers.m_6299_(RenderType.m_110502_());
        // Kaiten fields follow their caster's interpolated position.
        PoseStack pose = event.getPoseStack();
        // Kaiten fields are not capped or aged here; tick() already removes stale ones.
        for (Map.Entry<Integer, Kaiten> entry : KAITEN.entrySet()) {
            Entity caster = mc.f_91073_.m_6815_(entry.getKey());
            if (caster == null || !caster.m_6084_()) continue;
            Vec3 feet = caster.m_20318_(event.getPartialTick());
            if (feet.m_82557_(camera) > 80.0D * 80.0D) continue;
            pose.m_85836_();
            pose.m_85837_(feet.f_82479_ - camera.f_82479_, feet.f_82480_ - camera.f_82480_,
                    feet.f_82481_ - camera.f_82481_);
            // The last argument is true when the camera is inside the field: with radius 3, a
            // camera 2 blocks from the caster's feet gives 4 < 9.
            JutsuVisualDetailRenderer.kaiten(pose, out, entry.getValue().radius(), time,
                    camera.m_82557_(feet) < entry.getValue().radius()
                            * entry.getValue().radius());
            pose.m_85849_();
        }
        out = buffers.m_6299_(RenderType.m_110502_());
        int rendered = 0;
        Iterator<Active> iterator = EFFECTS.descendingIterator();
        while (iterator.hasNext() && rendered < MAX_EFFECTS_PER_PASS) {
            Active active = iterator.next();
            JutsuVisuals.Effect e = active.effect;
            // Terrain shapes are drawn in renderTerrain; player-held effects by the hand renderer.
            if (e.authored() != null || e.shape() == JutsuVisuals.Shape.WORLDSHAPED_TERRAIN
                    || e.shape() == JutsuVisuals.Shape.STONE_SPIKE
                    || EarthTechniqueMeshes.isGroundFluid(e.shape())
                    || (e.shape() == JutsuVisuals.Shape.RAIMEI_ARMOR
                            && (!(mc.f_91073_.m_6815_(e.refreshEntity()) instanceof LivingEntity armorOwner)
                            || !RaimeiBodyLayer.armorVisible(armorOwner)))
                    || (e.rightHandEntity() >= 0
                            && mc.f_91073_.m_6815_(e.rightHandEntity()) instanceof AbstractClientPlayer))
                continue;
            // Mangekyo marks, hair guards and palm guards bound to a host are positioned from that
            // entity each frame instead of from the sent origin.
            boolean yachihokoMark = MangekyoEffectRenderer.attached(e.shape())
                    && e.refreshEntity() >= 0;
            boolean hairGuard = e.shape() == JutsuVisuals.Shape.NEEDLE_JIZO;
            boolean palmGuard = e.shape() == JutsuVisuals.Shape.BYAKUGAN_PROTECTING_PALMS
                    && e.refreshEntity() >= 0;
            // The host is looked up only for body-bound families; for every other shape attached
            // stays null and the sent origin is used.
            Entity attached = RaimeiRenderer.attached(e.shape())
                    || KokuyoRenderer.attached(e.shape())
                    || yachihokoMark || hairGuard || palmGuard ? mc.f_91073_.m_6815_(e.refreshEntity()) : null;
            // The hair guard is skipped unless its wearer is a living entity that passes the
            // m_6084_ check and fails the m_20145_ check, and also when the wearer is the camera
            // entity while the camera setting test passes.
            if (hairGuard && (!(attached instanceof LivingEntity)
                    || !attached.m_6084_() || attached.m_20145_()
                    || (attached == mc.m_91288_() && mc.f_91066_.m_92176_().m_90612_())))
                continue;
            // Marks and palm guards need a host that can still be found and passes the m_6084_
            // check; otherwise they are not drawn.
            if ((yachihokoMark || palmGuard) && (attached == null || !attached.m_6084_())) continue;
            // Humanoid models draw these effects as body layers instead.
            if ((RaimeiRenderer.attached(e.shape()) || KokuyoRenderer.attached(e.shape()))
                    && (!(attached instanceof LivingEntity living) || !living.m_6084_()
                    || mc.m_91290_().m_114382_(living) instanceof LivingEntityRenderer<?, ?> renderer
                    && renderer.m_7200_() instanceof HumanoidModel<?>))
                continue;
            // Float age in ticks, measured from the birth tick with the partial tick included.
            float age = (float) Math.max(0, now - active.born);
            Vec3 anchor = attached == null ? e.from() : attached.m_20318_(event.getPartialTick());
            // Lifetime uses the unclamped age; the 80-block cull is measured at the anchor, which
            // is the host's interpolated position for bound effects.
            if (age >= active.lifetime() || anchor.m_82557_(camera) > 80.0D * 80.0D) continue;
            // Clamping to ticks holds an effect on its final frame for any time its lifetime runs
            // past the sent duration.
            age = Math.min(age, e.ticks());
            // Counted before drawing, so an effect whose renderer draws nothing still uses one
            // slot of the per-pass cap.
            rendered++;
            // Lava shapes get LavaJutsuTexture's consumer, which quad() detects and lets draw its
            // own faces; other shapes get their surface render type.
            out = LavaJutsuTexture.supports(e.shape())
                    ? LavaJutsuTexture.consumer(buffers, e.shape())
                    : buffers.m_6299_(JutsuSurfaceRenderType.forShape(e.shape()));
            // Kokuyo armour on a host draws into a stream built from that entity's m_114394_
            // result instead of the surface stream.
            if (e.shape() == JutsuVisuals.Shape.KOKUYO_ARMOR && attached != null)
                out = KokuyoRenderer.armorVertices(buffers,
                        mc.m_91290_().m_114394_(attached, event.getPartialTick()));
            // A right-hand id of -2 marks a steady effect: it is never faded and never gets a
            // trail.
            boolean steady = e.rightHandEntity() == -2;
            // A steady effect counts as moving when its origin and target differ; any other effect
            // counts as moving only when sent with ticks == 2. The listed families and stream
            // shapes never move, because they draw their own path between the endpoints.
            boolean moving = !YinYangReleaseRenderer.supports(e.shape())
                    && !RaimeiRenderer.supports(e.shape())
                    && !MeisuiRenderer.supports(e.shape())
                    && (steady ? e.from().m_82557_(e.to()) > 0.000001
                            : e.ticks() == 2)
                    && e.shape() != JutsuVisuals.Shape.YANG_HAIR
                    && e.shape() != JutsuVisuals.Shape.SHADOW_TENDRIL
                    && e.shape() != JutsuVisuals.Shape.ACID_STREAM
                    && e.shape() != JutsuVisuals.Shape.LAVA_ARMOUR
                    && e.shape() != JutsuVisuals.Shape.FIRE_STREAM
                    && e.shape() != JutsuVisuals.Shape.LAVA_STREAM
                    && e.shape() != JutsuVisuals.Shape.LINE
                    && e.shape() != JutsuVisuals.Shape.SILK_THREAD
                    && e.shape() != JutsuVisuals.Shape.LIGHTNING;
            // Placement order: palm guards 1 block above the host, other bound effects 0.35 above
            // the head for marks or at mid-height otherwise, then moving effects along origin to
            // target.
            Vec3 pos = anchor;
            // For moving effects the interpolation factor is the age itself, capped at 1: at age
            // 0.25 the effect is a quarter of the way, and it reaches the target after one tick.
            if (palmGuard) pos = anchor.m_82520_(0, 1, 0);
            else if (attached != null) pos = anchor.m_82520_(0, yachihokoMark ? attached.m_20206_() + 0.35
                    : attached.m_20206_() * 0.5, 0);
            else if (moving) pos = e.from().m_165921_(e.to(), Math.min(1, age));
            // A moving effect with a refresh host and at most 4 ticks is treated as a refreshed
            // projectile and shown at full alpha.
            boolean refreshedProjectile = moving && e.refreshEntity() >= 0 && e.ticks() <= 4;
            // Everything else fades with ClientEffectTimeline.fade, scaled to a maximum of 220.
            int alpha = (steady || refreshedProjectile) ? 220
                    : (int)(220 * ClientEffectTimeline.fade(age, e.ticks(),
                            active.refreshed()));
            // One push per effect; the pop at the end of the loop body undoes all shape-specific
            // transforms.
            pose.m_85836_();
            pose.m_85837_(pos.f_82479_ - camera.f_82479_, pos.f_82480_ - camera.f_82480_, pos.f_82481_ - camera.f_82481_);
            if (hairGuard) {
                // Scale to the wearer's size and turn with its body.
                LivingEntity wearer = (LivingEntity) attached;
                // Scales relative to a 0.6 by 1.8 box: a wearer 1.2 wide and 3.6 tall doubles the
                // guard in every direction.
                float width = wearer.m_20205_() / 0.6F;
                float height = wearer.m_20206_() / 1.8F;
                // The position was raised to mid-height above, so it is lowered again to draw the
                // guard from the wearer's feet.
                pose.m_85837_(0.0, -wearer.m_20206_() * 0.5, 0.0);
                pose.m_252781_(Axis.f_252436_.m_252977_(-Mth.m_14189_(event.getPartialTick(),
                        wearer.f_20884_, wearer.f_20883_)));
                pose.m_85841_(width, height, width);
                JutsuVisualDetailRenderer.needleJizo(pose, out, e.color(), surfaceBrightness(mc.f_91073_, pos));
            } else if (e.shape() == JutsuVisuals.Shape.PERFECT_CUBE) {
                // The cube is drawn at its fixed 25-block size in the chakra stream; the effect's
                // size is not used.
                perfectCube(buffers.m_6299_(JutsuSurfaceRenderType.CHAKRA),
                        pose.m_85850_().m_252922_(), e.color());
            } else if (e.shape() == JutsuVisuals.Shape.CHAKRA_DISRUPTION) {
                // Progress is age over ticks, with the divisor held at 1 or more so a zero tick
                // count cannot divide by zero.
                chakraDisruption(pose, buffers.m_6299_(JutsuSurfaceRenderType.CHAKRA), e.size(),
                        age / Math.max(1, e.ticks()), e.color(), time);
                // out is fetched again after each branch that requests other render types, since
                // switching types on the buffer source may end the previous consumer's batch.
                out = buffers.m_6299_(RenderType.m_110502_());
            } else if (e.shape() == JutsuVisuals.Shape.EARTH_BOULDER) {
                // Effects sent with the color 0xB45CFF go through the FullCounterTint wrapper; all
                // others use the buffers directly.
                EarthTechniqueMeshes.render(pose, e.color() == 0xB45CFF ? FullCounterTint.wrap(buffers) : buffers, e.size(), time);
                out = buffers.m_6299_(RenderType.m_110502_());
            }
            else if (TenpenchiiRenderer.render(pose, out, e, time, alpha)) {
            }
            else if (ElementalTechniqueRenderer.render(pose, buffers, e, age, time)) {
                // Any shape the elemental renderer claims stops here; the shapes after it are
                // reached only when it returns false.
                out = buffers.m_6299_(RenderType.m_110502_());
            }
            else if (e.shape() == JutsuVisuals.Shape.YASAKA_MAGATAMA) {
                YasakaMagatamaRenderer.render(pose, buffers, e, time);
                out = buffers.m_6299_(RenderType.m_110502_());
            }
            else if (e.shape() == JutsuVisuals.Shape.CLAY_EFFIGY
                    && C4KaruraRenderer.render(pose, buffers, e, age)) {
                // A plain effigy falls through to the clay model below.
                out = buffers.m_6299_(RenderType.m_110502_());
            }
            else if (MomoshikiEffectRenderer.render(pose, buffers, e, age, time)) {
                out = buffers.m_6299_(RenderType.m_110502_());
            }
            // Family renderers that draw into the current stream return true when they handled the shape.
            else if (KokuyoRenderer.render(pose, out, e, age, time)
                    || RaimeiRenderer.renderEffect(pose, out, e, age, time)
                    || MeisuiRenderer.renderEffect(pose, out, e, age, time)
                    || LavaReleaseRenderer.render(pose, out, e, age, time)
                    || MagnetReleaseRenderer.render(pose, out, e, age, time)
                    || YinYangReleaseRenderer.render(pose, out, e, age, time, event.getPartialTick())
                    || YangReleaseRenderer.render(pose, out, e, age, time, event.getPartialTick())
                    || BoneDanceRenderer.render(pose, out, e, age, time, event.getPartialTick())
                    || ByakuganEffectRenderer.render(pose, out, e, age, time)
                    || TenseiganEffectRenderer.render(pose, out, e, age, time)
                    || MangekyoEffectRenderer.render(pose, out, e, age, time)
                    || KaguyaTechniqueRenderer.render(pose, out, e, age, time)
                    || RinneganEffectRenderer.render(pose, out, e, age, time)) {}
            // Landing seal plus a falling Gamabunta entity.
            else if (e.shape() == JutsuVisuals.Shape.SAGE_FOOD_CART_DESTROYER) {
                // The seal terrain is sampled once at the origin and reused for the instance's
                // whole life.
                if (active.sealTerrain == null)
                    active.sealTerrain = ToadSummoningRenderer.SealTerrain.at(mc.f_91073_, e.from(), e.size());
                ToadSummoningRenderer.landingSeal(pose, out, e.size(), age / e.ticks(),
                        active.sealTerrain);
                // The toad entity is created once per instance; if creation returns null it is
                // retried on the next frame.
                if (active.fallingToad == null)
                    active.fallingToad = GaldeTra.GAMABUNTA.get().m_20615_(mc.f_91073_);
                // Light is sampled half a block above the effect position.
                if (active.fallingToad != null) ToadSummoningRenderer.fallingToad(pose, buffers,
                        active.fallingToad, e, age, LevelRenderer.m_109541_(mc.f_91073_,
                                BlockPos.m_274446_(pos.m_82520_(0, 0.5, 0))));
                out = buffers.m_6299_(RenderType.m_110502_());
            }
            else if (DragonBulletEffectRenderer.supports(e.shape())) {
                // The display entity is created lazily and retried while it cannot be built.
                if (active.dragon == null) active.dragon =
                        DragonBulletEffectRenderer.create(mc.f_91073_, e.shape());
                // The dragon is oriented by the raw origin-to-target vector, not by the
                // interpolated position.
                if (active.dragon != null) DragonBulletEffectRenderer.render(pose, buffers,
                        active.dragon, e.to().m_82546_(e.from()), time, e.size());
                out = buffers.m_6299_(RenderType.m_110502_());
            }
            else if (e.shape() == JutsuVisuals.Shape.KURAMA_ARMS) {
                // Progress for the Kurama arms, Gyuki and Ten-Tails renderers is age over ticks,
                // which the clamp above caps at 1.
                KuramaChakraArmsRenderer.render(pose, buffers, e.to().m_82546_(e.from()),
                        age / e.ticks(), alpha, e.color());
                out = buffers.m_6299_(RenderType.m_110502_());
            }
            else if (e.shape() == JutsuVisuals.Shape.GYUKI_TENTACLES) {
                GyukiTentacleRenderer.render(pose, buffers, age / e.ticks(), e.size());
                out = buffers.m_6299_(RenderType.m_110502_());
            }
            else if (e.shape() == JutsuVisuals.Shape.TEN_TAILS_TAILS) {
                TenTailsTailSweepRenderer.render(pose, buffers, age / e.ticks(), e.size(),
                        LevelRenderer.m_109541_(mc.f_91073_, BlockPos.m_274446_(e.from())));
                out = buffers.m_6299_(RenderType.m_110502_());
            }
            else if (e.shape() == JutsuVisuals.Shape.COCOON || e.shape() == JutsuVisuals.Shape.ISOBU_SHELL) { pose.m_85841_(e.size(), (float)Math.max(0.3, e.to().m_82546_(e.from()).m_82553_()), e.size());
                // The vertical axis is scaled by the origin-to-target length, with a floor of 0.3;
                // the shell ignores the fade and always draws at alpha 220.
                if (e.shape() == JutsuVisuals.Shape.ISOBU_SHELL) isobuShell(pose, out, 220);
                else cocoon(pose, out, e.color(), alpha); }
            else if (e.shape() == JutsuVisuals.Shape.SHADOW_TENDRIL)
                JutsuVisualDetailRenderer.tendril(out, pose.m_85850_().m_252922_(),
                        e.to().m_82546_(e.from()), e.size(), alpha, time);
            else if (e.shape() == JutsuVisuals.Shape.CHAIN)
                chain(out, pose.m_85850_().m_252922_(), e.to().m_82546_(e.from()), e.size());
            else if (e.shape() == JutsuVisuals.Shape.LAVA_STREAM)
                lavaStream(out, pose.m_85850_().m_252922_(), e.to().m_82546_(e.from()), e.size(), alpha, time);
            else if (e.shape() == JutsuVisuals.Shape.FIRE_STREAM)
                flameStream(out, pose.m_85850_().m_252922_(), e.to().m_82546_(e.from()), e.size(), alpha, time);
            else if (e.shape() == JutsuVisuals.Shape.LINE || e.shape() == JutsuVisuals.Shape.SILK_THREAD
                    || e.shape() == JutsuVisuals.Shape.LIGHTNING) {
                // Both endpoints are known, so the segment is drawn from origin to target.
                Vec3 delta = e.to().m_82546_(e.from());
                // These shapes are excluded from moving, so the pose sits at the origin and the
                // delta ends exactly at the target.
                if (e.shape() == JutsuVisuals.Shape.LIGHTNING) lightning(out, pose.m_85850_().m_252922_(), delta, e.color(), alpha, time);
                else if (e.shape() == JutsuVisuals.Shape.SILK_THREAD)
                    silkThread(out, pose.m_85850_().m_252922_(), delta, e.size(), alpha, time);
                else JutsuVisualDetailRenderer.beam(out, pose.m_85850_().m_252922_(), delta,
                        e.size(), e.color(), alpha, time);
            } else {
                // Moving effects face their travel vector; static ones use the sent direction.
                Vec3 direction = moving ? e.to().m_82546_(e.from()) : e.direction();
                // Moving projectiles (except clay bombs) and these shapes face their direction.
                boolean aligned = moving && e.shape() != JutsuVisuals.Shape.CLAY_BOMB || switch (e.shape()) {
                    case INK_GOD, YIN_ECHO, YIN_SCENERY, YIN_EYE, CLAY_DRAGON,
                            WEB_NET, GOLD_ARROW,
                            RASENSHURIKEN, LAVA_RASENSHURIKEN, BEAST_RASENSHURIKEN,
                            SHURIKEN, SLASH, DRAGON, BEAST, BEE, NEEDLE,
                            WAVE, WATER_MIRROR, LIGHTNING_ARROW, WIND_BLADE, WIND_NET,
                            WIND_CLAW, WIND_GUST -> true;
                    default -> false;
                };
                // Skipped for near-zero directions, where the angles would be meaningless. The yaw
                // is atan2(x, z) about Y, and the pitch uses the vertical component against the
                // horizontal length: (1, 0, 1) gives 45 degrees of yaw and no pitch.
                if (aligned && direction.m_82556_() > 1.0e-6) {
                    pose.m_252781_(Axis.f_252436_.m_252961_((float)Math.atan2(direction.f_82479_, direction.f_82481_)));
                    // These shapes keep only their horizontal heading.
                    if (e.shape() != JutsuVisuals.Shape.WAVE
                            && e.shape() != JutsuVisuals.Shape.INK_GOD
                            && e.shape() != JutsuVisuals.Shape.YIN_ECHO
                            && e.shape() != JutsuVisuals.Shape.YIN_SCENERY)
                        pose.m_252781_(Axis.f_252529_.m_252961_((float)-Math.atan2(direction.f_82480_, direction.m_165924_())));
                }
                // Uniform scale by the sent size, applied after the rotation so the model is
                // scaled in its own facing frame.
                float scale = e.size();
                pose.m_85841_(scale, scale, scale);
                // Inner push so transforms applied inside model() do not carry into the trail
                // drawn afterwards.
                pose.m_85836_();
                if (e.shape() == JutsuVisuals.Shape.OIL_BULLET) ProjectileMaterialMeshes.oilBullet(pose, out, e.color(), surfaceBrightness(mc.f_91073_, pos));
                else model(pose, out, e.shape(), e.color(), alpha, time, age / e.ticks());
                pose.m_85849_();
                // Only non-steady moving shapes whose render type is the default translucent one
                // get a wake, drawn with the same out stream.
                if (!steady && moving && JutsuSurfaceRenderType.forShape(e.shape()) == RenderType.m_110502_()) trail(pose, out, e.color(),
                        alpha, time, 1.1F);
            }
            pose.m_85849_();
        }

        // Ends the batches of every render type this pass may have used, leaving the default
        // translucent stream to the last call.
        buffers.m_109912_(RenderType.m_110446_(TextureAtlas.f_118259_));
        buffers.m_109912_(ClayDragonModel.MATERIAL);
        buffers.m_109912_(JutsuSurfaceRenderType.FIRE);
        buffers.m_109912_(JutsuSurfaceRenderType.WATER);
        buffers.m_109912_(JutsuSurfaceRenderType.LAVA);
        buffers.m_109912_(JutsuSurfaceRenderType.SURFACE);
        buffers.m_109912_(JutsuSurfaceRenderType.CHAKRA);
        buffers.m_109912_(JutsuSurfaceRenderType.TWO_SIDED);
        buffers.m_109912_(RenderType.m_269166_());
        buffers.m_109912_(RenderType.m_110502_());
    }

    /** Brightness factor from the light level at the given position. */
    private static float surfaceBrightness(ClientLevel level, Vec3 at) {
        // Maps the light level at the block to a 0.16–1.0 factor: level 15 gives 1.0 and level 0
        // gives 0.16.
        return 0.16F + 0.84F * level.m_46803_(BlockPos.m_274446_(at)) / 15F;
    }

    /** Expanding, fading dispel shell with rings, arcs and streaks. */
    private static void chakraDisruption(PoseStack pose, VertexConsumer out, float maximum,
            float progress, int color, float time) {
        // Progress is clamped to [0, 1] and the radius kept at 0.05 or more, so the shell is never
        // degenerate.
        progress = Math.max(0, Math.min(1, progress));
        double radius = Math.max(0.05, maximum * progress);
        // Alpha drops from 210 as the shell grows: progress 0.5 gives about 129 and progress 1
        // gives 0.
        int alpha = (int)(210 * Math.pow(1 - progress, 0.70));
        Matrix4f matrix = pose.m_85850_().m_252922_();
        // The outer shell is very faint (alpha/14, at most 15), so the rings and streaks carry
        // most of the look.
        sphere(out, matrix, Vec3.f_82478_, radius, color, alpha / 14);
        // A bright inner flash shows only during the first 32 percent of the progress and fades
        // linearly to zero by then.
        if (progress < 0.32F) sphere(out, matrix, Vec3.f_82478_,
                Math.min(0.65, radius * 0.65), 0xE4FAFF,
                (int)(150 * (1 - progress / 0.32F)));

        pose.m_85836_();
        // ring() draws in the XY plane, so rotating 90 degrees about X lays the two rings flat
        // around the equator.
        pose.m_252781_(Axis.f_252529_.m_252977_(90));
        ring(out, pose.m_85850_().m_252922_(), (float)(radius * 0.98),
                (float)Math.max(0.015, radius * 0.018), 0xC8F7FF, alpha);
        ring(out, pose.m_85850_().m_252922_(), (float)(radius * 0.9),
                (float)Math.max(0.01, radius * 0.008), color, alpha / 2);
        pose.m_85849_();

        // Five tilted arcs, each spanning 1.5π radians, whose yaw advances with time so they
        // slowly turn.
        for (int band = 0; band < 5; ++band) {
            pose.m_85836_();
            pose.m_252781_(Axis.f_252436_.m_252977_(band * 36 + time * 0.35F));
            pose.m_252781_(Axis.f_252529_.m_252977_(18 + band * 31));
            double start = band * 0.9;
            arc(out, pose.m_85850_().m_252922_(), radius * 0.99, start, start + Math.PI * 1.5,
                    Math.max(0.008, radius * 0.005), band % 2 == 0 ? 0xE9FFFF : color, alpha / 2);
            pose.m_85849_();
        }

        // Streaks spread evenly over the sphere along a golden-angle spiral.
        for (int streak = 0; streak < 24; ++streak) {
            // y steps evenly from 1 - 1/24 to -1 + 1/24, so no streak sits exactly on a pole.
            double y = 1 - 2 * (streak + 0.5) / 24;
            double azimuth = streak * 2.3999632297;
            double horizontal = Math.sqrt(1 - y * y);
            Vec3 direction = new Vec3(Math.cos(azimuth) * horizontal, y,
                    Math.sin(azimuth) * horizontal);
            // Each streak runs from 74 percent to 99.5 percent of the radius along its direction;
            // every third one is drawn with the lighter fixed colour.
            tube(out, matrix, direction.m_82490_(radius * 0.74), direction.m_82490_(radius * 0.995),
                    Math.max(0.008, radius * 0.006), streak % 3 == 0 ? 0xE9FFFF : color,
                    alpha * 2 / 3);
        }
    }

    /** Draws the generic mesh of a shape in local model space. */
    public static void model(PoseStack pose, VertexConsumer out,
                             JutsuVisuals.Shape shape, int color, int alpha,
                             float time, float progress) {
        // m is captured before any case transforms the pose; cases that rotate or translate fetch
        // the current matrix afresh. Several cases change the pose without restoring it, so
        // callers wrap this call in a push/pop pair.
        Matrix4f m = pose.m_85850_().m_252922_();
        switch (shape) {
            case INK_GOD, YIN_ECHO, YIN_SCENERY, YIN_EYE, INK_BEAST, INK_SCROLL,
                INK_CLOUD, YIN_FEATHERS, YIN_TREE, YIN_TOAD, YIN_CHAINS,
                SHADOW_TENDRIL ->
                YinReleaseRenderer.render(pose, out, shape, alpha, time);
            case CLAY_DRAGON -> ClayDragonModel.render(pose, out, time);
            // The ground web lies flat; the net faces its travel axis.
            case WEB_NET, WEB -> { if (shape == JutsuVisuals.Shape.WEB) pose.m_252781_(Axis.f_252529_.m_252977_(-90));
                web(out, pose.m_85850_().m_252922_(), alpha, time); }
            // Shaft, a crystal head translated to z 0.65, and three fins 120 degrees apart near
            // the tail.
            case GOLD_ARROW -> { tube(out, m, new Vec3(0,0,-1.4), new Vec3(0,0,0.65), 0.035, 0xB78224, alpha);
                pose.m_85836_(); pose.m_85837_(0,0,0.65); crystal(out, pose.m_85850_().m_252922_(), 0.18F, 0.5F, 0xE8BA49, alpha); pose.m_85849_();
                for (int i=0;i<3;++i) { pose.m_85836_(); pose.m_252781_(Axis.f_252403_.m_252977_(i*120));
                    quad(out,pose.m_85850_().m_252922_(),new Vec3(0,0,-1.3),new Vec3(0.22,0,-1.4),new Vec3(0.18,0,-0.85),new Vec3(0,0,-0.7),0xF3D883,alpha); pose.m_85849_(); }
                break; }
            // The spin is applied to the pose before rasenshuriken() reads its matrix; the core
            // colour is chosen per variant.
            case RASENSHURIKEN, LAVA_RASENSHURIKEN, BEAST_RASENSHURIKEN -> { pose.m_252781_(Axis.f_252403_.m_252977_(time*28));
                int core = shape == JutsuVisuals.Shape.LAVA_RASENSHURIKEN ? 0xFF6415
                        : shape == JutsuVisuals.Shape.BEAST_RASENSHURIKEN ? 0x291039
                        : 0x4ACFFF;
                rasenshuriken(pose, out, core, alpha, time); }
            // Four blades at 90 degree steps around a spinning hub ring; the ring uses m, captured
            // before the spin, so it does not rotate.
            case SHURIKEN -> { pose.m_252781_(Axis.f_252403_.m_252977_(time*35));
                for (int i=0;i<4;++i){pose.m_85836_();pose.m_252781_(Axis.f_252403_.m_252977_(i*90));
                    quad(out,pose.m_85850_().m_252922_(),new Vec3(0.08,0,0),new Vec3(0.25,0.25,0),new Vec3(1,0,0),new Vec3(0.25,-0.12,0),color,alpha);pose.m_85849_();}
                ring(out,m,0.18F,0.04F,color,alpha); break; }
            case SLASH -> JutsuVisualDetailRenderer.slash(pose, out, color, alpha, progress);
            case DRAGON, BEAST -> creature(pose, out, color, alpha, time, shape==JutsuVisuals.Shape.DRAGON);
            // Striped body, two beating wings and a stinger.
            case BEE -> { sphere(out,m,new Vec3(0,0,0),0.35,0xF9C743,alpha);
                for(int i=0;i<3;++i){pose.m_85836_();pose.m_85837_(0,0,-0.2+i*0.18);pose.m_252781_(Axis.f_252529_.m_252977_(90));ring(out,pose.m_85850_().m_252922_(),0.32F,0.065F,0x352719,alpha);pose.m_85849_();}
                for(int side:new int[]{-1,1}){pose.m_85836_();pose.m_252781_(Axis.f_252403_.m_252977_(side*(float)Math.sin(time*2)*40));quad(out,pose.m_85850_().m_252922_(),new Vec3(side*0.1,0.1,0),new Vec3(side*0.9,0.25,-0.3),new Vec3(side*0.75,0.3,0.4),new Vec3(side*0.15,0.15,0.2),0xD7F6FF,alpha/2);pose.m_85849_();}
                tube(out,m,new Vec3(0,0,-0.25),new Vec3(0,0,-0.65),0.06,0x342119,alpha); break; }
            // One needle, or five crystal spires.
            case NEEDLE, CRYSTAL -> {
                // The crystal cluster spreads five spires around a 0.6 circle at 2.4-radian steps
                // and tips each one to point up; a needle is a single crystal along Z.
                int count = shape == JutsuVisuals.Shape.NEEDLE ? 1 : 5;
                for (int i=0; i<count; ++i) { pose.m_85836_();
                    if (count > 1) { pose.m_85837_(Math.cos(i*2.4)*0.6, 0, Math.sin(i*2.4)*0.6);
                        pose.m_252781_(Axis.f_252529_.m_252977_(-90)); }
                    crystal(out, pose.m_85850_().m_252922_(), count==1 ? 0.13F : 0.28F,
                            count==1 ? 1.2F : 0.8F + i%2*0.4F, color, alpha); pose.m_85849_(); } break; }
            // Three layers of 16 quads whose corners come from BijuuWaveGeometry, with progress
            // scaled to the 0–16 range.
            case WAVE -> { for(int layer=0;layer<3;++layer)
                for(int j=0;j<16;++j){ Vec3[] q=BijuuWaveGeometry.quad(layer,j,progress*16); quad(out,m,q[0],q[1],q[2],q[3],color,alpha/2);} break; }
            // A thin rim ring, a disc made of 32 faint fan quads, three rotating rim arcs and
            // three ripple lines across the face.
            case WATER_MIRROR -> { ring(out,m,1.0F,0.025F,color,alpha);
                for(int i=0;i<32;++i){double a=i*Math.PI/16,b=(i+1)*Math.PI/16;quad(out,m,Vec3.f_82478_,new Vec3(Math.cos(a),Math.sin(a),0),new Vec3(Math.cos(b),Math.sin(b),0),Vec3.f_82478_,color,alpha/6);}
                for(int i=0;i<3;++i){double a=time*0.035+i*Math.PI*2/3;arc(out,m,0.96,a,a+1.3,0.011,0xDAF9FF,alpha/2);}
                for(int y=0;y<3;++y){double yy=-0.5+y*0.4+Math.sin(time*0.045+y)*0.04, x=Math.sqrt(1-yy*yy)*0.74;
                    tube(out,m,new Vec3(-x,yy,-0.006),new Vec3(x,yy+0.17,-0.006),0.009,0xE2FCFF,alpha/4);} break; }
            // Shaft from z -2 to 1.5, four head vanes, four rear fins and a bolt along the front
            // half.
            case LIGHTNING_ARROW -> { tube(out,m,new Vec3(0,0,-2),new Vec3(0,0,1.5),0.06,color,alpha);
                for(int i=0;i<4;++i){double a=i*Math.PI/2; Vec3 wing=new Vec3(Math.cos(a)*0.5,Math.sin(a)*0.5,0.6);
                    quad(out,m,new Vec3(0,0,1.8),wing,new Vec3(0,0,0.9),new Vec3(0,0,1.8),color,alpha);
                    tube(out,m,new Vec3(0,0,-1.7),new Vec3(Math.cos(a)*0.35,Math.sin(a)*0.35,-2),0.035,color,alpha);}
                lightning(out,m,new Vec3(0,0,1.5),color,alpha,time); break; }
            // A curved blade whose trailing edge fades out.
            case WIND_BLADE -> {
                // x runs from -1 to 0.9375 in 32 steps of 1/16, and the blade bows forward by
                // 0.4(1 - x²): the middle sits 0.4 ahead, the tips at 0. Edge alpha follows (1 -
                // x²)^0.35, so the tips vanish.
                for (int i=0;i<32;++i) { double x=-1+i/16.0, n=x+0.0625;
                    double z=0.4*(1-x*x), nz=0.4*(1-n*n);
                    double tail=0.3*Math.pow(Math.max(0,1-x*x),0.6);
                    double nextTail=0.3*Math.pow(Math.max(0,1-n*n),0.6);
                    float edge=(float)Math.pow(Math.max(0,1-x*x),0.35);
                    float nextEdge=(float)Math.pow(Math.max(0,1-n*n),0.35);
                    out.m_252986_(m,(float)x,0F,(float)z).m_6122_(232,252,255,(int)(alpha*edge*0.7)).m_5752_();
                    out.m_252986_(m,(float)n,0F,(float)nz).m_6122_(232,252,255,(int)(alpha*nextEdge*0.7)).m_5752_();
                    // The back vertices have alpha 0, so each strip fades from the bright edge to
                    // nothing behind it.
                    out.m_252986_(m,(float)n,0.025F,(float)(nz-nextTail)).m_6122_((color>>16)&255,(color>>8)&255,color&255,0).m_5752_();
                    out.m_252986_(m,(float)x,0.025F,(float)(z-tail)).m_6122_((color>>16)&255,(color>>8)&255,color&255,0).m_5752_();
                    tube(out,m,new Vec3(x,0,z),new Vec3(n,0,nz),0.005,0xF2FDFF,(int)(alpha*edge*0.8)); }
                break; }
            // Rippling grid of fibres with corner arcs.
            case WIND_NET -> {
                // t takes seven values from -1 to 1, giving seven horizontal and seven vertical
                // fibres, each split into eight wobbling segments; the horizontal and vertical
                // fibres take opposite signs of the same offset.
                for (int i=-3;i<=3;++i) { double t=i/3.0;
                    for (int j=0;j<8;++j) { double a=-1+j*0.25, b=a+0.25;
                        double oa=Math.sin(a*4+time*0.14+t)*0.025, ob=Math.sin(b*4+time*0.14+t)*0.025;
                        tube(out,m,new Vec3(a,t,oa),new Vec3(b,t,ob),0.012,color,alpha*2/3);
                        tube(out,m,new Vec3(t,a,-oa),new Vec3(t,b,-ob),0.012,color,alpha*2/3); } }
                for (int i=0;i<4;++i) { double a=i*Math.PI/2+Math.PI/4;
                    arc(out,m,1.12,a-0.16,a+0.16,0.016,brighten(color),alpha/2); }
                break; }
            // Palm with five curved digits pointing forward.
            case WIND_CLAW -> { sphere(out,m,Vec3.f_82478_,0.35,color,alpha/3);
                // Digits spread from x -0.6 to 0.6; the first one sits lower, at y -0.3, and each
                // runs heel to knuckle to a white tip.
                for(int i=0;i<5;++i){double x=(i-2)*0.3,y=i==0?-0.3:0.15;
                    Vec3 heel=new Vec3(x*0.4,0,-0.6),knuckle=new Vec3(x,y,0.3),tip=new Vec3(x*0.7,y-0.3,1);
                    tube(out,m,heel,knuckle,0.065,color,alpha);
                    tube(out,m,knuckle,tip,0.04,0xFFFFFF,alpha);}
                break; }
            // Four curved, pulsing bands stacked along the travel axis.
            case WIND_GUST -> { for(int band=0;band<4;++band)
                for(int i=0;i<18;++i) { double u=i/18.0, v=(i+1)/18.0;
                    double ph=time*0.035+band*1.7;
                    double a=-0.95+u*1.9, b=-0.95+v*1.9, r=0.80+band*0.075;
                    Vec3 first=new Vec3(Math.sin(a)*r,Math.cos(a)*r*0.45,-0.45+band*0.28);
                    Vec3 second=new Vec3(Math.sin(b)*r,Math.cos(b)*r*0.45,-0.45+band*0.28);
                    double twist=0.09*Math.sin(u*Math.PI);
                    Vec3 depth=new Vec3(0,-0.035,-0.08-twist);
                    int a2=(int)(alpha*0.35*Math.sin(u*Math.PI)*(0.75+0.25*Math.sin(ph)));
                    quad(out,m,first,second,second.m_82549_(depth),first.m_82549_(depth),color,a2);
                    tube(out,m,first,second,0.005,0xE9FAFF,a2); } break; }
            // The Onmyo shapes share YinYangReleaseRenderer's mesh with a fixed vector and a fixed
            // colour; the effect's own colour is not used.
            case ONMYO_SEAL, ONMYO_UNSEAL, ONMYO_SUPPRESSION, ONMYO_CONTRACT, ONMYO_ABSORB, ONMYO_CHAIN_BIND, ONMYO_CHAIN_STRIKE, ONMYO_PILLAR ->
                    YinYangReleaseRenderer.mesh(pose, out, shape, new Vec3(0,0,3), 0xFFD16B, time, progress, 1);
            case YANG_HEAL, YANG_EXTRACTION, YANG_GOLD_ARMOR, YANG_HAIR,
                    YANG_HONEY, YANG_BULLET, YANG_DAGGER, YANG_BOW, YANG_STING,
                    YANG_BOMB_BEE ->
                    YangReleaseRenderer.mesh(pose, out, shape, time, progress);
            case RAIMEI_BODY, RAIMEI_BINDING, RAIMEI_ARMOR, RAIMEI_BOLT,
                    RAIMEI_SPEAR, RAIMEI_CLOUD, RAIMEI_PULSE ->
                    RaimeiRenderer.model(pose, out, shape, time, progress, 3);
            case MEISUI_COAT, MEISUI_TENDRIL, MEISUI_SPHERE, MEISUI_CURRENT,
                    MEISUI_WAVE, MEISUI_POOL, MEISUI_VORTEX, MEISUI_COLUMN,
                    MEISUI_COLLAPSE, MEISUI_BURST, MEISUI_MIST ->
                    MeisuiRenderer.model(pose, out, shape, alpha, time, progress);
            case CLAY_BOMB, CLAY_EFFIGY, CLAY_MINE, CLAY_BIND, CLAY_BLAST ->
                    BakutonRenderer.render(pose, out, shape, alpha, time, progress);
            case NEEDLE_JIZO -> JutsuVisualDetailRenderer.needleJizo(pose, out, color, 1);
            // The bone shapes use a fixed vector and direction in model space; the effect's own
            // values are not passed.
            case BONE_CAMELLIA, BONE_FLOWER, BONE_VINE, BONE_LARCH, BONE_FERN, BONE_WILLOW ->
                    BoneDanceRenderer.mesh(pose, out, shape, new Vec3(0,1,12), new Vec3(0,0,1), time, 1);
            case WATER_SHARK -> shark(pose, out, color, time);
            case WATER_SPHERE ->
                JutsuVisualDetailRenderer.waterSphere(pose, out, 1, color, alpha, time);
            case WATER_RING, WATER_POOL ->
                JutsuVisualDetailRenderer.waterPool(pose, out, color, alpha, time,
                shape == JutsuVisuals.Shape.WATER_POOL);
            // Two crossed ring sigils with a core and eight spokes.
            case YACHIHOKO_MARK -> {
                // The second sigil is rotated 90 degrees about Y, so the two rings cross at right
                // angles.
                for (int plane = 0; plane < 2; ++plane) { pose.m_85836_();
                    pose.m_252781_(Axis.f_252436_.m_252977_(plane*90));
                    Matrix4f sigil = pose.m_85850_().m_252922_();
                    ring(out, sigil, 0.5F, 0.035F, color, alpha);
                    sphere(out, sigil, Vec3.f_82478_, 0.16, 0xEEBBFF, alpha);
                    for (int i=0;i<8;++i) { double a=i*Math.PI/4;
                        Vec3 inner=new Vec3(Math.cos(a)*0.62, Math.sin(a)*0.62, 0);
                        Vec3 outer=new Vec3(Math.cos(a), Math.sin(a), 0);
                        tube(out, sigil, inner, outer, 0.035, color, alpha); }
                    pose.m_85849_(); }
                break; }
            // Layered fiery spheres with six plumes.
            case SCORCH_ORB -> {
                // Three nested spheres from dim outer to opaque inner, with six plumes that rock
                // slightly with time.
                sphere(out, m, Vec3.f_82478_, 0.98, 0xF35B14, alpha/5);
                sphere(out, m, Vec3.f_82478_, 0.77, 0xFFB128, alpha/2);
                sphere(out, m, Vec3.f_82478_, 0.52, 0xFFF5C8, alpha);
                for(int i=0;i<6;++i){double a=i*Math.PI/3+Math.sin(time*0.045)*0.12;
                    Vec3 base=new Vec3(Math.cos(a),Math.sin(a),0).m_82490_(0.86);
                    tube(out,m,base,base.m_82490_(1.12+0.08*Math.sin(time*0.15+i)),0.018,0xFFD987,alpha/5);}
                break; }
            case SCORCH_HALO, SCORCH_HALO_BURST -> {
                // Spins about Z, then draws a rasenshuriken, a dark core and eight flickering
                // blades; the burst variant adds an outer ring and a glow.
                pose.m_252781_(Axis.f_252403_.m_252977_(time*24));
                rasenshuriken(pose,out,0x84E3FF,alpha,time);
                sphere(out,pose.m_85850_().m_252922_(),Vec3.f_82478_,0.48,0x0D0913,alpha);
                for(int i=0;i<8;++i){pose.m_85836_();pose.m_252781_(Axis.f_252403_.m_252977_(i*45));
                    float s=1.1F+ (float)Math.sin(time*0.3+i)*0.18F;
                    quad(out,pose.m_85850_().m_252922_(),new Vec3(0.2,-0.12,0),new Vec3(s,-0.2,0.04),new Vec3(s+0.35,0.13,0),new Vec3(0.35,0.22,0),0x140E1C,alpha);
                    tube(out,pose.m_85850_().m_252922_(),new Vec3(0.45,0.23,0),new Vec3(s,0.15,0),0.025,0xAA81B9,alpha/2);
                    pose.m_85849_();}
                if(shape==JutsuVisuals.Shape.SCORCH_HALO_BURST){
                    ring(out,pose.m_85850_().m_252922_(),1.4F,0.06F,0xD3F8FF,alpha/2);
                    sphere(out,pose.m_85850_().m_252922_(),Vec3.f_82478_,0.9,0xB9F3FF,alpha/8);}
                break; }
            // The orb and the stream's generic mesh both use the palette flame() picks from the
            // colour.
            case FIRE_ORB, FIRE_STREAM -> flame(pose, out, alpha, time, color);
            case FIRE_DRAGON -> { creature(pose, out, 0xFF681A, alpha, time, true);
                trail(pose, out, 0xFFD54A, alpha, time, 2.5F); }
            // Drawn by their own renderers.
            case KURAMA_ARMS, GYUKI_TENTACLES, TEN_TAILS_TAILS -> {
            }
            case COCOON -> cocoon(pose, out, color, alpha);
            case ISOBU_SHELL -> isobuShell(pose, out, alpha);
            case EARTH_BOULDER -> sphere(out, m, Vec3.f_82478_, 0.96, color, alpha);
            case TAILED_BEAST_BOMB -> ProjectileMaterialMeshes.tailedBeastBomb(pose, out, 0.5F, time);
            // A pure white effect keeps a white swirl; any other colour gets the fixed swirl
            // colour.
            case RASENGAN -> rasengan(pose, out, color, color == 0xFFFFFF ? 0xFFFFFF : 0xC6FFFF, alpha, time);
            case PLANETARY_RASENGAN -> { rasengan(pose, out, color, 0xC6FFFF, alpha, time);
                // Three small copies orbit on a tilted ellipse, each at 0.38 scale with its
                // animation offset by 20 time units.
                for (int i=0;i<3;++i) { pose.m_85836_(); double a=time*0.12+i*Math.PI*2/3;
                    pose.m_85837_(Math.cos(a)*0.85, Math.sin(a)*0.35, Math.sin(a)*0.85);
                    pose.m_85841_(0.38F, 0.38F, 0.38F); rasengan(pose, out, color, 0xC6FFFF, alpha, time+i*20); pose.m_85849_(); } break; }
            case DISINTEGRATION_CUBE -> { Vec3[] v=new Vec3[8];
                // Vertex index bits pick the sign of each axis (bit 1 for x, 2 for y, 4 for z), so
                // vertex 5 is (1, -1, 1).
                for(int i=0;i<8;++i) v[i]=new Vec3((i&1)==0?-1:1,(i&2)==0?-1:1,(i&4)==0?-1:1);
                int[][] faces={{0,1,3,2},{4,6,7,5},{0,4,5,1},{2,3,7,6},{0,2,6,4},{1,5,7,3}};
                for(int[] f:faces) quad(out,m,v[f[0]],v[f[1]],v[f[2]],v[f[3]],0xFFFFFF,alpha/7);
                // Joining each vertex to the vertex that has one more bit set draws each of the 12
                // cube edges exactly once.
                for(int i=0;i<8;++i) for(int b:new int[]{1,2,4}) if((i&b)==0) tube(out,m,v[i],v[i|b],0.008,0xFFFFFF,alpha); break; }
            case SILK_THREAD -> silkThread(out,m,new Vec3(0,0,2),0.018F,alpha,time);
            case SEAL -> JutsuVisualDetailRenderer.seal(pose, out, color, alpha, time);
            // A small cluster of three bobbing bubbles.
            case BUBBLE -> { for(int i=0;i<3;++i){pose.m_85836_();
                pose.m_85837_(Math.sin(i*2.4)*0.5,Math.cos(time*0.08+i)*0.1+i*0.25,Math.cos(i*2.4)*0.35);
                JutsuVisualDetailRenderer.bubble(pose,out,0.45F,color,alpha,time+i*13);pose.m_85849_();} break; }
            case OIL_BULLET -> ProjectileMaterialMeshes.oilBullet(pose,out,color,1);
            // Three rows of 16 wave quads, each hanging from a sine crest down to y -0.25, with
            // the rows offset in phase.
            case WATER_WAVE -> { for(int row=0;row<3;++row)for(int i=0;i<16;++i){double x=-1+i/8.0, z=row*0.22;
                double y=Math.sin(x*3+time*0.18-row)*0.15;
                quad(out,m,new Vec3(x,y,z),new Vec3(x+0.125,Math.sin((x+0.125)*3+time*0.18-row)*0.15,z),new Vec3(x+0.125,-0.25,z+0.15),new Vec3(x,-0.25,z+0.15),color,alpha/2);} break; }
            case VORTEX, VINE -> { pose.m_85836_(); boolean vortex=shape==JutsuVisuals.Shape.VORTEX;
                if(vortex) pose.m_85841_(1.0080645F,0.9756098F,1.0080645F);
                JutsuVisualDetailRenderer.spiral(pose.m_85850_().m_252922_(),out,color,alpha,time,vortex);pose.m_85849_();break; }
            case LINE -> JutsuVisualDetailRenderer.beam(out,m,new Vec3(0,0,2),0.12F,color,alpha,time);
            case LIGHTNING -> lightning(out,m,new Vec3(0,0,2),color,alpha,time);
            case SHIELD -> JutsuVisualDetailRenderer.shield(pose, out, color, alpha, time);
            // Eight tumbling ice shards circling the centre.
            case ICE_PETALS -> { for (int i=0;i<8;++i){double a=i*Math.PI/4+time*0.04; pose.m_85836_();
                    pose.m_85837_(Math.cos(a)*0.65,Math.sin(a*2+time*0.06)*0.3,Math.sin(a)*0.65);
                    pose.m_252781_(Axis.f_252436_.m_252977_(i*47+time*2));
                    pose.m_252781_(Axis.f_252529_.m_252977_(i*31+time*3));
                    crystal(out,pose.m_85850_().m_252922_(),0.08F,0.30F,0xACDDEF,alpha);pose.m_85849_();} break; }
            // Eight small diamond quads orbiting at radius 0.8 with vertical bobbing.
            case PETALS -> { for(int i=0;i<8;++i){double a=i*Math.PI/4+time*0.05; Vec3 c=new Vec3(Math.cos(a)*0.8,Math.sin(a*2+time*0.08)*0.3,Math.sin(a)*0.8);
                quad(out,m,c.m_82520_(-0.1,0,0),c.m_82520_(0,0.2,0.07),c.m_82520_(0.1,0,0),c.m_82520_(0,-0.1,-0.07),color,alpha);} break; }
            case RING -> JutsuVisualDetailRenderer.groundRing(pose, out, color, alpha, time);
            case IMPACT -> JutsuVisualDetailRenderer.impact(pose, out, color, alpha, progress);
            case KAITEN -> JutsuVisualDetailRenderer.kaiten(pose, out, 1, time, false);
            // Any shape without a case gets the generic core mesh.
            default -> JutsuVisualDetailRenderer.core(pose, out, color, alpha, time);
        }
    }

    public static void rasengan(PoseStack pose, VertexConsumer out, int core,
                                int swirl, int alpha, float time) {
        TechniqueCastRenderer.chakraSphere(pose, out, core, swirl, alpha, time);
    }

    /** Four curved blades with trailing ghost arcs around a small rasengan core. */
    public static void rasenshuriken(PoseStack pose, VertexConsumer out, int core,
                                     int alpha, float time) {
        // The lava variant is detected by comparing the core colour with the lava core value; it
        // tints the blades and ghost arcs with the core colour as well.
        Matrix4f m=pose.m_85850_().m_252922_(); boolean lava=core==0xFF6415;
        for(int b=0;b<4;++b) for(int i=0;i<10;++i) {
            // Four blades of ten segments; each runs from radius 0.2 to 1.32 and sweeps back by
            // 0.73u² radians, so the blades curl near their tips.
            double u=i/10.0, v=(i+1)/10.0; Vec3 a=polar(0.2+1.12*u,b*Math.PI/2-0.73*u*u,0),
                    c=polar(0.2+1.12*v,b*Math.PI/2-0.73*v*v,0);
            // Half-width rises from 0.04 toward the middle and narrows again, scaled down by (1 -
            // 0.72u) toward the tip.
            double wa=(0.04+0.27*Math.sin(Math.PI*Math.pow(u,0.72)))*(1-0.72*u),
                    wc=(0.04+0.27*Math.sin(Math.PI*Math.pow(v,0.72)))*(1-0.72*v);
            // tA and tC are the in-plane perpendiculars of the blade spine, used to widen it on
            // both sides.
            Vec3 tA=new Vec3(-a.f_82480_,a.f_82479_,0).m_82541_().m_82490_(wa), tC=new Vec3(-c.f_82480_,c.f_82479_,0).m_82541_().m_82490_(wc);
            quad(out,m,a.m_82549_(tA),c.m_82549_(tC),c.m_82546_(tC),a.m_82546_(tA),lava?core:0xB2F3FF,alpha); }
        // Two ghost layers rotated back by 12 and 24 degrees, at alpha/4 and alpha/8.
        for(int layer=1;layer<=2;++layer){pose.m_85836_();pose.m_252781_(Axis.f_252403_.m_252977_(-layer*12));
            for(int b=0;b<4;++b) { double base=b*Math.PI/2-0.55;
                arc(out,pose.m_85850_().m_252922_(),1.15,base-0.30,base+0.15,0.025,lava?core:0xA9F3FF,alpha/(layer*4));}
            pose.m_85849_();}
        // The central rasengan is drawn at 0.7 scale; the beast core gets its own swirl colour.
        pose.m_85836_(); pose.m_85841_(0.7F,0.7F,0.7F); rasengan(pose,out,core,core==0x291039?0xCE73FF:0xC6FFFF,alpha,time);pose.m_85849_();
    }

    private static void flame(PoseStack pose, VertexConsumer out, int alpha, float time, int color) {
        Matrix4f m=pose.m_85850_().m_252922_();
        int red=(color>>16)&255, green=(color>>8)&255, blue=color&255;
        // Dark means a channel sum under 160, violet means blue and red both exceed green by 20
        // percent, cold means blue above red; the first that applies picks the palette. 0x2040FF
        // is not dark, fails the violet red test (32 ≤ 76.8), and is cold.
        boolean dark=(red+green+blue)<160;
        boolean violet=blue>green*1.2 && red>green*1.2;
        boolean cold=blue>red;
        int shell=dark?0x100D1A:violet?color:cold?0x174DB5:0xEC4B0E;
        int middle=dark?0x23152F:violet?brighten(color):cold?0x298EFA:0xFF9B25;
        int heart=dark?0x694478:violet?brighten(brighten(color)):cold?0xC1F4FF:0xFFF1AF;
        // Dark flames draw their outer layers opaque and their heart at half alpha; other palettes
        // are faint outside and solid at the heart.
        sphere(out,m,Vec3.f_82478_,0.80,shell,dark?alpha:alpha/3);
        sphere(out,m,Vec3.f_82478_,0.55,middle,dark?alpha:alpha*3/4);
        sphere(out,m,Vec3.f_82478_,0.28,heart,dark?alpha/2:alpha);
        // Eight tongues, each of five segments, curl sideways and stream back along -Z by about
        // 1.15 to 1.35 units, with their half-width falling as 0.15(1 - u)².
        for (int f=0;f<8;++f) {
            double fa=f*Math.PI/4+time*0.065;
            Vec3 radial=new Vec3(Math.cos(fa),Math.sin(fa),0);
            Vec3 side=new Vec3(-radial.f_82480_,radial.f_82479_,0);
            Vec3 prev=radial.m_82490_(0.48);
            for (int s=0;s<5;++s) {
                double u=s/5.0, v=(s+1)/5.0;
                double curl=Math.sin(time*0.17+f*1.9+v*2.4)*0.12*v;
                Vec3 cur=radial.m_82490_(0.48+0.24*v).m_82549_(side.m_82490_(curl))
                        .m_82520_(0,0.15*v,-v*(1.15+0.2*Math.sin(time*0.13+f)));
                double w0=0.15*(1-u)*(1-u), w1=0.15*(1-v)*(1-v);
                quad(out,m,prev.m_82549_(side.m_82490_(w0)),cur.m_82549_(side.m_82490_(w1)),
                    cur.m_82546_(side.m_82490_(w1)),prev.m_82546_(side.m_82490_(w0)),
                    (f%2==0?shell:middle),(int)(alpha*(1-u*0.65)));
                // Only the first three segments of each tongue get a bright centre line.
                if(s<3) tube(out,m,prev,cur,0.01*(1-u),heart,alpha/3);
                prev=cur;
            }
        }
    }

    /** Lava flow from the origin to end, with crust orbiting the stream. */
    private static void lavaStream(VertexConsumer out, Matrix4f matrix, Vec3 end,
            double width, int alpha, float time) {
        // Segment count is ceil(2 × length) held between 2 and 28: a 5-block stream gets 10
        // segments and a 20-block one 28.
        int count=Math.max(2,Math.min(28,(int)Math.ceil(end.m_82553_()*2.0)));
        Vec3 last=Vec3.f_82478_;
        for (int i=1;i<=count;++i) {
            double t=(double)i/count;
            // The radius widens linearly from 0.12 at the origin to the full width at the end.
            double radius=0.12+(width-0.12)*t;
            Vec3 point=end.m_82490_(t);
            tube(out,matrix,last,point,radius,0xC43B13,alpha);
            tube(out,matrix,last,point,radius*0.72,0xFF791F,alpha);
            tube(out,matrix,last,point,radius*0.28,0xFFD65C,alpha);
            // Crust blobs sit at 85 percent of the radius and step 2.4 radians around the stream
            // per segment, rotating with time.
            double angle=i*2.4-time*0.35;
            Vec3 along=end.m_82541_();
            Vec3 side=along.m_82537_(new Vec3(0,1,0));
            // When the stream runs nearly vertical the cross product with +Y vanishes, so +X is
            // used as the side axis instead.
            if(side.m_82556_()<1.0E-3) side=new Vec3(1,0,0);else side=side.m_82541_();
            Vec3 up=side.m_82537_(along).m_82541_();
            Vec3 drift=point.m_82549_(side.m_82490_(Math.cos(angle)*radius*0.85))
                    .m_82549_(up.m_82490_(Math.sin(angle)*radius*0.85));
            sphere(out,matrix,drift,radius*0.22,0x713221,alpha);
            last=point;
        }
    }

    /** Wobbling, widening flame tube from the origin to end. */
    private static void flameStream(VertexConsumer out, Matrix4f m, Vec3 end,
            double width, int alpha, float time) {
        // Segment count is ceil(1.5 × length) held between 2 and 18; the radius grows from 30
        // percent of the width at the origin to the full width.
        int count=Math.max(2,Math.min(18,(int)Math.ceil(end.m_82553_()*1.5)));
        Vec3 prev=Vec3.f_82478_;
        for (int i=1;i<=count;++i) {
            double u=(double)i/count;
            // Each inner point wobbles sideways by up to 12 percent of the width; the end point
            // wobbles too, so the tip does not sit exactly on the target.
            Vec3 point=end.m_82490_(u).m_82520_(Math.sin(time*0.30+i)*width*0.12,
                    Math.cos(time*0.25+i)*width*0.12,0);
            double radius=width*(0.30+0.70*u);
            tube(out,m,prev,point,radius,0xFF4810,alpha/2);
            tube(out,m,prev,point,radius*0.65,0xFFBA38,alpha*3/4);
            tube(out,m,prev,point,radius*0.22,0xFFF5BA,alpha);
            prev=point;
        }
    }

    /** Tiled shell sphere with spikes on its middle rows. */
    private static void isobuShell(PoseStack pose, VertexConsumer out, int alpha) {
        Matrix4f m=pose.m_85850_().m_252922_();
        sphere(out,m,Vec3.f_82478_,0.97,0x34464C,alpha);
        // Six latitude rows by twelve columns of tiles with 0.025-radian gaps and checkerboard
        // colours.
        for(int row=0;row<6;++row) for(int i=0;i<12;++i){
            double v0=row*Math.PI/6-Math.PI/2+0.025, v1=(row+1)*Math.PI/6-Math.PI/2-0.025,
                    u0=i*Math.PI/6+0.025, u1=(i+1)*Math.PI/6-0.025;
            Vec3 a=spherical(Vec3.f_82478_,1,v0,u0),b=spherical(Vec3.f_82478_,1,v0,u1),
                    c=spherical(Vec3.f_82478_,1,v1,u1),d=spherical(Vec3.f_82478_,1,v1,u0);
            quad(out,m,a,b,c,d,(row+i)%2==0?0x81928F:0x637B80,alpha);
            // Spikes grow on rows 1–4 at every third column, 16 in all, each a four-sided pyramid
            // rising to 1.3 times the sphere radius.
            if(row>=1&&row<=4&&i%3==0){Vec3 base=spherical(Vec3.f_82478_,1,(v0+v1)/2,(u0+u1)/2),
                    tip=base.m_82490_(1.30); Vec3[] ring=new Vec3[]{base.m_165921_(a,0.35),
                    base.m_165921_(b,0.35),base.m_165921_(c,0.35),base.m_165921_(d,0.35)};
                for(int j=0;j<4;++j) quad(out,m,ring[j],ring[(j+1)%4],tip,tip,0xCACDB5,alpha);}
        }
    }

    /** A ball bound with two counter-wound strands. */
    private static void cocoon(PoseStack pose, VertexConsumer out, int color, int alpha) {
        Matrix4f m=pose.m_85850_().m_252922_();
        sphere(out,m,Vec3.f_82478_,1,color,alpha);
        for(int strand=0;strand<2;++strand){Vec3 prev=null;
            // Each strand has 129 points running latitude -0.985 to 0.985 over 24π radians of
            // longitude (12 turns) at radius 1.035, just outside the ball.
            for(int i=0;i<=128;++i){double v=-0.985+1.97*i/128,
                    radius=Math.sqrt(Math.max(0,1-v*v))*1.035,
                    u=i/128.0*Math.PI*24*(strand==0?1:-1)+strand*Math.PI;
                Vec3 cur=new Vec3(Math.cos(u)*radius,v,Math.sin(u)*radius);
                if(prev!=null) tube(out,m,prev,cur,0.025,strand==0?0xFFF7DE:0xC8B987,alpha);
                prev=cur;
            }
        }
    }

    /**
     * Averages each channel with 255: black becomes 0x7F7F7F and white stays white.
     */
    private static int brighten(int color) { return (((color >> 16 & 255) + 255) / 2) << 16
            | (((color >> 8 & 255) + 255) / 2) << 8 | (((color & 255) + 255) / 2); }

    public static void trail(PoseStack pose, VertexConsumer out, int color, int alpha,
                             float time, float length) {
        JutsuVisualDetailRenderer.wake(pose, out, color, alpha, time, length);
    }

    public static void arc(VertexConsumer out, Matrix4f m, double r, double a, double b, double w, int color, int alpha){
        // Twelve quads between angles a and b in the XY plane, spanning radii r - w to r + w.
        for(int i=0;i<12;++i){double u=a+(b-a)*i/12,v=a+(b-a)*(i+1)/12; quad(out,m,polar(r-w,u,0),polar(r+w,u,0),polar(r+w,v,0),polar(r-w,v,0),color,alpha);} }

    public static void shark(PoseStack pose, VertexConsumer out, int color, float time) {
        AquaticTechniqueMeshes.shark(pose, out, color, time);
    }
    private static Vec3 polar(double r,double a,double z){return new Vec3(Math.cos(a)*r,Math.sin(a)*r,z);}
    public static void creature(PoseStack pose, VertexConsumer out, int color, int alpha, float time, boolean dragon) {
        // A dragon gets nine body spheres and a beast four; each sways sideways by sin(time·0.3 -
        // i·0.6)·0.13, so the wave runs along the body.
        Matrix4f m = pose.m_85850_().m_252922_(); int parts = dragon ? 9 : 4; for (int i=0;i<parts;++i) { double z = 0.4 - i*0.24, x = Math.sin(time*0.3-i*0.6)*0.13;
            sphere(out,m,new Vec3(x,0,z),0.3-i*0.018,color,alpha); }
        sphere(out, m, new Vec3(0, 0.08, 0.7), 0.32, color, alpha);
        for (int i=0;i<parts-1;++i) { double z = 0.3 - i*0.24, x=Math.sin(time*0.3-i*0.6)*0.13;
            // One dorsal fin sits between each pair of body spheres, in the brightened colour.
            quad(out,m,new Vec3(x-0.035,0.2,z),new Vec3(x,0.48-i*0.025,z-0.1),new Vec3(x+0.035,0.2,z-0.22),new Vec3(x-0.035,0.2,z),brighten(color),alpha); }
        tube(out,m,new Vec3(0,-0.06,0.75),new Vec3(0,-0.06,1.15),0.15,color,alpha);
        // The eyes, horns and two legs are drawn mirrored for each side; the legs swing in
        // opposite phase.
        for (int side:new int[]{-1,1}){sphere(out,m,new Vec3(side*0.22,0.16,0.87),0.05,0xFFFFFF,alpha);
            tube(out,m,new Vec3(side*0.2,0.3,0.55),new Vec3(side*0.36,0.65,0.2),0.06,color,alpha);
            for(int leg=0;leg<2;++leg){double z=0.15-leg*0.6,wave=Math.sin(time*0.4+leg*3.14)*0.15;
                tube(out,m,new Vec3(side*0.2,-0.05,z),new Vec3(side*0.4,-0.45,z+wave),0.07,color,alpha);}}}
    /** Jagged, forked bolt from the origin along delta with a bright core. */
    public static void lightning(VertexConsumer out, Matrix4f m, Vec3 delta, int color, int alpha, float time) {
        // A near-zero delta draws nothing, which also avoids dividing by zero when normalising.
        double length = delta.m_82553_(); if (length < 1.0E-5) return;
        Vec3 axis = delta.m_82490_(1 / length);
        // The reference axis switches to +X when the bolt is nearly vertical, so the side vector
        // never degenerates.
        Vec3 side = axis.m_82537_(Math.abs(axis.f_82480_) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0)).m_82541_();
        Vec3 up = axis.m_82537_(side).m_82541_();
        // Segment count is ceil(2 × length) held between 8 and 24, so even a short bolt keeps its
        // jagged look.
        int segments = Math.max(8, Math.min(24, (int)Math.ceil(length * 2)));
        Vec3 prev = Vec3.f_82478_;
        for (int i=1;i<=segments;++i) {
            double u=(double)i/segments;
            double envelope=Math.sin(u*Math.PI);
            Vec3 cur=delta.m_82490_(u);
            // The jitter is scaled by sin(uπ) and skipped for the final point, so the bolt starts
            // at the origin and ends exactly at delta.
            if(i<segments) cur=cur.m_82549_(side.m_82490_(Math.sin(i*17+time*0.7)*0.16*envelope))
                    .m_82549_(up.m_82490_(Math.cos(i*11-time*0.55)*0.16*envelope));
            // Three layered tubes per segment: a wide faint glow, a mid band and a thin bright
            // core.
            tube(out,m,prev,cur,0.075,color,alpha/6);
            tube(out,m,prev,cur,0.028,color,alpha*3/4);
            tube(out,m,prev,cur,0.009,0xF2FCFF,alpha);
            // Every fourth inner point sprouts a short fork slanted forward along the axis.
            if(i%4==0&&i<segments){
                Vec3 fork=cur.m_82549_(side.m_82490_(Math.sin(i*5+time*0.11)*0.45))
                        .m_82549_(up.m_82490_(Math.cos(i*3+time*0.13)*0.35))
                        .m_82549_(axis.m_82490_(0.25));
                tube(out,m,cur,fork,0.010,color,alpha/2);
            }
            prev=cur;
        }
    }

    public static void crystal(VertexConsumer out,Matrix4f m,float r,float h,int color,int alpha){
        // A hexagonal prism with a peak at h and a shorter point at -0.4h below.
        Vec3 top=new Vec3(0,0,h),bottom=new Vec3(0,0,-h*0.4);
        for(int i=0;i<6;++i){double a=i*Math.PI/3,b=(i+1)*Math.PI/3;
            Vec3 p0=polar(r,a,-h*0.18),p1=polar(r,b,-h*0.18),p2=polar(r*0.8,a,h*0.42),p3=polar(r*0.8,b,h*0.42);
            // The six sides cycle through brightened, plain and darkened tones, so neighbouring
            // faces read as separate facets.
            int shade=i%3==0?brighten(color):i%3==1?color:shade(color,0.62F);
            quad(out,m,p0,p1,p3,p2,shade,alpha); quad(out,m,p2,p3,top,top,shade,alpha); quad(out,m,p1,p0,bottom,bottom,shade(color,0.72F),alpha);
            tube(out,m,p2,top,r*0.025,brighten(color),alpha/2);}}
    /**
     * Scales each channel by m and truncates: 0xFF8040 at 0.5 becomes 0x7F4020.
     */
    private static int shade(int c,float m){return(int)(((c>>16)&255)*m)<<16|(int)(((c>>8)&255)*m)<<8|(int)((c&255)*m);}
    // Radial spokes joined by sagging loops.
    private static void web(VertexConsumer out,Matrix4f m,int alpha,float time){
        // Twelve spokes 30 degrees apart; between each spoke and the next, five rings of
        // four-segment loops dip inward and rise slightly in the middle.
        for(int i=0;i<12;++i){double a=i*Math.PI/6;
            tube(out,m,polar(0.04,a,0.015),polar(1,a,0),0.012,0xF5F0DD,alpha);
            for(int ring=1;ring<=5;++ring){double r=ring/5.0; Vec3 prev=polar(r,a,0);
                for(int seg=1;seg<=4;++seg){double u=seg/4.0,b=a+u*Math.PI/6,
                        sag=Math.sin(u*Math.PI),rr=r*(1-sag*0.07);
                    Vec3 cur=polar(rr,b,sag*(0.035+Math.sin(time*0.08+i)*0.008)*r);
                    tube(out,m,prev,cur,0.007,ring%2==0?0xD3C9AB:0xFFF9E8,alpha);prev=cur;}}}}
    private static void silkThread(VertexConsumer out,Matrix4f m,Vec3 delta,float width,int alpha,float time){
        Vec3 prev=Vec3.f_82478_;
        // Sixteen segments sag below the straight line by sin(uπ) times min(0.2, 0.025 × length):
        // a 4-block thread dips 0.1 at its middle.
        for(int i=1;i<=16;++i){double u=i/16.0; Vec3 cur=delta.m_82490_(u).m_82520_(0,-Math.sin(u*Math.PI)*Math.min(0.2,delta.m_82553_()*0.025),0);
            tube(out,m,prev,cur,width,i%2==0?0xF5EBD2:0xC8BA9E,alpha);prev=cur;}}

    /**
     * Precomputed unit-sphere grid: 7 latitudes from -90 to 90 degrees by 12 longitude steps of 30
     * degrees, with index 12 repeating 0 so the last column closes.
     */
    private static final Vec3[][] SPHERE_POINTS = new Vec3[7][13];
    /**
     * One brightness factor per grid face, computed once in the static block.
     */
    private static final float[][] SPHERE_LIGHT = new float[6][12];

    // Unit sphere grid and a fixed directional light per face.
    static {
        for (int ring=0; ring<=6; ++ring) for (int segment=0; segment<=12; ++segment) {
            double v = ring*Math.PI/6 - Math.PI/2, u = segment*Math.PI/6;
            SPHERE_POINTS[ring][segment] = spherical(Vec3.f_82478_, 1, v, u);
            if (ring < 6 && segment < 12) {
                Vec3 center = spherical(Vec3.f_82478_, 1, v + Math.PI/12, u + Math.PI/12);
                // Dot product of the face centre with a fixed light direction; only the lit side
                // brightens, giving factors from 0.77 to 1.
                double dot = -0.45*center.f_82479_ + 0.78*center.f_82480_ + 0.43*center.f_82481_;
                SPHERE_LIGHT[ring][segment] = (float)Math.min(1, 0.77 + 0.25*Math.max(0, dot));
            }
        }
    }

    public static void sphere(VertexConsumer out, Matrix4f matrix, Vec3 center, double radius, int color, int alpha) {
        // 72 faces per sphere, each drawn double-sided through quad(), so a call emits 576
        // vertices.
        for (int ring=0; ring<6; ++ring) for (int segment=0; segment<12; ++segment) {
            quad(out,matrix,spherePoint(center,SPHERE_POINTS[ring][segment],radius),
                spherePoint(center,SPHERE_POINTS[ring][segment+1],radius),
                spherePoint(center,SPHERE_POINTS[ring+1][segment+1],radius),
                spherePoint(center,SPHERE_POINTS[ring+1][segment],radius),
                shade(color,SPHERE_LIGHT[ring][segment]),alpha);
        }
    }

    /**
     * Scales the unit grid point by the radius and offsets it by the centre.
     */
    private static Vec3 spherePoint(Vec3 center, Vec3 normal, double radius) {
        return center.m_82520_(normal.f_82479_*radius, normal.f_82480_*radius, normal.f_82481_*radius);
    }

    /**
     * v is latitude from the equator and u longitude around Y; the result lies radius r from
     * centre c.
     */
    private static Vec3 spherical(Vec3 c,double r,double v,double u){return c.m_82520_(Math.cos(v)*Math.cos(u)*r,Math.sin(v)*r,Math.cos(v)*Math.sin(u)*r);}

    /** Oval links along delta, alternating between two perpendicular planes. */
    private static void chain(VertexConsumer out, Matrix4f matrix, Vec3 delta, double radius) {
        // Links shorter than 0.01 are skipped. Link count is ceil(length / (2.4 × radius)), held
        // between 1 and 128: radius 0.25 over 6 blocks gives 10 links of step 0.6.
        double length = delta.m_82553_(); if (length < 0.01) return;
        Vec3 forward = delta.m_82490_(1.0 / length);
        Vec3 side = forward.m_82537_(Math.abs(forward.f_82480_) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0)).m_82541_();
        Vec3 up = forward.m_82537_(side).m_82541_();
        double half = radius * 1.6;
        int links = Math.max(1, Math.min(128, (int)Math.ceil(length / (half * 1.5))));
        double step = length / links;
        for (int part=0; part<links; ++part) {
            Vec3 center = forward.m_82490_((part + 0.5) * step);
            // Even links open toward the side axis and odd ones toward the up axis, so consecutive
            // links sit at right angles.
            Vec3 normal = part % 2 == 0 ? side : up;
            // The link's length along the chain is capped at 70 percent of the step.
            double axialRadius = Math.min(half, step * 0.70);
            for (int segment=0; segment<12; ++segment) {
                double a0 = segment * Math.PI / 6, a1 = (segment + 1) * Math.PI / 6;
                Vec3 outer0 = center.m_82549_(forward.m_82490_(Math.cos(a0) * axialRadius))
                        .m_82549_(normal.m_82490_(Math.sin(a0) * radius));
                Vec3 outer1 = center.m_82549_(forward.m_82490_(Math.cos(a1) * axialRadius))
                        .m_82549_(normal.m_82490_(Math.sin(a1) * radius));
                // Each ring is drawn in two tones, one for each half of its 12 segments.
                int color = segment < 6 ? 8_752_020 : 3_619_651;
                tube(out, matrix, outer0, outer1, radius * 0.24, color, 255);
            }
        }
    }

    /** A block centred on the origin with a thin line outline. */
    static void shapedBlock(PoseStack pose, MultiBufferSource buffers, BlockState state, int light) {
        pose.m_85836_();
        // Shifts the unit block by half a block so it is centred on the translated origin.
        pose.m_85837_(-0.5, -0.5, -0.5);
        Minecraft.m_91087_().m_91289_().m_110912_(state, pose, buffers, light,
                OverlayTexture.f_118083_);
        // The outline box extends 0.005 past each face of the block.
        LevelRenderer.m_109608_(pose, buffers.m_6299_(RenderType.m_110504_()),
                -0.005, -0.005, -0.005, 1.005, 1.005, 1.005, 0.16F, 1.0F, 0.45F, 0.85F);
        pose.m_85849_();
    }

    /** Faint faces and solid edges of the 25-block Perfect Cube. */
    private static void perfectCube(VertexConsumer out, Matrix4f matrix, int green) {
        // Half size 12.5 matches localCubeBounds. Faces use alpha 24 and edges alpha 195.
        double half = 12.5;
        for (int face = -1; face <= 1; face += 2) {
            double wall = face * half;
            quad(out, matrix, new Vec3(wall,-half,-half), new Vec3(wall,half,-half),
                    new Vec3(wall,half,half), new Vec3(wall,-half,half), green, 24);
            quad(out, matrix, new Vec3(-half,wall,-half), new Vec3(half,wall,-half),
                    new Vec3(half,wall,half), new Vec3(-half,wall,half), green, 24);
            quad(out, matrix, new Vec3(-half,-half,wall), new Vec3(half,-half,wall),
                    new Vec3(half,half,wall), new Vec3(-half,half,wall), green, 24);
            // Across the two face signs and two offsets, the three tubes per step cover all 12
            // cube edges exactly once.
            for (int b=-1; b<=1; b+=2) {
                double other = b*half;
                tube(out,matrix,new Vec3(-half,wall,other),new Vec3(half,wall,other),
                        0.065,green,195);
                tube(out,matrix,new Vec3(wall,-half,other),new Vec3(wall,half,other),
                        0.065,green,195);
                tube(out,matrix,new Vec3(wall,other,-half),new Vec3(wall,other,half),
                        0.065,green,195);
            }
        }
    }
    public static void ring(VertexConsumer out, Matrix4f m, float r, float w, int color, int alpha) {
        // 32 quads around the full circle in the XY plane, from radius r - w to r + w.
        for (int i=0;i<32;++i) { double a=i*Math.PI/16,b=(i+1)*Math.PI/16;
            quad(out, m, polar(r-w,a,0), polar(r+w,a,0), polar(r+w,b,0), polar(r-w,b,0), color, alpha); }
    }

    /** Two crossed quads along the segment from a to b. */
    public static void tube(VertexConsumer out, Matrix4f m, Vec3 a, Vec3 b, double width, int color, int alpha) {
        // A zero-length segment returns before drawing. The width is the half-width of each
        // ribbon, not a cylinder radius.
        Vec3 axis = b.m_82546_(a).m_82541_(); if (axis.m_82556_() < 1.0E-6) return;
        // +X replaces +Y as the reference axis when the segment is nearly vertical, so the cross
        // product stays well defined.
        Vec3 side = axis.m_82537_(Math.abs(axis.f_82480_) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0)).m_82541_().m_82490_(width);
        Vec3 up = axis.m_82537_(side).m_82541_().m_82490_(width);
        quad(out,m,a.m_82549_(side),b.m_82549_(side),b.m_82546_(side),a.m_82546_(side),color,alpha);
        quad(out,m,a.m_82549_(up),b.m_82549_(up),b.m_82546_(up),a.m_82546_(up),color,alpha);
    }

    /** Draws both windings so the quad shows from either side; lava consumers draw their own quads. */
    public static void quad(VertexConsumer out, Matrix4f m, Vec3 a, Vec3 b, Vec3 c, Vec3 d, int color, int alpha) {
        // Lava consumers take the quad through their own method and return before the two windings
        // are written.
        if (out instanceof LavaJutsuTexture lava) {
            lava.quad(m, a, b, c, d, color, alpha);
            return;
        }
        // The second call reverses the vertex order, so each quad costs eight vertices.
        quadFace(out,m,a,b,c,d,color,alpha);
        quadFace(out,m,d,c,b,a,color,alpha);
    }
    static void quadFace(VertexConsumer out, Matrix4f m, Vec3 a, Vec3 b, Vec3 c, Vec3 d, int color, int alpha) {
        // Writes the four corners in the given order; the caller decides the winding.
        vertex(out, m, a, color, alpha); vertex(out, m, b, color, alpha);
        vertex(out, m, c, color, alpha); vertex(out, m, d, color, alpha);
    }
    private static void vertex(VertexConsumer out, Matrix4f m, Vec3 p, int color, int alpha) {
        // Each vertex carries only a transformed position and a colour, with the alpha passed
        // separately.
        out.m_252986_(m, (float)p.f_82479_, (float)p.f_82480_, (float)p.f_82481_)
           .m_6122_(color >> 16 & 255, color >> 8 & 255, color & 255, alpha).m_5752_();
    }
}
