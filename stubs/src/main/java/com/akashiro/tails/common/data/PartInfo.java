// Stand-in for Tails (Forge 1.20.1): com.akashiro.tails.common.data.PartInfo, as the mod uses it. Not the real class.
package com.akashiro.tails.common.data;

import net.minecraft.resources.ResourceLocation;

public class PartInfo {
    public final boolean hasPart;
    public final int typeID, subID;
    public final int[] tints;
    public final PartsData.PartType partType;
    public final float scale;
    public ResourceLocation textureLoc;
    public int textureID;
    public boolean needsTextureCompile;

    public PartInfo(boolean hasPart, int typeID, int subID, int[] tints, PartsData.PartType partType, float scale, ResourceLocation textureLoc) {
        this.hasPart = hasPart; this.typeID = typeID; this.subID = subID; this.tints = tints; this.partType = partType;
        this.scale = scale; this.textureLoc = textureLoc;
    }

    public PartInfo copy() {
        PartInfo copy = new PartInfo(hasPart, typeID, subID, tints.clone(), partType, scale, textureLoc);
        copy.textureID = textureID;
        copy.needsTextureCompile = needsTextureCompile;
        return copy;
    }
}
