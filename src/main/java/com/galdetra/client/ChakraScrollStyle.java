/*
 * Static helpers that paint a paper-scroll look out of filled and gradient rectangles in fixed
 * ARGB colours. window draws a 252 by 196 frame with the selected tab's title and, when there are
 * several tabs, draws each of them through tab. paper fills any given inner area.
 */
package com.galdetra.client;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.threetag.palladium.client.screen.power.PowerTab;
import net.threetag.palladium.client.screen.power.PowerTabType;

/** Paper scroll drawing for the power screen window and its tabs. */
public final class ChakraScrollStyle {
  /**
   * Opaque ARGB colours shared by every shape; the inline colours with low alpha bytes act as
   * faint tints.
   */
  private static final int INK = 0xFF231E22;
  private static final int EDGE = 0xFF806044;
  private static final int PAPER = 0xFFDAC296;
  private static final int RED = 0xFF953E35;

  private ChakraScrollStyle() {}

  public static void paper(GuiGraphics g, int x, int y, int w, int h) {
    g.m_280509_(x, y, x + w, y + h, PAPER);
    // Two faint streaks near the top-left corner suggest paper grain, and Math.min keeps them
    // within 10 and 15 pixels of x.
    g.m_280509_(x + 2, y + 3, x + Math.min(w, 10), y + 4, 0x14806044);
    g.m_280509_(x + 7, y + 11, x + Math.min(w, 15), y + 12, 0x16FFF0CE);
  }

  public static void tab(GuiGraphics g, PowerTab tab, int x, int y, boolean selected) {
    var type = tab.getType();
    x += type.getX(tab.getIndex());
    y += type.getY(tab.getIndex());
    // Side tabs are 32 wide and 28 tall; top and bottom tabs are 28 wide and 32 tall.
    int w = type == PowerTabType.LEFT || type == PowerTabType.RIGHT ? 32 : 28;
    int h = w == 32 ? 28 : 32;
    g.m_280509_(x + 3, y + 4, x + w - 3, y + h - 4, INK);
    g.m_280509_(x + 4, y + 4, x + w - 4, y + h - 4, EDGE);
    g.m_280024_(x + 5, y + 5, x + w - 5, y + h - 5, selected ? 0xFFF2DFB5 : 0xFFCEB58B, PAPER);
    // Draws two rolled ends, each 4 pixels tall, one at the top and one at the bottom, each with a
    // red tie 4 pixels in from either side.
    for (int rollY : new int[]{y + 1, y + h - 5}) {
      g.m_280509_(x + 1, rollY, x + w - 1, rollY + 4, INK);
      g.m_280509_(x + 2, rollY + 1, x + w - 2, rollY + 3, EDGE);
      g.m_280509_(x + 3, rollY + 1, x + w - 3, rollY + 2, 0xFFF4E2BB);
      g.m_280509_(x + 4, rollY, x + 6, rollY + 4, RED);
      g.m_280509_(x + w - 6, rollY, x + w - 4, rollY + 4, RED);
    }
    // The selected tab gets a red tag with an orange dot hanging at its bottom centre.
    if (selected) {
      g.m_280509_(x + w / 2 - 3, y + h - 4, x + w / 2 + 3, y + h, RED);
      g.m_280509_(x + w / 2 - 1, y + h - 3, x + w / 2 + 1, y + h - 1, 0xFFFFBA64);
    }
  }

  public static void window(GuiGraphics g, int x, int y, List<PowerTab> tabs, PowerTab selected) {
    g.m_280509_(x, y, x + 252, y + 18, INK);
    g.m_280509_(x + 2, y + 2, x + 250, y + 17, PAPER);
    g.m_280509_(x, y + 187, x + 252, y + 196, INK);
    g.m_280509_(x + 2, y + 188, x + 250, y + 194, PAPER);
    // Rods 9 pixels wide at x and x+243 cover the left and right edges from y+1 to y+195, with red
    // bands near both ends.
    for (int side : new int[]{x, x + 243}) {
      g.m_280509_(side, y + 1, side + 9, y + 195, INK);
      g.m_280509_(side + 1, y + 2, side + 8, y + 194, EDGE);
      g.m_280024_(side + 3, y + 3, side + 6, y + 193, 0xFFF4E2BB, PAPER);
      g.m_280509_(side, y + 3, side + 9, y + 9, RED);
      g.m_280509_(side, y + 187, side + 9, y + 193, RED);
    }
    g.m_280509_(x + 11, y + 16, x + 241, y + 18, RED);
    Font font = Minecraft.m_91087_().f_91062_;
    g.m_280614_(font, selected.getTitle(), x + 14, y + 5, INK, false);
    // Tabs appear only when there are two or more. Every tab body is drawn before any icon, so no
    // body covers a neighbour's icon.
    if (tabs.size() > 1) {
      for (var tab : tabs) tab(g, tab, x, y, tab == selected);
      for (var tab : tabs) tab.drawIcon(g, x, y);
    }
  }
}
