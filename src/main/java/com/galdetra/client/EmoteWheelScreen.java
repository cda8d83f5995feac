/*
 * Emote wheel screen with two modes, both rebuilt through the widget rebuild call. In wheel mode
 * it places eight slot buttons on a circle around a centre stop button, with a toggle for
 * customizing. In picker mode (editing ≥ 0) it lists emote choices for one slot. Outside
 * customizing, clicking a slot plays it and closes the screen; while customizing, it opens the
 * picker for that slot. Picking saves through EmoteWheel.assign and returns to the wheel.
 */
package com.galdetra.client;

import com.galdetra.TaijutsuNetwork;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class EmoteWheelScreen extends Screen {
    private boolean customizing;
    /**
     * -1 means no slot is being edited; otherwise this holds the slot index 0..7.
     */
    private int editing = -1;

    public EmoteWheelScreen() {
        super(Component.m_237115_("screen.galdetra.emotes.title"));
    }

    @Override
    protected void m_7856_() {
        int cx = f_96543_ / 2;
        int cy = f_96544_ / 2;
        if (editing >= 0) {
            // Picker for the slot being edited
            for (int i = 0; i < 2; i++) {
                int emote = i;
                m_142416_(Button.m_253074_(EmoteWheel.name(i), press -> assign(emote))
                        .m_252987_(cx - 90, cy - 45 + i * 24, 180, 20).m_253136_());
            }
            m_142416_(Button.m_253074_(Component.m_237115_("screen.galdetra.emotes.clear"),
                            press -> assign(-1))
                    .m_252987_(cx - 90, cy + 8, 180, 20).m_253136_());
            // customizing stays true, so going back lands on the editable wheel rather than the
            // play wheel.
            m_142416_(Button.m_253074_(Component.m_237115_("gui.back"), press -> {
                        editing = -1;
                        m_232761_();
                    })
                    .m_252987_(cx - 90, cy + 38, 180, 20).m_253136_());
            return;
        }

        // Eight slots laid out on a circle, starting at the top
        int radius = Math.min(85, Math.min((f_96544_ - 65) / 2, (f_96543_ - 100) / 2));
        for (int i = 0; i < 8; i++) {
            int slot = i;
            // Slot 0 sits at -90°, the top. Each slot adds 45° clockwise on screen because y grows
            // downward, so slot 2 is at the right.
            double angle = i * Math.PI / 4.0 - Math.PI / 2.0;
            int x = cx + (int) (Math.cos(angle) * radius);
            int y = cy + (int) (Math.sin(angle) * radius);
            Button button = m_142416_(Button.m_253074_(EmoteWheel.name(EmoteWheel.slot(i)),
                            press -> {
                                if (customizing) {
                                    editing = slot;
                                    m_232761_();
                                } else {
                                    EmoteWheel.play(slot);
                                    m_7379_();
                                }
                            }).m_252987_(x - 45, y - 10, 90, 20).m_253136_());
            // Empty slots are disabled unless customizing, when every slot can be clicked to edit.
            button.f_93623_ = customizing || EmoteWheel.slot(i) >= 0;
        }
        // The stop button sits centred on the wheel; it sends a request and closes the screen.
        m_142416_(Button.m_253074_(Component.m_237115_("screen.galdetra.emotes.stop"),
                        press -> {
                            TaijutsuNetwork.requestEmote(202);
                            m_7379_();
                        })
                .m_252987_(cx - 28, cy - 10, 56, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_(customizing
                        ? "gui.done" : "screen.galdetra.emotes.customize"),
                        press -> {
                            // Rebuilding refreshes the slot buttons' enabled state and the
                            // toggle's label for the new mode.
                            customizing = !customizing;
                            m_232761_();
                        })
                .m_252987_(cx - 60, f_96544_ - 25, 120, 20).m_253136_());
    }

    private void assign(int emote) {
        // editing is read here as the target slot, so it must be reset only after the save call.
        EmoteWheel.assign(editing, emote);
        editing = -1;
        m_232761_();
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        g.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 8, 0xFFFFFF);
        if (customizing) {
            // The hint line only appears while customizing, with different text for the picker and
            // the wheel.
            g.m_280653_(f_96547_, Component.m_237115_(editing >= 0
                    ? "screen.galdetra.emotes.pick" : "screen.galdetra.emotes.edit"),
                    f_96543_ / 2, 21, 0xDDCCFF);
        }
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
        // Pressing the wheel's own key again closes the screen.
        if (EmoteWheel.OPEN.m_90832_(key, scan)) {
            m_7379_();
            return true;
        }
        return super.m_7933_(key, scan, modifiers);
    }

    @Override
    public boolean m_7043_() {
        // Keeps the game running while the wheel is open.
        return false;
    }
}
