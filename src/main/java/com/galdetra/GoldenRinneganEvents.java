/*
 * Drives Momoshiki-eye, Kokugan and Urashiki techniques from ability readiness rather than key
 * events. At the end of each server player tick, every known ability id is looked up in the holder
 * of each active power, and one cast fires when an ability becomes unlocked and enabled. Each
 * player has a set of already-fired keys in a weak map, so an ability must become not ready before
 * it can fire again. Casting routes by power and id, checks chakra against a mastery-adjusted cost
 * and deducts it only after the technique succeeds. Logout, dimension change, cloning and death
 * wipe the keys and the Momoshiki state.
 */
package com.galdetra;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.stream.Stream;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.energybar.EnergyBar;

@Mod.EventBusSubscriber(modid = "galdetra")
public final class GoldenRinneganEvents {
    public static final ResourceLocation POWER = new ResourceLocation("galdetra", "golden_rinnegan");
    public static final ResourceLocation RED_POWER =
            new ResourceLocation("galdetra", "red_rinnegan");
    /**
     * These Momoshiki ids are probed on every listed power, not only POWER, and cast then decides
     * what each power may use.
     */
    private static final String[] ABILITIES = {
            "red_rinnegan_absorption", "red_rinnegan_release", "momoshiki_elemental_barrage",
            "inukaitakerunomikoto", "pheasant_hunt", "momoshiki_giant_rasengan",
            "momoshiki_chakra_weapons", "momoshiki_chakra_axe", "momoshiki_chakra_staff",
            "saruiwa", "caged_heat_arson_prison"
    };
    /**
     * Weak keys stop this map from holding a dropped player object reachable; clear and stop also
     * remove entries.
     */
    private static final Map<ServerPlayer, Input> INPUTS = new WeakHashMap<>();

    /**
     * Keys have the form power + "#" + id, e.g. "galdetra:golden_rinnegan#saruiwa". A key stays
     * here while that ability remains ready.
     */
    private static final class Input { final Set<String> pressed = new HashSet<>(); }

    private GoldenRinneganEvents() {}

    /**
     * True only when the entity passes all three entity checks and at least one active power
     * satisfies isMomoshikiEye. cast uses this to gate the Momoshiki branch, and tick uses it to
     * choose between running and clearing the red Rinnegan state.
     */
    public static boolean eyeActive(LivingEntity entity) {
        return entity.m_6084_() && !entity.m_213877_() && !entity.m_5833_() &&
                SharinganPowerProvider.activePowers(entity).stream().anyMatch(SharinganPowerProvider::isMomoshikiEye);
    }

    public static int cost(ServerPlayer player, String id) { return cost(player, POWER, id); }
    /**
     * A negative base is returned unchanged and never passed to mastery, and the Momoshiki branch
     * of cast treats it as unusable. Otherwise mastery may adjust the base: saruiwa under POWER
     * asks JutsuMastery.cost for galdetra:golden_rinnegan, saruiwa, 300.
     */
    private static int cost(ServerPlayer player, ResourceLocation power, String id) {
        int base = switch (id) {
            case "red_rinnegan_absorption" -> 70;
            case "red_rinnegan_release" -> 40;
            case "momoshiki_elemental_barrage" -> 100;
            case "inukaitakerunomikoto" -> 180;
            case "pheasant_hunt" -> 200;
            case "saruiwa" -> 300;
            case "caged_heat_arson_prison" -> 220;
            case "momoshiki_giant_rasengan" -> 260;
            case "momoshiki_chakra_weapons", "momoshiki_chakra_axe", "momoshiki_chakra_staff" -> 80;
            default -> UrashikiTechniques.cost(id);
        };
        // The axe and staff variants read the cost adjustment of the shared weapons id.
        String masteryId = isWeaponAbility(id) ? "momoshiki_chakra_weapons" : id;
        return base < 0 ? base : JutsuMastery.cost(player, power.toString(), masteryId, base);
    }

