/*
 * Gives ramen to a summoned Naruto mob by interaction. With its health set to 100, one interaction
 * raises it and takes one of the two ramen. Once it is at its maximum, a second interaction leaves
 * the count at 1, so a full NPC is not fed.
 */
package com.galdetra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.standin.StandinLoader;
import org.junit.jupiter.api.Test;

class ItemNpcGiftsTest {
    @Test
    void ramenGivenToAHurtFriendlyNpcHealsHimAndAFullOneIsNotFed() throws Exception {
        StandinLoader game = StandinLoader.boot(Dist.DEDICATED_SERVER);
        var p = game.player();
        game.act("summon galdetra:naruto");
        // The first Mob within 8 of the player's box is taken as the summoned one. Any other mob
        // there could be picked instead.
        Mob naruto = game.level().m_6443_(Mob.class, p.m_20191_().m_82400_(8), e -> true).get(0);
        p.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ShinobiFieldGear.ICHIRAKU_RAMEN.get(), 2));
        try {
            naruto.m_21153_(100f);
            game.act("interact");
            assertTrue(naruto.m_21223_() > 100f);
            assertEquals(1, p.m_21205_().m_41613_());
            naruto.m_21153_(naruto.m_21233_());
            game.act("interact");
            assertEquals(1, p.m_21205_().m_41613_());
        } finally {
            naruto.m_146870_();
            p.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        }
    }
}
