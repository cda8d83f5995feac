// Stand-in for the Palladium mod: net.threetag.palladium.entity.FlightHandler, as the mod uses it. Not the real class.
package net.threetag.palladium.entity;

import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.ability.Ability;

/**
 * A player's Palladium flight: the active flight type and the motion it gives, the look direction times
 * SPEED while he flies and moves forward, none while he hovers (the player's travel carries him by it,
 * without gravity). Flight is available while an enabled ability of type palladium:flight is held; the
 * jump key pressed twice within 7 ticks starts or ends it.
 */
public class FlightHandler {
    public static final double SPEED = 0.5D;
    private static final Map<LivingEntity, FlightHandler> HANDLERS = new WeakHashMap<>();
    private final LivingEntity entity;
    private FlightType flightType = FlightType.NONE;
    private Vec3 flightVector = Vec3.f_82478_;
    private Vec3 prevFlightVector = Vec3.f_82478_;
    private int jumpTimer;

    public enum FlightType {
        NONE, NORMAL, LEVITATION;

        public boolean isNotNull() { return this != NONE; }

        public boolean isNull() { return this == NONE; }
    }

    private FlightHandler(LivingEntity entity) { this.entity = entity; }

    public static FlightHandler get(LivingEntity entity) { return HANDLERS.computeIfAbsent(entity, FlightHandler::new); }

    public FlightType getFlightType() { return flightType; }

    /** The pose flight blends in: none, hovering, or flying when it moves. */
    public enum AnimationState { NONE, HOVERING, FLYING }

    public AnimationState getBlendFromState() { return flightType.isNull() ? AnimationState.NONE : flightVector.m_82556_() > 0.0 ? AnimationState.FLYING : AnimationState.HOVERING; }

    /** How much of full speed the flight moves at, between the last tick and this one. */
    public float getPropulsionScale(float partialTick) {
        return (float) ((prevFlightVector.m_82553_() + (flightVector.m_82553_() - prevFlightVector.m_82553_()) * partialTick) / SPEED);
    }

    public void setFlightType(FlightType flightType) { this.flightType = flightType; }

    public static FlightType getAvailableFlightType(Player player) {
        Ability flight = Ability.REGISTRY.get(new ResourceLocation("palladium", "flight"));
        boolean available = PowerManager.getPowerHandler(player).map(h -> h.getPowerHolders().values().stream()
                .flatMap(holder -> holder.getAbilities().values().stream())
                .anyMatch(a -> a.isEnabled() && a.getConfiguration().getAbility() == flight)).orElse(false);
        return available ? FlightType.NORMAL : FlightType.NONE;
    }

    /** Ends flight when it is no longer available and updates the flight motion. */
    public void tick() {
        if (jumpTimer > 0) jumpTimer--;
        if (flightType.isNotNull() && entity instanceof Player player && getAvailableFlightType(player).isNull()) flightType = FlightType.NONE;
        prevFlightVector = flightVector;
        flightVector = flightType.isNotNull() && entity.f_20902_ > 0.0F ? entity.m_20154_().m_82490_(SPEED) : Vec3.f_82478_;
    }

    /** The player's jump key pressed (the client's input): the second press within 7 ticks ends flight, or starts the available one. */
    public void jumpPressed() {
        if (jumpTimer == 0) { jumpTimer = 7; return; }
        jumpTimer = 0;
        if (entity instanceof Player player) flightType = flightType.isNotNull() ? FlightType.NONE : getAvailableFlightType(player);
    }

    public Vec3 getFlightVector(float partialTicks) {
        return prevFlightVector.m_82549_(flightVector.m_82546_(prevFlightVector).m_82490_(partialTicks));
    }
}
