/*
 * Works out on each server tick whether a player is in any flight-granting state and adds or
 * removes TAG to match. tick runs at LOWEST priority in the END phase, first calling
 * DesertSuspension.tickRider and then refresh. refresh also deletes older persistent keys and,
 * when a GRANTED marker is present, rebuilds the ability flags from the saved ORIGINAL flag. It
 * then clears both markers and resyncs the player only if a flag changed.
 */
package com.galdetra;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.entity.PalladiumPlayerExtension;

@Mod.EventBusSubscriber(modid = "galdetra")
public final class SixPathsFlight {
    public static final String TAG = "galdetra_mode_flight";
    public static final String ABILITY = "mode_flight";
    private static final String GRANTED = "galdetra:six_paths_flight_granted";
    private static final String ORIGINAL = "galdetra:six_paths_original_flight";

    private SixPathsFlight() {}

    /**
     * Dead or m_5833_ players never qualify, and any other listed source is enough; Kokugan counts
     * only while NormalChakra exists and is above 0, and the Perfect Susanoo effect only when
     * Saruiwa is off and the effect's m_19564_ value is not a full style.
     */
    public static boolean active(Player player) {
        if (!player.m_6084_() || player.m_5833_()) return false;
        int mode = ChakraModeEvents.mode(player);
        return DesertSuspension.riding(player) || ChakraModeEvents.isJeanForm(mode)
                || ChakraModeEvents.isWitherForm(mode) || ChakraModeEvents.isChomeiForm(mode)
                || (SharinganPowerProvider.activePowers(player).contains(KokuganTechniques.POWER)
                && NormalChakra.get(player) != null && NormalChakra.get(player).get() > 0)
                || TruthSeekingOrbEvents.active(player) || KaguyaKarma.awakened(player)
                || CursedSealHeaven.stage(player) == 2
                || player.m_21023_(ShinobiTacticsCombat.BUTTERFLY_CHAKRA.get())
                || (player.m_21023_(GaldeTra.PERFECT_SUSANOO_EFFECT.get())
                && !PerfectSusanooEvents.saruiwaActive(player)
                && !PerfectSusanooEvents.isFullSusanooStyle(player.m_21124_(GaldeTra.PERFECT_SUSANOO_EFFECT.get()).m_19564_()));
    }

    /**
     * True only for a Palladium player whose flight handler reports a non-null flight type.
     */
    public static boolean palladiumFlying(Player player) {
        return player instanceof PalladiumPlayerExtension ex
                && ex.palladium$getFlightHandler().getFlightType().isNotNull();
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Without the phase check this would run twice per tick.
        if (event.phase != TickEvent.Phase.END) return;
        DesertSuspension.tickRider(event.player);
        refresh(event.player);
    }

    static void refresh(Player player) {
        if (player.m_9236_().f_46443_) return;
        if (active(player)) player.m_20049_(TAG); else player.m_20137_(TAG);
        CompoundTag data = player.getPersistentData();
        // Limpiar claves antiguas de vuelo.
        for (String key : new String[] {"galdetra:butterfly_original_wings", "galdetra:heaven_seal_original_wings",
                "galdetra:chakra_mode_original_wings", "galdetra:perfect_susanoo_original_wings"}) data.m_128473_(key);
        // With no GRANTED marker, a leftover ORIGINAL is removed and the abilities are left
        // untouched.
        if (!data.m_128471_(GRANTED)) {
            data.m_128473_(ORIGINAL);
            data.m_128473_(GRANTED);
            return;
        }
        Abilities abilities = player.m_150110_();
        boolean mayfly = abilities.f_35936_;
        boolean flying = abilities.f_35935_;
        // For example, a player with m_7500_ and m_5833_ both false and no saved ORIGINAL loses
        // f_35936_, and the next line also clears f_35935_.
        abilities.f_35936_ = player.m_7500_() || player.m_5833_()
                || data.m_128471_(ORIGINAL); // concesión original del jugador
        if (!abilities.f_35936_) abilities.f_35935_ = false;
        data.m_128473_(GRANTED);
        data.m_128473_(ORIGINAL);
        // Sends m_6885_ only when either flag actually changed.
        if (mayfly != abilities.f_35936_ || flying != abilities.f_35935_) player.m_6885_();
    }
}
