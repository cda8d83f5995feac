/*
 * Draws the Susanoo status panel into a GUI at an offset, using the eye power id, Susanoo
 * availability, the unlock bitmask and the active stage. render works out the stage to preview and
 * an accent color, then paints the background, a figure preview, four stage rows and a hint.
 * preview draws flat rectangles for stages up to 2 and a textured body for stages 3 and 4, taking
 * the texture from skin and blitting it through part. A null player is handled at every use.
 */
package com.galdetra.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.galdetra.SusanooPower;
import com.galdetra.SusanooUnlocks;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Player;

final class SusanooProgressPanel {
    /**
     * Packed ARGB colors: TEXT for normal labels, MUTED for dimmed ones such as the subtitle,
     * unowned stages and hints.
     */
    private static final int TEXT = -1385537, MUTED = -4872301;
    private SusanooProgressPanel() {}

    /**
     * All coordinates below are relative to (ox, oy), because the pose is translated once here and
     * restored at the end.
     */
    static void render(GuiGraphics g, Font font, Player player, ResourceLocation eye, int ox, int oy) {
        // A null eye gives an empty id, which sends color and skin down their fallback branches.
        String power = eye == null ? "" : eye.m_135815_();
        boolean owns = player != null && SusanooPower.available(player);
        boolean seen = player != null && player.getPersistentData().m_128441_("galdetra:menu_susanoo_stages");
        // Bit n of the mask stands for stage n; with no player, 2 sets only bit 1, so only stage 1
        // counts as unlocked.
        int unlocked = player == null ? 2 : SusanooUnlocks.mask(player);
        int highest = 1;
        // Stage 1 is the floor and each higher set bit overrides it; for mask 22 (bits 1, 2 and 4)
        // highest ends as 4.
        for (int s = 2; s <= 4; s++) if ((unlocked & (1 << s)) != 0) highest = s;
        int active = player == null ? 0 : SusanooPower.activeStage(player);
        // A manifested stage wins over the highest unlocked one; without Susanoo shown is 0, which
        // preview draws as the bare stage-1 figure.
        int shown = owns ? (active > 0 ? active : highest) : 0;
        int accent = owns ? color(power) : -11186084;

        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(ox, oy, 0);
        g.m_280024_(7, 45, 203, 365, -14671058, -15394783);
        g.m_280637_(7, 45, 196, 320, -13223095);
        g.m_280509_(0, 14, 1, 362, -12238509);
        g.m_280137_(font, "SUSANOO", 105, 20, TEXT);
        g.m_280137_(font, active > 0 ? "MANIFESTED" : owns ? "HIGHEST UNLOCKED" : "UNAVAILABLE", 105, 52, MUTED);

        g.m_280024_(18, 67, 192, 217, -15263451, -15986664);
        for (int i = 0; i < 7; i++) g.m_280509_(20, 80 + i * 20, 190, 81 + i * 20, -14408138);
        g.m_280637_(18, 67, 174, 150, -11451563);
        g.m_280509_(32, 206, 179, 209, -12568761);
        preview(g, power, shown, accent);

        String[] names = {"Rib Cage", "Skeletal", "Full Body", "Perfect"};
        for (int stage = 1; stage <= 4; stage++) {
            // Rows are 20 px apart from y 224; a stage counts as owned only if the player has
            // Susanoo and its mask bit is set.
            int y = 224 + (stage - 1) * 20; boolean has = owns && (unlocked & (1 << stage)) != 0;
            g.m_280024_(20, y, 190, y + 18, active == stage ? -12306867 : -13947334, -15065817);
            if (active == stage) g.m_280637_(20, y, 170, 18, accent);
            g.m_280509_(23, y + 4, 27, y + 17, has ? accent : -10858403);
            g.m_280056_(font, names[stage - 1], 33, y + 6, has ? TEXT : MUTED, false);
            // Priority: active, then owned (FREE for stage 1, READY otherwise), then LOCKED
            // without Susanoo, then the level cost once the seen flag is in persistent data, else
            // an ellipsis. LEVEL_COSTS is indexed by stage number 1 to 4.
            String state = active == stage ? "ACTIVE" : has ? stage == 1 ? "FREE" : "READY"
                    : !owns ? "LOCKED" : seen ? SusanooUnlocks.LEVEL_COSTS[stage] + " LVL" : "...";
            // Subtracting the text width right-aligns the label at x 185.
            g.m_280056_(font, state, 185 - font.m_92895_(state), y + 6, has ? -4334944 : MUTED, false);
        }
        if (owns) {
            g.m_280137_(font, "Your XP level: " + (player == null ? 0 : player.f_36078_), 105, 314, TEXT);
            String hint = "Open the Susanoo tab to buy a stage. Levels are spent once, in stage order.";
            int y = 333;
            // Wrapped to 182 px, one line every 10 px; the other branch wraps to 176 px with 11 px
            // spacing.
            for (FormattedCharSequence line : font.m_92923_(Component.m_237113_(hint), 182)) {
                g.m_280364_(font, line, 105, y, MUTED); y += 10;
            }
        } else {
            String hint = "Activate Mangekyo or natural Rinnegan in both sockets, or equip two active Sasuke Rinnegan, to gain Susanoo.";
            int y = 310;
            for (FormattedCharSequence line : font.m_92923_(Component.m_237113_(hint), 176)) {
                g.m_280364_(font, line, 105, y, MUTED); y += 11;
            }
        }
        g.m_280168_().m_85849_();
    }

