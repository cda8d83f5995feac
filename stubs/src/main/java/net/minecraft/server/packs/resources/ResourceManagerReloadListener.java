// Stand-in for Minecraft 1.20.1: net.minecraft.server.packs.resources.ResourceManagerReloadListener, as the mod uses it. Not the real class.
package net.minecraft.server.packs.resources;

@FunctionalInterface
public interface ResourceManagerReloadListener extends PreparableReloadListener {
    void m_6213_(ResourceManager manager);
}
