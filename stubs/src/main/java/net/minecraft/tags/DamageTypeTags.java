// Stand-in for Minecraft 1.20.1: net.minecraft.tags.DamageTypeTags, as the mod uses it: the vanilla tags named, under their vanilla ids (the
// last one, unidentified, under its field name), and their vanilla members among the damage types made here. Not the real class.
package net.minecraft.tags;

public class DamageTypeTags {
    private static TagKey<net.minecraft.world.damagesource.DamageType> tag(String name) { return TagKey.m_203882_(net.minecraft.core.registries.Registries.f_268580_, new net.minecraft.resources.ResourceLocation(name)); }
    public static final TagKey<net.minecraft.world.damagesource.DamageType> f_268738_ = tag("bypasses_invulnerability");
    public static final TagKey<net.minecraft.world.damagesource.DamageType> f_273918_ = tag("bypasses_cooldown");
    public static final TagKey<net.minecraft.world.damagesource.DamageType> f_268437_ = tag("bypasses_effects");
    public static final TagKey<net.minecraft.world.damagesource.DamageType> f_268490_ = tag("bypasses_armor");
    public static final TagKey<net.minecraft.world.damagesource.DamageType> f_268524_ = tag("is_projectile");
    public static final TagKey<net.minecraft.world.damagesource.DamageType> f_268413_ = tag("bypasses_enchantments");
    public static final TagKey<net.minecraft.world.damagesource.DamageType> f_268415_ = tag("bypasses_shield");
    public static final TagKey<net.minecraft.world.damagesource.DamageType> f_268630_ = tag("bypasses_resistance");
    public static final TagKey<net.minecraft.world.damagesource.DamageType> f_268745_ = tag("is_fire");
    public static final TagKey<net.minecraft.world.damagesource.DamageType> f_268549_ = tag("is_fall");
    public static final TagKey<net.minecraft.world.damagesource.DamageType> f_276146_ = tag("f_276146_");

    /** Binds each tag to its vanilla members among the damage types made here, as the game's data pack does. */
    public static void bind(net.minecraft.core.MappedRegistry<net.minecraft.world.damagesource.DamageType> types) {
        String armor = "on_fire drown generic wither fall freeze magic indirect_magic fell_out_of_world generic_kill sonic_boom";
        java.util.Map<TagKey<net.minecraft.world.damagesource.DamageType>, String> members = java.util.Map.of(f_268490_, armor, f_268415_, armor,
                f_268738_, "fell_out_of_world generic_kill", f_268630_, "fell_out_of_world generic_kill", f_268413_, "sonic_boom",
                f_268745_, "in_fire on_fire lava fireball", f_268524_, "arrow mob_projectile fireball wither_skull thrown", f_268549_, "fall");
        java.util.Map<TagKey<net.minecraft.world.damagesource.DamageType>, java.util.List<net.minecraft.core.Holder<net.minecraft.world.damagesource.DamageType>>> bound = new java.util.HashMap<>();
        members.forEach((tag, ids) -> bound.put(tag, java.util.Arrays.stream(ids.split(" "))
                .map(id -> (net.minecraft.core.Holder<net.minecraft.world.damagesource.DamageType>) types.m_203636_(net.minecraft.resources.ResourceKey.m_135785_(
                        net.minecraft.core.registries.Registries.f_268580_, new net.minecraft.resources.ResourceLocation(id))).orElseThrow()).toList()));
        types.m_205931_(bound);
    }
}
