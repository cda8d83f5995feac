// Stand-in for Minecraft 1.20.1: net.minecraft.network.chat.FormattedText, as the mod uses it. Not the real class.
// Text that can hand out its pieces each with its style (a plain text is one piece in its parent's style).
package net.minecraft.network.chat;

import java.util.List;
import java.util.function.BiConsumer;

public interface FormattedText {
    FormattedText f_130760_ = () -> "";
    String getString();
    /** Each piece of the text with its style, in order, over the parent's style (a plain text: the whole text in the parent's). */
    default void visit(BiConsumer<Style, String> out, Style parent) { out.accept(parent, getString()); }
    static FormattedText m_130775_(String text) { return () -> text; }
    /** Text in its own style, over the parent's. */
    static FormattedText m_130762_(String text, Style style) {
        return new FormattedText() {
            public String getString() { return text; }
            public void visit(BiConsumer<Style, String> out, Style parent) { out.accept(style.m_131146_(parent), text); }
        };
    }
    static FormattedText m_130768_(List<? extends FormattedText> parts) {
        return new FormattedText() {
            public String getString() { StringBuilder b = new StringBuilder(); for (FormattedText t : parts) b.append(t.getString()); return b.toString(); }
            public void visit(BiConsumer<Style, String> out, Style parent) { for (FormattedText t : parts) t.visit(out, parent); }
        };
    }
}
