// Stand-in for Minecraft 1.20.1: net.minecraft.server.packs.resources.Resource, as the mod uses it. Not the real class.
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class Resource {
    private final String packId;
    private final IoSupplier<InputStream> streamSupplier;
    /**
     * Unlike the game's Resource, no pack object or metadata supplier is kept.
     */
    public Resource(String packId, IoSupplier<InputStream> streamSupplier) { this.packId = packId; this.streamSupplier = streamSupplier; }
    public InputStream m_215507_() throws IOException { return streamSupplier.m_247737_(); }
    public BufferedReader m_215508_() throws IOException { return new BufferedReader(new InputStreamReader(m_215507_(), StandardCharsets.UTF_8)); }
}
