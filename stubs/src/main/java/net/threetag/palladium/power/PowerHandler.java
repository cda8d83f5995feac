// Stand-in for the Palladium mod: net.threetag.palladium.power.PowerHandler, as the mod uses it. Not the real class.
package net.threetag.palladium.power;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.threetag.palladium.power.provider.PowerProvider;

/**
 * The power holders of one living entity. Each tick it collects the powers the registered PowerProviders give
 * (superpowers given by command or code come through the "palladium:superpowers" provider), adds holders for new
 * ones, drops holders whose validator no longer holds, and ticks the rest.
 */
public class PowerHandler implements IPowerHandler {
    private final LivingEntity entity;
    private final Map<ResourceLocation, IPowerHolder> powers = new LinkedHashMap<>();
    /** Saved state of powers that have persistent data, by power id. */
    private final Map<ResourceLocation, CompoundTag> powerData = new HashMap<>();

    public PowerHandler(LivingEntity entity) { this.entity = entity; }

    @Override public Map<ResourceLocation, IPowerHolder> getPowerHolders() { return powers; }

    @Override public LivingEntity getEntity() { return entity; }

    @Override public void tick() {
        collectPowers();
        for (IPowerHolder holder : new ArrayList<>(powers.values())) {
            if (holder.isInvalid()) removePowerHolder(holder.getPower().getId());
            else holder.tick();
        }
    }

    /** Drops the holders that are no longer valid, then adds a holder for each new power the providers give. */
    public void refreshPowers() {
        for (IPowerHolder holder : new ArrayList<>(powers.values())) if (holder.isInvalid()) removePowerHolder(holder.getPower().getId());
        collectPowers();
    }

    /** Adds a holder for each power the providers give that the entity does not hold yet. */
    public void collectPowers() {
        PowerCollector collector = new PowerCollector(entity, this);
        for (PowerProvider provider : PowerProvider.REGISTRY) provider.providePowers(entity, this, collector);
        collector.getPowers().forEach((id, power) -> {
            if (!powers.containsKey(id)) setPowerHolder(power, new DefaultPowerHolder(entity, power, collector.getValidator(id)));
        });
    }

    @Override public IPowerHolder getPowerHolder(Power power) { return powers.get(power.getId()); }

    @Override public boolean hasPower(Power power) { return powers.containsKey(power.getId()); }

    @Override public void setPowerHolder(Power power, IPowerHolder holder) {
        if (powers.containsKey(power.getId())) removePowerHolder(power.getId());
        powers.put(power.getId(), holder);
        CompoundTag saved = powerData.get(power.getId());
        if (saved != null) holder.fromNBT(saved);
        holder.firstTick();
    }

    @Override public void removePowerHolder(Power power) { removePowerHolder(power.getId()); }

    @Override public void removePowerHolder(ResourceLocation powerId) {
        IPowerHolder holder = powers.remove(powerId);
        if (holder == null) return;
        if (holder.getPower().hasPersistentData()) powerData.put(powerId, holder.toNBT(true));
        else powerData.remove(powerId);
        holder.lastTick();
    }

    /** The state of each power held and of each kept for later, by power id (what the entity's save holds). */
    public CompoundTag toNBT() {
        CompoundTag tag = new CompoundTag();
        powerData.forEach((id, data) -> tag.m_128365_(id.toString(), data.m_6426_()));
        powers.forEach((id, holder) -> tag.m_128365_(id.toString(), holder.toNBT(true)));
        return tag;
    }

    /** Reads a saved state back: a power held now takes its state, one given later takes it when it comes. */
    public void fromNBT(CompoundTag tag) {
        for (String key : tag.m_128431_()) {
            ResourceLocation id = new ResourceLocation(key);
            powerData.put(id, tag.m_128469_(key));
            if (powers.containsKey(id)) powers.get(id).fromNBT(tag.m_128469_(key));
        }
    }

    @Override public void savePowerNbt(IPowerHolder holder) { powerData.put(holder.getPower().getId(), holder.toNBT(true)); }
}
