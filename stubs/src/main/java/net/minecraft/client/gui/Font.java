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
    /** The text wrapped to width as split does, each character keeping its style (numbered from 0 in each line). */
    public List<FormattedCharSequence> m_92923_(FormattedText text, int width) {
        Styled styled = Styled.of(text, Style.f_131099_);
        List<FormattedCharSequence> out = new ArrayList<>();
        for (int[] line : lines(styled.chars, width)) out.add(sink -> {
            for (int i = line[0], n = 0; i < line[1]; n++) {
                int cp = styled.chars.codePointAt(i);
                if (!sink.m_6411_(n, styled.styles.get(i), cp)) return false;
                i += Character.charCount(cp);
            }
            return true;
        });
        return out;
    }
    public StringSplitter m_92865_() { return splitter; }

    /** The text wrapped to width (lines), each line made of the text's pieces in their styles (over the given one). */
    public List<FormattedText> split(FormattedText text, int width, Style style) {
        Styled styled = Styled.of(text, style);
        List<FormattedText> lines = new ArrayList<>();
        for (int[] line : lines(styled.chars, width)) {
            List<FormattedText> pieces = new ArrayList<>();
            for (int start = line[0], end; start < line[1]; start = end) {
                for (end = start + 1; end < line[1] && styled.styles.get(end).equals(styled.styles.get(start)); ) end++;
                pieces.add(FormattedText.m_130762_(styled.chars.substring(start, end), styled.styles.get(start)));
            }
            lines.add(FormattedText.m_130768_(pieces));
        }
        return lines;
    }

    /** A text's characters and the style of each, as its pieces give them over a style. */
    private record Styled(String chars, List<Style> styles) {
        static Styled of(FormattedText text, Style style) {
            StringBuilder chars = new StringBuilder();
            List<Style> styles = new ArrayList<>();
            text.visit((s, piece) -> { chars.append(piece); for (int i = 0; i < piece.length(); i++) styles.add(s); }, style);
            return new Styled(chars.toString(), styles);
        }
    }

    /** Where the text word-wraps to lines no wider than width (explicit newlines break too; a word longer than a line is cut):
     *  each line's start and end in it (a space where a line breaks is left out). */
    private List<int[]> lines(String text, int width) {
        List<int[]> lines = new ArrayList<>();
        int max = Math.max(1, width / ADVANCE);
        int at = 0;
        for (String para : text.split("\n", -1)) {
            int start = at, end = at; // the line so far
            for (String word : para.split(" ", -1)) {
                int from = at, to = at + word.length();
                at = to + 1;
                while (to - from > max) {
                    if (end > start) { lines.add(new int[] {start, end}); start = end; }
                    lines.add(new int[] {from, from + max});
                    from += max;
                }
                if (end > start && end - start + 1 + to - from > max) { lines.add(new int[] {start, end}); start = end; }
                if (end == start) start = from;
                end = to;
            }
            lines.add(new int[] {start, end});
        }
        return lines;
    }

    public int m_271703_(String text, float x, float y, int color, boolean shadow, Matrix4f pose, MultiBufferSource buffers,
                         DisplayMode mode, int background, int light) { return (int) x + m_92895_(text); }
    public int m_272077_(FormattedText text, float x, float y, int color, boolean shadow, Matrix4f pose, MultiBufferSource buffers,
                         DisplayMode mode, int background, int light) { return (int) x + m_92852_(text); }

    public enum DisplayMode { NORMAL, SEE_THROUGH, POLYGON_OFFSET }
}
