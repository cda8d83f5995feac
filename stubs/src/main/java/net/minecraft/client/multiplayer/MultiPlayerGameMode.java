// Stand-in for Minecraft 1.20.1: net.minecraft.client.multiplayer.MultiPlayerGameMode, as the mod uses it. Not the real class:
// the client's uses of items, blocks and entities run here as the client predicts them (no packet is sent to a server).
package net.minecraft.client.multiplayer;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;

public class MultiPlayerGameMode {
    /** useItem: the held item's use. */
    public InteractionResult m_233721_(Player player, InteractionHand hand) {
        InteractionResultHolder<ItemStack> result = player.m_21120_(hand).m_41682_(player.m_9236_(), player, hand);
        if (result.m_19095_() != player.m_21120_(hand)) player.m_21008_(hand, result.m_19095_());
        return result.m_19089_();
    }
    /** useItemOn: the held item's use on the block hit. */
    public InteractionResult m_233732_(net.minecraft.client.player.LocalPlayer player, InteractionHand hand, BlockHitResult hit) {
        return player.m_21120_(hand).m_41661_(new net.minecraft.world.item.context.UseOnContext(player, hand, hit));
    }
    /** interact: the entity's use by the player. */
    public InteractionResult m_105226_(Player player, Entity target, InteractionHand hand) { return target.m_6096_(player, hand); }
    /** interactAt: the entity's use at the point hit, relative to the entity. */
    public InteractionResult m_105230_(Player player, Entity target, EntityHitResult hit, InteractionHand hand) {
        return target.m_7111_(player, hit.m_82450_().m_82546_(target.m_20182_()), hand);
    }
}
