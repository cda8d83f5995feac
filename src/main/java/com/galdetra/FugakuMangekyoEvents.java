/*
 * Runs a per-player ring ability, one ring per player. tickAbilities spots a fresh press of the
 * ability, and activate uses it to start a ring or to begin collapsing the ring that is already
 * up. While the ring stands, each tick hurts and knocks back enemies at its wall. While it
 * collapses, enemies are dragged toward the center until it explodes. finish ends a ring, whether
 * by timeout, explosion, level change, loss of availability or logout, and starts a 300-tick
 * cooldown.
 */
package com.galdetra;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.energybar.EnergyBar;

@Mod.EventBusSubscriber(modid = "galdetra")
public final class FugakuMangekyoEvents {
    public static final ResourceLocation POWER = new ResourceLocation("galdetra", "fugaku_mangekyo_sharingan");
    public static final String ABILITY = "spectral_flame_ring";
    public static final String COMBO = "enkoku_ketsudan";
    /**
     * Holds the level time before which activate refuses to form a new ring; finish writes it.
     */
    private static final String READY = "galdetra:fugaku_ring_ready";
    /**
     * Holds last tick's enabled state so that only a false-to-true change counts as a press.
     */
    private static final String PRESSED = "galdetra:fugaku_ring_pressed";
    /**
     * Keyed by player UUID, so each player has at most one ring; it is cleared on server stop
     * without applying cooldowns.
     */
    private static final Map<UUID, Ring> RINGS = new HashMap<>();
    static final double RADIUS = 3.0;
    /**
     * All in ticks: a ring lasts 200 ticks unless collapsed, a collapse lasts 10 ticks, and the
     * cooldown is 300 ticks.
     */
    static final int DURATION = 200, COLLAPSE_TICKS = 10, COOLDOWN = 300;

    /**
     * The ring's fixed geometry and its counters; age counts ticks alive and collapse is 0 until a
     * collapse starts.
     */
    static final class Ring {
        final ServerLevel level;
        final Vec3 center;
        final double radius, height;
        int age, collapse;
        /**
         * Last known position of each tracked enemy, used to detect crossings of the wall between
         * ticks.
         */
        final Map<UUID, Vec3> previous = new HashMap<>();
        /**
         * Level time of each enemy's last wall hit, for the 10-tick hit spacing.
         */
        final Map<UUID, Long> hitAt = new HashMap<>();
        Ring(ServerPlayer player, LivingEntity target) { this(player, target, RADIUS, 3.0); }
        Ring(ServerPlayer player, LivingEntity target, double radius, double height) {
            level = player.m_284548_();
            // Centered on the aimed target or point within 24 blocks.
            center = JutsuAim.feetOrPoint(player, target, 24.0);
            this.radius = radius;
            this.height = height;
            // Seeding the target's position lets a crossing by the target be detected on the very
            // first boundary tick.
            if (target != null) previous.put(target.m_20148_(), target.m_20182_());
        }
    }

    private FugakuMangekyoEvents() {}
    private static boolean available(ServerPlayer player) {
        return player.m_6084_() && !player.m_5833_()
                && MangekyoEyes.allowed(player, POWER, ABILITY);
    }

    static boolean active(ServerPlayer player) { return RINGS.containsKey(player.m_20148_()); }

    public static boolean hasBothEyes(LivingEntity entity) { return MangekyoEyes.hasBothPowerSides(entity, POWER); }

