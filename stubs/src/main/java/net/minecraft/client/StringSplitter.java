// Stand-in for Minecraft 1.20.1: net.minecraft.client.StringSplitter, as the mod uses it. Not the real class.
// Splits text into lines by the font's widths.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

public class StringSplitter {
    private final Font font;
    public StringSplitter(Font font) { this.font = font; }

    public List<FormattedText> m_92414_(FormattedText text, int width, Style style) {
        List<FormattedText> out = new ArrayList<>();
        for (String line : font.wrap(text.getString(), width)) out.add(FormattedText.m_130775_(line));
        return out;
    }
}
