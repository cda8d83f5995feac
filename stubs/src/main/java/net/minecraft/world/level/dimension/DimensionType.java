// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.dimension.DimensionType, as the mod uses it. Not the real class:
// the height range, the fixed time (if any) and the sky of the three vanilla dimensions.
package net.minecraft.world.level.dimension;

import java.util.OptionalLong;

/**
 * Keeps only the fixed time, sky, ceiling, natural, scale and height fields of the game's
 * dimension type. The three vanilla constants and timeOfDay match the game's values. Any other id
 * is read by byId from its JSON file, whereas the game loads such files into a registry through a
 * codec.
 */
public class DimensionType {
    public static final DimensionType OVERWORLD = new DimensionType(OptionalLong.empty(), true, false, true, 1.0, -64, 384, 384);
    public static final DimensionType NETHER = new DimensionType(OptionalLong.of(18000L), false, true, false, 8.0, 0, 256, 128);
    public static final DimensionType END = new DimensionType(OptionalLong.of(6000L), false, false, false, 1.0, 0, 256, 256);
    private final OptionalLong fixedTime;
    private final boolean hasSkyLight, hasCeiling, natural;
    private final double coordinateScale;
    private final int minY, height, logicalHeight;

    public DimensionType(OptionalLong fixedTime, boolean hasSkyLight, boolean hasCeiling, boolean natural, double coordinateScale, int minY, int height, int logicalHeight) {
        this.fixedTime = fixedTime; this.hasSkyLight = hasSkyLight; this.hasCeiling = hasCeiling; this.natural = natural; this.coordinateScale = coordinateScale; this.minY = minY; this.height = height; this.logicalHeight = logicalHeight;
    }

    public int minY() { return minY; }
    public int height() { return height; }
    public int logicalHeight() { return logicalHeight; }
    public boolean hasFixedTime() { return fixedTime.isPresent(); }
    public boolean f_223549_() { return hasSkyLight; } // hasSkyLight
    public boolean f_63856_() { return hasCeiling; } // hasCeiling
    public boolean f_63858_() { return natural; } // natural
    public double f_63859_() { return coordinateScale; } // coordinateScale
    public static double m_63908_(DimensionType from, DimensionType to) { return from.coordinateScale / to.coordinateScale; } // getTeleportationScale
    // 0 at noon, 0.5 at midnight
    public float timeOfDay(long dayTime) {
        double d = frac((double) fixedTime.orElse(dayTime) / 24000.0 - 0.25);
        double e = 0.5 - Math.cos(d * Math.PI) / 2.0;
        return (float) (d * 2.0 + e) / 3.0F;
    }
    private static double frac(double v) { return v - Math.floor(v); }

    /** The dimension type of an id: the three vanilla ones, or data/<ns>/dimension_type/<path>.json of the mods on the class path. */
    public static DimensionType byId(net.minecraft.resources.ResourceLocation id) throws java.io.IOException {
        if (id.toString().equals("minecraft:overworld")) return OVERWORLD;
        if (id.toString().equals("minecraft:the_nether")) return NETHER;
        if (id.toString().equals("minecraft:the_end")) return END;
        try (java.io.Reader in = net.minecraft.server.packs.resources.ResourceManager.classpath(net.minecraft.server.packs.PackType.SERVER_DATA)
                .m_215597_(new net.minecraft.resources.ResourceLocation(id.m_135827_(), "dimension_type/" + id.m_135815_() + ".json"))) {
            com.google.gson.JsonObject json = com.google.gson.JsonParser.parseReader(in).getAsJsonObject();
            // A missing required key ends here in a NullPointerException rather than a codec
            // error. Keys outside these eight, such as ultrawarm or infiniburn, are ignored.
            return new DimensionType(json.has("fixed_time") ? OptionalLong.of(json.get("fixed_time").getAsLong()) : OptionalLong.empty(),
                    json.get("has_skylight").getAsBoolean(), json.get("has_ceiling").getAsBoolean(), json.get("natural").getAsBoolean(),
                    json.get("coordinate_scale").getAsDouble(), json.get("min_y").getAsInt(), json.get("height").getAsInt(), json.get("logical_height").getAsInt());
        }
    }
}
