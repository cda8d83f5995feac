// Stand-in for Minecraft 1.20.1: net.minecraft.util.RandomSource, as the mod uses it (backed by java.util.Random). Not the real class.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    /**
     * Seeded from System.nanoTime alone; Minecraft's create() XORs the time with a changing
     * uniquifier, so instances made in the same instant still differ.
     */
    static RandomSource m_216327_() { return m_216335_(System.nanoTime()); }
    static RandomSource m_216335_(long seed) {
        Random r = new Random(seed);
        return new RandomSource() {
            public void m_188584_(long s) { r.setSeed(s); }
            public int m_188502_() { return r.nextInt(); }
            public int m_188503_(int bound) { return r.nextInt(bound); }
            public long m_188505_() { return r.nextLong(); }
            public boolean m_188499_() { return r.nextBoolean(); }
            public float m_188501_() { return r.nextFloat(); }
            public double m_188500_() { return r.nextDouble(); }
            public double m_188583_() { return r.nextGaussian(); }
            public RandomSource m_213769_() { return m_216335_(r.nextLong()); }
        };
    }
    void m_188584_(long seed);
    int m_188502_();
    int m_188503_(int bound);
    long m_188505_();
    boolean m_188499_();
    float m_188501_();
    double m_188500_();
    double m_188583_();
    RandomSource m_213769_();
    default double m_216328_(double centre, double spread) { return centre + spread * (m_188500_() - m_188500_()); }
}
