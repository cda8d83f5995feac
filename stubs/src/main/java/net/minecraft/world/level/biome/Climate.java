// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.biome.Climate, as the mod uses it. Not the real class.
package net.minecraft.world.level.biome;

public class Climate {
    private static long quantize(float v) { return (long) (v * 10000.0F); }

    public static ParameterPoint m_186798_(Parameter temperature, Parameter humidity, Parameter continentalness, Parameter erosion, Parameter depth, Parameter weirdness, float offset) { // parameters
        return new ParameterPoint(temperature, humidity, continentalness, erosion, depth, weirdness, quantize(offset));
    }

    public static final class Parameter {
        private final long min, max;
        public Parameter(long min, long max) { this.min = min; this.max = max; }
        public static Parameter m_186822_(float min, float max) { return new Parameter(quantize(min), quantize(max)); } // span
        public long f_186813_() { return min; } // min
        public long f_186814_() { return max; } // max
    }
    public static final class ParameterPoint {
        public final Parameter temperature, humidity, continentalness, erosion, depth, weirdness;
        public final long offset;
        ParameterPoint(Parameter t, Parameter h, Parameter c, Parameter e, Parameter d, Parameter w, long offset) {
            temperature = t; humidity = h; continentalness = c; erosion = e; depth = d; weirdness = w; this.offset = offset;
        }
    }
    // the noise sampler world generation hands a biome resolver (none runs here)
    public static final class Sampler {
    }
}
