/*
 * Tests of bladed weapons' on-hit effects: mending, chakra drain, Amaterasu fire and damage by
 * katana material. strike summons a Naruto with the chakra power, puts the blade in the main hand
 * and attacks once; undo clears the block at the target's position, removes the target and empties
 * the hand. Tests that change more state restore it in finally.
 */
package com.galdetra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.standin.StandinLoader;
import net.threetag.palladium.power.SuperpowerUtil;
import org.junit.jupiter.api.Test;

class ItemBladesTest {
    /** Summons a chakra-bearing Naruto beside the player, puts the blade in hand and strikes him once. */
    static Mob strike(StandinLoader game, ItemStack blade) {
        game.act("summon galdetra:naruto");
        // Takes the first mob within 8 blocks, which relies on the fresh Naruto being the only one
        // there.
        Mob target = game.level().m_6443_(Mob.class, game.player().m_20191_().m_82400_(8), e -> true).get(0);
        SuperpowerUtil.addSuperpower(target, new ResourceLocation("galdetra", "chakra"));
        game.player().m_21008_(InteractionHand.MAIN_HAND, blade);
        // One tick passes between setting the hand and the attack, so the held blade is in place
        // when the blow lands.
        game.act("tick 1");
        game.act("attack");
        return target;
    }

    static void undo(StandinLoader game, Mob target) {
        // Air replaces the block at the target's position, removing the Amaterasu fire the
        // Kagutsuchi katana leaves there.
        game.level().m_7731_(target.m_20183_(), Blocks.f_50016_.m_49966_(), 3);
        target.m_146870_();
        game.player().m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        game.act("tick 1");
    }

    @Test
    void kubikiribochoMendsEightDamageOnEachHit() throws Exception {
        StandinLoader game = StandinLoader.boot(Dist.DEDICATED_SERVER);
        ItemStack blade = new ItemStack(GaldeTra.KUBIKIRIBOCHO.get());
        // Starting at 20 damage, one hit mending 8 leaves the blade at 12.
        blade.m_41721_(20);
        Mob target = strike(game, blade);
        try {
            assertEquals(12, blade.m_41773_());
        } finally {
            undo(game, target);
        }
    }

    @Test
    void samehadaDrainsFiftyChakraIntoItsWielder() throws Exception {
        StandinLoader game = StandinLoader.boot(Dist.DEDICATED_SERVER);
        // The player starts with no chakra, so the 50 drained from the target is all he holds
        // after one hit.
        NormalChakra.get(game.player()).set(0);
        Mob target = strike(game, new ItemStack(GaldeTra.SAMEHADA.get()));
        try {
            assertEquals(NormalChakra.get(target).getMax() - 50, NormalChakra.get(target).get());
            assertEquals(50, NormalChakra.get(game.player()).get());
        } finally {
            undo(game, target);
            // The player's chakra is refilled to its maximum after the check.
            NormalChakra.get(game.player()).set(NormalChakra.get(game.player()).getMax());
        }
    }

    @Test
    void theKagutsuchiKatanaSetsItsTargetAblazeWithAmaterasu() throws Exception {
        StandinLoader game = StandinLoader.boot(Dist.DEDICATED_SERVER);
        Mob target = strike(game, new ItemStack(GaldeTra.KAGUTSUCHI_KATANA.get()));
        try {
            // The target carries the amaterasu_burning flag, and the Amaterasu fire block sits at
            // its position.
            assertTrue(target.getPersistentData().m_128471_("galdetra:amaterasu_burning"));
            assertTrue(game.level().m_8055_(target.m_20183_()).m_60713_(GaldeTra.AMATERASU_FIRE.get()));
        } finally {
            undo(game, target);
        }
    }

    @Test
    void aNetheriteKatanaCutsDeeperThanAWoodenOne() throws Exception {
        StandinLoader game = StandinLoader.boot(Dist.DEDICATED_SERVER);
        float[] lost = new float[2];
        String[] kinds = {"wood_katana", "netherite_katana"};
        for (int i = 0; i < 2; i++) {
            Item katana = net.minecraftforge.registries.ForgeRegistries.ITEMS.getValue(new ResourceLocation("galdetra", kinds[i]));
            Mob target = strike(game, new ItemStack(katana));
            // Damage is measured as maximum minus current health of a fresh target for each
            // katana, so the two losses compare on equal terms.
            lost[i] = target.m_21233_() - target.m_21223_();
            undo(game, target);
        }
        assertTrue(lost[1] > lost[0] && lost[0] > 0, java.util.Arrays.toString(lost));
    }
}
