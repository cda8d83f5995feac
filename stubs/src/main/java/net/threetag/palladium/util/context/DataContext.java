// Stand-in for the Palladium mod: net.threetag.palladium.util.context.DataContext, as the mod uses it. Not the real class.
package net.threetag.palladium.util.context;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.Power;
import net.threetag.palladium.power.ability.AbilityInstance;

/** The values a condition is evaluated against: entity, power, power holder, ability. */
public class DataContext {
    private final Map<DataContextType<?>, Object> values = new HashMap<>();

    public static DataContext forEntity(Entity entity) { return new DataContext().with(DataContextType.ENTITY, entity); }

    public static DataContext forPower(LivingEntity entity, IPowerHolder holder) {
        return forEntity(entity).with(DataContextType.POWER_HOLDER, holder)
                .with(DataContextType.POWER, holder == null ? null : holder.getPower());
    }

    public static DataContext forAbility(LivingEntity entity, AbilityInstance ability) {
        return forPower(entity, ability == null ? null : ability.getHolder()).with(DataContextType.ABILITY, ability);
    }

    public <T> DataContext with(DataContextType<T> type, T value) {
        if (value == null) values.remove(type); else values.put(type, value);
        return this;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataContextType<T> type) { return (T) values.get(type); }

    public boolean has(DataContextType<?> type) { return values.containsKey(type); }

    public Entity getEntity() { return get(DataContextType.ENTITY); }

    public LivingEntity getLivingEntity() { return getEntity() instanceof LivingEntity living ? living : null; }

    public Power getPower() { return get(DataContextType.POWER); }

    public IPowerHolder getPowerHolder() { return get(DataContextType.POWER_HOLDER); }

    public AbilityInstance getAbility() { return get(DataContextType.ABILITY); }
}
