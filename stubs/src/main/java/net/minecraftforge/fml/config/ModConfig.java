// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.fml.config.ModConfig. Not the real class.
package net.minecraftforge.fml.config;

import net.minecraftforge.common.ForgeConfigSpec;

/** A registered spec and its TOML file (read by load, as Forge's config tracker opens a config). */
public class ModConfig {
    public enum Type {
        COMMON, CLIENT, SERVER;
        public String extension() { return name().toLowerCase(java.util.Locale.ROOT); }
    }
    private final Type type;
    private final ForgeConfigSpec spec;
    private final String fileName;

    public ModConfig(Type type, ForgeConfigSpec spec, String modId, String fileName) {
        this.type = type; this.spec = spec; this.fileName = fileName;
        spec.setLoaded();
    }
    public ModConfig(Type type, ForgeConfigSpec spec, String modId) { this(type, spec, modId, modId + "-" + type.extension() + ".toml"); }
    public Type getType() { return type; }
    public ForgeConfigSpec getSpec() { return spec; }
    public String getFileName() { return fileName; }
    /** Reads the config's file in the folder (created empty if missing) with NightConfig's TOML format, writes it back with the
     *  defaults where values were missing or wrong, then the spec takes its values from it. */
    public void load(java.nio.file.Path folder) {
        try (com.electronwill.nightconfig.core.file.CommentedFileConfig data = com.electronwill.nightconfig.core.file.CommentedFileConfig
                .builder(folder.resolve(fileName), com.electronwill.nightconfig.toml.TomlFormat.instance()).sync().preserveInsertionOrder()
                .writingMode(com.electronwill.nightconfig.core.io.WritingMode.REPLACE).build()) {
            data.load();
            if (spec.correct(data) > 0) data.save();
            spec.setConfig(data);
        }
    }
}
