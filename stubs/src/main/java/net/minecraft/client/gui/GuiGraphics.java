// Stand-in for Minecraft 1.20.1: net.minecraft.client.gui.GuiGraphics, as the mod uses it. Not the real class.
// Keeps its pose stack, colour and scissor; draws nothing, but records what a frame would show: each widget (its label,
// the GUI rectangle its pose puts it in, whether it is active), each text line outside a widget (text draws return their end x)
// and the links in a line (text whose style has a click event: the text and its rectangle).
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
    private final Minecraft minecraft;
    private final PoseStack pose = new PoseStack();
    private final MultiBufferSource.BufferSource buffers;
    private final Deque<int[]> scissors = new ArrayDeque<>();
    private final float[] color = {1F, 1F, 1F, 1F};
    /** What was drawn, in order: `widget "LABEL" at X0,Y0 to X1,Y1` (the GUI pixels a click reaches, [, inactive]), `text "LINE"`
     *  and after a line its `link "TEXT" at X0,Y0 to X1,Y1`. */
    public final List<String> drawn = new ArrayList<>();
    private int inWidget;

    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource buffers) { this.minecraft = minecraft; this.buffers = buffers; }

    public PoseStack m_280168_() { return pose; }
    public MultiBufferSource.BufferSource m_280091_() { return buffers; }
    public int m_280182_() { return minecraft.guiWidth; }
    public int m_280206_() { return minecraft.guiHeight; }
    public void m_280262_() { }
    public void m_280588_(int x0, int y0, int x1, int y1) { scissors.push(new int[] {x0, y0, x1, y1}); }
    public void m_280618_() { scissors.poll(); }
    public void m_280246_(float r, float g, float b, float a) { color[0] = r; color[1] = g; color[2] = b; color[3] = a; }

    public void m_280509_(int x0, int y0, int x1, int y1, int color) { }
    public void m_280024_(int x0, int y0, int x1, int y1, int from, int to) { }
    public void m_280637_(int x, int y, int w, int h, int color) { }

    public int m_280488_(Font font, String text, int x, int y, int color) { return m_280056_(font, text, x, y, color, true); }
    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) { text(text); return text == null ? 0 : x + font.m_92895_(text) + (shadow ? 1 : 0); }
    public int m_280430_(Font font, Component text, int x, int y, int color) { return m_280614_(font, text, x, y, color, true); }
    public int m_280614_(Font font, Component text, int x, int y, int color, boolean shadow) { text(text.getString()); return x + font.m_92852_(text) + (shadow ? 1 : 0); }
    public int m_280648_(Font font, FormattedCharSequence text, int x, int y, int color) { return m_280649_(font, text, x, y, color, true); }
    /** Also records each run of the line's characters that a click acts on (its style's click event) as a link, where it is drawn:
     *  the line from x, y, each character Font.ADVANCE wide and the font's line height high. */
    public int m_280649_(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        StringBuilder line = new StringBuilder(), link = new StringBuilder();
        List<String> links = new ArrayList<>();
        int[] n = {0, 0}; // characters so far, the first of the link
        ClickEvent[] click = {null};
        text.m_13731_((index, style, codepoint) -> {
            if (!java.util.Objects.equals(style.getClickEvent(), click[0])) {
                link(links, link, x + n[1] * Font.ADVANCE, y, (n[0] - n[1]) * Font.ADVANCE, font.f_92710_);
                click[0] = style.getClickEvent();
                n[1] = n[0];
            }
            if (click[0] != null) link.appendCodePoint(codepoint);
            line.appendCodePoint(codepoint);
            n[0]++;
            return true;
        });
        link(links, link, x + n[1] * Font.ADVANCE, y, (n[0] - n[1]) * Font.ADVANCE, font.f_92710_);
        text(line.toString());
        if (inWidget == 0) drawn.addAll(links);
        return x + font.m_92724_(text) + (shadow ? 1 : 0);
    }
    private void link(List<String> links, StringBuilder text, int x, int y, int w, int h) {
        if (!text.toString().isBlank()) links.add("link \"" + text + "\" at " + rectangle(x, y, w, h));
        text.setLength(0);
    }
    public void m_280137_(Font font, String text, int x, int y, int color) { m_280488_(font, text, x - font.m_92895_(text) / 2, y, color); }
    public void m_280653_(Font font, Component text, int x, int y, int color) { m_280430_(font, text, x - font.m_92852_(text) / 2, y, color); }
    public void m_280364_(Font font, FormattedCharSequence text, int x, int y, int color) { m_280648_(font, text, x - font.m_92724_(text) / 2, y, color); }
    public void m_280554_(Font font, FormattedText text, int x, int y, int width, int color) { text(text.getString()); }

    private void text(String line) { if (inWidget == 0 && line != null && !line.isBlank()) drawn.add("text \"" + line + "\""); }

    /** A widget drawn at x, y, w, h under the current pose: records it where a click reaches it, then draws it (its own text is its label). */
    public void widget(String label, int x, int y, int w, int h, boolean active, Runnable draw) {
        if (inWidget == 0) drawn.add("widget \"" + label + "\" at " + rectangle(x, y, w, h) + (active ? "" : ", inactive"));
        inWidget++;
        try { draw.run(); } finally { inWidget--; }
    }
    /** `X0,Y0 to X1,Y1`: the GUI pixels that x, y, w, h covers under the current pose. */
    private String rectangle(int x, int y, int w, int h) {
        org.joml.Vector3f from = pose.m_85850_().m_252922_().transformPosition(new org.joml.Vector3f(x, y, 0));
        org.joml.Vector3f to = pose.m_85850_().m_252922_().transformPosition(new org.joml.Vector3f(x + w, y + h, 0));
        return pixel(Math.min(from.x, to.x)) + "," + pixel(Math.min(from.y, to.y)) + " to " + (pixel(Math.max(from.x, to.x)) - 1) + "," + (pixel(Math.max(from.y, to.y)) - 1);
    }
    /** The first whole GUI pixel at or past an edge (a click at pixel p reaches the widget when from <= p < to). */
    private static int pixel(float edge) { return (int) Math.ceil(edge - 1e-3F); }

    public void m_280218_(ResourceLocation texture, int x, int y, int u, int v, int w, int h) { }
    public void m_280163_(ResourceLocation texture, int x, int y, float u, float v, int w, int h, int texW, int texH) { }
    public void m_280411_(ResourceLocation texture, int x, int y, int w, int h, float u, float v, int uw, int vh, int texW, int texH) { }
    public void m_280480_(ItemStack stack, int x, int y) { }
    public void m_280370_(Font font, ItemStack stack, int x, int y) { }
    public void m_280557_(Font font, Component text, int x, int y) { }
    public void m_280666_(Font font, List<Component> lines, int x, int y) { }
    public void m_280245_(Font font, List<? extends FormattedCharSequence> lines, int x, int y) { }
}
