/*
 * Chest-anchored mist placed at a wing point, or at a single wake point for the baryon tail.
 * Before each spawn the anchor is moved via updateAnchor, and the configured motion is bent by
 * flying amount or horizontal speed. The bent vectors are written into the motion vectors shared
 * with the superclass. baseMotion keeps the unmodified configuration so the bending never
 * accumulates.
 */
package com.galdetra.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.galdetra.wings.client.flight.FlightViews;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.util.GsonHelper;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.threetag.palladium.client.particleemitter.ParticleEmitter;

import org.joml.Vector3f;

/** Mist at a wing point or, for the baryon tail, a single wake point.  Each tick the configured motion
 * is bent by flight or horizontal speed into the shared motion vectors. */
public final class ChakraWingParticleEmitter extends ParticleEmitter {
    private final Vector3f offset;
    /**
     * Unmodified configured motion, read separately from the motion vectors given to the
     * superclass.
     */
    private final net.threetag.palladium.util.PerspectiveValue<Vector3f> baseMotion;
    /**
     * Shared with the superclass and overwritten on every spawn by bendWake.
     */
    private final net.threetag.palladium.util.PerspectiveValue<Vector3f> motion;
    private final int side;
    private final int point;
    /**
     * When set, side and point are fixed at 0 and no "galdetra:wing" object is read.
     */
    private final boolean baryonTail;

    /**
     * Both perspective vectors start at zero and are filled on the first spawn.
     */
    public static ChakraWingParticleEmitter read(JsonObject json) {
        Vector3f offset = new Vector3f();
        return new ChakraWingParticleEmitter(json, offset,
                new net.threetag.palladium.util.PerspectiveValue<>(new Vector3f(),
                        new Vector3f()));
    }

    private ChakraWingParticleEmitter(JsonObject json, Vector3f offset,
            net.threetag.palladium.util.PerspectiveValue<Vector3f> motion) {
        // Amount defaults to 0.4 per tick and first-person visibility to off.
        super(net.threetag.palladium.entity.BodyPart.CHEST,
                GsonHelper.m_13820_(json, "amount", 0.4F),
                new net.threetag.palladium.util.PerspectiveValue<>(offset),
                vector(json, "offset_random"), motion, vector(json, "motion_random"),
                GsonHelper.m_13855_(json, "visible_in_first_person", false));
        this.offset = offset;
        this.baseMotion = vector(json, "motion");
        this.motion = motion;
        boolean baryonTail = GsonHelper.m_13855_(json,
                "galdetra:baryon_tail", false);
        this.baryonTail = baryonTail;
        if (baryonTail) {
            this.side = 0;
            this.point = 0;
            return;
        }
        JsonObject wing = json.getAsJsonObject("galdetra:wing");
        this.side = GsonHelper.m_13927_(wing,
                "side");
        this.point = GsonHelper.m_13927_(wing,
                "point");
        if (this.side < 0 || this.side > 1 || this.point < 0 || this.point > 2) {
            throw new IllegalArgumentException("Wing mist requires side 0..1 and point 0..2");
        }
    }

    private static net.threetag.palladium.util.PerspectiveValue<Vector3f> vector(JsonObject json, String key) {
        return net.threetag.palladium.util.PerspectiveValue.getFromJson(json, key,
                element -> {
                    JsonArray array = element.getAsJsonArray();
                    return new Vector3f(array.get(0).getAsFloat(), array.get(1).getAsFloat(),
                            array.get(2).getAsFloat()).div(16.0F, -16.0F, 16.0F);
                }, new Vector3f());
    }

