// Stand-in for the Palladium mod: net.threetag.palladium.power.energybar.EnergyBar, as the mod uses it. Not the real class.
package net.threetag.palladium.power.energybar;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.threetag.palladium.power.IPowerHolder;

/** The current value of one energy bar of a power holder, kept between 0 and its maximum. */
public class EnergyBar {
    private final IPowerHolder powerHolder;
    private final EnergyBarConfiguration configuration;
    private int value;
    private int maxValue;
    private int overriddenMaxValue = -1;
    private int ticks;

    public EnergyBar(IPowerHolder powerHolder, EnergyBarConfiguration configuration) {
        this.powerHolder = powerHolder;
        this.configuration = configuration;
        this.maxValue = configuration.maxValue().get(powerHolder.getEntity());
        this.value = Math.max(0, Math.min(configuration.start(), maxValue));
    }

    public EnergyBarConfiguration getConfiguration() { return configuration; }

    public IPowerHolder getPowerHolder() { return powerHolder; }

    public int get() { return value; }

    public EnergyBar set(int value) {
        this.value = Math.max(0, Math.min(value, getMax()));
        return this;
    }

    public EnergyBar add(int amount) {
        this.value = (int) Math.max(0, Math.min((long) value + amount, getMax()));
        return this;
    }

    public int getMax() { return overriddenMaxValue >= 0 ? overriddenMaxValue : maxValue; }

    public EnergyBar setMax(int max) {
        this.maxValue = Math.max(0, max);
        if (value > getMax()) value = getMax();
        return this;
    }

    public EnergyBar setOverriddenMaxValue(int max) {
        this.overriddenMaxValue = max;
        if (value > getMax()) value = getMax();
        return this;
    }

    public void tick(LivingEntity entity) {
        if (configuration.autoIncrease() != 0 && ++ticks >= configuration.autoIncreaseInterval()) {
            ticks = 0;
            add(configuration.autoIncrease());
        }
    }

    public CompoundTag toNBT() {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("Value", value);
        tag.m_128405_("MaxValue", maxValue);
        tag.m_128405_("OverriddenMaxValue", overriddenMaxValue);
        return tag;
    }

    public void fromNBT(CompoundTag tag) {
        if (tag.m_128441_("MaxValue")) maxValue = tag.m_128451_("MaxValue");
        if (tag.m_128441_("OverriddenMaxValue")) overriddenMaxValue = tag.m_128451_("OverriddenMaxValue");
        set(tag.m_128451_("Value"));
    }
}