    /**
     * Each call advances the player's ring by one tick, inside a FullCounter scope for the player.
     */
    static void tickAbilities(ServerPlayer player) {
        try (FullCounter.Scope ignored = FullCounter.source(player)) {
        if (!available(player)) {
            finish(player);
            player.getPersistentData().m_128473_(PRESSED);
            return;
        }
        Ring ring = RINGS.get(player.m_20148_());
        // A ring belongs to the level it was formed in; it is ended without an explosion if the
        // player is now in another level.
        if (ring != null && ring.level != player.m_284548_()) {
            finish(player);
            ring = null;
        }
        boolean enabled = SharinganEvents.isAbilityEnabled(player, POWER, ABILITY);
        boolean previous = player.getPersistentData().m_128471_(PRESSED);
        player.getPersistentData().m_128379_(PRESSED, enabled);
        // activate runs only on the tick the ability goes from disabled to enabled, so holding it
        // does not repeat.
        if (enabled && !previous) activate(player);
        ring = RINGS.get(player.m_20148_());
        if (ring == null) return;
        // Timeout only applies while not collapsing; once a collapse starts it always runs to the
        // explosion even past 200 ticks.
        if (++ring.age >= DURATION && ring.collapse == 0) { finish(player); return; }
        // Pressing sets collapse to 1 and the same tick raises it to 2, so the shrink begins at
        // radius 3×(1−2/10)=2.4, and the explosion comes when collapse reaches 11, the tenth tick
        // counting the press.
        if (ring.collapse > 0) {
            ring.collapse++;
            if (ring.collapse > COLLAPSE_TICKS) { explode(player, ring); finish(player); return; }
        }
        // The ring shrinks linearly to nothing while collapsing
        double current = ring.collapse == 0 ? RADIUS :
                RADIUS * (1.0 - ring.collapse / (double) COLLAPSE_TICKS);
        // Drawn on even ages only; the 0.15 floor keeps the last collapse frame visible when the
        // radius reaches 0 at collapse 10.
        if (ring.age % 2 == 0) render(ring, Math.max(0.15, current));
        if (ring.collapse > 0) pullInward(player, ring);
        else boundary(player, ring, current);
        }
    }

    /**
     * A second press while a ring exists starts its collapse; a repeat press during a collapse
     * changes nothing.
     */
    static void activate(ServerPlayer player) {
        if (!available(player)) return;
        Ring ring = RINGS.get(player.m_20148_());
        if (ring != null) {
            if (ring.collapse == 0) ring.collapse = 1;
            return;
        }
        // Still on cooldown from the last ring: silently ignored.
        if (player.m_284548_().m_46467_() < player.getPersistentData()
                .m_128454_(READY)) return;
        LivingEntity target = IzunaMangekyoEvents.lookedAtTarget(player, 24.0);
        // A non-enemy target is dropped, so the ring is placed at the aimed point instead.
        if (target != null && !enemy(player, target)) target = null;
        EnergyBar energy = NormalChakra.get(player);
        // Chakra is checked before anything is spent; 100 is deducted only when the ring is
        // actually formed.
        if (energy == null || energy.get() < 100) {
            player.m_5661_(Component.m_237113_("Enkoku requires 100 chakra."),
                    true);
            return;
        }
        energy.set(energy.get() - 100);
        Ring formed = new Ring(player, target);
        RINGS.put(player.m_20148_(), formed);
        player.m_284548_().m_5594_(null, BlockPos.m_274446_(formed.center),
                SoundEvents.f_11874_, SoundSource.PLAYERS, 1.0F, 0.7F);
        JutsuMastery.activePerformed(player, ABILITY);
    }

    /**
     * Decides who the ring affects: never the caster or anything GreenPerfectCube separates from
     * them. Also excluded: entities that fail the liveness checks or are absorbing, entities the
     * caster's m_7307_ accepts, tamed animals whose m_21830_ accepts the caster, and players that
     * satisfy m_7500_ or that m_7099_ does not accept.
     */
    static boolean enemy(ServerPlayer player, LivingEntity entity) {
        if (GreenPerfectCube.separates(player, entity)) return false;
        return entity != player && entity.m_6084_() && !entity.m_213877_()
                && !entity.m_5833_() && !MangekyoAfflictions.isAbsorbing(entity)
                && !player.m_7307_(entity)
                && !(entity instanceof TamableAnimal pet
                && pet.m_21830_(player))
                && !(entity instanceof Player other && (other.m_7500_()
                || !player.m_7099_(other)));
    }

