// Stand-in for the Palladium mod: net.threetag.palladium.power.IPowerHandler, as the mod uses it. Not the real class.
package net.threetag.palladium.power;

import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/** An entity's power holders by power id. */
public interface IPowerHandler {
    Map<ResourceLocation, IPowerHolder> getPowerHolders();

    LivingEntity getEntity();

    void tick();

    IPowerHolder getPowerHolder(Power power);

    boolean hasPower(Power power);

    void setPowerHolder(Power power, IPowerHolder holder);

    void removePowerHolder(Power power);

    void removePowerHolder(ResourceLocation powerId);

    /** Keeps the holder's current state so the power resumes from it when given again. */
    void savePowerNbt(IPowerHolder holder);
}
