// Stand-in for Tails (Forge 1.20.1): com.akashiro.tails.common.data.PartsData, as the mod uses it. Not the real class.
package com.akashiro.tails.common.data;

import java.util.EnumMap;
import java.util.Map;

public class PartsData {
    public enum PartType { TAIL }

    private final Map<PartType, PartInfo> parts = new EnumMap<>(PartType.class);

    public PartInfo getPartInfo(PartType type) { return parts.get(type); }

    public void setPartInfo(PartType type, PartInfo info) { parts.put(type, info); }

    public PartsData deepCopy() {
        PartsData copy = new PartsData();
        parts.forEach((type, info) -> copy.parts.put(type, info.copy()));
        return copy;
    }
}
