/*
 * Throws poisoned senbon at a training post summoned four blocks along z from the player. From a
 * stack of three, the first use is consumed and an immediate second one is refused as cooling
 * down, leaving two. After 20 ticks the post carries the poison effect.
 */
package com.galdetra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.standin.StandinLoader;
import org.junit.jupiter.api.Test;

class ItemShinobiToolsTest {
    @Test
    void aThrownPoisonedSenbonPoisonsWhatItHitsAndTheNextWaitsForItsCooldown() throws Exception {
        StandinLoader game = StandinLoader.boot(Dist.DEDICATED_SERVER);
        var p = game.player();
        game.act("summon galdetra:training_post " + p.m_20185_() + " " + p.m_20186_() + " " + (p.m_20189_() + 4));
        LivingEntity target = game.level().m_6443_(TrainingPostEntity.class, p.m_20191_().m_82400_(8), e -> true).get(0);
        p.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ShinobiFieldGear.POISONED_SENBON.get(), 3));
        try {
            assertEquals("(CONSUME)", game.act("use").get(0));
            // The whole reply is compared as the list's text, so the cooldown line must be the
            // only line.
            assertEquals("[(the item is cooling down)]", game.act("use").toString());
            assertEquals(2, p.m_21205_().m_41613_());
            game.act("tick 20");
            assertTrue(target.m_21023_(MobEffects.f_19614_));
        } finally {
            // Every entity within 40 except the player is discarded, which takes the post and any
            // senbon still in the world.
            game.level().m_6443_(Entity.class, p.m_20191_().m_82400_(40), e -> e != p).forEach(Entity::m_146870_);
            p.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        }
    }
}
