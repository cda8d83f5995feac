// Stand-in for Minecraft 1.20.1: net.minecraft.util.Mth, as the mod uses it. Not the real class.
package net.minecraft.util;

public class Mth {
    public static final float f_13994_ = (float) Math.PI, PI = f_13994_, DEG_TO_RAD = f_13994_ / 180f, RAD_TO_DEG = 180f / f_13994_;
    /**
     * Exact Math.sin here and Math.cos below; Minecraft's Mth reads both from a precomputed lookup
     * table, so results differ slightly.
     */
    public static float m_14031_(float a) { return (float) Math.sin(a); }
    public static float m_14089_(float a) { return (float) Math.cos(a); }
    public static float m_14116_(float v) { return (float) Math.sqrt(v); }
    public static int m_14107_(double v) { return (int) Math.floor(v); }
    public static int m_14167_(float v) { return (int) Math.ceil(v); }
    public static int m_14045_(int v, int lo, int hi) { return Math.min(Math.max(v, lo), hi); }
    public static float m_14036_(float v, float lo, float hi) { return v < lo ? lo : Math.min(v, hi); }
    public static double m_14008_(double v, double lo, double hi) { return v < lo ? lo : Math.min(v, hi); }
    public static double m_14136_(double y, double x) { return Math.atan2(y, x); }
    public static float m_14179_(float t, float a, float b) { return a + t * (b - a); }
    public static double m_14139_(double t, double a, double b) { return a + t * (b - a); }
    public static float m_14177_(float deg) { float r = deg % 360f; if (r >= 180f) r -= 360f; if (r < -180f) r += 360f; return r; }
    public static float m_14189_(float t, float a, float b) { return a + t * m_14177_(b - a); }
    public static float m_14121_(float from, float to, float step) { step = Math.abs(step); return from < to ? m_14036_(from + step, from, to) : m_14036_(from - step, to, from); }
    public static float toRadians(float deg) { return deg * DEG_TO_RAD; }
}
