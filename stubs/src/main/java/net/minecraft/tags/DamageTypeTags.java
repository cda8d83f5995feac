// Stand-in for Minecraft 1.20.1: net.minecraft.tags.DamageTypeTags, as the mod uses it: the vanilla tags named, keyed by their field names here (members come from data packs, none loaded here). Not the real class.
package net.minecraft.tags;

public class DamageTypeTags {
    private static TagKey<net.minecraft.world.damagesource.DamageType> tag(String name) { return TagKey.m_203882_(net.minecraft.core.registries.Registries.f_268580_, new net.minecraft.resources.ResourceLocation(name)); }
    public static final TagKey<net.minecraft.world.damagesource.DamageType> f_268738_ = tag("f_268738_");
    public static final TagKey<net.minecraft.world.damagesource.DamageType> f_273918_ = tag("f_273918_");
    public static final TagKey<net.minecraft.world.damagesource.DamageType> f_268437_ = tag("f_268437_");
    public static final TagKey<net.minecraft.world.damagesource.DamageType> f_268490_ = tag("f_268490_");
    public static final TagKey<net.minecraft.world.damagesource.DamageType> f_268524_ = tag("f_268524_");
    public static final TagKey<net.minecraft.world.damagesource.DamageType> f_268413_ = tag("f_268413_");
    public static final TagKey<net.minecraft.world.damagesource.DamageType> f_268415_ = tag("f_268415_");
    public static final TagKey<net.minecraft.world.damagesource.DamageType> f_268630_ = tag("f_268630_");
    public static final TagKey<net.minecraft.world.damagesource.DamageType> f_268745_ = tag("f_268745_");
    public static final TagKey<net.minecraft.world.damagesource.DamageType> f_268549_ = tag("f_268549_");
    public static final TagKey<net.minecraft.world.damagesource.DamageType> f_276146_ = tag("f_276146_");
}
