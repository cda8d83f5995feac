/*
 * Befriends a friendly character that a player hands a flower. The method checks the character and
 * the player, consumes the flower and runs the state changes on one side only. isLover separately
 * reads a stored boolean flag.
 */
package com.galdetra;

import net.minecraft.network.chat.Component;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Lets a player befriend a friendly story character by handing it a flower;
 * the character is tamed immediately on the first use.
 */
public final class CharacterRelationship {
    private static final String LOVER_TAG = "galdetra:lover";

    private CharacterRelationship() {}

    public static boolean tryFlowerTaming(TamableAnimal character, Player player, InteractionHand hand) {
        // If any of these checks fails, the method returns false, so the caller does not treat the
        // interaction as handled.
        if (SasukeCompanions.isSasuke(character)
                || !ShindoNpcRelations.isFriendlyNpc(character)
                || !character.m_6084_()
                || !player.m_6084_()
                || player.m_5833_()) return false;
        ItemStack stack = player.m_21120_(hand);
        if (!stack.m_204117_(ItemTags.f_13149_) || character.m_21824_()) return false;
        // State changes run only where f_46443_ is false. The method still returns true on the
        // other side, so both sides report the interaction as handled.
        if (!character.m_9236_().f_46443_) {
            // The flower is not used up when the player ability flag f_35937_ is set.
            if (!player.m_150110_().f_35937_) stack.m_41774_(1);
            if (!character.m_21824_()) character.m_21828_(player);
            FriendshipAwakening.befriended(player, character);
            character.m_21839_(false);
            character.m_21573_().m_26573_();
            character.m_6710_(null);
            character.m_9236_().m_7605_(character, (byte) 7);
            player.m_5661_(Component.m_237110_(
                    "message.galdetra.character.friend", character.m_5446_()), true);
        }
        return true;
    }

    public static boolean isLover(TamableAnimal character) {
        // A tag without this key reads false.
        return character.getPersistentData().m_128471_(LOVER_TAG);
    }
}
