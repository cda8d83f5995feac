// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.fluids.FluidType. Not the real class.
package net.minecraftforge.fluids;

/** A kind of fluid (water, lava) as entities feel it; several Fluids share one type. */
public class FluidType {
    private final String descriptionId;

    public FluidType(Properties properties) { this.descriptionId = properties.descriptionId; }
    public String getDescriptionId() { return descriptionId; }
    @Override public String toString() { return descriptionId; }

    public static final class Properties {
        private String descriptionId;
        private Properties() {}
        public static Properties create() { return new Properties(); }
        public Properties descriptionId(String descriptionId) { this.descriptionId = descriptionId; return this; }
    }
}