    /**
     * Exact ids are matched before prefixes, so madara_eternal_mangekyo_sharingan gets its own
     * color rather than the madara one, and an empty or unknown id takes the last default.
     */
    private static int color(String id) {
        return switch (id) {
            case "sarada_mangekyo_sharingan" -> -8388576;
            case "hikari_mangekyo_sharingan" -> -1761232;
            case "ale_mangekyo_sharingan" -> -15381203;
            case "geo_mangekyo_sharingan" -> -16777216;
            case "madara_eternal_mangekyo_sharingan" -> -11186081;
            case "eternal_mangekyo_sharingan", "sasuke_rinnegan" -> -1120022;
            case "rinnegan" -> -11301659;
            default -> id.startsWith("itachi") ? -1079494
                    : id.startsWith("madara") ? -11301659
                    : id.startsWith("izuna") ? -1456556
                    : id.startsWith("rin_") ? -1537862
                    : id.startsWith("obito") ? -12006948
                    : id.startsWith("shisui") ? -9057449
                    : id.startsWith("artificial") ? -1946796 : -5413658;
        };
    }

    /**
     * Most ids become a file suffix by stripping _mangekyo_sharingan, e.g.
     * itachi_mangekyo_sharingan gives full_susanoo_player_itachi.png. geo and an empty id use the
     * unsuffixed file, and several ids share the eternal one.
     */
    private static ResourceLocation skin(String power, boolean perfect) {
        String clan = power.equals("geo_mangekyo_sharingan") ? "sasuke"
                : power.equals("rinnegan") || power.equals("madara_eternal_mangekyo_sharingan") ? "madara"
                : power.equals("sarada_mangekyo_sharingan") || power.equals("hikari_mangekyo_sharingan")
                || power.equals("ale_mangekyo_sharingan")
                || power.equals("sasuke_rinnegan") || power.startsWith("izuna") || power.startsWith("rin_") ? "eternal"
                : power.replace("_mangekyo_sharingan", "");
        String suffix = clan.equals("sasuke") || clan.isEmpty() ? "" : "_" + clan;
        ResourceLocation base = new ResourceLocation("galdetra",
                "textures/entity/" + (perfect ? "perfect" : "full") + "_susanoo_player" + suffix + ".png");
        // These ids get a recolored variant derived from the base texture.
        if (power.equals("sarada_mangekyo_sharingan")) return SaradaSusanooTextures.skin(base);
        if (power.equals("hikari_mangekyo_sharingan")) return HikariSusanooTextures.skin(base);
        if (power.equals("ale_mangekyo_sharingan")) return AleSusanooTextures.skin(base);
        if (power.equals("geo_mangekyo_sharingan")) return GeoSusanooTextures.skin(base);
        if (power.equals("madara_eternal_mangekyo_sharingan")) return BlackSusanooTextures.black(base);
        if (power.startsWith("izuna")) return IzunaSusanooTextures.gold(base);
        if (power.startsWith("rin_")) return PinkSusanooTextures.pink(base);
        return base;
    }

