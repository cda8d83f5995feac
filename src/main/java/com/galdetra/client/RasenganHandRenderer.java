/*
 * Draws first-person technique effects on the main hand and adds two layers to every player
 * renderer. On each hand render event, onRenderHand picks one effect family: a JutsuVisuals effect
 * from JutsuEffectRenderer first, then Strife's four chakra arms, then Serial's per-arm spheres,
 * then one sphere or lightning charge chosen by a fixed priority chain. The is-active predicates
 * read ability flags from Palladium power holders. Those predicates are shared by chargeId and the
 * Serial and Strife checks, which mirror the chain's order. Sphere sizes grow with RasenganCharge
 * progress. LayerRegistration, on the mod bus, adds the layers.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.galdetra.BeastRasenganAccess;
import com.galdetra.JutsuVisuals;
import com.galdetra.KamuiRaikiri;
import com.galdetra.KuramaRasengan;
import com.galdetra.RasenganCharge;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.power.PowerManager;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "galdetra", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class RasenganHandRenderer {
    /**
     * Power key whose holder stores every chakra technique flag; each chakra check looks its own
     * ability name up in this holder.
     */
    private static final ResourceLocation CHAKRA_POWER = new ResourceLocation("galdetra", "chakra");
    /**
     * Separate power key, read only by the Ender Crystal Punch check.
     */
    private static final ResourceLocation ENDER_DRAGON_POWER =
            new ResourceLocation("galdetra", "ender_dragon_jinchuriki");

    private RasenganHandRenderer() {
    }

    /**
     * Drawing happens only for the main-hand event, so each effect is drawn once even though the
     * event also fires for the off hand.
     */
    @SubscribeEvent
    public static void onRenderHand(RenderHandEvent event) {
        Player player = Minecraft.m_91087_().f_91074_;
        // A JutsuVisuals effect for the right hand takes precedence over every technique below:
        // when one exists it is drawn and the method returns without checking any ability.
        JutsuVisuals.Effect effect = player == null ? null : JutsuEffectRenderer.rightHandEffect(player);
        if (effect != null) {
            // The hand check follows the effect lookup, so an off-hand event with an effect ends
            // here instead of falling through to the technique branches.
            if (event.getHand() != InteractionHand.MAIN_HAND) return;
            PoseStack pose = event.getPoseStack();
            pose.m_85836_();
            // Same right-hand offset used by the single-sphere path and by the right arm in the
            // Serial loop.
            pose.m_85837_(0.52D, -0.38D, -0.68D);
            JutsuEffectRenderer.renderRightHand(pose, event.getMultiBufferSource(), effect);
            pose.m_85849_();
            return;
        }

        // Leaves early when there is no local player or no listed technique is on. Serial and
        // Strife need no entry of their own because both require an active Kurama variant.
        if (player == null || !(isRasenganActive(player)
                || isOdamaRasenganActive(player)
                || isChidoriActive(player)
                || isOnyxChidoriActive(player)
                || isEarthRasenganActive(player)
                || isFireRasenganActive(player)
                || isMagnetRasenganActive(player)
                || isEnderCrystalPunchActive(player)
                || KuramaRasengan.active(player) != null
                || KamuiRaikiri.isEnabled(player))) {
            return;
        }

        // Both flags are false whenever a technique the chain ranks above Kurama is on, such as
        // Chidori or Ender Crystal Punch, so those cases reach the single-sphere chain instead.
        boolean serialRasengan = isSerialRasenganActive(player);
        boolean strife = isStrifeRasenganActive(player);
        if (event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }

        PoseStack pose = event.getPoseStack();
        // Strife draws four arms and spheres from its own offset rather than the hand offset used
        // elsewhere.
        if (strife) {
            pose.m_85836_();
            pose.m_85837_(0.0D, -0.35D, 0.10D);
            renderStrifeArms(pose, event.getMultiBufferSource(), player);
            pose.m_85849_();
            return;
        }

        if (serialRasengan) {
            // Each arm gets its own sphere, mirrored on the horizontal offset (plus or minus
            // 0.52). Visibility decides whether a sphere is drawn once charging finishes.
            for (HumanoidArm arm : HumanoidArm.values()) {
                if (!serialSphereVisible(player, arm)) continue;
                pose.m_85836_();
                pose.m_85837_(arm == HumanoidArm.RIGHT ? 0.52D : -0.52D, -0.38D, -0.68D);
                // Growth runs from 0.15 at zero progress to 1.0 when charged; at progress 0.5 it
                // is 0.15 + 0.425 = 0.575.
                float growth = 0.15F + 0.85F * RasenganCharge.progress(player, KuramaRasengan.SERIAL.id);
                pose.m_85841_(growth, growth, growth);
                renderKuramaRasengan(pose, event.getMultiBufferSource(), KuramaRasengan.SERIAL, 0.20F, player);
                pose.m_85849_();
            }
            return;
        }

        pose.m_85836_();
        pose.m_85837_(0.52D, -0.38D, -0.68D);
        // An empty id skips charge growth. That happens for the lightning techniques and for Ender
        // Crystal Punch when no sphere technique is also on.
        String chargeId = chargeId(player);
        if (!chargeId.isEmpty()) {
            float growth = 0.15F + 0.85F * RasenganCharge.progress(player, chargeId);
            pose.m_85841_(growth, growth, growth);
        }
        // Lightning growth multiplies onto any charge growth already applied, so a charging sphere
        // is scaled by both factors.
        float lightningGrowth = HandSignAnimations.chidoriGrowth(player, isOnyxChidoriActive(player));
        pose.m_85841_(lightningGrowth, lightningGrowth, lightningGrowth);
        // The first active technique wins, from Ender Crystal Punch down to plain Rasengan as the
        // fallback. Odama uses size 0.52 against 0.16 for the plain sphere, 3.25 times larger.
        if (isEnderCrystalPunchActive(player)) {
            renderEnderCrystalPunch(pose, event.getMultiBufferSource(), 0.20F);
        } else if (KamuiRaikiri.isEnabled(player)) {
            renderKamuiRaikiri(pose, event.getMultiBufferSource(), 0.26F);
        } else if (isOnyxChidoriActive(player)) {
            renderOnyxChidori(pose, event.getMultiBufferSource(), 0.26F);
        } else if (isChidoriActive(player)) {
            renderChidori(pose, event.getMultiBufferSource(), 0.23F);
        } else if (KuramaRasengan.active(player) != null) {
            renderKuramaRasengan(pose, event.getMultiBufferSource(), KuramaRasengan.active(player), 0.20F, player);
        } else if (isOdamaRasenganActive(player)) {
            renderRasengan(pose, event.getMultiBufferSource(), 0.52F);
        } else if (isEarthRasenganActive(player)) {
            renderEarthRasengan(pose, event.getMultiBufferSource(), 0.20F);
        } else if (isFireRasenganActive(player)) {
            renderFireRasengan(pose, event.getMultiBufferSource(), 0.20F);
        } else if (isMagnetRasenganActive(player)) {
            renderMagnetRasengan(pose, event.getMultiBufferSource(), 0.16F);
        } else {
            renderRasengan(pose, event.getMultiBufferSource(), 0.16F);
        }
        pose.m_85849_();
    }

    /**
     * Returns the RasenganCharge key for the sphere that will be drawn; lightning techniques map
     * to the empty id so they get no growth. The Kurama variant is checked before the elemental
     * spheres, and the rest follow the render chain's order: Odama, Earth, Fire, Magnet, then
     * plain Rasengan.
     */
    static String chargeId(Player player) {
        if (isChidoriActive(player) || isOnyxChidoriActive(player) || KamuiRaikiri.isEnabled(player)) return "";
        KuramaRasengan variant = KuramaRasengan.active(player);
        if (variant != null) return variant.id;
        return isOdamaRasenganActive(player) ? "odama_rasengan"
                : isEarthRasenganActive(player) ? "earth_release_rasengan"
                : isFireRasenganActive(player) ? "fire_release_rasengan"
                : isMagnetRasenganActive(player) ? "magnet_rasengan"
                : isRasenganActive(player) ? "rasengan" : "";
    }

    /**
     * True only when the active Kurama variant is SERIAL and none of the techniques the render
     * chain ranks above Kurama is on.
     */
    static boolean isSerialRasenganActive(Player player) {
        return KuramaRasengan.active(player) == KuramaRasengan.SERIAL
                && !isEnderCrystalPunchActive(player)
                && !KamuiRaikiri.isEnabled(player)
                && !isOnyxChidoriActive(player)
                && !isChidoriActive(player);
    }

    /**
     * While progress is below 1.0 the sphere always shows. Once fully charged it shows only while
     * RasenganCharge.remaining is at least 2, so with 1 or 0 remaining both arms hide their
     * sphere.
     */
    static boolean serialSphereVisible(Player player, HumanoidArm ignoredWhileCharging) {
        if (RasenganCharge.progress(player, KuramaRasengan.SERIAL.id) < 1.0F) return true;
        int fired = RasenganCharge.remaining(player);
        return fired >= 2;
    }

    /**
     * Same exclusion rule as the Serial check, applied to the STRIFE variant.
     */
    static boolean isStrifeRasenganActive(Player player) {
        return KuramaRasengan.active(player) == KuramaRasengan.STRIFE
                && !isEnderCrystalPunchActive(player)
                && !KamuiRaikiri.isEnabled(player)
                && !isOnyxChidoriActive(player)
                && !isChidoriActive(player);
    }

    /**
     * Draws four chakra arms reaching from shoulder anchors toward hand points, each stretched by
     * charge growth, with a STRIFE sphere at the end of each loaded arm.
     */
    static void renderStrifeArms(PoseStack pose, MultiBufferSource buffers, Player player) {
        float progress = RasenganCharge.progress(player, KuramaRasengan.STRIFE.id);
        float growth = 0.15F + 0.85F * progress;
        // While charging, all four spheres show; afterwards the count follows
        // RasenganCharge.remaining.
        int fired = progress < 1.0F ? 4 : RasenganCharge.remaining(player);
        int color = BeastRasenganAccess.color(player);
        for (int i = 0; i < 4; i++) {
            // Even indices take side -1 and odd ones +1; indices 0 and 1 form the upper pair, 2
            // and 3 the lower.
            int side = i % 2 == 0 ? -1 : 1;
            boolean upper = i < 2;
            Vec3 shoulder = new Vec3(side * 0.25D, upper ? -0.10D : -0.48D, 0.12D);
            Vec3 hand = new Vec3(side * 0.90D, upper ? 0.35D : -0.65D, -1.10D);
            Vec3 growing = hand.m_82546_(shoulder).m_82490_(growth);
            pose.m_85836_();
            pose.m_85837_(shoulder.f_82479_, shoulder.f_82480_, shoulder.f_82481_);
            pose.m_85836_();
            pose.m_85841_(0.65F, 0.65F, 0.65F);
            // the reach vector is divided by the 0.65 arm scale so the arm still ends at the sphere
            KuramaChakraArmsRenderer.renderHeld(pose, buffers,
                    growing.m_82549_(growing.m_82541_().m_82490_(0.12D * growth)).m_82490_(1D / 0.65D), color);
            pose.m_85849_();
            // Spheres fill the highest indices first: with remaining 2 only i = 2 and 3 qualify,
            // so the upper arms lose their spheres before the lower ones.
            if (i >= 4 - fired) {
                pose.m_85837_(growing.f_82479_, growing.f_82480_, growing.f_82481_);
                pose.m_85841_(growth, growth, growth);
                // Size 0.25 becomes scale 0.50 inside renderKuramaRasengan, on top of the growth
                // factor here.
                renderKuramaRasengan(pose, buffers, KuramaRasengan.STRIFE, 0.25F, player);
            }
            pose.m_85849_();
        }
    }

    /**
     * Any missing link (no power handler, no chakra holder or no ability of that name) leaves the
     * Optional empty and yields false.
     */
    static boolean isRasenganActive(Player player) {
        return PowerManager.getPowerHandler(player)
                .map(handler -> handler.getPowerHolders().get(CHAKRA_POWER))
                .map(power -> power.getAbilities().get("rasengan"))
                .map(ability -> ability.isEnabled())
                .orElse(false);
    }

    /**
     * The Earth, Fire, Magnet and Odama checks repeat this chain under the chakra holder, each
     * with its own ability name.
     */
    static boolean isEarthRasenganActive(Player player) {
        return PowerManager.getPowerHandler(player)
                .map(handler -> handler.getPowerHolders().get(CHAKRA_POWER))
                .map(power -> power.getAbilities().get("earth_release_rasengan"))
                .map(ability -> ability.isEnabled())
                .orElse(false);
    }

    static boolean isFireRasenganActive(Player player) {
        return PowerManager.getPowerHandler(player)
                .map(handler -> handler.getPowerHolders().get(CHAKRA_POWER))
                .map(power -> power.getAbilities().get("fire_release_rasengan"))
                .map(ability -> ability.isEnabled())
                .orElse(false);
    }

    static boolean isMagnetRasenganActive(Player player) {
        return PowerManager.getPowerHandler(player)
                .map(handler -> handler.getPowerHolders().get(CHAKRA_POWER))
                .map(power -> power.getAbilities().get("magnet_rasengan"))
                .map(ability -> ability.isEnabled())
                .orElse(false);
    }

    static boolean isOdamaRasenganActive(Player player) {
        return PowerManager.getPowerHandler(player)
                .map(handler -> handler.getPowerHolders().get(CHAKRA_POWER))
                .map(power -> power.getAbilities().get("odama_rasengan"))
                .map(ability -> ability.isEnabled())
                .orElse(false);
    }

    /**
     * A Chidori hand-sign charge counts as active before the ability flag is set, so the lightning
     * drawing and growth begin during the hand signs.
     */
    static boolean isChidoriActive(Player player) {
        if (HandSignAnimations.chargingChidori(player, false)) return true;
        return PowerManager.getPowerHandler(player)
                .map(handler -> handler.getPowerHolders().get(CHAKRA_POWER))
                .map(power -> power.getAbilities().get("chidori"))
                .map(ability -> ability.isEnabled())
                .orElse(false);
    }

    /**
     * Mirrors the Chidori check, passing the onyx flag to the hand-sign test and using the onyx
     * ability name.
     */
    static boolean isOnyxChidoriActive(Player player) {
        if (HandSignAnimations.chargingChidori(player, true)) return true;
        return PowerManager.getPowerHandler(player)
                .map(handler -> handler.getPowerHolders().get(CHAKRA_POWER))
                .map(power -> power.getAbilities().get("onyx_chidori"))
                .map(ability -> ability.isEnabled())
                .orElse(false);

    }

    /**
     * Reads the ender dragon holder instead of chakra; this technique heads the single-sphere
     * priority chain.
     */
    static boolean isEnderCrystalPunchActive(Player player) {
        return PowerManager.getPowerHandler(player)
                .map(handler -> handler.getPowerHolders().get(ENDER_DRAGON_POWER))
                .map(power -> power.getAbilities().get("ender_crystal_punch"))
                .map(ability -> ability.isEnabled())
                .orElse(false);
    }

    /**
     * The whole cage turns by t * 2.7 and gets a fixed 35 tilt. The inner frame and core crystal
     * then take a further turn of 45 - 4t, so they move differently from the outer frame.
     */
    static void renderEnderCrystalPunch(PoseStack pose, MultiBufferSource buffers, float size) {
        float t = JutsuEffectRenderer.animationTime(Minecraft.m_91087_().m_91296_());
        VertexConsumer out = buffers.m_6299_(JutsuSurfaceRenderType.CHAKRA);
        pose.m_85836_();
        pose.m_85841_(size, size, size);
        pose.m_252781_(Axis.f_252436_.m_252977_(t * 2.7F));
        pose.m_252781_(Axis.f_252529_.m_252977_(35F));
        // Outer frame has half-size 0.80 at alpha 170; the inner frame (0.50) at 220 and the core
        // at 240 are more opaque.
        crystalFrame(out, pose.m_85850_().m_252922_(), 0.80D, 0xBE66EF, 170);
        pose.m_252781_(Axis.f_252403_.m_252977_(45F - t * 4F));
        crystalFrame(out, pose.m_85850_().m_252922_(), 0.50D, 0xF9B8FF, 220);
        JutsuEffectRenderer.crystal(out, pose.m_85850_().m_252922_(), 0.42F, 0.72F, 0xE179FA, 240);
        pose.m_85849_();
    }

    /**
     * Size 0.20 gives scale 0.40, or 0.68 for ABSORPTION (0.40 times 1.7); MELEE_RASENSHURIKEN
     * ignores size and uses 1. PLANETARY and variants that require Kurama take the player's beast
     * color; others use the plain Rasengan core color.
     */
    static void renderKuramaRasengan(PoseStack pose, MultiBufferSource buffers, KuramaRasengan variant, float size, Player player) {
        Minecraft minecraft = Minecraft.m_91087_();
        float t = JutsuEffectRenderer.animationTime(minecraft.m_91296_());
        VertexConsumer out = buffers.m_6299_(JutsuSurfaceRenderType.CHAKRA);
        pose.m_85836_();
        float scale = variant == KuramaRasengan.MELEE_RASENSHURIKEN ? 1F
                : size * 2F * (variant == KuramaRasengan.ABSORPTION ? 1.7F : 1F);
        pose.m_85841_(scale, scale, scale);
        if (variant == KuramaRasengan.MELEE_RASENSHURIKEN) {
            JutsuEffectRenderer.model(pose, out, JutsuVisuals.Shape.RASENSHURIKEN, 0x4ACFFF, 210, t, 0F);
        } else if (variant == KuramaRasengan.PLANETARY) {
            JutsuEffectRenderer.model(pose, out, JutsuVisuals.Shape.PLANETARY_RASENGAN,
                    BeastRasenganAccess.color(player), 210, t, 0F);
        } else {
            JutsuEffectRenderer.rasengan(pose, out,
                    variant.requiresKurama() ? BeastRasenganAccess.color(player) : 0x009FDB,
                    0xC6FFFF, 210, t);
        }
        pose.m_85849_();
    }

    /**
     * Plain sphere with the default core and swirl colors, also used by the Kurama fallback
     * branch.
     */
    static void renderRasengan(PoseStack pose, MultiBufferSource buffers, float size) {
        renderRasengan(pose, buffers, size, 0x009FDB, 0xC6FFFF);
    }

    /**
     * Draws the earth-colored sphere, then six rocks circling it.
     */
    static void renderEarthRasengan(PoseStack pose, MultiBufferSource buffers, float size) {
        renderRasengan(pose, buffers, size, 0x80502E, 0xBC925F);
        float t = JutsuEffectRenderer.animationTime(Minecraft.m_91087_().m_91296_());
        for (int i = 0; i < 6; i++) {
            // Consecutive rocks are 2.39996 radians apart, about 137.5 degrees, so the six never
            // line up; y steps by 0.23 from -0.575 to 0.575.
            double angle = t * 0.14D + i * 2.39996D;
            double y = (i - 2.5D) * 0.23D;
            // keep the rocks on a sphere of radius 0.88
            double radius = Math.sqrt(0.7744D - y * y);
            // For the lowest rock, y = -0.575 gives radius sqrt(0.7744 - 0.3306), about 0.666.
            // Offsets are in units of the sphere size, which is applied first.
            pose.m_85836_();
            pose.m_85841_(size, size, size);
            pose.m_85837_(Math.cos(angle) * radius, y, Math.sin(angle) * radius);
            pose.m_252781_(Axis.f_252436_.m_252961_((float) -angle));
            pose.m_85841_(0.86F, 0.55F, 1.20F);
            // Each rock's animation time is shifted by 9 per index, so the rocks do not move in
            // step.
            EarthTechniqueMeshes.render(pose, buffers, 0.15F, t + i * 9);
            pose.m_85849_();
        }
    }

    /**
     * Draws the fire sphere, then five flame tongues, each a tapering quad topped by a triangle.
     */
    static void renderFireRasengan(PoseStack pose, MultiBufferSource buffers, float size) {
        renderRasengan(pose, buffers, size, 0xD71920, 0xFF6A18);
        float t = JutsuEffectRenderer.animationTime(Minecraft.m_91087_().m_91296_());
        VertexConsumer out = buffers.m_6299_(JutsuSurfaceRenderType.CHAKRA);
        pose.m_85836_();
        pose.m_85841_(size, size, size);
        for (int i = 0; i < 5; i++) {
            // Flames sit 2π/5 radians (72 degrees) apart and drift with time; the tip height
            // swings between 0.98 and 1.26.
            double phase = i * (Math.PI * 2.0D / 5D) + t * 0.14D;
            double height = 1.12D + 0.14D * Math.sin(t * 0.21D + i);
            // Root, middle and tip advance by 0, 0.40 and 0.90 radians while their radius shrinks
            // from 0.80 to 0.73 to 0.46, so each flame curls round and inward as it rises.
            Vec3 root = new Vec3(Math.cos(phase) * 0.80D, 0.12D, Math.sin(phase) * 0.80D);
            Vec3 side = new Vec3(-Math.sin(phase), 0.0D, Math.cos(phase));
            Vec3 middle = new Vec3(Math.cos(phase + 0.40D) * 0.73D, 0.63D,
                    Math.sin(phase + 0.40D) * 0.73D);
            Vec3 tip = new Vec3(Math.cos(phase + 0.90D) * 0.46D, height,
                    Math.sin(phase + 0.90D) * 0.46D);
            // Vertices are offset 0.15 at the root and 0.09 at the middle along the unit tangent
            // side. The second quad repeats the tip vertex so it closes to a point.
            JutsuEffectRenderer.quad(out, pose.m_85850_().m_252922_(), root.m_82546_(side.m_82490_(0.15D)),
                    root.m_82549_(side.m_82490_(0.15D)), middle.m_82549_(side.m_82490_(0.09D)),
                    middle.m_82546_(side.m_82490_(0.09D)), 0xFF982A, 175);
            JutsuEffectRenderer.quad(out, pose.m_85850_().m_252922_(), middle.m_82546_(side.m_82490_(0.09D)),
                    middle.m_82549_(side.m_82490_(0.09D)), tip, tip, 0xF45A21, 133);
        }
        pose.m_85849_();
    }

    /**
     * Uses the SURFACE render type instead of CHAKRA; at size 0.16 the scale is 0.32.
     */
    static void renderMagnetRasengan(PoseStack pose, MultiBufferSource buffers, float size) {
        Minecraft minecraft = Minecraft.m_91087_();
        float t = JutsuEffectRenderer.animationTime(minecraft.m_91296_());
        pose.m_85836_();
        pose.m_85841_(size * 2F, size * 2F, size * 2F);
        MagnetReleaseRenderer.rasengan(pose, buffers.m_6299_(JutsuSurfaceRenderType.SURFACE), t);
        pose.m_85849_();
    }

    /**
     * Scale is twice the size, so 0.16 becomes 0.32 and Odama's 0.52 becomes 1.04.
     */
    private static void renderRasengan(PoseStack pose, MultiBufferSource buffers, float size,
                                       int coreColor, int swirlColor) {
        VertexConsumer out = buffers.m_6299_(JutsuSurfaceRenderType.CHAKRA);
        pose.m_85836_();
        pose.m_85841_(size * 2F, size * 2F, size * 2F);
        Minecraft minecraft = Minecraft.m_91087_();
        float t = JutsuEffectRenderer.animationTime(minecraft.m_91296_());
        JutsuEffectRenderer.rasengan(pose, out, coreColor, swirlColor, 210, t);
        pose.m_85849_();
    }

    /**
     * Uses the current pose matrix with no offset or scale of its own, so only the caller's hand
     * offset and growth apply.
     */
    static void renderKamuiRaikiri(PoseStack pose, MultiBufferSource buffers, float size) {
        Minecraft minecraft = Minecraft.m_91087_();
        float t = JutsuEffectRenderer.animationTime(minecraft.m_91296_());
        ChidoriLightning.kamuiCharge(buffers.m_6299_(JutsuSurfaceRenderType.CHAKRA),
                pose.m_85850_().m_252922_(), size, t);
    }

    static void renderChidori(PoseStack pose, MultiBufferSource buffers, float size) {
        renderLightningCharge(pose, buffers, size, false);
    }

    static void renderOnyxChidori(PoseStack pose, MultiBufferSource buffers, float size) {
        renderLightningCharge(pose, buffers, size, true);
    }

    /**
     * Onyx lightning goes to the CHAKRA type; plain Chidori goes to a vanilla render type.
     */
    private static void renderLightningCharge(PoseStack pose, MultiBufferSource buffers,
                                              float size, boolean onyx) {
        Minecraft minecraft = Minecraft.m_91087_();
        float t = JutsuEffectRenderer.animationTime(minecraft.m_91296_());
        ChidoriLightning.charge(buffers.m_6299_(
                        onyx ? JutsuSurfaceRenderType.CHAKRA : RenderType.m_110502_()),
                pose.m_85850_().m_252922_(), size, t, onyx);
    }

    /**
     * Listens on the mod bus, where renderer layer events are posted, unlike the outer class on
     * the Forge bus.
     */
    @Mod.EventBusSubscriber(modid = "galdetra", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class LayerRegistration {
        private LayerRegistration() {
        }

        @SubscribeEvent
        public static void addPlayerLayers(EntityRenderersEvent.AddLayers event) {
            // Both layers go on every player skin renderer; a skin with no renderer is skipped.
            for (String skin : event.getSkins()) {
                PlayerRenderer renderer = event.getSkin(skin);
                if (renderer != null) {
                    renderer.m_115326_(new RasenganPlayerLayer(renderer));
                    renderer.m_115326_(new TruthSeekingOrbsLayer<>(renderer));
                }
            }
        }
    }

    /**
     * Traces the 12 edges of a cube of half-size s as tubes of radius 0.033. Each of the four (y,
     * z) sign pairs yields one edge along each axis, giving 4 times 3 tubes.
     */
    private static void crystalFrame(VertexConsumer out, Matrix4f matrix, double s, int rgb, int a) {
        for (int y = -1; y <= 1; y += 2) for (int z = -1; z <= 1; z += 2) {
            double yy = y * s, zz = z * s;
            JutsuEffectRenderer.tube(out, matrix, new Vec3(-s, yy, zz), new Vec3(s, yy, zz), 0.033D, rgb, a);
            JutsuEffectRenderer.tube(out, matrix, new Vec3(yy, -s, zz), new Vec3(yy, s, zz), 0.033D, rgb, a);
            JutsuEffectRenderer.tube(out, matrix, new Vec3(yy, zz, -s), new Vec3(yy, zz, s), 0.033D, rgb, a);
        }
    }
}
