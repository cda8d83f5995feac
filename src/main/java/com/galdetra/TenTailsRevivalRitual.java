/*
 * Tracks channelled revivals of a charged statue or husk, at most one per statue. begin (statue)
 * and beginStorm (husk) check the world state and chakra requirements, then start stores a Ritual
 * in ACTIVE keyed by the statue UUID. At the end of each server tick, every ritual is
 * re-validated, shows particles every 20 ticks and, after DURATION_TICKS, calls revive and leaves
 * the map. Damage to the caster, a failed validity check or server shutdown removes entries early.
 */
package com.galdetra;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Channelled ritual that revives the Ten-Tails or the Wither Storm from a charged statue; damage interrupts it. */
@Mod.EventBusSubscriber(modid = "galdetra")
public final class TenTailsRevivalRitual {
    /**
     * At 20 ticks per second, 300 ticks is the 15 seconds announced when the ritual starts.
     */
    static final int DURATION_TICKS = 300;
    /**
     * valid compares this squared, so the limit is 24 * 24 = 576 against the squared distance.
     */
    static final double RANGE = 24.0;
    /**
     * Keyed by statue UUID, so a statue holds at most one ritual; begin, tick, damaged and stop
     * all share it.
     */
    private static final Map<UUID, Ritual> ACTIVE = new HashMap<>();

    private TenTailsRevivalRitual() {}

    /**
     * started holds the server tick counter read at start; tick measures elapsed time from it.
     */
    private record Ritual(ServerPlayer caster, GedoMazoEntity statue, int started) {
        /**
         * Checked at start and on every tick: beyond the caster checks at the front, the caster
         * needs the revival ability for this statue kind and must control a registered statue that
         * is not a First Form, stand within RANGE and share its level, and the statue must meet
         * requirements and not be in a sealing ritual.
         */
        boolean valid() {
            return caster.m_20194_().m_6846_().m_11259_(caster.m_20148_()) == caster && caster.m_6084_() && !caster.m_5833_()
                    && caster.m_9236_() == statue.m_9236_()
                    && FiftyJutsuEvents.hasStatueAbility(caster, FiftyJutsu.TEN_TAILS_REVIVAL, statue instanceof WitherStormHuskEntity)
                    && statue.isRegisteredStatue() && !(statue instanceof TenTailsFirstFormEntity) && statue.isControlledBy(caster)
                    && caster.m_20280_(statue) <= RANGE * RANGE && requirements(statue) && !GedoSealingRitual.busy(statue);
        }

        /**
         * The supplier lets revive re-check partway that this exact ritual is still stored and
         * still valid; tick calls revive before removing the entry so that check can pass.
         */
        boolean revive() {
            BooleanSupplier stillChanneling = () -> ACTIVE.get(statue.m_20148_()) == this && valid();
            if (statue instanceof WitherStormHuskEntity husk) return husk.revive(stillChanneling);
            return GedoMazoEntity.Summons.get(caster.m_284548_()).revive(statue, stillChanneling);
        }
    }

    /**
     * Husks use their own overload. A statue needs 10000 of each beast, the 100% named in the
     * failure message, except Gyuki and Kurama at 5000; any single shortfall returns false.
     */
    static boolean requirements(GedoMazoEntity statue) {
        if (statue instanceof WitherStormHuskEntity husk) return requirements(husk);
        for (var beast : GedoBijuu.values()) {
            int needed = beast == GedoBijuu.GYUKI || beast == GedoBijuu.KURAMA ? 5000 : 10000;
            if (statue.chakra(beast) < needed) return false;
        }
        return true;
    }

    /**
     * An already revived husk never qualifies; otherwise every HuskBoss must hold at least 10000.
     */
    static boolean requirements(WitherStormHuskEntity husk) {
        if (husk.isRevived()) return false;
        for (var boss : HuskBoss.values()) if (husk.chakra(boss) < 10000) return false;
        return true;
    }

    static boolean busy(GedoMazoEntity statue) { return ACTIVE.containsKey(statue.m_20148_()); }

