/*
 * Shows a panel where the player picks two parent clans for a permanent heritage, or, once the
 * server data holds a parent_one entry, a summary of the inherited releases, jutsu, bonuses and
 * eye result. Server data comes in through receive: an open screen takes it in place and rebuilds
 * its widgets, and otherwise it waits in the static pending slot until the client tick handler can
 * open the screen. All layout uses a fixed 560 by 450 space, which render and the mouse handlers
 * scale and offset to fit the window.
 */
package com.galdetra.client;

import com.galdetra.PlayerClans;
import com.galdetra.SageModeNetwork;

import java.util.LinkedHashSet;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galdetra", value = Dist.CLIENT)
public final class ClanSelectionScreen extends Screen {
    private static final int W = 560, H = 450;
    /**
     * Static so that data arriving while this screen is closed survives until clientTick shows it;
     * logout drops it so data from an ended session is not shown in the next one.
     */
    private static CompoundTag pending; private static String pendingError = "";
    private CompoundTag heritage; private String error;
    /**
     * first and second hold the clan ids picked for each parent and stay null until a button is
     * clicked; waiting counts client ticks down after a confirm.
     */
    private String first, second; private float scale; private int left, top, waiting;
    private Button confirm;
    public ClanSelectionScreen(CompoundTag heritage, String error) { super(Component.m_237113_("Choose Your Heritage")); this.heritage = heritage; this.error = error; }
    /**
     * Takes the server's heritage data. On an open screen it also ends the wait and rebuilds the
     * widgets, which swaps the clan buttons for the Done button once parent_one is present.
     */
    public static void receive(CompoundTag heritage, String error) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ instanceof ClanSelectionScreen s) { s.heritage = heritage; s.error = error; s.waiting = 0; s.m_232761_(); }
        else { pending = heritage; pendingError = error; }
    }
    @SubscribeEvent public static void clientTick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END || pending == null) return;
        Minecraft mc = Minecraft.m_91087_();
        // Opens only once a player and level exist and no other screen is shown, so the panel
        // neither appears during loading nor replaces another screen; pending stays set until
        // then.
        if (mc.f_91074_ != null && mc.f_91073_ != null && mc.f_91080_ == null) {
            CompoundTag saved = pending; pending = null;
            mc.m_91152_(new ClanSelectionScreen(saved, pendingError));
        }
    }
    @SubscribeEvent public static void logout(ClientPlayerNetworkEvent.LoggingOut e) {
        pending = null;
    }
    /**
     * The presence of parent_one picks the summary or the choosing layout, both here and in
     * render.
     */
    private boolean chosen() { return heritage.m_128441_("parent_one"); }
    /**
     * Turns an id into display text, for example "sand_style" becomes "Sand style"; expects a
     * non-empty id.
     */
    private static String label(String id) { String s = id.replace('_', ' '); return Character.toUpperCase(s.charAt(0)) + s.substring(1); }
    @Override protected void m_7856_() {
        // The scale never goes above 1 and leaves a 6 pixel margin on each side. For a 480 by 300
        // window it is min(468/560, 288/450) = 0.64, which gives left = (480 - 358) / 2 = 61 and
        // top = (300 - 288) / 2 = 6.
        scale = Math.min(1f, Math.min((f_96543_ - 12f) / W, (f_96544_ - 12f) / H));
        left = (f_96543_ - Math.round(W * scale)) / 2; top = (f_96544_ - Math.round(H * scale)) / 2;
        if (!chosen()) {
            // One row per clan, 21 units apart from y 72, with a button in each column. The left
            // column sets the first parent and the right column the second, and either click
            // clears the last error.
            int y = 72, row = 0;
            for (String id : PlayerClans.clanNames()) {
                String clan = id; int yy = y + row++ * 21;
                m_142416_(Button.m_253074_(Component.m_237113_(label(id)), b -> { first = clan; error = ""; }).m_252987_(20, yy, 250, 20).m_253136_());
                m_142416_(Button.m_253074_(Component.m_237113_(label(id)), b -> { second = clan; error = ""; }).m_252987_(290, yy, 250, 20).m_253136_());
            }
            // Confirm starts a 100 tick wait and then sends the pair.
            confirm = m_142416_(Button.m_253074_(Component.m_237113_("Confirm permanent heritage"), b -> { waiting = 100; SageModeNetwork.requestClanChoice(first, second); }).m_252987_(150, 414, 260, 22).m_253136_());
        } else m_142416_(Button.m_253074_(Component.m_237113_("Done"), b -> m_7379_()).m_252987_(210, 414, 140, 22).m_253136_());
    }
    /**
     * If the wait runs out, a retry message appears; receive sets waiting to 0, so this only fires
     * when no reply came.
     */
    @Override public void m_86600_() { if (waiting > 0 && --waiting == 0) error = "No response yet. You can try again."; }
    @Override public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        m_280273_(g); g.m_280168_().m_85836_(); g.m_280168_().m_252880_(left, top, 0); g.m_280168_().m_85841_(scale, scale, 1);
        g.m_280509_(0, 0, W, H, 0xF0141D25); g.m_280637_(0, 0, W, H, 0xFFBA9767);
        g.m_280653_(f_96547_, f_96539_, 280, 16, 0xFFECD9B4);
        if (chosen()) {
            g.m_280137_(f_96547_, label(heritage.m_128461_("parent_one")) + " + " + label(heritage.m_128461_("parent_two")), 280, 48, 0xFFECD9B4);
            g.m_280488_(f_96547_, "Inherited releases", 28, 80, 0xFFB7C7D4);
            // Type 8 reads each list as string tags, one entry per line.
            int y = 96; for (Tag tag : heritage.m_128437_("releases", 8)) { g.m_280488_(f_96547_, label(tag.m_7916_()), 38, y, 0xFFECD9B4); y += 14; }
            g.m_280488_(f_96547_, "Your five jutsu", 290, 80, 0xFFB7C7D4);
            y = 96; for (Tag tag : heritage.m_128437_("jutsu", 8)) { g.m_280488_(f_96547_, label(tag.m_7916_()), 300, y, 0xFFECD9B4); y += 16; }
            // The set drops a repeated bonus when both parents share a clan and keeps the parent
            // order; empty descriptions are skipped.
            int by = 250; LinkedHashSet<String> bonuses = new LinkedHashSet<>();
            bonuses.add(PlayerClans.bonusDescription(heritage.m_128461_("parent_one")));
            bonuses.add(PlayerClans.bonusDescription(heritage.m_128461_("parent_two")));
            for (String bonus : bonuses) if (!bonus.isEmpty()) { g.m_280137_(f_96547_, bonus, 280, by, 0xFF9FE0B0); by += 14; }
            g.m_280137_(f_96547_, PlayerClans.eyeInheritance(heritage.m_128461_("parent_one"), heritage.m_128461_("parent_two")), 280, 290, 0xFF9FE0B0);
            g.m_280137_(f_96547_, "Equip your techniques through Palladium's ability menu.", 280, 310, 0xFFB7C7D4);
        } else {
            g.m_280137_(f_96547_, "Combine two clans or choose the same clan for both parents.", 280, 34, 0xFFB7C7D4);
            g.m_280137_(f_96547_, "Parent 1: " + (first == null ? "Choose below" : label(first)), 145, 55, 0xFFECD9B4);
            g.m_280137_(f_96547_, "Parent 2: " + (second == null ? "Choose below" : label(second)), 415, 55, 0xFFECD9B4);
            LinkedHashSet<String> releases = new LinkedHashSet<>(); if (first != null) releases.addAll(PlayerClans.releases(first)); if (second != null) releases.addAll(PlayerClans.releases(second));
            String preview = String.join(", ", releases.stream().map(ClanSelectionScreen::label).toList());
            g.m_280554_(f_96547_, Component.m_237113_(preview.isEmpty() ? "Select your parents to preview possible releases." : "Possible releases: " + preview), 22, 310, 516, 0xFFECD9B4);
            g.m_280554_(f_96547_, Component.m_237113_(error.isEmpty() ? "Five random jutsu plus their required releases. Choice is permanent." : error), 22, 378, 516, error.isEmpty() ? 0xFFB7C7D4 : 0xFFFF9988);
            LinkedHashSet<String> bonuses = new LinkedHashSet<>();
            if (first != null && !PlayerClans.bonusDescription(first).isEmpty()) bonuses.add(PlayerClans.bonusDescription(first));
            if (second != null && !PlayerClans.bonusDescription(second).isEmpty()) bonuses.add(PlayerClans.bonusDescription(second));
            int by = 340; for (String bonus : bonuses) { g.m_280137_(f_96547_, bonus, 280, by, 0xFF9FE0B0); by += 14; }
            g.m_280137_(f_96547_, PlayerClans.eyeInheritance(first, second), 280, 366, 0xFF9FE0B0);
            // Set every frame because the picks, the wait and the pending_first flag can change
            // between frames; confirm exists here because receive rebuilds the widgets whenever
            // the layout could change.
            confirm.f_93623_ = first != null && second != null && waiting == 0 && !heritage.m_128441_("pending_first"); confirm.m_93666_(Component.m_237113_(waiting <= 0 && !heritage.m_128441_("pending_first") ? "Confirm permanent heritage" : "Claiming heritage..."));
        }
        // Mouse coordinates are mapped into the scaled space so hover highlights line up with the
        // drawn buttons.
        super.m_88315_(g, (int) ((mx - left) / scale), (int) ((my - top) / scale), pt); g.m_280168_().m_85849_();
    }
    /**
     * Clicks are mapped the same way, because button bounds are stored in design coordinates.
     */
    @Override public boolean m_6375_(double x, double y, int b) { return super.m_6375_((x - left) / scale, (y - top) / scale, b); }
    @Override public boolean m_6348_(double x, double y, int b) { return super.m_6348_((x - left) / scale, (y - top) / scale, b); }
    /**
     * Returning false means opening this screen does not pause a single-player game.
     */
    @Override public boolean m_7043_() { return false; }
}