    /**
     * KokuganTechniques.maintain runs before any early return, so it is called on every END-phase
     * server tick whatever powers are active.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST) public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        KokuganTechniques.maintain(player);
        var active = SharinganPowerProvider.activePowers(player);
        boolean pre = active.contains(SharinganPowerProvider.URASHIKI_RINNEGAN) ||
                active.stream().anyMatch(p -> p.m_135815_().equals("blue_rinnegan"));
        // With none of the three eye kinds active, all per-player state is dropped and nothing is
        // cast.
        if (!eyeActive(player) && !pre && !active.contains(KokuganTechniques.POWER)) { clear(player); return; }
        // Kokugan or Urashiki alone still reach the casting loop, but Momoshiki-only state is
        // cleared on each such tick.
        if (eyeActive(player)) MomoshikiRedRinnegan.tick(player); else clearMomoshikiState(player);
        Input input = INPUTS.computeIfAbsent(player, ignored -> new Input());
        // Drops keys whose power is no longer active, so reactivating that power fires its ready
        // abilities again.
        input.pressed.removeIf(key -> active.stream().noneMatch(power -> key.startsWith(power + "#")));
        for (ResourceLocation power : List.of(KokuganTechniques.POWER, POWER, RED_POWER,
                SharinganPowerProvider.URASHIKI_RINNEGAN, new ResourceLocation("galdetra", "blue_rinnegan"))) {
            if (!active.contains(power)) continue;
            IPowerHolder holder = FiftyJutsuEvents.holder(player, power.m_135815_());
            for (String id : Stream.concat(Stream.concat(Arrays.stream(ABILITIES),
                    KokuganTechniques.ABILITIES.stream()), Stream.concat(
                    UrashikiTechniques.PRE.stream(), UrashikiTechniques.EVOLVED.stream())).toList()) {
                // A missing holder or an id the holder lacks simply counts as not ready.
                AbilityInstance instance = holder == null ? null : holder.getAbilities().get(id);
                boolean ready = instance != null && instance.isUnlocked() && instance.isEnabled();
                // Set.add is true only on first insertion, so each ready ability casts once. The
                // key stays even when cast returns false, and a failed cast is not retried until
                // the ability turns not ready and ready again.
                if (ready && input.pressed.add(power + "#" + id)) cast(player, power, id);
                if (!ready) input.pressed.remove(power + "#" + id);
            }
        }
    }

    static boolean cast(ServerPlayer player, String id) {
        return cast(player, SharinganPowerProvider.activePowers(player).contains(POWER) ? POWER : RED_POWER, id);
    }

    /**
     * Kokugan power handles every id itself, then come ids that UrashikiTechniques claims, then
     * the Momoshiki checks. Refusals return false, and fail also tells the player why.
     */
    private static boolean cast(ServerPlayer player, ResourceLocation power, String id) {
        if (power.equals(KokuganTechniques.POWER)) return KokuganTechniques.cast(player, id);
        if (UrashikiTechniques.handles(id)) {
            if (!player.m_6084_() || player.m_5833_() || !SharinganPowerProvider.activePowers(player).contains(power) ||
                    !UrashikiTechniques.allowed(power, id)) return false;
            int cost = cost(player, power, id);
            EnergyBar chakra = NormalChakra.get(player);
            if (chakra == null || chakra.get() < cost) return fail(player, "Not enough chakra (" + cost + " required).");
            LivingEntity target = IzunaMangekyoEvents.lookedAtTarget(player, 32.0);
            if (!UrashikiTechniques.execute(player, id, target))
                return fail(player, id.equals("urashiki_stolen_release")
                        ? "Steal chakra before releasing a stored technique."
                        : "No valid target or clear space for this technique.");
            // Chakra is deducted and mastery recorded only after execute succeeds, so a failed
            // attempt costs nothing.
            chakra.set(chakra.get() - cost); JutsuMastery.performed(player, power, id); return true;
        }
        if (!eyeActive(player) || !SharinganPowerProvider.activePowers(player).contains(power)) return false;
        // Under RED_POWER only absorption, release and elemental barrage pass; other ids are
        // refused with no message.
        if (power.equals(RED_POWER) && !id.equals("red_rinnegan_absorption") &&
                !id.equals("red_rinnegan_release") && !id.equals("momoshiki_elemental_barrage")) return false;
        // Weapon ids skip the cost, chakra and mastery steps here; KagekajiEvents decides the
        // outcome.
        if (isWeaponAbility(id)) return KagekajiEvents.activateMomoshiki(player, id);
        // A running saruiwa is toggled before the cost check, so that toggle needs no chakra.
        if (id.equals("saruiwa") && PerfectSusanooEvents.saruiwaActive(player))
            return PerfectSusanooEvents.toggleSaruiwa(player);
        int cost = cost(player, power, id);
        if (cost < 0) return false;
        // These state checks come before the chakra check, so the player sees the specific reason
        // first.
        if (id.equals("red_rinnegan_absorption") &&
                (MomoshikiRedRinnegan.stored(player) || MomoshikiRedRinnegan.guarding(player)))
            return fail(player, "Release the stored jutsu or let the current absorption window finish first.");
        if (id.equals("red_rinnegan_release") && !MomoshikiRedRinnegan.stored(player))
            return fail(player, "No absorbed jutsu is stored.");
        EnergyBar chakra = NormalChakra.get(player);
        if (chakra == null || chakra.get() < cost) return fail(player, "Not enough chakra (" + cost + " required).");
        boolean ok = id.equals("saruiwa") ? PerfectSusanooEvents.toggleSaruiwa(player)
                : MomoshikiTechniques.execute(player, id);
        if (!ok) {
            // A failed release while m_6144_ is true shows a translated message; any other
            // failure, a failed saruiwa toggle included, reports a lack of clear space.
            if (id.equals("red_rinnegan_release") && player.m_6144_()) {
                player.m_5661_(Component.m_237115_(
                        "message.galdetra.rinnegan.palm_sight"), true);
            } else {
                fail(player, "There is not enough clear space to use this technique.");
            }
            return false;
        }
        chakra.set(chakra.get() - cost); JutsuMastery.performed(player, power, id); return true;
    }

