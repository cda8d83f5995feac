/*
 * Shows a fixed 480×338 panel for the eight gates, scaled down to fit the window. It has eight
 * gate buttons around a central diagram, plus unlock, select and done buttons. Each frame,
 * rendering reads the unlocked count and the active and selected gates from EightGates for the
 * local player, then enables or relabels the unlock and select buttons. Those buttons send the
 * chosen gate number through SageModeNetwork, and receive passes incoming progress to EightGates.
 * All drawing and widget positions use panel units, so mouse coordinates are converted into that
 * space for rendering and clicks.
 */
package com.galdetra.client;

import com.galdetra.EightGates;
import com.galdetra.SageModeNetwork;
import com.galdetra.TransformationStats;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

public final class EightGatesScreen extends Screen {
    /**
     * Panel size in unscaled panel units; every drawing call and widget position in this class
     * uses this coordinate space.
     */
    private static final int W = 480;
    private static final int H = 338;
    private static final int INK = 0xFFE4D6B3;
    /**
     * Marker position on the diagram for each gate; index i belongs to gate i + 1.
     */
    private static final int[][] POINTS = {
            {249, 65}, {231, 65}, {240, 113}, {240, 125}, {240, 137}, {240, 149}, {240, 161}, {255, 113}
    };
    private static final String[] NAMES = {
            "Opening", "Healing", "Life", "Pain",
            "Limit", "View", "Wonder", "Death"
    };
    private final Screen parent;
    /**
     * Gate number 1..8 shown in the detail area; it starts at gate 1 and also indexes NAMES as
     * chosen - 1.
     */
    private int chosen = 1;
    /**
     * Set in init and never above 1, so the panel shrinks but never grows.
     */
    private float scale;
    private int left;
    private int top;
    private Button purchase;
    private Button select;

    public EightGatesScreen(Screen parent) {
        super(Component.m_237113_("The Eight Inner Gates"));
        this.parent = parent;
    }

