// Stand-in for the Palladium mod: net.threetag.palladium.power.energybar.EnergyBarReference, as the mod uses it. Not the real class.
package net.threetag.palladium.power.energybar;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.PowerManager;

/** "namespace:power#bar", or just "bar" for a bar of the power the reference is used in. */
public class EnergyBarReference {
    private final ResourceLocation powerId;
    private final String energyBarName;

    public EnergyBarReference(ResourceLocation powerId, String energyBarName) {
        this.powerId = powerId;
        this.energyBarName = energyBarName;
    }

    public static EnergyBarReference fromString(String string) {
        int hash = string.indexOf('#');
        return hash < 0 ? new EnergyBarReference(null, string)
                : new EnergyBarReference(new ResourceLocation(string.substring(0, hash)), string.substring(hash + 1));
    }

    public ResourceLocation getPowerId() { return powerId; }

    public String getEnergyBarName() { return energyBarName; }

    public EnergyBar getEntry(LivingEntity entity, IPowerHolder holder) {
        if (powerId != null && (holder == null || !powerId.equals(holder.getPower().getId())))
            holder = PowerManager.getPowerHandler(entity).map(h -> h.getPowerHolders().get(powerId)).orElse(null);
        return holder == null ? null : holder.getEnergyBars().get(energyBarName);
    }

    @Override public String toString() { return powerId == null ? energyBarName : powerId + "#" + energyBarName; }
}