    /**
     * Returns false so callers can return its result directly.
     */
    private static boolean fail(ServerPlayer player, String message) {
        player.m_5661_(Component.m_237113_(message), true);
        return false;
    }

    private static boolean isWeaponAbility(String id) {
        return id.equals("momoshiki_chakra_weapons") || id.equals("momoshiki_chakra_axe") ||
                id.equals("momoshiki_chakra_staff");
    }

    /**
     * Also called from tick on every tick in which no eye power is active, not only from the
     * lifecycle events.
     */
    public static void clear(Player player) {
        INPUTS.remove(player);
        player.getPersistentData().m_128473_("galdetra:urashiki_stolen_signature");
        clearMomoshikiState(player);
    }

    private static void clearMomoshikiState(Player player) {
        if (PerfectSusanooEvents.saruiwaActive(player)) PerfectSusanooEvents.stopForOtherTransformation(player);
        KagekajiEvents.clearMomoshiki(player); MomoshikiRedRinnegan.clear(player);
    }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { clear(event.getEntity()); }
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) { clear(event.getEntity()); }
    /**
     * Both the old and the new player object are cleared, since either may be a key in INPUTS.
     */
    @SubscribeEvent public static void clone(PlayerEvent.Clone event) { clear(event.getOriginal()); clear(event.getEntity()); }
    @SubscribeEvent public static void death(LivingDeathEvent event) { if (event.getEntity() instanceof Player p) clear(p); }
    /**
     * INPUTS is static and outlives the server, so it is emptied here.
     */
    @SubscribeEvent public static void stop(ServerStoppedEvent event) { INPUTS.clear(); }
}
