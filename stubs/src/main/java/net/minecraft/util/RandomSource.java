// Stand-in for Minecraft 1.20.1: net.minecraft.util.RandomSource, as the mod uses it (backed by java.util.Random). Not the real class.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    static RandomSource m_216327_() { return m_216335_(System.nanoTime()); }
    static RandomSource create() { return m_216327_(); }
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
    default int m_216339_(int min, int maxInclusive) { return min + m_188503_(maxInclusive - min + 1); }
    default int m_216332_(int min, int maxExclusive) { return min + m_188503_(maxExclusive - min); }
    default double m_216328_(double centre, double spread) { return centre + spread * (m_188500_() - m_188500_()); }
    default int nextInt(int bound) { return m_188503_(bound); }
    default double nextDouble() { return m_188500_(); }
    default float nextFloat() { return m_188501_(); }
    default boolean nextBoolean() { return m_188499_(); }
}
