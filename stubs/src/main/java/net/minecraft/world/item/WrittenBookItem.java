// Stand-in for Minecraft 1.20.1: net.minecraft.world.item.WrittenBookItem, the game's written book. Not the real class.
// Using one opens the book's screen with its pages where the player has a screen: the client's player (Player.openItemGui).
package net.minecraft.world.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class WrittenBookItem extends Item {
    public WrittenBookItem(Item.Properties properties) { super(properties); }
    @Override public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        player.openItemGui(stack, hand);
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }
}
