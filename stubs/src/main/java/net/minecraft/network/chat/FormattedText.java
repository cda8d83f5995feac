// Stand-in for Minecraft 1.20.1: net.minecraft.network.chat.FormattedText, as the mod uses it. Not the real class.
package net.minecraft.network.chat;

import java.util.List;

public interface FormattedText {
    FormattedText f_130760_ = () -> "";
    String getString();
    static FormattedText m_130775_(String text) { return () -> text; }
    static FormattedText m_130768_(List<? extends FormattedText> parts) {
        return () -> { StringBuilder b = new StringBuilder(); for (FormattedText t : parts) b.append(t.getString()); return b.toString(); };
    }
}
