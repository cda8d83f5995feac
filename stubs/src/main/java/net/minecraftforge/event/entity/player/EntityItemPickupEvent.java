// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.event.entity.player.EntityItemPickupEvent, as the mod uses it. Not the real class.
package net.minecraftforge.event.entity.player;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;

/** A player touches an item entity; cancelling leaves the item, ALLOW picks it up even when it would not be. */
@net.minecraftforge.eventbus.api.Cancelable
@net.minecraftforge.eventbus.api.Event.HasResult
public class EntityItemPickupEvent extends PlayerEvent {
    private final ItemEntity item;

    public EntityItemPickupEvent(Player player, ItemEntity item) { super(player); this.item = item; }
    public ItemEntity getItem() { return item; }
}
