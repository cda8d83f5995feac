/*
 * Shows the eight sage modes as selectable buttons and, for the chosen one, a decorative figure
 * with its bonuses, affinity and unlock requirement. Everything is laid out on a fixed 480 by 350
 * canvas: init works out a scale and offset that center it, render applies them through the pose
 * stack, and the two mouse handlers map pointer positions back into canvas units so widgets placed
 * at canvas coordinates line up. A mode button only changes chosen, which the next frame reads.
 */
package com.galdetra.client;

import com.galdetra.AbilityVisualProfile;
import com.galdetra.SageModeNetwork;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class SageModeScreen extends Screen {
    private static final int W = 480;
    private static final int H = 350;
    private static final int INK = -1780045;
    /**
     * Array order sets placement: even indexes go in the left column, odd in the right, two per
     * row. A new mode also needs cases in label, color and the requirement switch, since those
     * switch expressions must cover every constant.
     */
    private static final SageModeNetwork.Mode[] MODES = {
            SageModeNetwork.Mode.TOAD, SageModeNetwork.Mode.SNAKE, SageModeNetwork.Mode.SLUG,
            SageModeNetwork.Mode.SIX_PATHS, SageModeNetwork.Mode.ENDERMAN, SageModeNetwork.Mode.CREEPER, SageModeNetwork.Mode.WOLF, SageModeNetwork.Mode.AXOLOTL};
    private final Screen parent;
    private SageModeNetwork.Mode chosen = SageModeNetwork.Mode.TOAD;
    private float scale;
    private int left;
    private int top;

    public SageModeScreen(Screen parent) {
        super(Component.m_237113_("Senjutsu / Sage Arts"));
        this.parent = parent;
    }

    private boolean learned(SageModeNetwork.Mode mode) {
        // Reports false while no local player exists.
        return f_96541_.f_91074_ != null && SageModeNetwork.ownsPower(f_96541_.f_91074_, mode);
    }

    private String label(SageModeNetwork.Mode mode) {
        return switch (mode) {
            case TOAD -> "Toad Sage";
            case SNAKE -> "Snake Sage";
            case SLUG -> "Slug Sage";
            case SIX_PATHS -> "Six Paths Sage";
            case ENDERMAN -> "Enderman Sage";
            case CREEPER -> "Creeper Sage";
            case WOLF -> "Wolf Sage";
            case AXOLOTL -> "Axolotl Sage";
        };
    }

    private int color(SageModeNetwork.Mode mode) {
        return switch (mode) {
            case TOAD -> -2385848;
            case SNAKE -> -4416804;
            case SLUG -> -8140575;
            case SIX_PATHS -> -1585802;
            case ENDERMAN -> -2720785;
            case CREEPER -> -8337062;
            case WOLF -> -1658521;
            case AXOLOTL -> -548916;
        };
    }

    @Override protected void m_7856_() {
        // Fits the canvas with 6 pixels of margin on each side, never enlarged past 1 or shrunk
        // below 0.10, then centers it. Example: a 500 by 300 screen gives min(1.017, 0.823) =
        // 0.823, so left = (500 - 395) / 2 = 52 and top = (300 - 288) / 2 = 6.
        scale = Math.max(0.10F, Math.min(1.0F, Math.min((f_96543_ - 12.0F) / W, (f_96544_ - 12.0F) / H)));
        left = (f_96543_ - Math.round(W * scale)) / 2;
        top = (f_96544_ - Math.round(H * scale)) / 2;
        for (int i = 0; i < MODES.length; i++) {
            SageModeNetwork.Mode mode = MODES[i];
            // Columns sit at canvas x 18 and 334, rows 49 apart starting at y 50.
            m_142416_(new SageButton(18 + (i % 2 == 0 ? 0 : 316), 50 + (i / 2) * 49, 128, 44,
                    Component.m_237113_(label(mode)), b -> chosen = mode, mode));
        }
        m_142416_(new SageButton(228, 298, 144, 24, Component.m_237115_("gui.galdetra.eye_position"),
                b -> f_96541_.m_91152_(new DojutsuPositionScreen(this)), null));
        m_142416_(new SageButton(384, 298, 78, 24, Component.m_237113_("Done"), b -> m_7379_(), null));
    }

    @Override public void m_88315_(GuiGraphics g, int mx, int my, float partial) {
        m_280273_(g);
        // Mouse position in canvas units, so hover checks in super.m_88315_ match the scaled
        // widgets.
        int x = (int) ((mx - left) / scale); int y = (int) ((my - top) / scale);
        // This push is matched by the pop at the end of the method; every draw call between them
        // uses canvas coordinates.
        g.m_280168_().m_85836_(); g.m_280168_().m_252880_(left, top, 0); g.m_280168_().m_85841_(scale, scale, 1);
        g.m_280509_(0, 0, W, H, -233760488); g.m_280637_(0, 0, W, H, -7048884);
        g.m_280509_(5, 5, W - 5, 8, -11371721); g.m_280509_(5, H - 8, W - 5, H - 5, -11371721);
        g.m_280653_(f_96547_, f_96539_, W / 2, 18, INK);
        g.m_280137_(f_96547_, "PHYSICAL + SPIRITUAL + NATURE ENERGY", W / 2, 34, -5977976);

        // Animation phase from the time of day (ticks modulo 24000 plus the partial tick), 0 with
        // no level loaded. Example: tick 1000 and partial 0.5 give 1000.5 * 0.04 = 40.02.
        float world = f_96541_.f_91073_ == null ? 0.0F : (f_96541_.f_91073_.m_46467_() % 24000L + partial) * 0.04F;
        // Two sides times three strands, each a column of 41 squares 4 pixels apart from y 224
        // upward, swaying up to 9 pixels with a phase step of 1.7 per strand.
        for (int side = -1; side <= 1; side += 2) for (int strand = 0; strand < 3; strand++) for (int py = 0; py < 163; py += 4) {
            double offset = Math.sin(py * 0.06 + world + strand * 1.7) * 9.0;
            int px = W / 2 + side * (47 + strand * 12 + (int) offset); int py2 = 224 - py;
            g.m_280509_(px - 3, py2, px + 4, py2 + 7, strand == 0 ? 1885260853 : 810522927);
        }
        body(g, W / 2 - 20, 53, 40, 40); body(g, W / 2 - 22, 97, 44, 70); body(g, W / 2 - 22, 170, 20, 57); body(g, W / 2 + 2, 170, 20, 57);
        body(g, W / 2 - 44, 97, 19, 48); body(g, W / 2 + 25, 97, 19, 48); body(g, W / 2 - 44, 129, 39, 17); body(g, W / 2 + 5, 129, 39, 17); body(g, W / 2 - 12, 104, 11, 34); body(g, W / 2 + 1, 104, 11, 34);
        // The two eye bars take the chosen mode's color, so the figure changes with each
        // selection.
        int itemColor = color(chosen); g.m_280509_(W / 2 - 15, 73, W / 2 - 3, 80, itemColor); g.m_280509_(W / 2 + 3, 73, W / 2 + 15, 80, itemColor);
        g.m_280509_(W / 2 - 12, 75, W / 2 - 5, 79, -15721706); g.m_280509_(W / 2 + 5, 75, W / 2 + 12, 79, -15721706);
        disc(g, W / 2, 169, 25, -15193312); disc(g, W / 2 - 8, 173, 12, -5355202); disc(g, W / 2, 158, 12, -12228693); disc(g, W / 2 + 9, 174, 12, -9786058);
        g.m_280137_(f_96547_, "P", W / 2 - 8, 170, -7476); g.m_280137_(f_96547_, "S", W / 2, 155, -1971713); g.m_280137_(f_96547_, "N", W / 2 + 9, 171, -1703995);

        g.m_280137_(f_96547_, "SENJUTSU", W / 2, 231, -5449592);
        g.m_280509_(18, 246, W - 18, 247, -10069954);
        g.m_280137_(f_96547_, "+50% damage, movement speed, maximum health and chakra capacity", W / 2, 250, INK);
        g.m_280653_(f_96547_, Component.m_237110_("gui.galdetra.sage.affinity", schoolName(chosen.boost),
                schoolName(chosen.resistance)), W / 2, 263, color(chosen));
        String requirement = switch (chosen) {
            case TOAD -> "Learn from Gamamaru / Chakra Control / 50 XP levels";
            case SNAKE -> "Learn from White Snake Sage / Chakra Control / 50 XP levels";
            case SLUG -> "Learn from Great Sage Katsuyu / Chakra Control / 50 XP levels";
            case SIX_PATHS -> "Become the Ten-Tails host or host all nine beasts at least once";
            case ENDERMAN -> "Enderman Sage villager / Ender Chest / Chakra Control / 50 XP levels";
            case CREEPER -> "Creeper Sage villager / TNT / Chakra Control / 50 XP levels";
            case WOLF -> "Wolf Sage villager / Bone Block / Chakra Control / 50 XP levels";
            case AXOLOTL -> "Axolotl Sage villager / Sea Lantern / Chakra Control / 50 XP levels";
        };
        g.m_280137_(f_96547_, requirement, W / 2, 275, -4666952);
        g.m_280653_(f_96547_, Component.m_237115_("gui.galdetra.sage.nature_energy"), W / 2, 286, -5975151);
        g.m_280137_(f_96547_, "Bind each learned form and its techniques in the Chakra loadout", W / 2, 333, -4809872);
        // Widgets draw inside the scaled pose, so their canvas coordinates land at the right
        // screen positions.
        super.m_88315_(g, x, y, partial);
        g.m_280168_().m_85849_();
    }

    private static Component schoolName(AbilityVisualProfile.Family family) {
        // Locale.ROOT keeps the lowercased enum name independent of the user's locale, so the
        // translation key is the same on every system.
        return Component.m_237115_("gui.galdetra.sage.school." + family.name().toLowerCase(Locale.ROOT));
    }

    private static void body(GuiGraphics g, int x, int y, int w, int h) {
        g.m_280509_(x, y, x + w, y + h, -11313578); g.m_280637_(x, y, w, h, -6839922); g.m_280509_(x + 2, y + 2, x + 5, y + h - 2, -10063004);
    }
    /**
     * Fills one-pixel rows whose half-width is floor(sqrt(r*r - yy*yy)). Example: r 25 and yy 7
     * give 24, a row from x - 24 up to x + 25 exclusive.
     */
    private static void disc(GuiGraphics g, int x, int y, int r, int c) { for (int yy = -r; yy <= r; yy++) { int xx = (int) Math.sqrt(r * r - yy * yy); g.m_280509_(x - xx, y + yy, x + xx + 1, y + yy + 1, c); } }

    /**
     * mode is null for the two utility buttons, which then get a fixed key color, no accent bar
     * and no status line.
     */
    private final class SageButton extends Button {
        private final SageModeNetwork.Mode mode;
        SageButton(int x, int y, int w, int h, Component c, OnPress p, SageModeNetwork.Mode mode) { super(x, y, w, h, c, p, f_252438_); this.mode = mode; }
        @Override public void m_87963_(GuiGraphics g, int mx, int my, float partial) {
            boolean current = mode != null && chosen == mode; int key = mode == null ? -2706050 : color(mode);
            g.m_280509_(m_252754_(), m_252907_(), m_252754_() + f_93618_, m_252907_() + f_93619_, current ? -13022414 : -14537433);
            // Border takes the key color while m_198029_ is true or this is the chosen mode.
            g.m_280637_(m_252754_(), m_252907_(), f_93618_, f_93619_, m_198029_() || current ? key : -8821689);
            if (mode != null) g.m_280509_(m_252754_() + 3, m_252907_() + 4, m_252754_() + 5, m_252907_() + f_93619_ - 4, key);
            g.m_280653_(f_96547_, m_6035_(), m_252754_() + f_93618_ / 2, m_252907_() + (mode == null ? 8 : 9), f_93623_ ? INK : -8814472);
            // ACTIVE wins when the player has the mode's effect, then LEARNED when owned, else
            // LOCKED.
            if (mode != null) { boolean open = learned(mode); boolean active = f_96541_.f_91074_ != null && f_96541_.f_91074_.m_21023_(mode.effect());
                g.m_280137_(f_96547_, active ? "ACTIVE" : open ? "LEARNED" : "LOCKED", m_252754_() + f_93618_ / 2, m_252907_() + 28, active ? -3215481 : open ? -7943262 : -5597835); }
        }
    }

    /**
     * Both handlers convert to canvas units before the widgets test their bounds.
     */
    @Override public boolean m_6375_(double x, double y, int button) { return super.m_6375_((x - left) / scale, (y - top) / scale, button); }
    @Override public boolean m_6348_(double x, double y, int button) { return super.m_6348_((x - left) / scale, (y - top) / scale, button); }
    /**
     * Returns to the screen passed to the constructor; the Done button calls this too.
     */
    @Override public void m_7379_() { f_96541_.m_91152_(parent); }
    @Override public boolean m_7043_() { return false; }
}
