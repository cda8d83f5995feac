// Stand-in for the Palladium mod: net.threetag.palladium.power.DefaultPowerHolder, as the mod uses it. Not the real class.
package net.threetag.palladium.power;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.threetag.palladium.power.ability.AbilityConfiguration;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.energybar.EnergyBar;
import net.threetag.palladium.power.energybar.EnergyBarConfiguration;

/** Holds one AbilityInstance per ability of the power and one EnergyBar per bar; ticks them. */
public class DefaultPowerHolder implements IPowerHolder {
    private final LivingEntity entity;
    private final Power power;
    private IPowerValidator validator;
    private final Map<String, AbilityInstance> abilities = new LinkedHashMap<>();
    private final Map<String, EnergyBar> energyBars = new LinkedHashMap<>();

    public DefaultPowerHolder(LivingEntity entity, Power power, IPowerValidator validator) {
        this.entity = entity;
        this.power = power;
        this.validator = validator;
        for (EnergyBarConfiguration bar : power.getEnergyBars()) energyBars.put(bar.name(), new EnergyBar(this, bar));
        for (AbilityConfiguration config : power.getAbilities()) abilities.put(config.getId(), new AbilityInstance(config, this));
    }

    @Override public Power getPower() { return power; }

    @Override public Map<String, AbilityInstance> getAbilities() { return abilities; }

    @Override public Map<String, EnergyBar> getEnergyBars() { return energyBars; }

    @Override public LivingEntity getEntity() { return entity; }

    @Override public boolean isInvalid() { return power.isInvalid() || !validator.stillValid(entity, power); }

    @Override public void switchValidator(IPowerValidator validator) { this.validator = validator; }

    @Override public void tick() {
        for (EnergyBar bar : energyBars.values()) bar.tick(entity);
        for (AbilityInstance ability : abilities.values()) ability.tick(entity, this);
    }

    /** The power was given; each ability starts on its first enabled tick. */
    @Override public void firstTick() {
    }

    @Override public void lastTick() {
        for (AbilityInstance ability : abilities.values()) ability.lastTick(entity, this);
    }

    @Override public void fromNBT(CompoundTag tag) {
        CompoundTag abilitiesTag = tag.m_128469_("Abilities");
        abilities.forEach((id, ability) -> { if (abilitiesTag.m_128441_(id)) ability.fromNBT(abilitiesTag.m_128469_(id)); });
        CompoundTag bars = tag.m_128469_("_EnergyBars");
        energyBars.forEach((name, bar) -> { if (bars.m_128441_(name)) bar.fromNBT(bars.m_128469_(name)); });
    }

    @Override public CompoundTag toNBT(boolean toDisk) {
        CompoundTag tag = new CompoundTag();
        CompoundTag abilitiesTag = new CompoundTag();
        abilities.forEach((id, ability) -> abilitiesTag.m_128365_(id, ability.toNBT(toDisk)));
        tag.m_128365_("Abilities", abilitiesTag);
        CompoundTag bars = new CompoundTag();
        energyBars.forEach((name, bar) -> bars.m_128365_(name, bar.toNBT()));
        tag.m_128365_("_EnergyBars", bars);
        return tag;
    }
}
