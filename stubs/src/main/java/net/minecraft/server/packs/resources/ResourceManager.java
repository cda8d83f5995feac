// Stand-in for Minecraft 1.20.1: net.minecraft.server.packs.resources.ResourceManager, as the mod uses it. Not the real class.
package net.minecraft.server.packs.resources;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;

public interface ResourceManager extends ResourceProvider {
    /** Resources of one pack type read from the class path (assets/NS/PATH or data/NS/PATH), as the jar's built-in pack. */
    static ResourceManager classpath(PackType type) {
        return id -> {
            String path = type.m_10305_() + "/" + id.m_135827_() + "/" + id.m_135815_();
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            return loader.getResource(path) == null ? java.util.Optional.empty()
                : java.util.Optional.of(new Resource("mod_resources", () -> {
                    java.io.InputStream in = loader.getResourceAsStream(path);
                    if (in == null) throw new java.io.FileNotFoundException(id.toString());
                    return in;
                }));
        };
    }
}
