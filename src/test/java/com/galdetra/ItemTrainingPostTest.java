/*
 * Places training posts from a stack of nine, one floor block at a time. The first eight
 * placements report CONSUME and the ninth reports FAIL, leaving eight post entities nearby and one
 * item in hand.
 */
package com.galdetra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.standin.StandinLoader;
import org.junit.jupiter.api.Test;

class ItemTrainingPostTest {
    @Test
    void aPlayerPlacesEightPostsOnTheFloorAndTheNinthIsRefused() throws Exception {
        StandinLoader game = StandinLoader.boot(Dist.DEDICATED_SERVER);
        var p = game.player();
        p.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ShinobiFieldGear.TRAINING_POST.get(), 9));
        BlockPos floor = p.m_20183_().m_7495_();
        try {
            for (int i = 0; i < 9; i++) {
                // Posts go 3 apart along x, 6 out along z. i = 0 gives x - 12 and i = 8 gives x +
                // 12, so no two share a spot and all fall inside the 32 search box.
                BlockPos at = floor.m_7918_(3 * i - 12, 0, 6);
                List<String> placed = game.act("useon " + at.m_123341_() + " " + at.m_123342_() + " " + at.m_123343_());
                assertTrue(placed.contains(i < 8 ? "(CONSUME)" : "(FAIL)"), "post " + (i + 1) + ": " + placed);
            }
            assertEquals(8, game.level().m_6443_(TrainingPostEntity.class, p.m_20191_().m_82400_(32), e -> true).size());
            assertEquals(1, p.m_21205_().m_41613_());
        } finally {
            game.level().m_6443_(TrainingPostEntity.class, p.m_20191_().m_82400_(32), e -> true).forEach(e -> e.m_146870_());
            p.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        }
    }
}