    /**
     * Square box around the center, from 1 below the center up to the ring's height; callers still
     * filter by distance.
     */
    private static AABB bounds(Ring ring, double radius) {
        return new AABB(ring.center.f_82479_ - radius, ring.center.f_82480_ - 1.0,
                ring.center.f_82481_ - radius, ring.center.f_82479_ + radius,
                ring.center.f_82480_ + ring.height, ring.center.f_82481_ + radius);
    }

    // Hurts and knocks back enemies that cross or touch the ring's wall
    static void boundary(ServerPlayer player, Ring ring, double radius) {
        // Searches 2 blocks beyond the wall so enemies just outside are tracked before they touch
        // it.
        HashSet<LivingEntity> candidates = new HashSet<>(ring.level.m_6443_(
                LivingEntity.class, bounds(ring, ring.radius + 2.0),
                entity -> enemy(player, entity)));
        // Adding tracked enemies catches one that moved outside the search box this tick and would
        // otherwise miss its crossing.
        for (UUID id : ring.previous.keySet()) {
            Entity entity = ring.level.m_8791_(id);
            if (entity instanceof LivingEntity living && enemy(player, living))
                candidates.add(living);
        }
        Map<UUID, Vec3> next = new HashMap<>();
        long now = ring.level.m_46467_();
        for (LivingEntity entity : candidates) {
            Vec3 relative = entity.m_20182_().m_82546_(ring.center);
            // Entities outside the wall's vertical span are skipped and, not being put in next,
            // lose their tracking.
            if (entity.m_20191_().f_82292_ < ring.center.f_82480_
                    || entity.m_20186_() > ring.center.f_82480_ + ring.height) continue;
            double distance = relative.m_165924_();
            Vec3 previous = ring.previous.get(entity.m_20148_());
            // An untracked entity uses its current distance as old, so it cannot count as crossed
            // on its first tick.
            double old = previous == null ? distance
                    : previous.m_82546_(ring.center).m_165924_();
            boolean crossed = old < radius && distance >= radius;
            // The band is 0.35 plus half the entity's width: for width 0.6 and radius 3, distances
            // 2.35 to 3.65 are hit.
            boolean equilibrium = Math.abs(distance - radius) <= 0.35
                    + entity.m_20205_() / 2.0F;
            // The default of Long.MIN_VALUE/2 makes the first hit always pass without the
            // subtraction overflowing.
            if ((crossed || equilibrium) && now - ring.hitAt.getOrDefault(entity.m_20148_(),
                    Long.MIN_VALUE / 2) >= 10L) {
                ring.hitAt.put(entity.m_20148_(), now);
                entity.m_6469_(player.m_269291_().m_269104_(player, player), 4.0F);
                // Outsiders are pushed away, anyone inside or escaping is pushed back in
                push(entity, relative, !crossed && old > radius ? 0.8 : -0.8);
            }
            // Only enemies within 5 blocks of the center stay tracked; the map is rebuilt every
            // tick.
            if (distance <= ring.radius + 2.0) next.put(entity.m_20148_(), entity.m_20182_());
        }
        ring.previous.clear();
        ring.previous.putAll(next);
    }

    /**
     * Sets each enemy's horizontal velocity toward the center, using the full ring radius rather
     * than the shrinking one.
     */
    static void pullInward(ServerPlayer player, Ring ring) {
        try (FullCounter.Scope ignored = FullCounter.source(player)) {
        for (LivingEntity entity : ring.level.m_6443_(LivingEntity.class,
                bounds(ring, ring.radius), entity -> enemy(player, entity))) {
            Vec3 relative = entity.m_20182_().m_82546_(ring.center);
            double distance = relative.m_165924_();
            if (distance > ring.radius) continue;
            // Horizontal speed is 0.35: at distance 2 the scale is 0.175. Within 0.35 the scale
            // caps at 1, moving the entity onto the center in one tick.
            double scale = distance < 0.001 ? 0.0 : Math.min(0.35 / distance, 1.0);
            // Vertical speed is kept only when already falling, so the pull never lifts anyone.
            entity.m_20334_(-relative.f_82479_ * scale,
                    Math.min(0.0, entity.m_20184_().f_82480_), -relative.f_82481_ * scale);
            entity.f_19864_ = true;
            if (entity instanceof ServerPlayer target) target.f_8906_.m_9829_(
                    new ClientboundSetEntityMotionPacket(target));
        }
        }
    }

