// Stand-in for Minecraft 1.20.1: net.minecraft.client.gui.Font, as the mod uses it. Not the real class.
// No glyphs are loaded: every character advances a fixed 6 pixels, lines are 9 high. Measuring and
// wrapping work on that; drawing draws nothing.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.StringSplitter;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Matrix4f;

public class Font {
    public static final int ADVANCE = 6;
    public final int f_92710_ = 9;
    /** The mod reads the line height under this name too. */
    public final int f_92720_ = f_92710_;
    private final StringSplitter splitter = new StringSplitter(this);

    public int m_92895_(String text) { return text == null ? 0 : text.codePointCount(0, text.length()) * ADVANCE; }
    public int m_92852_(FormattedText text) { return m_92895_(text.getString()); }
    public int m_92724_(FormattedCharSequence text) {
        int[] n = {0};
        text.m_13731_((index, style, codepoint) -> { n[0]++; return true; });
        return n[0] * ADVANCE;
    }
    /** The longest prefix of text that fits in width. */
    public String m_92834_(String text, int width) {
        int chars = Math.max(0, width / ADVANCE);
        int cps = text.codePointCount(0, text.length());
        return cps <= chars ? text : text.substring(0, text.offsetByCodePoints(0, chars));
    }
    public List<FormattedCharSequence> m_92923_(FormattedText text, int width) {
        List<FormattedCharSequence> out = new ArrayList<>();
        for (String line : wrap(text.getString(), width)) out.add(FormattedCharSequence.m_13714_(line, Style.f_131099_));
        return out;
    }
    public StringSplitter m_92865_() { return splitter; }

    /** Word-wraps text to lines no wider than width (explicit newlines break too; a word longer than a line is cut). */
    public List<String> wrap(String text, int width) {
        List<String> lines = new ArrayList<>();
        int max = Math.max(1, width / ADVANCE);
        for (String para : text.split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : para.split(" ", -1)) {
                while (word.length() > max) {
                    if (line.length() > 0) { lines.add(line.toString()); line.setLength(0); }
                    lines.add(word.substring(0, max));
                    word = word.substring(max);
                }
                if (line.length() > 0 && line.length() + 1 + word.length() > max) { lines.add(line.toString()); line.setLength(0); }
                else if (line.length() > 0) line.append(' ');
                line.append(word);
            }
            lines.add(line.toString());
        }
        return lines;
    }

    public int m_271703_(String text, float x, float y, int color, boolean shadow, Matrix4f pose, MultiBufferSource buffers,
                         DisplayMode mode, int background, int light) { return (int) x + m_92895_(text); }
    public int m_272077_(FormattedText text, float x, float y, int color, boolean shadow, Matrix4f pose, MultiBufferSource buffers,
                         DisplayMode mode, int background, int light) { return (int) x + m_92852_(text); }

    public enum DisplayMode { NORMAL, SEE_THROUGH, POLYGON_OFFSET }
}
