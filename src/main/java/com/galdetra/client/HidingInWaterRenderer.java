/*
 * Draws the client-side visuals of a water concealment effect. For a concealed player it
 * suppresses the vanilla player model and first-person hands, draws a fading translucent blue copy
 * of the player, draws a water dome with spiral strands and surface ripple rings after particles,
 * and spawns splash particles. Every phase is a threshold on the same clock from age(), which
 * counts ticks since a 160-tick effect began. The dome and ripples for all concealed players share
 * one custom render type buffer, which is flushed once after the loop.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.galdetra.HidingInWaterJutsu;
import com.galdetra.GaldeTra;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galdetra", value = Dist.CLIENT)
public final class HidingInWaterRenderer {
    private static final float TAU = (float) (Math.PI * 2.0);

    private HidingInWaterRenderer() { }

    // Ticks elapsed since the effect was applied with its 160-tick duration.
    private static float age(Player player, float partialTick) {
        MobEffectInstance effect = player.m_21124_(GaldeTra.HIDING_IN_WATER.get());
        // With 150 ticks left and partialTick 0.5, age is 160 - 150 + 0.5 = 10.5. A missing effect
        // counts as 160, so every fade-in reads as finished.
        return effect == null ? 160.0F : Math.max(0.0F, 160 - effect.m_19557_() + partialTick);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void hidePlayer(RenderPlayerEvent.Pre event) {
        Player player = event.getEntity();
        if (!HidingInWaterJutsu.isConcealed(player)) return;
        // The vanilla model is cancelled even when visibility is zero, so a concealed player never
        // renders normally.
        event.setCanceled(true);
        float partialTick = event.getPartialTick();
        // The copy fades out over 18 ticks. At age 9, visibility is 0.5 and the drawn alpha is
        // 0.275. From age 18 onward nothing is drawn.
        float visibility = Mth.m_14036_(1.0F - age(player, partialTick) / 18.0F, 0.0F, 1.0F);
        if (visibility <= 0.0F || !(player instanceof AbstractClientPlayer abstractPlayer)) return;

        PlayerModel<AbstractClientPlayer> model = event.getRenderer().m_7200_();
        // The renderer's model is prepared by hand here because the vanilla render path that
        // normally sets it up was cancelled above.
        model.f_102608_ = 0.0F;
        model.f_102609_ = false;
        model.f_102610_ = false;
        model.f_102817_ = player.m_6047_();
        model.f_102815_ = HumanoidModel.ArmPose.EMPTY;
        model.f_102816_ = HumanoidModel.ArmPose.EMPTY;
        model.m_6839_(abstractPlayer, 0.0F, 0.0F, partialTick);
        model.m_6973_(abstractPlayer, 0.0F, 0.0F, player.f_19797_ + partialTick, 0.0F,
                player.m_146909_());

        PoseStack posture = event.getPoseStack();
        posture.m_85836_();
        // Yaw flip, negative 0.9375 scale and the -1.501 drop match the transform vanilla
        // living-entity rendering applies, so the copy lines up with the hitbox.
        posture.m_252781_(Axis.f_252436_.m_252977_(
                180.0F - Mth.m_14189_(partialTick, player.f_20884_, player.f_20883_)));
        posture.m_85841_(-0.9375F, -0.9375F, 0.9375F);
        posture.m_85837_(0.0, -1.501, 0.0);
        // The model is tinted light blue, and its alpha is capped at 0.55 of visibility.
        model.m_7695_(posture,
                event.getMultiBufferSource().m_6299_(
                        RenderType.m_110473_(abstractPlayer.m_108560_())),
                event.getPackedLight(), OverlayTexture.f_118083_,
                0.25F, 0.65F, 1.0F, visibility * 0.55F);
        posture.m_85849_();
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void hideHands(RenderHandEvent event) {
        // This cancels only the local player's first-person hands.
        if (HidingInWaterJutsu.isConcealed(Minecraft.m_91087_().f_91074_))
            event.setCanceled(true);
    }

    @SubscribeEvent
    public static void renderWater(RenderLevelStageEvent event) {
        // The event fires once per render stage, so drawing is limited to one stage to avoid
        // drawing several times a frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) return;
        Vec3 camera = event.getCamera().m_90583_();
        MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
        boolean drawing = false;

        for (Player player : minecraft.f_91073_.m_6907_()) {
            if (!HidingInWaterJutsu.isConcealed(player)) continue;
            // 4096 is 64 squared, so players more than 64 blocks from the camera are skipped.
            if (player.m_20238_(camera) > 4096.0D) continue;
            // The box is grown by 2 because the ripples reach a radius of about 2.02 and the dome
            // about 1.22. Without the margin, effects would be culled while the hitbox itself is
            // just off screen.
            if (!event.getFrustum().m_113029_(player.m_20191_().m_82400_(2.0))) continue;
            float partial = event.getPartialTick();
            float age = age(player, partial);
            boolean local = player == minecraft.f_91074_;
            // Other players' effects stop at age 28, when concealment reaches zero. The local
            // player keeps faint ripples for the whole effect.
            if (age >= 28.0F && !local) continue;

            // Positions are interpolated between ticks so the effect moves smoothly with the
            // player.
            Vec3 origin = new Vec3(
                    Mth.m_14139_(partial, player.f_19854_, player.m_20185_()),
                    Mth.m_14139_(partial, player.f_19855_, player.m_20186_()),
                    Mth.m_14139_(partial, player.f_19856_, player.m_20189_()));
            PoseStack pose = event.getPoseStack();
            pose.m_85836_();
            // Vertices are built relative to the camera, so the origin is offset by the camera
            // position.
            pose.m_85837_(origin.f_82479_ - camera.f_82479_, origin.f_82480_ - camera.f_82480_,
                    origin.f_82481_ - camera.f_82481_);
            VertexConsumer consumer = buffers.m_6299_(JutsuSurfaceRenderType.SURFACE);
            var matrix = pose.m_85850_().m_252922_();
            // Concealment is 1 up to age 16, 0.5 at age 22 and 0 from age 28.
            float concealment = Mth.m_14036_((28.0F - age) / 12.0F, 0.0F, 1.0F);

            // The water shell is skipped for the local player in first person.
            if (concealment > 0.0F && (!local || !minecraft.f_91066_.m_92176_().m_90612_())) {
                // Emergence rises over the first 6 ticks and scales the dome height, so the dome
                // grows upward. The 0.05 floor keeps the dome from being flat.
                float emergence = Mth.m_14036_(age / 6.0F, 0.05F, 1.0F);
                shell(consumer, matrix, age, emergence * concealment, concealment,
                        Math.max(1.8F, player.m_20206_()));
            }

            float ground = surfaceOffset(player);
            for (int ripple = 0; ripple < 3; ripple++) {
                // Three ripples are offset by 9 ticks within a 28-tick cycle. At age 10 their life
                // values are 10/28, 19/28 and 0.
                float life = ((age + ripple * 9) % 28.0F) / 28.0F;
                // After concealment ends, ripples spread only 0.4 and their alpha is capped at 18.
                float radius = 0.45F + life * (concealment > 0.0F ? 1.55F : 0.4F);
                int alpha = (int) ((1.0F - life) *
                        (concealment > 0.0F ? 110.0F * concealment : 18.0F));
                // Each ripple is raised 0.006 above the previous one to keep overlapping rings
                // from z-fighting.
                ring(consumer, matrix, radius, ground + ripple * 0.006F, 0.018F, alpha);
            }
            pose.m_85849_();
            drawing = true;
        }
        // The shared buffer is ended only when at least one player was drawn.
        if (drawing) buffers.m_109912_(JutsuSurfaceRenderType.SURFACE);
    }

    /**
     * The dome is a 32 by 10 grid of quads. Green rises with latitude, and alpha goes from 45 to
     * 72 before it is scaled by concealment.
     */
    private static void shell(VertexConsumer consumer, org.joml.Matrix4f matrix, float age,
            float emergence, float concealment, float height) {
        int longitudes = 32, latitudes = 10;
        for (int x = 0; x < longitudes; x++) {
            float a = TAU * x / longitudes;
            float b = a + TAU / longitudes;
            for (int y = 0; y < latitudes; y++) {
                float v0 = y / (float) latitudes;
                float v1 = (y + 1) / (float) latitudes;
                Vec3 c = point(a, v0, age, emergence, height);
                Vec3 d = point(b, v0, age, emergence, height);
                Vec3 e = point(b, v1, age, emergence, height);
                Vec3 f = point(a, v1, age, emergence, height);
                quad(consumer, matrix, c, d, e, f, 25, 115 + y * 7, 245,
                        (int) ((45 + y * 3) * concealment));
            }
        }

        // Spiral strands twisting around the shell.
        for (int strand = 0; strand < 7; strand++) {
            for (int segment = 0; segment < 18; segment++) {
                float v0 = segment / 18.0F;
                float v1 = (segment + 1) / 18.0F;
                float a = strand * TAU / 7.0F + age * 0.075F + v0 * 2.2F;
                float b = strand * TAU / 7.0F + age * 0.075F + v1 * 2.2F;
                Vec3 c = point(a - 0.07F, v0, age, emergence, height);
                Vec3 d = point(a + 0.07F, v0, age, emergence, height);
                Vec3 e = point(b + 0.07F, v1, age, emergence, height);
                Vec3 f = point(b - 0.07F, v1, age, emergence, height);
                quad(consumer, matrix, c, d, e, f, 145, 225, 255,
                        (int) (190.0F * concealment));
            }
        }
    }

    private static Vec3 point(float angle, float latitude, float age, float emergence,
            float height) {
        // Latitude 0 to 1 maps to a polar angle of 0 to π/2, so the shape runs from the rim up to
        // the top.
        float polar = latitude * (float) (Math.PI / 2.0);
        float pulse = Mth.m_14031_(angle * 5.0F + latitude * 8.0F - age * 0.3F) * 0.045F;
        // The radius is about 1.175 at the rim and shrinks to 0.025 at the top. The sine pulse
        // adds a ripple of up to ±0.045.
        float radius = (1.15F + pulse) * Mth.m_14089_(polar) + 0.025F;
        // With height 1.8 and full emergence, the top sits at 2.45 + 0.04 = 2.49.
        float y = Mth.m_14031_(polar) * (height + 0.65F) * emergence;
        return new Vec3(Mth.m_14089_(angle) * radius, y + 0.04D, Mth.m_14031_(angle) * radius);
    }

    private static void ring(VertexConsumer consumer, org.joml.Matrix4f matrix, float radius,
            float y, float width, int alpha) {
        // Each of the 48 segments is a quad spanning radius minus width to radius plus width.
        int segments = 48;
        for (int i = 0; i < segments; i++) {
            float a = TAU * i / segments;
            float b = TAU * (i + 1) / segments;
            quad(consumer, matrix, circle(a, radius - width, y), circle(b, radius - width, y),
                    circle(b, radius + width, y), circle(a, radius + width, y), 120, 215, 255,
                    alpha);
        }
    }

    private static Vec3 circle(float angle, float radius, float y) {
        return new Vec3(Mth.m_14089_(angle) * radius, y, Mth.m_14031_(angle) * radius);
    }

    // Height of the water surface relative to the player's feet, searched up to three blocks up.
    private static float surfaceOffset(Player player) {
        BlockPos base = player.m_20183_();
        for (int y = 0; y < 3; y++) {
            BlockPos pos = base.m_6630_(y);
            FluidState fluid = player.m_9236_().m_6425_(pos);
            // The first water block whose block above is not water is taken as the surface. The
            // value its fluid state reports for that position is added to its y.
            if (fluid.m_205070_(FluidTags.f_13131_) && !player.m_9236_().m_6425_(pos.m_7494_()).m_205070_(FluidTags.f_13131_))
                return (float) (pos.m_123342_() + fluid.m_76155_(player.m_9236_(), pos) - player.m_20186_() + 0.015);
        }
        // When no surface is found within three blocks, the ripples sit 0.08 above the feet.
        return 0.08F;
    }

    @SubscribeEvent
    public static void particles(TickEvent.ClientTickEvent event) {
        // Particles spawn once per tick at END and not while the game is paused.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.m_91104_()) return;
        for (Player player : minecraft.f_91073_.m_6907_()) {
            if (!HidingInWaterJutsu.isConcealed(player)) continue;
            // Splash particles only appear during the first 24 ticks.
            if (age(player, 0.0F) >= 24.0F) continue;
            if (minecraft.f_91074_ == null || player.m_20280_(minecraft.f_91074_) > 4096.0D) continue;
            for (int i = 0; i < 3; i++) {
                // Three particles per tick spawn on a unit circle around the player at a random
                // height up to 2.2. They drift outward at 0.04 and upward at 0.06.
                double angle = player.m_217043_().m_188500_() * TAU;
                double dx = Math.cos(angle), dz = Math.sin(angle);
                minecraft.f_91073_.m_7106_(ParticleTypes.f_123769_,
                        player.m_20185_() + dx, player.m_20186_() + player.m_217043_().m_188500_() * 2.2,
                        player.m_20189_() + dz, dx * 0.04, 0.06, dz * 0.04);
            }
        }
    }

    private static void quad(VertexConsumer consumer, org.joml.Matrix4f matrix, Vec3 a,
            Vec3 b, Vec3 c, Vec3 d, int r, int g, int bl, int alpha) {
        // Vertices are emitted in the order given, so callers pass corners in winding order.
        vertex(consumer, matrix, a, r, g, bl, alpha);
        vertex(consumer, matrix, b, r, g, bl, alpha);
        vertex(consumer, matrix, c, r, g, bl, alpha);
        vertex(consumer, matrix, d, r, g, bl, alpha);
    }

    private static void vertex(VertexConsumer consumer, org.joml.Matrix4f matrix, Vec3 point,
            int r, int g, int b, int alpha) {
        consumer.m_252986_(matrix, (float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_)
                .m_6122_(r, g, b, alpha).m_5752_();
    }
}
