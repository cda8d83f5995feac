// Stand-in for the Palladium mod: net.threetag.palladium.power.IPowerHolder, as the mod uses it. Not the real class.
package net.threetag.palladium.power;

import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.energybar.EnergyBar;

/** One power held by an entity: its ability instances (by ability id) and energy bars (by name). */
public interface IPowerHolder {
    Power getPower();

    Map<String, AbilityInstance> getAbilities();

    Map<String, EnergyBar> getEnergyBars();

    LivingEntity getEntity();

    boolean isInvalid();

    void switchValidator(IPowerValidator validator);

    void tick();

    void firstTick();

    void lastTick();

    void fromNBT(CompoundTag tag);

    CompoundTag toNBT(boolean toDisk);
}
