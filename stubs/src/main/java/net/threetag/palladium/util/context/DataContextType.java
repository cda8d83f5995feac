// Stand-in for the Palladium mod: net.threetag.palladium.util.context.DataContextType, as the mod uses it. Not the real class.
package net.threetag.palladium.util.context;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.Power;
import net.threetag.palladium.power.ability.AbilityInstance;

/** A typed key into a DataContext. */
public final class DataContextType<T> {
    public static final DataContextType<Entity> ENTITY = new DataContextType<>("entity");
    public static final DataContextType<Power> POWER = new DataContextType<>("power");
    public static final DataContextType<IPowerHolder> POWER_HOLDER = new DataContextType<>("power_holder");
    public static final DataContextType<AbilityInstance> ABILITY = new DataContextType<>("ability");
    public static final DataContextType<ItemStack> ITEM = new DataContextType<>("item");

    private final String name;

    private DataContextType(String name) { this.name = name; }

    @Override public String toString() { return name; }
}
