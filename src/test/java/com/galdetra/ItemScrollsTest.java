/*
 * Covers two scroll kinds. A summoning scroll, registered as naruto_spawn_egg and used on a floor
 * block five blocks ahead, spawns exactly one Naruto mob in that column and is consumed. A
 * JutsuScrollItem built on the spot for an ability id the chakra power lacks replies with two
 * messages and FAIL, and the scroll is kept.
 */
package com.galdetra;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.standin.StandinLoader;
import org.junit.jupiter.api.Test;

class ItemScrollsTest {
    @Test
    void aSummoningScrollUsedOnTheFloorCallsItsNinja() throws Exception {
        StandinLoader game = StandinLoader.boot(Dist.DEDICATED_SERVER);
        var p = game.player();
        p.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation("galdetra", "naruto_spawn_egg"))));
        // The target is the block under the player, shifted 5 along z. The mob is expected at that
        // x and z; its y is not asserted.
        BlockPos floor = p.m_20183_().m_7495_().m_7918_(0, 0, 5);
        try {
            game.act("useon " + floor.m_123341_() + " " + floor.m_123342_() + " " + floor.m_123343_());
            List<Mob> called = game.level().m_6443_(Mob.class, p.m_20191_().m_82400_(8), e -> true);
            // Exactly one mob within 8 of the player shows the scroll spawned a single ninja.
            assertEquals(1, called.size());
            assertEquals(ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation("galdetra", "naruto")), called.get(0).m_6095_());
            assertEquals(floor.m_123341_(), called.get(0).m_20183_().m_123341_());
            assertEquals(floor.m_123343_(), called.get(0).m_20183_().m_123343_());
            assertEquals(0, p.m_21205_().m_41613_());
        } finally {
            // Every mob in range is discarded, including the one the scroll spawned.
            game.level().m_6443_(Mob.class, p.m_20191_().m_82400_(8), e -> true).forEach(Mob::m_146870_);
            p.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        }
    }

    @Test
    void aJutsuScrollForAnAbilityThePlayerLacksIsKeptAndItsRequirementsListed() throws Exception {
        StandinLoader game = StandinLoader.boot(Dist.DEDICATED_SERVER);
        // A scroll whose ability the chakra power does not hold.
        game.player().m_21008_(InteractionHand.MAIN_HAND, new ItemStack(new JutsuScrollItem("unknown_release", new Item.Properties())));
        try {
            // The id unknown_release appears as Unknown Release. The header is followed directly
            // by FAIL, so the requirement list is empty here.
            assertEquals(List.of("You have no chakra that can learn this jutsu.", "To learn Unknown Release you need:", "(FAIL)"), game.act("use"));
            assertEquals(1, game.player().m_21205_().m_41613_());
        } finally {
            game.player().m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        }
    }
}
