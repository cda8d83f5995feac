/*
 * Draws a flickering lightning effect around each nearby player whose chidori_stream ability is
 * active, during the after-particles render stage. render filters players through active, moves
 * the pose stack to each player's interpolated position relative to the camera, and builds two
 * rings of spikes. spike walks a jittered four-leg path, clips each leg against blocks and may
 * recurse once for a fork, then hands each leg to boltSegment. boltSegment draws two crossed
 * ribbons in three color layers through ribbon and vertex. All players share one buffer for a
 * single render type, which is flushed once at the end, and only if some player was drawn.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.energybar.EnergyBar;

import org.joml.Matrix4f;

/** Chidori Stream: lightning jags from the user's body while the ability is
 *  active. Plain colored quads, no textures; every spike follows a seeded
 *  random path that is re-rolled every two ticks for the flicker.
 *
 *  Every path is ray-tested against the world and truncated at the first
 *  solid block hit, so bolts don't draw through walls.
 *
 *  Only renders while the ability is enabled and the chakra bar holds at
 *  least 3, for players within 64 blocks of the camera. */
@Mod.EventBusSubscriber(modid = "galdetra", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ChidoriStreamRenderer {

    /**
     * Key of the power holder that active reads; the ability and the energy bar are then looked up
     * by name inside that holder.
     */
    private static final ResourceLocation CHAKRA =
            new ResourceLocation("galdetra", "chakra");

    private ChidoriStreamRenderer() {}

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Only the after-particles stage draws; every other stage returns at once, so the effect
        // is drawn once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft mc = Minecraft.m_91087_();
        // With no level loaded there are no players to iterate.
        if (mc.f_91073_ == null) return;
        Vec3 cam = event.getCamera().m_90583_();
        MultiBufferSource.BufferSource buffer = mc.m_91269_().m_110104_();
        boolean any = false;
        for (Player player : mc.f_91073_.m_6907_()) {
            if (!player.m_6084_() || player.m_5833_() || player.m_20145_()) continue;
            // The distance cull runs before active, so distant players never reach the power
            // lookup; the threshold is 64.0 * 64.0 = 4096.
            if (player.m_20238_(cam) > 64.0 * 64.0) continue;
            if (!active(player)) continue;
            any = true;
            float pt = event.getPartialTick();
            // Interpolating between the previous and current position by the partial tick keeps
            // the effect attached to a moving player between ticks instead of stepping.
            Vec3 origin = new Vec3(
                    Mth.m_14139_(pt, player.f_19854_, player.m_20185_()),
                    Mth.m_14139_(pt, player.f_19855_, player.m_20186_()),
                    Mth.m_14139_(pt, player.f_19856_, player.m_20189_()));
            PoseStack poses = event.getPoseStack();
            poses.m_85836_();
            // Translating by player minus camera makes every spike point below relative to the
            // player's feet.
            poses.m_85837_(origin.f_82479_ - cam.f_82479_, origin.f_82480_ - cam.f_82480_,
                    origin.f_82481_ - cam.f_82481_);
            VertexConsumer vc = buffer.m_6299_(RenderType.m_110502_());
            // Halving the tick count makes the seed change every two ticks: tick 10 gives 5, tick
            // 11 at partial 0.99 gives 5.995, which truncates to 5, and tick 12 gives 6. Frames
            // inside one window reuse the same seed and so draw the same paths.
            long seed_base = (long) ((player.f_19797_ + pt) / 2.0f);
            // XOR with the UUID bits gives each player a different pattern within the same window;
            // the large multiplier spreads consecutive seed_base values apart.
            RandomSource rand = RandomSource.m_216335_(
                    player.m_20148_().getLeastSignificantBits() ^ (seed_base * 73_428_767L));
            // Six short spikes rising from around the body, slightly angled outward.
            for (int i = 0; i < 6; i++) {
                // Six spikes 60 degrees apart; the seed_base * 0.25 term turns the whole ring by
                // 0.25 radians each time the seed changes.
                double angle = i * Math.PI / 3.0 + seed_base * 0.25;
                // Roots sit on a 0.32 circle at 35% of the player's height, and the 0.15 outward
                // lean tilts each spike about 8.5 degrees off vertical.
                Vec3 shoulder = new Vec3(Math.cos(angle) * 0.32, player.m_20206_() * 0.35,
                        Math.sin(angle) * 0.32);
                Vec3 dir = new Vec3(Math.cos(angle) * 0.15, 1.0,
                        Math.sin(angle) * 0.15).m_82541_();
                // Upward spikes reach half the player's height and never fork.
                spike(player, origin, poses.m_85850_().m_252922_(), vc, shoulder, dir,
                        player.m_20206_() * 0.5, rand, false);
            }
            // Arcs radiating outward from the torso, each allowed one fork.
            for (int i = 0; i < 12; i++) {
                // Twelve arcs 30 degrees apart, each angle jittered by up to ±0.175 radians.
                double angle = i * Math.PI / 6.0 + (rand.m_188500_() - 0.5) * 0.35;
                // The vertical component falls in [-0.2, 0.45) before normalizing, so most arcs
                // tilt slightly upward.
                Vec3 dir = new Vec3(Math.cos(angle),
                        rand.m_188500_() * 0.65 - 0.2,
                        Math.sin(angle)).m_82541_();
                // Arcs start on the body axis at 25% to 70% of the player's height.
                Vec3 start = new Vec3(0.0, player.m_20206_() * (0.25 + rand.m_188500_() * 0.45), 0.0);
                // Arc length is 2.6 to 3.9.
                spike(player, origin, poses.m_85850_().m_252922_(), vc, start, dir,
                        2.6 + rand.m_188500_() * 1.3, rand, true);
            }
            // Popping here undoes this player's translation before the next player pushes their
            // own.
            poses.m_85849_();
        }
        // Ending the batch only when at least one player was drawn skips the flush on frames with
        // no active players.
        if (any) buffer.m_109912_(RenderType.m_110502_());
    }

    private static boolean active(Player player) {
        // A missing power handler, holder, ability or chakra bar makes the result false, so an
        // enabled ability with under 3 chakra draws nothing.
        return PowerManager.getPowerHandler(player).map(h -> {
            IPowerHolder holder = h.getPowerHolders().get(CHAKRA);
            if (holder == null) return false;
            AbilityInstance ability = holder.getAbilities().get("chidori_stream");
            EnergyBar chakra = holder.getEnergyBars().get("chakra");
            return ability != null && ability.isEnabled()
                    && chakra != null && chakra.get() >= 3;
        }).orElse(false);
    }

    /** One lightning spike: 4 legs from {@code start} along {@code dir} out
     *  to {@code maxLength}, the inner points jittered. Each leg is
     *  ray-tested against block colliders (not fluids) and the spike stops
     *  at the first block hit. Width tapers down from root to tip. */
    private static void spike(Player player, Vec3 origin, Matrix4f mat,
                               VertexConsumer vc, Vec3 start, Vec3 dir, double maxLength,
                               RandomSource rand, boolean allowOneBranch) {
        Vec3 current = start;
        final int segments = 4;
        for (int i = 1; i <= segments; i++) {
            // Targets are measured from start rather than from the previous jittered point, so
            // jitter does not add up: with maxLength 2.6 the legs end at 0.65, 1.3, 1.95 and 2.6
            // along dir.
            double stepLength = (maxLength * i) / segments;
            Vec3 nextPoint = start.m_82549_(dir.m_82490_(stepLength));
            // Only the inner points are jittered, by up to ±0.175 on each axis; the last point
            // lands exactly at maxLength.
            if (i < segments) {
                nextPoint = nextPoint.m_82520_(
                        (rand.m_188500_() - 0.5) * 0.35,
                        (rand.m_188500_() - 0.5) * 0.35,
                        (rand.m_188500_() - 0.5) * 0.35);
            }
            // The points are player-relative, so origin is added back to get world coordinates for
            // the clip.
            HitResult hit = player.m_9236_().m_45547_(new ClipContext(
                    origin.m_82549_(current), origin.m_82549_(nextPoint),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
            boolean hitWall = hit.m_6662_() != HitResult.Type.MISS;
            // The hit location is converted back to player-relative coordinates, so the leg ends
            // on the block face.
            if (hitWall) nextPoint = hit.m_82450_().m_82546_(origin);
            // Width tapers linearly over the legs: for a forking arc it is 0.085, 0.06375, 0.0425
            // and 0.02125 across legs 1 to 4.
            float width = (allowOneBranch ? 0.085f : 0.045f) * (1.0f - (i - 1) / (float) segments);
            // The ribbon narrows to a point on the last leg, or wherever a wall cuts the path.
            boltSegment(vc, mat, current, nextPoint, width, i == segments || hitWall);
            // A wall hit on leg 1 or 2 ends the spike before the fork check, so that spike gets no
            // fork.
            if (hitWall) return;
            // The fork leaves from the end of the second leg and recurses with allowOneBranch
            // false, so forks nest one level deep. It draws from the same rand, which shifts the
            // jitter of the parent's later legs.
            if (allowOneBranch && i == 2) {
                // Adds up to ±0.75 sideways and 0.3 to 0.8 upward to dir before normalizing; the
                // fork is 35% as long as its parent.
                Vec3 forkDir = dir.m_82520_(
                        (rand.m_188500_() - 0.5) * 1.5,
                        0.3 + rand.m_188500_() * 0.5,
                        (rand.m_188500_() - 0.5) * 1.5).m_82541_();
                spike(player, origin, mat, vc, nextPoint, forkDir, maxLength * 0.35, rand, false);
            }
            current = nextPoint;
        }
    }

    /** One segment drawn as two crossed, perpendicular ribbons so it reads
     *  from every angle. */
    private static void boltSegment(VertexConsumer vc, Matrix4f mat, Vec3 start, Vec3 end,
                                     float halfWidth, boolean shrinkTo) {
        Vec3 axis = end.m_82546_(start);
        // Near-zero legs, such as a wall hit right at a leg's start, are skipped before any
        // perpendicular is normalized.
        if (axis.m_82556_() < 1e-5) return;
        // The axis is crossed with world X instead of Y when it is nearly vertical, since crossing
        // two nearly parallel vectors gives a near-zero result.
        Vec3 perp1 = axis.m_82537_(Math.abs(axis.m_82541_().f_82480_) > 0.95
                ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0)).m_82541_();
        // perp2 is perpendicular to both the axis and perp1, so the two ribbons cross at right
        // angles and the segment stays visible from any side.
        Vec3 perp2 = axis.m_82537_(perp1).m_82541_();
        for (Vec3 perp : new Vec3[] {perp1, perp2}) {
            // Three passes per ribbon: a faint blue halo at 2.4 times the width, a brighter body
            // at full width, and a near-white opaque core at 0.3 times the width.
            ribbon(vc, mat, start, end, perp, halfWidth * 2.4f, shrinkTo, 25, 100, 255, 40);
            ribbon(vc, mat, start, end, perp, halfWidth, shrinkTo, 35, 160, 255, 170);
            ribbon(vc, mat, start, end, perp, halfWidth * 0.3f, shrinkTo, 220, 250, 255, 255);
        }
    }

    /**
     * Builds a quad that narrows from halfWidth at start to 70% of it at end, or to a single point
     * when shrinkTo is set; vertices go start-left, end-left, end-right, start-right, in one
     * winding.
     */
    private static void ribbon(VertexConsumer vc, Matrix4f mat, Vec3 start, Vec3 end, Vec3 perp,
                                float halfWidth, boolean shrinkTo, int r, int g, int b, int a) {
        Vec3 s0 = perp.m_82490_(halfWidth);
        Vec3 s1 = perp.m_82490_(shrinkTo ? 0 : halfWidth * 0.7);
        vertex(vc, mat, start.m_82546_(s0), r, g, b, a);
        vertex(vc, mat, end.m_82546_(s1), r, g, b, a);
        vertex(vc, mat, end.m_82549_(s1), r, g, b, a);
        vertex(vc, mat, start.m_82549_(s0), r, g, b, a);
    }

    private static void vertex(VertexConsumer vc, Matrix4f mat, Vec3 p, int r, int g, int b, int a) {
        // Each vertex gets only a position, transformed by the current pose matrix, and an RGBA
        // color.
        vc.m_252986_(mat, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_).m_6122_(r, g, b, a).m_5752_();
    }
}
