// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.event.entity.player.AttackEntityEvent, as the mod uses it. Not the real class.
package net.minecraftforge.event.entity.player;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/** A player's melee attack (Player.attack), before anything happens; cancelling stops it. */
@net.minecraftforge.eventbus.api.Cancelable
public class AttackEntityEvent extends PlayerEvent {
    private final Entity target;

    public AttackEntityEvent(Player player, Entity target) { super(player); this.target = target; }
    public Entity getTarget() { return target; }
}
