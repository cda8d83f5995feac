/*
 * Lists rasengan variants with their ability ids and damage. It also works out which power each
 * variant's ability is looked up under for a player. Variants that need a beast use the player's
 * active beast power if one is set, and the others use chakra. active returns the first variant,
 * in declaration order, that isEnabled allows.
 */
package com.galdetra;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.threetag.palladium.power.PowerManager;

public enum KuramaRasengan {
    PLANETARY("planetary_rasengan", 28.0F),
    ABSORPTION("spiralling_absorption_sphere", 28.0F),
    SERIAL("rasengan_barrage", 28.0F),
    STRIFE("spiralling_strife_spheres", 28.0F),
    MELEE_RASENSHURIKEN("melee_rasenshuriken", 28.0F);
    public static final ResourceLocation POWER = new ResourceLocation("galdetra", "nine_tails_jinchuriki");
    public final String id;
    public final float damage;

    public boolean requiresKurama() { return this != SERIAL && this != MELEE_RASENSHURIKEN; }
    public ResourceLocation power() { return requiresKurama() ? POWER : new ResourceLocation("galdetra", "chakra"); }
    public ResourceLocation power(Player player) {
        String beast = BeastRasenganAccess.activePower(player);
        // Falls back to the fixed power when no beast power is active.
        return requiresKurama() && beast != null ? new ResourceLocation("galdetra", beast) : power();
    }
    KuramaRasengan(String id, float damage) { this.id = id; this.damage = damage; }
    public static KuramaRasengan fromId(String id) {
        for (KuramaRasengan variant : values()) if (variant.id.equals(id)) return variant;
        // Unknown ids give null.
        return null;
    }
    public boolean isEnabled(Player player) {
        return player.m_6084_() && !player.m_5833_()
                && (!requiresKurama() || (BeastRasenganAccess.activePower(player) != null
                        && BeastRasenganAccess.prerequisites(player, id)))
                && PowerManager.getPowerHandler(player)
                        .map(handler -> handler.getPowerHolders().get(power(player)))
                        .map(holder -> holder.getAbilities().get(id))
                        .map(ability -> ability.isUnlocked() && ability.isEnabled()).orElse(false);
    }
    public static KuramaRasengan active(Player player) {
        for (KuramaRasengan variant : values()) if (variant.isEnabled(player)) return variant;
        return null;
    }
}
