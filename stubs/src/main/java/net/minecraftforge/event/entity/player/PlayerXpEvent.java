// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.event.entity.player.PlayerXpEvent, as the mod uses it. Not the real class.
package net.minecraftforge.event.entity.player;

import net.minecraft.world.entity.player.Player;

public class PlayerXpEvent extends PlayerEvent {
    public PlayerXpEvent(Player player) { super(player); }

    /** Player.giveExperiencePoints; the amount may be changed, cancelling gives none. */
    @net.minecraftforge.eventbus.api.Cancelable
    public static class XpChange extends PlayerXpEvent {
        private int amount;
        public XpChange(Player player, int amount) { super(player); this.amount = amount; }
        public int getAmount() { return amount; }
        public void setAmount(int amount) { this.amount = amount; }
    }

    /** Player.giveExperienceLevels; the levels may be changed, cancelling gives none. */
    @net.minecraftforge.eventbus.api.Cancelable
    public static class LevelChange extends PlayerXpEvent {
        private int levels;
        public LevelChange(Player player, int levels) { super(player); this.levels = levels; }
        public int getLevels() { return levels; }
        public void setLevels(int levels) { this.levels = levels; }
    }
}
