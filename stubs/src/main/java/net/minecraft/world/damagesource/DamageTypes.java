// Stand-in for Minecraft 1.20.1: net.minecraft.world.damagesource.DamageTypes, as the mod uses it. Not the real class.
// The vanilla damage type keys; bootstrap hands each key's DamageType to whoever fills the damage type registry.
package net.minecraft.world.damagesource;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface DamageTypes {
    Map<ResourceKey<DamageType>, DamageType> VANILLA = new LinkedHashMap<>();
    private static ResourceKey<DamageType> key(String name, String msgId, float exhaustion) {
        ResourceKey<DamageType> key = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation(name));
        VANILLA.put(key, new DamageType(msgId, exhaustion));
        return key;
    }
    ResourceKey<DamageType> f_268631_ = key("player_explosion", "explosion.player", 0.1F);
    ResourceKey<DamageType> f_268425_ = key("on_fire", "onFire", 0.0F);
    ResourceKey<DamageType> f_268448_ = key("lightning_bolt", "lightningBolt", 0.1F);
    ResourceKey<DamageType> f_268464_ = key("player_attack", "player", 0.1F);
    ResourceKey<DamageType> f_268566_ = key("mob_attack", "mob", 0.1F);
    ResourceKey<DamageType> f_268511_ = key("mob_attack_no_aggro", "mob", 0.1F);
    ResourceKey<DamageType> f_268656_ = key("sting", "sting", 0.1F);
    ResourceKey<DamageType> f_268515_ = key("magic", "magic", 0.0F);
    ResourceKey<DamageType> f_268530_ = key("indirect_magic", "indirectMagic", 0.0F);
    ResourceKey<DamageType> f_268482_ = key("sonic_boom", "sonic_boom", 0.0F);
    ResourceKey<DamageType> f_268546_ = key("lava", "lava", 0.1F);
    ResourceKey<DamageType> f_268724_ = key("fell_out_of_world", "outOfWorld", 0.0F);
    ResourceKey<DamageType> f_286979_ = key("generic_kill", "genericKill", 0.0F);
    ResourceKey<DamageType> GENERIC = key("generic", "generic", 0.0F);
    ResourceKey<DamageType> IN_FIRE = key("in_fire", "inFire", 0.1F);
    ResourceKey<DamageType> FALL = key("fall", "fall", 0.0F);
    ResourceKey<DamageType> DROWN = key("drown", "drown", 0.0F);
    ResourceKey<DamageType> WITHER = key("wither", "wither", 0.0F);
    ResourceKey<DamageType> FREEZE = key("freeze", "freeze", 0.0F);
    ResourceKey<DamageType> THROWN = key("thrown", "thrown", 0.1F);
    ResourceKey<DamageType> THORNS = key("thorns", "thorns", 0.1F);
    ResourceKey<DamageType> EXPLOSION = key("explosion", "explosion", 0.1F);
    ResourceKey<DamageType> FIREBALL = key("fireball", "fireball", 0.1F);
    ResourceKey<DamageType> WITHER_SKULL = key("wither_skull", "witherSkull", 0.1F);
    ResourceKey<DamageType> MOB_PROJECTILE = key("mob_projectile", "mob", 0.1F);
    ResourceKey<DamageType> ARROW = key("arrow", "arrow", 0.1F);
    ResourceKey<DamageType> PLAYER_ATTACK = f_268464_, MOB_ATTACK = f_268566_, MOB_ATTACK_NO_AGGRO = f_268511_, MAGIC = f_268515_,
            INDIRECT_MAGIC = f_268530_, FELL_OUT_OF_WORLD = f_268724_, GENERIC_KILL = f_286979_;
    /**
     * Passes each key with its message id and exhaustion, in declaration order; Minecraft's
     * bootstrap registers through a bootstrap context, and its damage types also carry a scaling
     * rule and effects.
     */
    static void bootstrap(BiConsumer<ResourceKey<DamageType>, DamageType> register) { VANILLA.forEach(register); }
}
