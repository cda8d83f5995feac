// Stand-in for Tails (Forge 1.20.1): com.akashiro.tails.Tails, as the mod uses it. Not the real class.
package com.akashiro.tails;

import com.akashiro.tails.common.data.PartsData;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class Tails {
    public static final Proxy PROXY = new Proxy();

    private Tails() {}

    /** Each player's parts, by UUID. */
    public static final class Proxy {
        private final Map<UUID, PartsData> parts = new HashMap<>();

        public PartsData getPartsData(UUID id) { return parts.get(id); }

        public void addPartsData(UUID id, PartsData data) { parts.put(id, data); }

        public void removePartsData(UUID id) { parts.remove(id); }
    }
}
