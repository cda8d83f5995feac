/*
 * Lets a player choose a Susanoo color, an eye color and a manifested weapon for both eye halves
 * or for one half, then sends the choice to the server. All state lives in the target, style, eyes
 * and weapon fields. Every click edits those fields and calls rebuild, which clears and recreates
 * all widgets so selection marks and labels stay current. The panel is laid out in fixed 420 by
 * 326 coordinates and drawn scaled and centered. Render and the mouse handlers map screen
 * coordinates into that panel space.
 */
package com.galdetra.client;

import com.galdetra.DojutsuSockets;
import com.galdetra.RandomMangekyo;
import com.galdetra.SharinganNetwork;
import com.galdetra.SusanooPalette;

import java.util.List;
import java.util.stream.Stream;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public final class SusanooCustomizationScreen extends Screen {
    private static final int W = 420, H = 326;
    private static final String[] COLORS = {"Purple","Orange","Blue","Cyan","Green","Red","White","Gold","Pink","Gray","Black","Dark green","Crimson","Maroon"};
    /**
     * Eye choices start with -1, the Default swatch, and 0, shown as a black swatch labelled
     * #000000, followed by the RandomMangekyo palette; eyes stores the chosen value itself.
     */
    private static final List<Integer> EYES = Stream.concat(Stream.of(-1, 0), RandomMangekyo.EYE_COLORS.stream()).toList();
    /**
     * Entry 0 is the empty name, shown as Original weapon; the weapon field is an index into this
     * list.
     */
    private static final List<String> WEAPONS = Stream.concat(Stream.of(""), SusanooPalette.CUSTOM_WEAPONS.stream()).toList();
    private final Screen parent;
    /**
     * target is -1 for both halves, 0 for left and 1 for right; style and eyes use -1 for the
     * default.
     */
    private int target = -1, style = -1, eyes = -1, weapon = 0, left, top;
    private float scale; private boolean loaded;

    public SusanooCustomizationScreen(Screen parent) { super(Component.m_237113_("Susanoo Customization")); this.parent = parent; }
    @Override public boolean m_7043_() { return false; }

    @Override protected void m_7856_() {
        // Values are read from the eye only on the first init, so a repeated init rebuilds the
        // widgets without discarding unsaved edits.
        if (!loaded) { load(); loaded = true; }
        rebuild();
    }

    private void load() {
        // With both halves targeted, the starting values come from the eye in slot 0.
        ItemStack eye = DojutsuSockets.stack(f_96541_.f_91074_, target < 0 ? 0 : target);
        style = SusanooPalette.customStyle(eye);
        eyes = SusanooPalette.customEyeColor(eye);
        // A weapon name that is not in the list gives indexOf -1, which is clamped to 0, the
        // original weapon.
        weapon = Math.max(0, WEAPONS.indexOf(SusanooPalette.customWeapon(eye)));
    }

    private Button button(int x, int y, int width, String label, Button.OnPress press) {
        return m_142416_(Button.m_253074_(Component.m_237113_(label), press).m_252987_(x, y, width, 20).m_253136_());
    }

    private void rebuild() {
        m_169413_();
        // The panel fits the window with an 8 px margin on each side and is kept between 0.1 and
        // 1. For example, a 350x300 window gives min(334/420, 284/326), about 0.795.
        scale = Math.max(0.1F, Math.min(1, Math.min((f_96543_ - 16F) / W, (f_96544_ - 16F) / H)));
        left = (f_96543_ - Math.round(W * scale)) / 2;
        top = (f_96544_ - Math.round(H * scale)) / 2;
        for (int i = 0; i < 3; i++) {
            int side = i - 1;
            // side takes the values -1, 0 and 1 for the three buttons, and the current target gets
            // a leading "> ".
            var button = button(20 + i * 128, 34, 124, (target == side ? "> " : "") + (side < 0 ? "Both halves" : side == 0 ? "Left half" : "Right half"),
                    ignored -> { target = side; load(); rebuild(); });
            // A target button can only be clicked when canCustomize allows that side, or allows
            // both sides for Both halves.
            button.f_93623_ = side < 0
                    ? SusanooPalette.canCustomize(f_96541_.f_91074_, 0) && SusanooPalette.canCustomize(f_96541_.f_91074_, 1)
                    : SusanooPalette.canCustomize(f_96541_.f_91074_, side);
        }
        // Index 0 is the Default swatch; later indexes map to CUSTOM_STYLES, with labels taken
        // from COLORS at the same position. Swatches wrap every 8, so i = 9 lands at x 68, y 109.
        for (int i = 0; i <= SusanooPalette.CUSTOM_STYLES.size(); i++) {
            int value = i == 0 ? -1 : SusanooPalette.CUSTOM_STYLES.get(i - 1);
            m_142416_(new Swatch(20 + i % 8 * 48, 85 + i / 8 * 24, value < 0 ? 0x333C4D : SusanooPalette.color(value), style == value,
                    i == 0 ? "Default" : COLORS[i - 1], ignored -> { style = value; rebuild(); }));
        }
        for (int i = 0; i < EYES.size(); i++) {
            int value = EYES.get(i);
            m_142416_(new Swatch(20 + i % 8 * 48, 157 + i / 8 * 24, value < 0 ? 0x333C4D : value, eyes == value,
                    value < 0 ? "Default" : "#%06X".formatted(value), ignored -> { eyes = value; rebuild(); }));
        }
        // floorMod keeps the backward step in range: from 0 with five weapons it goes to 4.
        button(20, 229, 30, "<", ignored -> { weapon = Math.floorMod(weapon - 1, WEAPONS.size()); rebuild(); });
        // Clicking the label button also steps forward, like the > button.
        button(54, 229, 312, weaponLabel(), ignored -> { weapon = (weapon + 1) % WEAPONS.size(); rebuild(); });
        button(370, 229, 30, ">", ignored -> { weapon = (weapon + 1) % WEAPONS.size(); rebuild(); });
        // Reset only changes the local fields; nothing is sent until Apply.
        button(20, 286, 120, "Reset", ignored -> { style = -1; eyes = -1; weapon = 0; rebuild(); });
        button(148, 286, 120, "Cancel", ignored -> m_7379_());
        var apply = button(276, 286, 124, "Apply", ignored -> {
            // The weapon is sent as its name, which is empty for the original weapon.
            SharinganNetwork.requestSusanooCustomization(target, style, eyes, WEAPONS.get(weapon));
            m_7379_();
        });
        // Apply follows the same enable rule as the target buttons.
        apply.f_93623_ = target < 0
                ? SusanooPalette.canCustomize(f_96541_.f_91074_, 0) && SusanooPalette.canCustomize(f_96541_.f_91074_, 1)
                : SusanooPalette.canCustomize(f_96541_.f_91074_, target);
    }

    private String weaponLabel() {
        if (weapon == 0) return "Original weapon";
        // The label is the description of the galdetra item with that name. Labels wider than 290
        // px are cut to 278 px and given an ellipsis so they fit the 312 px button.
        String label = ForgeRegistries.ITEMS.getValue(new ResourceLocation("galdetra", WEAPONS.get(weapon))).m_41466_().getString();
        return f_96547_.m_92895_(label) > 290 ? f_96547_.m_92834_(label, 278) + "..." : label;
    }

    @Override public void m_88315_(GuiGraphics g, int mx, int my, float partial) {
        m_280273_(g);
        // The background is drawn before the transform so it covers the whole window. Mouse
        // coordinates are converted to panel space so the widgets' hover checks match the scaled
        // layout, and the pushed pose is popped after super draws the widgets.
        mx = (int) ((mx - left) / scale); my = (int) ((my - top) / scale);
        g.m_280168_().m_85836_(); g.m_280168_().m_252880_(left, top, 0.0F); g.m_280168_().m_85841_(scale, scale, 1.0F);
        g.m_280024_(0, 0, W, H, 0xFF242030, 0xFF10141D);
        g.m_280637_(0, 0, W, H, 0xFFB199D9);
        g.m_280653_(f_96547_, f_96539_, 210, 14, 0xFFF4E9D8);
        g.m_280488_(f_96547_, "Susanoo color", 20, 69, 0xFFE6D5F4);
        g.m_280488_(f_96547_, "Susanoo eye color", 20, 141, 0xFFE6D5F4);
        g.m_280488_(f_96547_, "Manifested weapon", 20, 212, 0xFFE6D5F4);
        g.m_280137_(f_96547_, "Saved on the equipped eyes. Applies to active forms.", 210, 266, 0xFFB5B7C4);
        super.m_88315_(g, mx, my, partial); g.m_280168_().m_85849_();
    }

    /**
     * A button that paints its own face: a solid fill in its color, a border that is white when
     * selected and gold when hovered, and an optional marker.
     */
    private final class Swatch extends Button {
        final int color; final boolean selected;
        Swatch(int x, int y, int color, boolean selected, String label, OnPress press) {
            super(m_253074_(Component.m_237113_(label), press).m_252987_(x, y, 44, 20));
            this.color = color; this.selected = selected; m_257544_(Tooltip.m_257550_(Component.m_237113_(label)));
        }
        @Override protected void m_87963_(GuiGraphics g, int mx, int my, float partial) {
            g.m_280509_(m_252754_(), m_252907_(), m_252754_() + f_93618_, m_252907_() + f_93619_, 0xFF000000 | color);
            g.m_280637_(m_252754_(), m_252907_(), f_93618_, f_93619_, selected ? 0xFFFFFFFF : m_198029_() ? 0xFFE4BD70 : 0xFF5D6071);
            // Default swatches are recognised by their label and show Auto; a selected colored
            // swatch shows *, drawn dark on a white swatch so it stays visible.
            if (m_6035_().getString().equals("Default")) g.m_280137_(f_96547_, "Auto", m_252754_() + f_93618_ / 2, m_252907_() + 6, 0xFFFFFFFF);
            if (selected && !m_6035_().getString().equals("Default"))
                g.m_280137_(f_96547_, "*", m_252754_() + f_93618_ / 2, m_252907_() + 5, color == 0xFFFFFF ? 0xFF111111 : 0xFFFFFFFF);
        }
    }

    /**
     * Clicks, releases and moves are converted the same way as in render, so widget hit tests use
     * panel coordinates.
     */
    @Override public boolean m_6375_(double mouseX, double mouseY, int button) {
        return super.m_6375_((mouseX - left) / scale, (mouseY - top) / scale, button);
    }
    @Override public boolean m_6348_(double mouseX, double mouseY, int button) {
        return super.m_6348_((mouseX - left) / scale, (mouseY - top) / scale, button);
    }
    @Override public void m_94757_(double mouseX, double mouseY) {
        super.m_94757_((mouseX - left) / scale, (mouseY - top) / scale);
    }

    /**
     * Closing returns to the screen that opened this one; Cancel and Apply both close this way.
     */
    @Override public void m_7379_() { f_96541_.m_91152_(parent); }
}
