/*
 * Maps a player's chakra mode, as reduced by ChakraModeEvents.baseMode, to a jinchuriki power id,
 * the power a beast bomb uses, a yes/no on using a named power, Rasengan unlock checks and a draw
 * colour. Modes 3 to 10 index BijuuJutsu in declaration order. bombPower defers to activePower
 * unless the demon state is active. canUsePower lets the ten-tails power cover the nine-tails
 * power and every BijuuJutsu power.
 */
package com.galdetra;

import java.util.Arrays;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.threetag.palladium.power.PowerManager;

/** Mode and power lookups for beast Rasengan abilities. */
public final class BeastRasenganAccess {
    public static final String TEN_TAILS = "ten_tails_jinchuriki";

    private BeastRasenganAccess() {
    }

    /** @return active power path, or null when cooling down or the mode has no beast. */
    public static String activePower(Player p) {
        if (ChakraModeEvents.beastCoolingDown(p)) {
            return null;
        }

        var m = ChakraModeEvents.baseMode(ChakraModeEvents.mode(p));
        if (m == 0 || m == 1) {
            return "nine_tails_jinchuriki";
        }
        if (m == 2) {
            return "ender_dragon_jinchuriki";
        }
        if (m == 19) {
            return TEN_TAILS;
        }

        // Mode 3 gives one_tails_jinchuriki and mode 10 gives eight_tails_jinchuriki, BijuuJutsu
        // at index mode minus 3; any other mode not handled above yields null.
        return m >= 3 && m <= 10 ? BijuuJutsu.values()[m - 3].power : null;
    }

    public static boolean isBomb(String ability) {
        return ability.equals("tailed_beast_bomb") || ability.equals("super_mini_beast_ball");
    }

    /** @return power path used for a beast bomb, or null when cooling down or no beast is hosted. */
    public static String bombPower(Player p) {
        if (!ChakraModeEvents.demonActive(p)) {
            return activePower(p);
        }
        if (ChakraModeEvents.beastCoolingDown(p) || ChakraModeEvents.activeHostedTails(p) == 0) {
            return null;
        }
        // One branch picks GedoBijuu by index from the hosted tails count (1 gives the first
        // value); the other asks JinchurikiPowerProvider for the host and yields null when there
        // is none.
        if (p.m_9236_().f_46443_) {
            return GedoBijuu.values()[ChakraModeEvents.activeHostedTails(p) - 1].power.m_135815_();
        }
        var host = JinchurikiPowerProvider.tailedBeastHost(p);
        return host == null ? null : host.power.m_135815_();
    }

    public static boolean canUsePower(Player p, String power) {
        String active = activePower(p);
        // && binds tighter than ||, so the ten-tails allowance is checked only when the exact
        // match fails.
        return power.equals(active) || TEN_TAILS.equals(active) && (power.equals("nine_tails_jinchuriki")
                || Arrays.stream(BijuuJutsu.values()).anyMatch(t -> t.power.equals(power)));
    }

    public static boolean baseUnlocked(Player p, String id) {
        return PowerManager.getPowerHandler(p)
                .map(h -> h.getPowerHolders().get(new ResourceLocation("galdetra", "chakra")))
                .map(h -> h.getAbilities().get(id)).map(a -> a.isUnlocked()).orElse(false);
    }

    public static boolean prerequisites(Player p, String id) {
        // Ids containing rasenshuriken need the base rasenshuriken ability, all others need
        // rasengan; beast_ball_rasenshuriken also needs yin_yang_release.
        return baseUnlocked(p, id.contains("rasenshuriken") ? "rasenshuriken" : "rasengan")
                && (!id.equals("beast_ball_rasenshuriken") || baseUnlocked(p, "yin_yang_release"));
    }

    public static int color(Player p) {
        var m = ChakraModeEvents.baseMode(ChakraModeEvents.mode(p));
        int t = ChakraModeEvents.demonTails(m);
        // Demon tails 1 to 8 override the mode colour with BijuuJutsu at index tails minus 1;
        // otherwise mode 2 gives 0xA65DE8 and modes outside 3 to 10 give 0xFFB52E.
        if (t > 0 && t < 9) {
            return BijuuJutsu.values()[t - 1].color;
        }

        return m >= 3 && m <= 10 ? BijuuJutsu.values()[m - 3].color : m == 2 ? 0xA65DE8 : 0xFFB52E;
    }
}
