// Stand-in for Minecraft 1.20.1: net.minecraft.client.StringSplitter, as the mod uses it. Not the real class.
// Splits text into lines by the font's widths.
package net.minecraft.client;

import java.util.List;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

public class StringSplitter {
    private final Font font;
    public StringSplitter(Font font) { this.font = font; }

    /** The lines the font wraps the text to, each keeping the styles of its pieces (over the given style). */
    public List<FormattedText> m_92414_(FormattedText text, int width, Style style) { return font.split(text, width, style); }
}
