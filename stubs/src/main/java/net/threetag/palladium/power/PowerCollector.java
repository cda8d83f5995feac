// Stand-in for the Palladium mod: net.threetag.palladium.power.PowerCollector, as the mod uses it. Not the real class.
package net.threetag.palladium.power;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/** Gathers the powers the PowerProviders give an entity in one collection pass. */
public class PowerCollector {
    private final LivingEntity entity;
    private final IPowerHandler handler;
    private final Map<ResourceLocation, Power> powers = new LinkedHashMap<>();
    private final Map<ResourceLocation, Supplier<IPowerValidator>> validators = new LinkedHashMap<>();

    public PowerCollector(LivingEntity entity, IPowerHandler handler) {
        this.entity = entity;
        this.handler = handler;
    }

    public LivingEntity getEntity() { return entity; }

    /** Adds a power (a null power is skipped) with the validator its holder is made with. */
    public void addPower(Power power, Supplier<IPowerValidator> validator) {
        if (power == null || powers.containsKey(power.getId())) return;
        powers.put(power.getId(), power);
        validators.put(power.getId(), validator);
    }

    public Map<ResourceLocation, Power> getPowers() { return powers; }

    public IPowerValidator getValidator(ResourceLocation id) { return validators.get(id).get(); }
}
