// Stand-in for Minecraft 1.20.1: net.minecraft.server.packs.resources.ResourceProvider, as the mod uses it. Not the real class.
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

@FunctionalInterface
public interface ResourceProvider {
    Optional<Resource> m_213713_(ResourceLocation id);
    default Resource m_215593_(ResourceLocation id) throws FileNotFoundException { return m_213713_(id).orElseThrow(() -> new FileNotFoundException(id.toString())); }
    default InputStream m_215595_(ResourceLocation id) throws IOException { return m_215593_(id).m_215507_(); }
    default BufferedReader m_215597_(ResourceLocation id) throws IOException { return m_215593_(id).m_215508_(); }
}
