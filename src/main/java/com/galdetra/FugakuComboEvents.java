/*
 * Runs the timed Enkoku: Ketsudan ability for players who have both eyes. Pressing the ability
 * toggle starts a cast that costs 200 chakra and sets up a ring around an optional enemy target.
 * Each server tick then advances the cast's age: it pulls entities inward, emits visuals, slashes
 * the target five times, shrinks the ring, and at age 43 explodes. All live casts sit in one
 * in-memory map keyed by owner UUID, and finish removes a cast and starts a 400-tick cooldown.
 * Death, logout, server stop and clearEffectsOn all end casts early.
 */
package com.galdetra;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.power.PowerManager;

@Mod.EventBusSubscriber(modid = "galdetra")
public final class FugakuComboEvents {
    private static final String PRESSED = "galdetra:fugaku_combo_pressed";
    private static final String READY = "galdetra:fugaku_combo_ready";
    /**
     * Slashes fall at ages 20, 23, 26, 29 and 32, which is exactly SLASH_COUNT before the collapse
     * at 33. The explosion comes at 43.
     */
    static final int HOLD = 20, SLASH_COUNT = 5, COST = 200, COOLDOWN = 400, COLLAPSE_START = 33, DETONATE = COLLAPSE_START + 10;
    private static final Map<UUID, Cast> CASTS = new HashMap<>();
    private static final class Cast { final ServerPlayer owner; final FugakuMangekyoEvents.Ring ring; final UUID target; int age, slashes;
        Cast(ServerPlayer o, LivingEntity t) { owner = o; ring = new FugakuMangekyoEvents.Ring(o, t, 5, 5); target = t == null ? null : t.m_20148_(); } }
    static boolean active(ServerPlayer p) { return CASTS.containsKey(p.m_20148_()); }
    static void activate(ServerPlayer p) {
        // READY holds an absolute game time, so a cast is refused until the world clock reaches
        // it.
        if (!FugakuMangekyoEvents.hasBothEyes(p) || active(p) || p.m_284548_().m_46467_() < p.getPersistentData().m_128454_(READY)) return;
        LivingEntity target = IzunaMangekyoEvents.lookedAtTarget(p, 24);
        // A non-enemy target is dropped, but the cast still runs without one.
        if (target != null && !FugakuMangekyoEvents.enemy(p, target)) target = null;
        var energy = NormalChakra.get(p);
        if (energy == null || energy.get() < COST) { p.m_5661_(Component.m_237113_("Enkoku: Ketsudan requires 200 chakra."), true); return; }
        // Chakra is spent before the cast is stored.
        energy.set(energy.get() - COST); Cast c = new Cast(p, target); CASTS.put(p.m_20148_(), c);
        p.m_284548_().m_5594_(null, BlockPos.m_274446_(c.ring.center), SoundEvents.f_11874_, SoundSource.PLAYERS, 1, .6f);
        p.m_5661_(Component.m_237113_("Enkoku: Ketsudan!"), true);
    }
    static void tickAbilities(ServerPlayer p) {
        Cast c = CASTS.get(p.m_20148_());
        // Losing an eye or moving to another level ends the cast, and clearing PRESSED makes the
        // next press count as new.
        if (!FugakuMangekyoEvents.hasBothEyes(p) || c != null && c.ring.level != p.m_284548_()) { finish(p); p.getPersistentData().m_128473_(PRESSED); return; }
        boolean now = SharinganEvents.isAbilityEnabled(p, FugakuMangekyoEvents.POWER, "enkoku_ketsudan"), previous = p.getPersistentData().m_128471_(PRESSED);
        // Only a false-to-true change of the toggle activates, so holding it on does not start
        // repeated casts.
        p.getPersistentData().m_128379_(PRESSED, now); if (now && !previous) activate(p); c = CASTS.get(p.m_20148_()); if (c == null) return;
        Entity raw = c.target == null ? null : c.ring.level.m_8791_(c.target);
        // The target is looked up again each tick; if it is gone or no longer an enemy, slashes
        // are skipped while the ring carries on.
        LivingEntity t = raw instanceof LivingEntity l && FugakuMangekyoEvents.enemy(p, l) ? l : null; c.age++;
        if (c.age < DETONATE) {
            // At age 38 the scale is (43-38)/10 = 0.5, raising the visual by 0.75; it never drops
            // below 0.02.
            double scale = c.age < COLLAPSE_START ? 1 : Math.max(.02, (DETONATE - c.age) / 10.0);
            Vec3 visual = c.ring.center.m_82520_(0, (1 - scale) * 1.5, 0);
            // Runs on even ages plus the final age 42, so the collapse always shows its last
            // frame.
            if (c.age % 2 == 0 || c.age == DETONATE - 1) FugakuVisuals.emit(c.ring.level, visual, c.age < COLLAPSE_START ? 2 : 7, c.ring.radius * scale, c.age);
            FugakuMangekyoEvents.pullInward(p, c.ring);
            if (c.age < HOLD && c.age % 6 == 0) FugakuVisuals.emit(c.ring.level, c.ring.center.m_82520_(0, 1.5, 0), 4, 5, 4);
            if (t != null) {
                // c.slashes counts only slashes actually made, so the first argument counts down
                // 5, 4, 3, 2, 1 when every slash lands.
                if (c.age >= HOLD && c.age < COLLAPSE_START && (c.age - HOLD) % 3 == 0) {
                    KetsudanEvents.slash(p, c.ring.level, t, SLASH_COUNT - c.slashes, 8);
                    FugakuVisuals.emit(c.ring.level, t.m_20182_().m_82520_(0, t.m_20206_() * .5, 0), 5, 5, SLASH_COUNT - c.slashes);
                    c.slashes++; FugakuMangekyoEvents.pullInward(p, c.ring);
                }
            }
        } else { FugakuMangekyoEvents.explode(p, c.ring); finish(p); }
    }
    /** Ends every cast aimed at the given entity, except its own; returns whether any cast ended. */
    static boolean clearEffectsOn(LivingEntity fighter) {
        boolean touched = false;
        // Iterates over a copy because finish removes entries from CASTS.
        for (Cast cast : List.copyOf(CASTS.values()))
            if (cast.owner != fighter && fighter.m_20148_().equals(cast.target)) { finish(cast.owner); touched = true; }
        return touched;
    }
    private static void finish(ServerPlayer p) {
        // Without an active cast nothing happens, so death or logout without a cast sets no
        // cooldown.
        if (CASTS.remove(p.m_20148_()) == null) return; p.getPersistentData().m_128356_(READY, p.m_284548_().m_46467_() + COOLDOWN);
        PowerManager.getPowerHandler(p).ifPresent(h -> {
            var holder = h.getPowerHolders().get(FugakuMangekyoEvents.POWER);
            var ability = holder == null ? null : holder.getAbilities().get("enkoku_ketsudan");
            // Mirrors the cooldown onto the power's ability so both the timestamp and the ability
            // show the same 400 ticks.
            if (ability != null) { ability.cooldown = COOLDOWN; ability.maxCooldown = COOLDOWN; }
        });
    }
    @SubscribeEvent public static void death(LivingDeathEvent e) { if (e.getEntity() instanceof ServerPlayer p) finish(p); }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e) { if (e.getEntity() instanceof ServerPlayer p) finish(p); e.getEntity().getPersistentData().m_128473_(PRESSED); }
    /**
     * Clears the map on server stop without applying any cooldowns.
     */
    @SubscribeEvent public static void stopped(ServerStoppedEvent e) { CASTS.clear(); }
    private FugakuComboEvents() {}
}