    /**
     * Does nothing when there is no local player.
     */
    public static void receive(int unlocked, int selected) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player != null) {
            EightGates.receiveProgress(player, unlocked, selected);
        }
    }

    @Override
    protected void m_7856_() {
        // Fit the fixed-size panel into the window, shrinking it if necessary
        scale = Math.min(1f, Math.min((f_96543_ - 12f) / W, (f_96544_ - 12f) / H));
        // For example, a 400×300 window gives scale = min(388/480, 288/338) ≈ 0.808, so the panel
        // is about 388×273 and left = 6, top = 13.
        left = (f_96543_ - Math.round(W * scale)) / 2;
        top = (f_96544_ - Math.round(H * scale)) / 2;
        // Indices 0, 1, 6 and 7 go in the right column, the rest in the left, with y = 62 + row *
        // 40. For example, i = 4 (gate 5) is left, row 2, y = 142. The same mapping is repeated in
        // render for the leader lines, so both must change together.
        for (int i = 0; i < 8; i++) {
            final int gate = i + 1;
            boolean right = i == 0 || i == 1 || i == 7 || i == 6;
            int row = switch (i) { case 0, 2 -> 0; case 1, 3 -> 1; case 4, 7 -> 2; default -> 3; };
            // Clicking a gate button only changes chosen; it sends nothing.
            m_142416_(new SealButton(right ? 330 : 18, 62 + row * 40, 132, 28,
                    Component.m_237113_(gate + "  " + NAMES[i]), button -> chosen = gate, gate));
        }
        // The label and enabled state set here are overwritten every frame in render.
        purchase = m_142416_(new SealButton(18, 282, 188, 23,
                Component.m_237113_("Unlock / 10 XP levels"), button -> SageModeNetwork.requestGatePurchase(chosen), 0));
        select = m_142416_(new SealButton(216, 282, 148, 23,
                Component.m_237113_("Select gate"), button -> SageModeNetwork.requestGateSelection(chosen), 0));
        m_142416_(new SealButton(374, 282, 88, 23,
                Component.m_237113_("Done"), button -> m_7379_(), 0));
    }

    /**
     * Returns 0 when there is no player, so every gate shows as locked.
     */
    private int learned() {
        return f_96541_.f_91074_ == null ? 0 : EightGates.unlocked(f_96541_.f_91074_);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        // Mouse position in panel units, passed on to super so hover checks match the scaled
        // widgets.
        int x = (int) ((mouseX - left) / scale);
        int y = (int) ((mouseY - top) / scale);
        LocalPlayer player = f_96541_.f_91074_;
        int learned = learned();
        // Once the active gate is 8, both the unlock and select buttons stay disabled.
        boolean committed = player != null && EightGates.active(player) == 8;
        // Unlocking is only allowed for the next gate in order, and only when the ability flag is
        // set or the level field is at least 10. With learned = 3: gate 4 can be unlocked, gate 2
        // can only be selected, and gate 6 gets the label "Unlock previous gate first".
        purchase.f_93623_ = player != null && !committed && chosen == learned + 1
                && (player.m_150110_().f_35937_ || player.f_36078_ >= 10);
        select.f_93623_ = player != null && !committed && chosen <= learned;
        purchase.m_93666_(Component.m_237113_(chosen <= learned ? "Already learned"
                : chosen == learned + 1 ? "Unlock / 10 XP levels" : "Unlock previous gate first"));
        // Translate then scale, so every later draw call and the widgets rendered by super use
        // panel units; the pop below restores the pose.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(left, top, 0.0f);
        g.m_280168_().m_85841_(scale, scale, 1.0f);
        g.m_280509_(0, 0, W, H, 0xF2111918);
        g.m_280637_(0, 0, W, H, 0xFF94714C);
        g.m_280509_(5, 5, 475, 8, 0xFF823D32);
        g.m_280509_(5, 330, 475, 333, 0xFF823D32);
        g.m_280653_(f_96547_, f_96539_, 240, 18, INK);
        g.m_280137_(f_96547_, "TAIJUTSU / " + learned + " OF 8 GATES LEARNED", 240, 34, 0xFFB69B70);
        // Blocks of the central diagram that the gate markers sit on.
        body(g, 220, 50, 40, 40);
        body(g, 220, 93, 40, 72);
        body(g, 164, 93, 53, 20); body(g, 263, 93, 53, 20);
        body(g, 220, 168, 18, 58); body(g, 242, 168, 18, 58);
        g.m_280509_(238, 91, 242, 193, 0xFF647A6A);
        g.m_280509_(173, 101, 307, 104, 0xFF647A6A);
        for (int i = 0; i < 8; i++) {
            int px = POINTS[i][0];
            int py = POINTS[i][1];
            boolean right = i == 0 || i == 1 || i == 7 || i == 6;
            int row = switch (i) { case 0, 2 -> 0; case 1, 3 -> 1; case 4, 7 -> 2; default -> 3; };
            int end = right ? 329 : 150;
            int ey = 76 + row * 40;
            // The chosen highlight wins over learned green, which wins over locked grey; i <
            // learned means gate i + 1 is learned.
            int color = i + 1 == chosen ? 0xFFFFD282 : i < learned ? 0xFF78B997 : 0xFF64716A;
            // Each leader line runs diagonally from the marker to x = 320 or 160 at its button's
            // vertical centre (62 + row * 40 + 14), then straight across to the column edge.
            line(g, px, py, right ? 320 : 160, ey, color);
            line(g, right ? 320 : 160, ey, end, ey, color);
            g.m_280509_(px - 5, py - 5, px + 6, py + 6, 0xFF1A2321);
            g.m_280637_(px - 5, py - 5, 11, 11, color);
            g.m_280137_(f_96547_, "" + (i + 1), px, py - 3, color);
        }
        g.m_280509_(18, 234, 462, 235, 0xFF66583E);
        // Each gate adds 25%, so gate 3 shows +75%.
        g.m_280137_(f_96547_, "Gate " + chosen + " / " + NAMES[chosen - 1]
                + "   +" + (chosen * 25) + "% damage, speed, max HP and chakra", 240, 242, INK);
        // Gates 4 to 7 drain chosen - 3 HP per second, so gate 5 drains 2. Gates 1 and 3 fall
        // through to no drain.
        String detail = chosen == 8 ? "Cannot close. No healing. Drains 5 HP/sec until death."
                : chosen >= 4 ? "Drains " + (chosen - 3) + " HP/sec while open."
                : chosen == 2 ? "Restores 2% maximum health per second (minimum 1 HP)."
                : "No health drain.";
        g.m_280137_(f_96547_, detail, 240, 257, chosen == 8 ? 0xFFFF8070 : 0xFFB8C9B8);
        // The bonus is passed as a fraction: gate 4 gives 1.0.
        g.m_280137_(f_96547_, "+" + TransformationStats.meleeBonus(chosen * 0.25)
                + " melee attack before armor", 240, 270, INK);
        // A selected value of 0 means no gate; otherwise it indexes NAMES from 1.
        String status = player == null ? ""
                : "Selected: " + (EightGates.selected(player) == 0 ? "None"
                : NAMES[EightGates.selected(player) - 1])
                + " / Press " + ToadSageModeKeyHandler.GATES.m_90863_().getString()
                + " to open or close";
        g.m_280137_(f_96547_, status, 240, 315, 0xFFB69B70);
        // Widgets get panel-space mouse coordinates, matching the translated and scaled pose.
        super.m_88315_(g, x, y, partialTick);
        g.m_280168_().m_85849_();
    }

    private static void body(GuiGraphics g, int x, int y, int w, int h) {
        g.m_280509_(x, y, x + w, y + h, 0xFF35433D);
        g.m_280637_(x, y, w, h, 0xFF8B9888);
        g.m_280509_(x + 2, y + 2, x + 5, y + h - 2, 0xFF46584B);
    }

    /**
     * Plots one pixel per step along the longer axis and interpolates the other with integer
     * division. The Math.max guard stops a division by zero when the endpoints coincide, which
     * draws a single pixel.
     */
    private static void line(GuiGraphics g, int x, int y, int ex, int ey, int color) {
        int steps = Math.max(Math.abs(ex - x), Math.abs(ey - y));
        for (int i = 0; i <= steps; i++) {
            int px = x + (ex - x) * i / Math.max(1, steps);
            int py = y + (ey - y) * i / Math.max(1, steps);
            g.m_280509_(px, py, px + 1, py + 1, color);
        }
    }

    /** Panel button; a gate of 0 marks a plain action button without a gate status line. */
    private final class SealButton extends Button {
        private final int gate;
        SealButton(int x, int y, int w, int h, Component text, Button.OnPress action, int gate) {
            super(x, y, w, h, text, action, f_252438_);
            this.gate = gate;
        }

        @Override
        public void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            // Only gate buttons can show the selected fill; action buttons use gate 0 and never
            // match chosen.
            boolean selected = gate > 0 && chosen == gate;
            g.m_280509_(m_252754_(), m_252907_(), m_252754_() + f_93618_, m_252907_() + f_93619_,
                    selected ? 0xFF58422D : 0xFF222D27);
            // A hover border takes priority over the selected border.
            g.m_280637_(m_252754_(), m_252907_(), f_93618_, f_93619_,
                    m_198029_() ? 0xFFFFD282 : selected ? 0xFFD6B57E : 0xFF796447);
            // Label text is dimmed while the button is inactive, which is how the unlock and
            // select buttons show they are disabled.
            g.m_280653_(f_96547_, m_6035_(), m_252754_() + f_93618_ / 2, m_252907_() + 5,
                    f_93623_ ? INK : 0xFF798078);
            if (gate > 0) {
                // Same three-way rule as the unlock label: learned, next in order, or locked.
                g.m_280137_(f_96547_, gate <= learned() ? "LEARNED"
                                : gate == learned() + 1 ? "10 XP LEVELS" : "LOCKED",
                        m_252754_() + f_93618_ / 2, m_252907_() + 17,
                        gate <= learned() ? 0xFF86CBA2 : 0xFFAA9575);
            }
        }
    }

    // Mouse input is mapped into the scaled panel's coordinate space
    @Override
    public boolean m_6375_(double x, double y, int button) {
        // Without this conversion, clicks would be tested against the unscaled widget positions
        // and miss the drawn buttons.
        return super.m_6375_((x - left) / scale, (y - top) / scale, button);
    }

    @Override
    public boolean m_6348_(double x, double y, int button) {
        // Releases use the same conversion, so a press and its release land on the same widget.
        return super.m_6348_((x - left) / scale, (y - top) / scale, button);
    }

    @Override
    public void m_7379_() {
        // Closing returns to the screen that opened this one instead of leaving every screen.
        f_96541_.m_91152_(parent);
    }

    @Override
    public boolean m_7043_() {
        // Keeps the game running while this screen is open.
        return false;
    }
}
