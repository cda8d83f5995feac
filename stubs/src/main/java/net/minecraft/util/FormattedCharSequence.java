// Stand-in for Minecraft 1.20.1: net.minecraft.util.FormattedCharSequence, as the mod uses it. Not the real class.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

public interface FormattedCharSequence {
    /** Feeds each code point with its position and style to the sink; stops when the sink returns false. */
    boolean m_13731_(FormattedCharSink sink);
    static FormattedCharSequence m_13714_(String text, Style style) {
        return sink -> { for (int i = 0, n = 0; i < text.length(); n++) { int cp = text.codePointAt(i); if (!sink.m_6411_(n, style, cp)) return false; i += Character.charCount(cp); } return true; };
    }
}