    /**
     * Stages 0 to 2 are drawn as flat rectangles and return early; stage 4 adds bars behind and in
     * front of the textured body.
     */
    private static void preview(GuiGraphics g, String power, int stage, int color) {
        if (stage <= 2) {
            g.m_280509_(93, 98, 117, 122, -9871250);
            g.m_280509_(91, 125, 119, 165, -11449770);
            g.m_280509_(92, 167, 103, 200, -11449770);
            g.m_280509_(107, 167, 118, 200, -11449770);
            for (int i = 0; i < 5; i++) {
                int y = 119 + i * 12;
                g.m_280509_(67, y, 99, y + 4, color);
                g.m_280509_(111, y, 143, y + 4, color);
            }
            g.m_280509_(65, 116, 70, 174, color); g.m_280509_(140, 116, 145, 174, color);
            g.m_280509_(102, 113, 108, 180, color);
            if (stage == 2) {
                g.m_280509_(91, 78, 119, 102, color);
                g.m_280509_(53, 110, 61, 167, color); g.m_280509_(149, 110, 157, 167, color);
                g.m_280509_(49, 163, 64, 180, color); g.m_280509_(146, 163, 161, 180, color);
            }
            return;
        }
        if (stage == 4) {
            // Six bars per side, mirrored about x 105, each 6 px further out and shorter; drawn
            // first so the body overlaps them.
            for (int side : new int[]{-1, 1}) for (int i = 0; i < 6; i++) {
                int x = 105 + side * (34 + i * 6);
                g.m_280509_(x - 4, 90 + i * 5, x + 4, 153 - i * 4, color);
            }
        }
        // Only stage 4 uses the perfect texture; stage 3 uses the full one.
        ResourceLocation texture = skin(power, stage == 4);
        RenderSystem.enableBlend();
        // Each part stretches a texel region, e.g. the 8x8 at (8, 8) into a 32x32 box, a 4x scale.
        part(g, texture, 89, 79, 32, 32, 8, 8, 8, 8);
        part(g, texture, 89, 113, 32, 48, 20, 20, 8, 12);
        part(g, texture, 71, 113, 16, 48, 44, 20, 4, 12);
        part(g, texture, 123, 113, 16, 48, 36, 52, 4, 12);
        part(g, texture, 89, 163, 16, 40, 4, 20, 4, 12);
        part(g, texture, 107, 163, 16, 40, 20, 52, 4, 12);
        if (stage == 4) {
            g.m_280509_(67, 111, 86, 117, color); g.m_280509_(124, 111, 143, 117, color);
            g.m_280509_(84, 153, 89, 177, color); g.m_280509_(123, 153, 128, 177, color);
            g.m_280509_(61, 144, 64, 196, color); g.m_280509_(146, 144, 149, 196, color);
        }
    }

    /**
     * Stretches the uw by vh texel region at (u, v) of a 64x64 texture over the w by h box at (x,
     * y).
     */
    private static void part(GuiGraphics g, ResourceLocation tex, int x, int y, int w, int h, int u, int v, int uw, int vh) {
        g.m_280411_(tex, x, y, w, h, u, v, uw, vh, 64, 64);
    }
}
