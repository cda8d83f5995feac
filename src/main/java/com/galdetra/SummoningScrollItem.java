/*
 * A spawn-egg item for a summoned mob that keeps its highlight color as a trim color and hands
 * client rendering to the shared JutsuScrollRenderer instance.
 */
package com.galdetra;

import com.galdetra.client.JutsuScrollRenderer;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.common.ForgeSpawnEggItem;

public final class SummoningScrollItem extends ForgeSpawnEggItem {
    private final int trimColor;
    public SummoningScrollItem(Supplier<? extends EntityType<? extends Mob>> type, int background, int highlight, Item.Properties properties) {
        // trimColor is the highlight argument stored again so callers can read it through
        // trimColor().
        super(type, background, highlight, properties); trimColor = highlight;
    }
    public int trimColor() { return trimColor; }
    @Override public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            // Every scroll returns the same renderer from JutsuScrollRenderer.instance().
            @Override public BlockEntityWithoutLevelRenderer getCustomRenderer() { return JutsuScrollRenderer.instance(); }
        });
    }
}
