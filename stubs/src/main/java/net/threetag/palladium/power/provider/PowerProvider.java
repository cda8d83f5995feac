// Stand-in for the Palladium mod: net.threetag.palladium.power.provider.PowerProvider, as the mod uses it. Not the real class.
package net.threetag.palladium.power.provider;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.threetag.palladium.power.IPowerHandler;
import net.threetag.palladium.power.PowerCollector;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.SuperpowerUtil;
import net.threetag.palladium.registry.PalladiumRegistry;

/** Gives an entity powers; every registered provider is asked on each collection pass of a PowerHandler. */
public abstract class PowerProvider {
    public static final PalladiumRegistry<PowerProvider> REGISTRY = PalladiumRegistry.create("power_provider");

    static {
        net.threetag.palladium.Palladium.init();
        // The powers given by /superpower and SuperpowerUtil, kept while their id stays in the entity's list.
        REGISTRY.register(new ResourceLocation("palladium", "superpowers"), new PowerProvider() {
            @Override public void providePowers(LivingEntity entity, IPowerHandler handler, PowerCollector collector) {
                for (ResourceLocation id : SuperpowerUtil.getSuperpowerIds(entity))
                    collector.addPower(PowerManager.getInstance(null).getPower(id), () -> (e, power) -> SuperpowerUtil.getSuperpowerIds(e).contains(power.getId()));
            }
        });
    }

    public abstract void providePowers(LivingEntity entity, IPowerHandler handler, PowerCollector collector);
}
