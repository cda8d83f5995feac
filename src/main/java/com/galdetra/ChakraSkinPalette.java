/*
 * Builds a hue rotation and a saturation factor from one target RGB colour, then applies them to
 * each pixel in shift. A qualifying ABGR pixel is converted to hue, saturation and value, its hue
 * is rotated and its saturation rescaled, and it is converted back with value and alpha kept. The
 * private hue helper serves both the constructor and shift.
 */
package com.galdetra;

/**
 * Recolours skin pixels toward a target chakra colour. Only opaque pixels whose
 * red channel clearly exceeds blue are shifted; their hue is rotated by the
 * target's offset from yellow, and brightness is kept.
 */
public final class ChakraSkinPalette {
    private final float hueOffset;
    private final float saturationScale;

    public ChakraSkinPalette(int targetRgb) {
        float red = ((targetRgb >>> 16) & 0xff) / 255f;
        float green = ((targetRgb >>> 8) & 0xff) / 255f;
        float blue = (targetRgb & 0xff) / 255f;
        float max = Math.max(red, Math.max(green, blue));
        float min = Math.min(red, Math.min(green, blue));
        // Yellow sits at hue 1/6, so the offset is how far the target lies from yellow; pure red
        // 0xFF0000 gives 0 - 1/6 = -1/6.
        hueOffset = hue(red, green, blue, max, min) - (1 / 6f);
        float saturation = max == 0 ? 0 : (max - min) / max;
        // A target below 0.30 saturation scales pixel saturation down by its own saturation; any
        // more saturated target leaves pixel saturation unchanged.
        saturationScale = saturation < 0.30f ? saturation : 1f;
    }

    public int shift(int abgr) {
        int red = abgr & 0xff;
        int green = (abgr >>> 8) & 0xff;
        int blue = (abgr >>> 16) & 0xff;
        // Pixels with any nonzero alpha pass. The red test also forces red to be at least 21, so
        // max below is never zero.
        if (abgr >>> 24 == 0 || red <= blue + 20) return abgr;

        float r = red / 255f;
        float g = green / 255f;
        float b = blue / 255f;
        float max = Math.max(r, Math.max(g, b));
        float min = Math.min(r, Math.min(g, b));
        float h = hue(r, g, b, max, min) + hueOffset;
        // Wraps the hue into [0,1): 0.08 - 1/6 = -0.0867 becomes 0.9133, so hh is 5.48 and the
        // default sector applies.
        h -= Math.floor(h);
        float s = ((max - min) / max) * saturationScale;

        float hh = h * 6f;
        float c = max * s;
        float x = c * (1f - Math.abs((hh % 2f) - 1f));
        float m = max - c;
        float rr = 0, gg = 0, bb = 0;
        switch ((int) hh) {
            case 0 -> { rr = c; gg = x; }
            case 1 -> { rr = x; gg = c; }
            case 2 -> { gg = c; bb = x; }
            case 3 -> { gg = x; bb = c; }
            case 4 -> { rr = x; bb = c; }
            default -> { rr = c; bb = x; }
        }
        int r8 = Math.round((rr + m) * 255f);
        int g8 = Math.round((gg + m) * 255f);
        int b8 = Math.round((bb + m) * 255f);
        return (abgr & 0xff000000) | (b8 << 16) | (g8 << 8) | r8;
    }

    private static float hue(float red, float green, float blue, float max, float min) {
        float delta = max - min;
        if (delta == 0) return 0;
        float hue = max == red
                ? (green - blue) / delta
                : max == green ? ((blue - red) / delta) + 2 : ((red - green) / delta) + 4;
        hue /= 6;
        return hue < 0 ? hue + 1f : hue;
    }
}
