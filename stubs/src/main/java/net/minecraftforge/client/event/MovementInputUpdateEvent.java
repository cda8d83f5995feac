// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.client.event.MovementInputUpdateEvent, as the mod uses it. Not the real class.
package net.minecraftforge.client.event;

import net.minecraft.client.player.Input;
import net.minecraft.world.entity.player.Player;

public class MovementInputUpdateEvent extends net.minecraftforge.event.entity.player.PlayerEvent {
    private final Input input;
    public MovementInputUpdateEvent(Player player, Input input) { super(player); this.input = input; }
    public Input getInput() { return input; }
}