    /**
     * Replaces velocity with a flat unit direction times strength plus 0.25 upward; a positive
     * strength points away from the center.
     */
    private static void push(LivingEntity entity, Vec3 relative, double strength) {
        double distance = relative.m_165924_();
        // An entity exactly on the center gets a fixed +X direction instead of dividing by zero.
        relative = distance < 0.001 ? new Vec3(1, 0, 0) :
                new Vec3(relative.f_82479_ / distance, 0, relative.f_82481_ / distance);
        entity.m_20334_(relative.f_82479_ * strength, 0.25, relative.f_82481_ * strength);
        entity.f_19864_ = true;
        if (entity instanceof ServerPlayer player) player.f_8906_.m_9829_(
                new ClientboundSetEntityMotionPacket(player));
    }

    static void render(Ring ring, double radius) {
        FugakuVisuals.emit(ring.level, ring.center, ring.collapse > 0
                ? FugakuVisuals.SPIRAL : FugakuVisuals.RING, radius, ring.age);
    }

    /**
     * 30 damage and an outward push of 1.1 to every enemy within the ring radius.
     */
    static void explode(ServerPlayer player, Ring ring) {
        try (FullCounter.Scope ignored = FullCounter.source(player)) {
        FugakuVisuals.emit(ring.level, ring.center.m_82520_(0, 1, 0),
                FugakuVisuals.BURST, ring.radius, 0.0);
        ring.level.m_6263_(null, ring.center.f_82479_, ring.center.f_82480_, ring.center.f_82481_,
                SoundEvents.f_11913_, SoundSource.PLAYERS, 1.3F, 0.8F);
        for (LivingEntity entity : ring.level.m_6443_(LivingEntity.class,
                bounds(ring, ring.radius), entity -> enemy(player, entity))) {
            Vec3 relative = entity.m_20182_().m_82546_(ring.center);
            // Compared squared against radius² to avoid a square root.
            if (relative.m_165925_() > ring.radius * ring.radius) continue;
            // Damage source that also counts as an explosion
            entity.m_6469_(new DamageSource(player.m_269291_()
                    .m_269104_(player, player).m_269150_(), player, player) {
                @Override
                public boolean m_269533_(TagKey<DamageType> t) {
                    return t == DamageTypeTags.f_273918_ || super.m_269533_(t);
                }
            }, 30.0F);
            // Positive strength pushes the victim outward.
            push(entity, relative, 1.1);
        }
        }
    }

    /**
     * Does nothing when no ring exists, so the cooldown only starts after an actual ring ends.
     */
    private static void finish(ServerPlayer player) {
        if (RINGS.remove(player.m_20148_()) == null) return;
        player.getPersistentData().m_128356_(READY,
                player.m_284548_().m_46467_() + COOLDOWN);
        PowerManager.getPowerHandler(player).ifPresent(handler -> {
            IPowerHolder holder = handler.getPowerHolders().get(POWER);
            AbilityInstance instance = holder == null ? null :
                    holder.getAbilities().get(ABILITY);
            // Mirrors the same 300-tick cooldown onto the Palladium ability instance, when the
            // power and ability are present.
            if (instance != null) instance.cooldown = instance.maxCooldown = COOLDOWN;
        });
    }

    /**
     * Ends the ring so its cooldown is stored, and clears the press state so the next login does
     * not see a stale press.
     */
    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) finish(player);
        event.getEntity().getPersistentData().m_128473_(PRESSED);
    }
    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) { RINGS.clear(); }
}