    /**
     * The baryon tail always asks the tail renderer. Wing points require aura wings and come from
     * the tailed-beast wing renderer when mode is non-negative, otherwise from the Susanoo wings
     * renderer.
     */
    private boolean updateAnchor(net.minecraft.client.player.AbstractClientPlayer player,
            float partialTick) {
        if (!player.m_6084_() || player.m_5833_() || player.m_20145_()) return false;
        Vector3f point;
        if (baryonTail) {
            point = BijuuTailRenderer.baryonMistPoint(player, partialTick);
        } else if (!com.galdetra.ChakraModeEvents.auraWings(player)) {
            return false;
        } else {
            point = com.galdetra.ChakraModeEvents.mode(player) >= 0
                    ? BijuuTailRenderer.wingMistPoint(player, side, this.point, partialTick)
                    : PerfectSusanooWingsRenderer.mistPoint(player, side, this.point, partialTick);
        }
        if (point == null) return false;
        offset.set(point);
        return true;
    }

    @Override
    public void spawnParticles(Level level, net.minecraft.client.player.AbstractClientPlayer player,
            ParticleOptions particle, float partialTick) {
        if (!updateAnchor(player, partialTick)) return;
        // Horizontal distance since the previous tick; ×3 and clamped, 0.2 blocks gives 0.6 and
        // anything from about 0.33 up gives 1.
        float horizontal = (float) Math.hypot(player.m_20185_() - player.f_19854_,
                player.m_20189_() - player.f_19856_);
        float speed = Mth.m_14036_(horizontal * 3.0F, 0.0F, 1.0F);
        float amount = baryonTail ? speed : FlightViews.flyingAmount(player, partialTick);
        // Shoulder to tip: point 0 gives 0.35, 1 gives 0.675, 2 gives 1.0.
        float tip = baryonTail ? 1.0F : 0.35F + 0.325F * point;
        // Anchor X doubled and clamped, so x = 0.25 gives 0.5; the sign picks the outward
        // direction.
        float side = Mth.m_14036_(offset.x * 2.0F, -1.0F, 1.0F);
        // Beat phase advances 0.48 radians per tick and lags farther out along the wing.
        float beat = Mth.m_14031_((player.f_19797_ + partialTick) * 0.48F - tip * 1.7F);
        // Push the wake toward the anchor's own side.  The sinusoidal fold separates shoulder,
        // mid-wing and tip instead of describing one uniform smoke blob.
        float outward = side * tip * (0.8F + 0.35F * beat);
        // With beat between -1 and 1, drop ranges from -0.2·tip to 1.0·tip.
        float drop = tip * (0.4F + 0.6F * beat);
        // For speed 0.5 at the tip this is 1.35.
        float backward = (0.55F + speed * 1.6F) * tip;
        // Both perspectives are rebuilt from the stored base each spawn.
        bendWake(baseMotion.firstPerson(), motion.firstPerson(),
                amount, outward, drop, backward);
        bendWake(baseMotion.thirdPerson(), motion.thirdPerson(),
                amount, outward, drop, backward);
        super.spawnParticles(level, player, particle, partialTick);
    }

    /**
     * Adds the bend scaled by the base length and amount, then restores the base length so only
     * direction changes. Base (0, 0.1, 0) with amount 1 and backward 1 becomes (0, 0.1, 0.1),
     * rescaled to about (0, 0.0707, 0.0707).
     */
    private static void bendWake(Vector3f base, Vector3f result,
            float amount, float outward, float drop, float backward) {
        result.set(base);
        // Zero amount or zero base motion leaves the configured motion unchanged.
        if (amount <= 0.0F || base.lengthSquared() == 0.0F) return;
        float magnitude = base.length();
        result.add(outward * magnitude * amount, drop * magnitude * amount,
                backward * magnitude * amount);
        // A near-zero sum cannot be normalised, so the base is kept instead.
        if (result.lengthSquared() > 1.0E-12F) result.normalize(magnitude);
        else result.set(base);
    }

    @Override
    public Vec3 getCenter(net.minecraft.client.player.AbstractClientPlayer player,
            float partialTick) {
        // The result is ignored, so a failed lookup keeps the last anchor as the centre.
        updateAnchor(player, partialTick);
        return super.getCenter(player, partialTick);
    }
}
