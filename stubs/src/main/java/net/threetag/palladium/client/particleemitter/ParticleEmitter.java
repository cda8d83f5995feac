// Stand-in for the Palladium mod: net.threetag.palladium.client.particleemitter.ParticleEmitter, as the mod uses it. Not the real class.
package net.threetag.palladium.client.particleemitter;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.Locale;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.threetag.palladium.entity.BodyPart;
import net.threetag.palladium.util.PerspectiveValue;
import org.joml.Vector3f;

/** Emits particles from a body part of a player (offsets in model pixels, read /16); particles draw nothing here. */
public class ParticleEmitter {
    protected final BodyPart bodyPart;
    protected final float amount;
    protected final PerspectiveValue<Vector3f> offset;
    protected final PerspectiveValue<Vector3f> offsetRandom;
    protected final PerspectiveValue<Vector3f> motion;
    protected final PerspectiveValue<Vector3f> motionRandom;
    protected final boolean visibleInFirstPerson;

    public ParticleEmitter(BodyPart bodyPart, float amount, PerspectiveValue<Vector3f> offset, PerspectiveValue<Vector3f> offsetRandom,
                           PerspectiveValue<Vector3f> motion, PerspectiveValue<Vector3f> motionRandom, boolean visibleInFirstPerson) {
        this.bodyPart = bodyPart;
        this.amount = amount;
        this.offset = offset;
        this.offsetRandom = offsetRandom;
        this.motion = motion;
        this.motionRandom = motionRandom;
        this.visibleInFirstPerson = visibleInFirstPerson;
    }

    public static ParticleEmitter fromJson(JsonObject json) {
        BodyPart part = json.has("body_part") ? BodyPart.valueOf(json.get("body_part").getAsString().toUpperCase(Locale.ROOT)) : BodyPart.CHEST;
        return new ParticleEmitter(part, json.has("amount") ? json.get("amount").getAsFloat() : 1F, vector(json, "offset"), vector(json, "offset_random"),
                vector(json, "motion"), vector(json, "motion_random"), !json.has("visible_in_first_person") || json.get("visible_in_first_person").getAsBoolean());
    }

    private static PerspectiveValue<Vector3f> vector(JsonObject json, String key) {
        return PerspectiveValue.getFromJson(json, key, (JsonElement e) -> new Vector3f(e.getAsJsonArray().get(0).getAsFloat(),
                e.getAsJsonArray().get(1).getAsFloat(), e.getAsJsonArray().get(2).getAsFloat()).div(16F, -16F, 16F), new Vector3f());
    }

    /**
     * Spawns nothing in this stub, unlike Palladium's emitter, which adds particles to the level
     * here.
     */
    public void spawnParticles(Level level, AbstractClientPlayer player, net.minecraft.core.particles.ParticleOptions particle, float partialTick) {
    }

    /** Where particles start: the player's position moved by the third-person offset. */
    public Vec3 getCenter(AbstractClientPlayer player, float partialTick) {
        Vector3f o = offset.thirdPerson();
        return player.m_20318_(partialTick).m_82520_(o.x, o.y, o.z);
    }
}
