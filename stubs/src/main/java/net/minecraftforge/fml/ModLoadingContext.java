// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.fml.ModLoadingContext. Not the real class.
package net.minecraftforge.fml;

import java.util.ArrayList;
import java.util.List;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ModConfig;

public class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();
    private String activeNamespace = "minecraft";
    private final List<ModConfig> configs = new ArrayList<>();

    public static ModLoadingContext get() { return INSTANCE; }
    public String getActiveNamespace() { return activeNamespace; }
    /** For the stand-in loader: the id of the mod being constructed (also marks it loaded in ModList). */
    public void setActiveNamespace(String modId) { activeNamespace = modId; ModList.get().add(modId); }
    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec) { configs.add(new ModConfig(type, spec, activeNamespace)); }
    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec, String fileName) {
        configs.add(new ModConfig(type, spec, activeNamespace, fileName));
    }
    public List<ModConfig> getConfigs() { return configs; }
}
