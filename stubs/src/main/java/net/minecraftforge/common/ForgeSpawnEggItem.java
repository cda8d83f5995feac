// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.common.ForgeSpawnEggItem, as the mod uses it. Not the real class.
package net.minecraftforge.common;

import java.util.function.Supplier;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;

/** A spawn egg whose entity type is a registry supplier, read when the egg is used (registries fill after items are made). */
public class ForgeSpawnEggItem extends net.minecraft.world.item.SpawnEggItem {
    private final Supplier<? extends EntityType<? extends Mob>> typeSupplier;

    public ForgeSpawnEggItem(Supplier<? extends EntityType<? extends Mob>> type, int backgroundColor, int highlightColor, Item.Properties props) {
        super(null, backgroundColor, highlightColor, props);
        this.typeSupplier = type;
    }
    @Override
    public EntityType<?> m_43228_(CompoundTag tag) { return typeSupplier.get(); }
}