    /**
     * A user that is not a ServerPlayer, or a failed server check, returns false with no message;
     * every later rejection tells the caster why.
     */
    static boolean begin(LivingEntity user) {
        if (!(user instanceof ServerPlayer caster) || !caster.m_20194_().m_18695_()) return false;
        var summons = GedoMazoEntity.Summons.get(caster.m_284548_());
        // Revival only proceeds while the world's summons are still in the Gedo Mazo form.
        if (summons.form() != GedoMazoEntity.Summons.Form.GEDO_MAZO) {
            return fail(caster, "The world's Ten-Tails source already belongs to its body, seal or jinchuriki.");
        }
        GedoMazoEntity statue = summons.findLoaded(caster.m_284548_());
        if (statue == null) return fail(caster, "Recall your Gedo Mazo before starting revival.");
        if (!requirements(statue)) return fail(caster, "Requires 100% of each beast from Shukaku through Chomei, plus at least 50% each of Gyuki and Kurama chakra.");
        return start(caster, statue, "Ten-Tails Revival");
    }

    static boolean beginStorm(LivingEntity user) {
        if (!(user instanceof ServerPlayer caster) || !caster.m_20194_().m_18695_()) return false;
        WitherStormHuskEntity husk = WitherStormHuskEntity.findLoaded(caster.m_284548_());
        if (husk == null || husk.isRevived()) return fail(caster, "Summon your dormant Wither Storm Husk before starting revival.");
        if (!requirements(husk)) return fail(caster, "The husk needs 100% each of Ender Dragon, Wither, Elder Guardian and Warden chakra.");
        return start(caster, husk, "Wither Storm Revival");
    }

    private static boolean start(ServerPlayer caster, GedoMazoEntity statue, String name) {
        // A statue busy with this ritual or a sealing ritual cannot take a second one.
        if (busy(statue) || GedoSealingRitual.busy(statue)) return fail(caster, "The statue is already channeling a ritual.");
        if (!statue.isControlledBy(caster)) return fail(caster, "Only the statue's current controller can begin revival.");
        Ritual ritual = new Ritual(caster, statue, caster.m_20194_().m_129921_());
        // valid covers every remaining condition, so this message names only the common causes.
        if (!ritual.valid()) return fail(caster, "Stay within 24 blocks of your statue with Rinnegan access.");
        ACTIVE.put(statue.m_20148_(), ritual);
        tell(caster, name + " started. Remain nearby for 15 seconds. Taking damage interrupts the ritual.");
        return true;
    }

    @SubscribeEvent public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // Iterates a copy so entries can be removed inside the loop.
        for (Ritual ritual : List.copyOf(ACTIVE.values())) {
            // Rituals whose caster belongs to a different server instance are left for that
            // server's tick.
            if (ritual.caster.m_20194_() != event.getServer()) continue;
            if (!ritual.valid()) {
                // The two-argument remove drops the entry only while it still maps to this ritual.
                ACTIVE.remove(ritual.statue.m_20148_(), ritual);
                tell(ritual.caster, "Revival interrupted. The statue retains its stored chakra.");
                continue;
            }
            int elapsed = event.getServer().m_129921_() - ritual.started;
            if (elapsed >= DURATION_TICKS) {
                boolean success = ritual.revive();
                ACTIVE.remove(ritual.statue.m_20148_(), ritual);
                if (success) {
                    tell(ritual.caster, ritual.statue instanceof WitherStormHuskEntity
                            ? "The Wither Storm has awakened." : "The First Form Ten-Tails has awakened.");
                } else {
                    tell(ritual.caster, "Revival could not complete here. The statue retains its stored chakra.");
                }
            } else if (elapsed % 20 == 0) {
                GedoMazoEntity statue = ritual.statue;
                ritual.caster.m_284548_().m_8767_(ParticleTypes.f_123746_,
                        statue.m_20185_(), statue.m_20186_() + 3.0, statue.m_20189_(), 24, 3.0, 2.0, 3.0, 0.03);
            }
        }
    }

    /**
     * Lowest priority runs after other handlers, so damage they cancel or reduce to zero leaves
     * the ritual running; otherwise every ritual cast by the damaged entity ends.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST) public static void damaged(LivingDamageEvent event) {
        if (event.isCanceled() || event.getAmount() <= 0 || event.getEntity().m_9236_().f_46443_) return;
        ACTIVE.values().removeIf(ritual -> {
            if (ritual.caster != event.getEntity()) return false;
            tell(ritual.caster, "Revival interrupted by damage. The statue retains its stored chakra.");
            return true;
        });
    }

    private static void tell(ServerPlayer player, String message) {
        player.m_5661_(Component.m_237113_(message), true);
    }

    private static boolean fail(ServerPlayer player, String message) {
        tell(player, message);
        return false;
    }

    /**
     * ACTIVE is static, so it is cleared when the server stops.
     */
    @SubscribeEvent public static void stop(ServerStoppingEvent event) { ACTIVE.clear(); }
}
