/*
 * Runs a summon-and-fire ability that spawns six chakra weapons and launches them at what the
 * player aims at, either one per press or as a timed volley. tickAbilities drives it: it turns the
 * ability toggle into a single activation on each off-to-on change, then ages the player's arsenal
 * and steps any volley. Live arsenals sit in the static ARSENALS map keyed by player UUID, while
 * the held toggle state and the game time when reuse is allowed sit in the player's persistent
 * data. finish is the single teardown path: it discards leftover weapons and starts both the
 * game-time and ability cooldowns.
 */
package com.galdetra;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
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
public final class RaiMangekyoEvents {
    public static final ResourceLocation POWER = new ResourceLocation("galdetra", "rai_mangekyo_sharingan");
    public static final String ABILITY = "bukishokan";
    private static final String PRESSED = "galdetra:bukishokan_pressed";
    private static final String READY = "galdetra:bukishokan_ready";
    /**
     * COUNT weapons are spawned per summon, COST chakra is spent once per summon, and COOLDOWN is
     * used in ticks for both the READY game-time gate and the ability's own cooldown.
     */
    static final int COUNT = 6, COST = 120, COOLDOWN = 300;
    private static final Map<UUID, Arsenal> ARSENALS = new HashMap<>();

    /**
     * weapons keeps firing order, front first; age counts ticks since the summon; burst is the
     * countdown to the next volley shot, with 0 meaning no volley is running.
     */
    private static final class Arsenal { final List<RaiChakraWeaponEntity> weapons = new ArrayList<>(); int age; int burst; }
    private RaiMangekyoEvents() {}

    static boolean available(ServerPlayer player) { return player.m_6084_() && !player.m_5833_() && MangekyoEyes.allowed(player, POWER, ABILITY); }
    /**
     * Gives 0 when the player has no arsenal; otherwise the list size, which may still include
     * stale entries until the next tick prunes them.
     */
    static int remaining(ServerPlayer player) { Arsenal arsenal = ARSENALS.get(player.m_20148_()); return arsenal == null ? 0 : arsenal.weapons.size(); }

    /**
     * Aims at the mid-height of a looked-at target within 40 blocks only when
     * FugakuMangekyoEvents.enemy accepts it; otherwise it ray-traces 40 blocks from the eye
     * against block colliders, ignoring fluids, and returns the hit location.
     */
    static Vec3 aim(ServerPlayer player) {
        var target = IzunaMangekyoEvents.lookedAtTarget(player, 40.0);
        if (target != null && FugakuMangekyoEvents.enemy(player, target))
            return target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0);
        Vec3 start = player.m_146892_();
        return player.m_9236_().m_45547_(new ClipContext(start, start.m_82549_(player.m_20154_().m_82490_(40.0)), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).m_82450_();
    }

    static void tickAbilities(ServerPlayer player) {
        RaiChakraDetonation.tickAbilities(player);
        KagekajiEvents.tickAbilities(player);
        // Clearing PRESSED here makes the first enabled tick after the player becomes available
        // again count as a fresh press.
        if (!available(player)) { finish(player); player.getPersistentData().m_128473_(PRESSED); return; }
        // Only a false-to-true change of the toggle calls activate, so keeping the ability enabled
        // does not fire every tick.
        boolean pressed = SharinganEvents.isAbilityEnabled(player, POWER, ABILITY), was = player.getPersistentData().m_128471_(PRESSED);
        player.getPersistentData().m_128379_(PRESSED, pressed);
        if (pressed && !was) activate(player);

        Arsenal a = ARSENALS.get(player.m_20148_());
        if (a == null) return;
        // Weapons that are gone or that sit in another level than the player are dropped before
        // the age and empty checks.
        a.weapons.removeIf(w -> w.m_213877_() || w.m_9236_() != player.m_9236_());
        // An arsenal lasts at most 300 ticks; expiry and running out of weapons both go through
        // finish, so cooldown starts either way.
        if (++a.age >= 300 || a.weapons.isEmpty()) { finish(player); return; }

        // burst counts down the ticks until the next shot of a volley
        if (a.burst > 0 && --a.burst == 0) {
            // Volley example: the press fires weapon one and sets burst to 3, so the other five
            // fire 3, 6, 9, 12 and 15 ticks later; after the last one the list is empty and burst
            // stays 0.
            fire(player, a);
            if (!a.weapons.isEmpty()) a.burst = 3;
        }
    }

