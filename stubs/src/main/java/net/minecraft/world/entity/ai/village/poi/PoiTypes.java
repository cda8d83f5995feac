// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.ai.village.poi.PoiTypes, as the mod uses it. Not the real class.
package net.minecraft.world.entity.ai.village.poi;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class PoiTypes {
    public static final ResourceKey<PoiType> f_218060_ = ResourceKey.m_135785_(Registries.f_256805_, new ResourceLocation("meeting"));
    public static final ResourceKey<PoiType> MEETING = f_218060_;
}
