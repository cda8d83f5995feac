// Stand-in for Minecraft 1.20.1: net.minecraft.client.gui.components.EditBox, as the mod uses it. Not the real class.
// Keeps its text (capped at the maximum length), colours and responder; typing edits the text at the end.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class EditBox extends net.minecraft.client.gui.components.AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean bordered = true, editable = true;
    private int textColor = 0xE0E0E0, textColorUneditable = 0x707070;
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void m_94144_(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        if (responder != null) responder.accept(value);
    }
    public String m_94155_() { return value; }
    public void m_94199_(int length) {
        maxLength = length;
        if (value.length() > length) m_94144_(value.substring(0, length));
    }
    public void m_94182_(boolean bordered) { this.bordered = bordered; }
    public void m_94186_(boolean editable) { this.editable = editable; }
    public void m_94202_(int color) { textColor = color; }
    public void m_94205_(int color) { textColorUneditable = color; }
    public void m_94151_(Consumer<String> responder) { this.responder = responder; }
    public void m_257771_(Component hint) { this.hint = hint; }
    public void m_94164_(String text) {
        if (!editable) return;
        // Appends at the end, where Minecraft's box inserts at the cursor and replaces any
        // selection.
        m_94144_(value + text);
    }
    @Override public boolean m_5534_(char c, int modifiers) {
        if (!m_93696_() || !editable || c < ' ' || c == 127) return false;
        m_94164_(Character.toString(c));
        return true;
    }
    @Override public boolean m_7933_(int key, int scan, int modifiers) {
        // Handles only Backspace at the end; Minecraft's box also moves the cursor, selects,
        // copies and pastes.
        if (!m_93696_() || !editable || key != 259 || value.isEmpty()) return false;
        m_94144_(value.substring(0, value.length() - 1));
        return true;
    }
    @Override protected String label() { return value.isEmpty() ? (hint != null ? hint : m_6035_()).getString() : value + (m_93696_() ? "_" : ""); }
    @Override protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) { }
}