    static void activate(ServerPlayer player) {
        if (!available(player)) return;
        Arsenal a = ARSENALS.get(player.m_20148_());
        if (a != null) {
            // Presses in the first 10 ticks after summoning, or while a volley is counting down,
            // are ignored.
            if (a.age < 10 || a.burst > 0) return;
            fire(player, a);
            if (player.m_6144_() && !a.weapons.isEmpty()) a.burst = 3;
            return;
        }
        // READY holds the game time at which the ability may be summoned again.
        if (player.m_284548_().m_46467_() < player.getPersistentData().m_128454_(READY)) return;
        EnergyBar chakra = NormalChakra.get(player);
        // A missing chakra bar or too little chakra only shows a message; nothing is spent or
        // spawned.
        if (chakra == null || chakra.get() < COST) { player.m_5661_(Component.m_237113_("Bukishokan requires " + COST + " chakra."), true); return; }
        chakra.set(chakra.get() - COST);
        a = new Arsenal();
        for (int i = 0; i < COUNT; i++) {
            RaiChakraWeaponEntity w = GaldeTra.RAI_CHAKRA_WEAPON.get().m_20615_(player.m_284548_());
            // Each weapon gets its index 0 to 5 through configure before it is added to the level.
            w.configure(player, i); player.m_284548_().m_7967_(w); a.weapons.add(w);
        }
        ARSENALS.put(player.m_20148_(), a);
        player.m_284548_().m_5594_(null, player.m_20183_(), SoundEvents.f_12288_, SoundSource.PLAYERS, .5F, 1.7F);
        player.m_5661_(Component.m_237113_("Bukishokan: press to fire one weapon; crouch and press for a volley."), true);
    }

    private static void fire(ServerPlayer player, Arsenal a) {
        // Pops weapons from the front until it reaches one that still exists in the player's
        // level, launches only that one and stops; stale entries are discarded unfired. The trace
        // runs from the weapon 1.1 blocks toward a freshly computed aim point.
        while (!a.weapons.isEmpty()) { RaiChakraWeaponEntity w = a.weapons.remove(0); if (!w.m_213877_() && w.m_9236_() == player.m_9236_()) { w.launch(aim(player)); Vec3 from = w.m_20182_(); JutsuVisuals.send(player, JutsuVisuals.Shape.MANGEKYO_WEAPON_TRACE, from, from.m_82549_(aim(player).m_82546_(from).m_82541_().m_82490_(1.1)), 0xD64E76, 1, 8); player.m_284548_().m_5594_(null, player.m_20183_(), SoundEvents.f_12520_, SoundSource.PLAYERS, .8F, 1.3F); break; } }
        // Firing the last weapon ends the arsenal at once instead of waiting for the next tick.
        if (a.weapons.isEmpty()) finish(player);
    }

    private static void finish(ServerPlayer player) {
        Arsenal a = ARSENALS.remove(player.m_20148_());
        // Returning when there is no arsenal makes repeated calls harmless, so a cooldown is not
        // restarted without an arsenal.
        if (a == null) return;
        a.weapons.forEach(Entity::m_146870_);
        player.getPersistentData().m_128356_(READY, player.m_284548_().m_46467_() + COOLDOWN);
        // The ability's cooldown is set only when the power holder and the ability both exist.
        PowerManager.getPowerHandler(player).ifPresent(h -> { IPowerHolder holder = h.getPowerHolders().get(POWER); AbilityInstance ability = holder == null ? null : holder.getAbilities().get(ABILITY); if (ability != null) { ability.cooldown = COOLDOWN; ability.maxCooldown = COOLDOWN; } });
    }

    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { if (event.getEntity() instanceof ServerPlayer player) finish(player); event.getEntity().getPersistentData().m_128473_(PRESSED); }
    /**
     * Clears the map only; it neither discards weapon entities nor writes cooldowns.
     */
    @SubscribeEvent public static void stopped(ServerStoppedEvent event) { ARSENALS.clear(); }
}
