// Stand-in for Minecraft 1.20.1: net.minecraft.world.damagesource.DamageSources, as the mod uses it. Not the real class.
// Builds sources from the damage type registry; the ones without an entity are made once and shared.
package net.minecraft.world.damagesource;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class DamageSources {
    public final Registry<DamageType> damageTypes;
    private final DamageSource generic, genericKill, magic, fall, drown, wither, freeze, inFire, onFire, lava, fellOutOfWorld;
    public DamageSources(RegistryAccess registries) {
        this.damageTypes = registries.m_175515_(Registries.f_268580_);
        // Unlike Minecraft, whose constructor only looks the registry up, this stub registers each
        // vanilla type the registry lacks, so the lookups below find the built-in types.
        DamageTypes.bootstrap((key, type) -> { if (damageTypes.m_203636_(key).isEmpty()) Registry.m_122965_(damageTypes, key.m_135782_(), type); });
        generic = m_268998_(DamageTypes.GENERIC); genericKill = m_268998_(DamageTypes.f_286979_); magic = m_268998_(DamageTypes.f_268515_);
        fall = m_268998_(DamageTypes.FALL); drown = m_268998_(DamageTypes.DROWN); wither = m_268998_(DamageTypes.WITHER);
        freeze = m_268998_(DamageTypes.FREEZE); inFire = m_268998_(DamageTypes.IN_FIRE); onFire = m_268998_(DamageTypes.f_268425_);
        lava = m_268998_(DamageTypes.f_268546_); fellOutOfWorld = m_268998_(DamageTypes.f_268724_);
    }
    public DamageSource m_268998_(ResourceKey<DamageType> key) { return new DamageSource(damageTypes.m_246971_(key)); }
    public DamageSource m_269079_(ResourceKey<DamageType> key, Entity entity) { return new DamageSource(damageTypes.m_246971_(key), entity); }
    public DamageSource m_268629_(ResourceKey<DamageType> key, Entity direct, Entity causing) { return new DamageSource(damageTypes.m_246971_(key), direct, causing); }
    public DamageSource source(ResourceKey<DamageType> key, Entity direct, Entity causing) { return m_268629_(key, direct, causing); }
    public DamageSource m_269264_() { return generic; }
    public DamageSource m_287172_() { return genericKill; }
    public DamageSource m_269425_() { return magic; }
    public DamageSource m_269387_() { return generic; }
    public DamageSource m_269064_() { return magic; }
    public DamageSource m_269318_() { return fall; }
    public DamageSource m_269063_() { return drown; }
    public DamageSource m_269251_() { return wither; }
    public DamageSource m_269549_() { return freeze; }
    public DamageSource m_269233_() { return inFire; }
    public DamageSource m_269109_() { return lava; }
    public DamageSource m_269341_() { return fellOutOfWorld; }
    public DamageSource m_269333_(LivingEntity mob) { return m_269079_(DamageTypes.f_268566_, mob); }
    public DamageSource m_269396_(LivingEntity mob) { return m_269079_(DamageTypes.f_268511_, mob); }
    public DamageSource m_269075_(Player player) { return m_269079_(DamageTypes.f_268464_, player); }
    public DamageSource m_269285_(Entity entity) { return m_269079_(DamageTypes.f_268482_, entity); }
    public DamageSource m_269374_(Entity entity) { return m_269079_(DamageTypes.THORNS, entity); }
    public DamageSource m_269104_(Entity direct, Entity causing) { return m_268629_(DamageTypes.f_268530_, direct, causing); }
    public DamageSource indirectMagic(Entity direct, Entity causing) { return m_269104_(direct, causing); }
    public DamageSource m_269390_(Entity direct, Entity causing) { return m_268629_(DamageTypes.THROWN, direct, causing); }
    /**
     * Chooses player_explosion only for a Player cause; Minecraft picks it whenever both the
     * direct and causing entities are non-null.
     */
    public DamageSource m_269036_(Entity direct, Entity causing) { return m_268629_(causing instanceof Player ? DamageTypes.f_268631_ : DamageTypes.EXPLOSION, direct, causing); }
    /**
     * Always the fireball type; Minecraft uses unattributed_fireball when the causing entity is
     * null.
     */
    public DamageSource m_269453_(Entity direct, Entity causing) { return m_268629_(DamageTypes.FIREBALL, direct, causing); }
    public DamageSource m_269383_(Entity direct, Entity causing) { return m_268629_(DamageTypes.WITHER_SKULL, direct, causing); }
    public DamageSource m_269299_(Entity direct, LivingEntity causing) { return m_268629_(DamageTypes.MOB_PROJECTILE, direct, causing); }
    public DamageSource m_269418_(Entity direct, Entity causing) { return m_268629_(DamageTypes.ARROW, direct, causing); }
    public DamageSource m_269488_(Vec3 pos) { return new DamageSource(damageTypes.m_246971_(DamageTypes.EXPLOSION), pos); }
}
