package com.galdetra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.standin.StandinLoader;
import net.threetag.palladium.condition.BuyableCondition;
import net.threetag.palladium.power.ability.AbilityInstance;
import org.junit.jupiter.api.Test;

/** The world's own parts the jobs rest on: fire that goes out, the water bucket's water and sneaking off a ridden summon. */
class LoaderWorldTest {
    /**
     * The position the poured water fills and the one home clears; the useon target at 0 -1 2 is
     * the block beneath it.
     */
    private static final BlockPos WATER = new BlockPos(0, 0, 2);

    /** Marks the chakra abilities bought, as the loader's buy does, and lets them unlock. */
    private static List<AbilityInstance> unlock(StandinLoader game, String... ids) {
        // Each id is looked up among the player's chakra abilities and has its bought property set
        // directly; the list is returned so home can unbuy exactly these afterwards.
        List<AbilityInstance> bought = new java.util.ArrayList<>();
        for (String id : ids) {
            AbilityInstance ability = LoaderHostJobsTest.chakraAbility(game.player(), id);
            ability.setUniqueProperty(BuyableCondition.BOUGHT, true);
            bought.add(ability);
        }
        // The bought flag alone does not unlock an ability; the tick after it does, so the test's
        // key presses find the abilities ready.
        game.act("tick 1");
        return bought;
    }

    /** Pours a water bucket on the floor two blocks south of the spawn and walks the player into it. */
    private static void pourAndWalkIn(StandinLoader game) {
        // The bucket is put in the main hand before useon, which is the step that pours it.
        game.player().m_21008_(net.minecraft.world.InteractionHand.MAIN_HAND, new ItemStack(Items.f_42447_));
        game.act("useon 0 -1 2");
        // After the walk the player stands in the water, which the tests assert before relying on
        // it.
        game.act("walk 1 0 12");
    }

    /** The water gone, the inventory empty, the abilities unbought and the player standing at the spawn. */
    private static void home(StandinLoader game, List<AbilityInstance> bought) throws Exception {
        // Removes the water block first and then empties the inventory, which still holds the
        // bucket the pour left behind. The player reset is shared with the movement tests.
        game.level().m_46597_(WATER, Blocks.f_50016_.m_49966_());
        game.player().m_150109_().m_6211_();
        LoaderMovementTest.home(game, bought);
    }

    /**
     * The strike leaves fire at the target's block position. That position is read before the
     * target is removed, so only the fire is left to watch.
     */
    @Test
    void amaterasuFireFromTheKatanaBurnsOutWithinItsFirstFiveFireTicks() throws Exception {
        StandinLoader game = Systems.game();
        Mob target = ItemBladesTest.strike(game, new ItemStack(GaldeTra.KAGUTSUCHI_KATANA.get()));
        BlockPos fire = target.m_20183_();
        target.m_146870_();
        try {
            assertTrue(game.level().m_8055_(fire).m_60713_(GaldeTra.AMATERASU_FIRE.get()));
            game.act("tick 25"); // its first tick is 30 to 39 ticks after it was placed
            assertTrue(game.level().m_8055_(fire).m_60713_(GaldeTra.AMATERASU_FIRE.get()));
            // After 200 ticks in all the position must hold no block; the message shows the block
            // state if the fire is still there.
            game.act("tick 175");
            assertTrue(game.level().m_8055_(fire).m_60795_(), () -> "still " + game.level().m_8055_(fire));
        } finally {
            // Runs even when an assertion fails, so the struck target and its effects do not reach
            // later tests.
            ItemBladesTest.undo(game, target);
        }
    }

    /**
     * A plain jump is not enough to leave the water; only charging chakra lifts the player onto
     * its surface.
     */
    @Test
    void aPouredBucketOfWaterTakesThePlayerInAndHoldsHimWhileHeChargesChakra() throws Exception {
        StandinLoader game = Systems.game();
        ServerPlayer player = game.player();
        try {
            pourAndWalkIn(game);
            assertTrue(game.level().m_6425_(WATER).m_76170_());
            assertEquals(Items.f_42446_, player.m_21205_().m_41720_()); // the empty bucket is left
            assertTrue(player.m_20069_() && player.m_20186_() == 0.0, () -> "at " + player.m_20182_());
            game.act("jump");
            game.act("tick 15");
            // Fifteen ticks after the jump he must be back in the water at y 0.
            assertTrue(player.m_20069_() && player.m_20186_() == 0.0, () -> "falls back in, at " + player.m_20182_());
            game.act("jump");
            // Holding the charge key for 15 ticks after a second jump takes him out. The expected
            // y is the water block's y plus the value the fluid state reports for that position,
            // checked within 1e-4.
            game.act("key " + Systems.key(player, NormalChakra.POWER + "#charge_chakra") + " 15");
            assertFalse(player.m_20069_());
            assertEquals(WATER.m_123342_() + game.level().m_6425_(WATER).m_76155_(game.level(), WATER), player.m_20186_(), 1e-4); // on its surface
        } finally {
            // Nothing was bought in this test, so home gets an empty list.
            home(game, List.of());
        }
    }

    @Test
    void hidingInWaterAndTheWaterCloneCastInPouredWater() throws Exception {
        StandinLoader game = Systems.game();
        ServerPlayer player = game.player();
        List<AbilityInstance> bought = unlock(game, "hiding_in_water", "water_clone");
        try {
            pourAndWalkIn(game);
            game.act("key " + Systems.key(player, NormalChakra.POWER + "#hiding_in_water"));
            game.act("tick 60"); // the hand signs, then the jutsu
            assertTrue(player.m_20145_(), "hidden in the water");
            // The second jutsu is cast while still hidden. Its clone is found as the newest
            // companion of type technique_clone.
            game.act("key " + Systems.key(player, NormalChakra.POWER + "#water_clone"));
            game.act("tick 60");
            assertNotNull(EntityCompanionsTest.newest(game, "technique_clone"));
        } finally {
            // Cleanup drops the hiding effect and removes every other entity within 16 blocks, the
            // clone included, before the world reset.
            player.m_21195_(GaldeTra.HIDING_IN_WATER.get());
            game.level().m_6443_(Entity.class, player.m_20191_().m_82400_(16), e -> e != player).forEach(Entity::m_146870_);
            home(game, bought);
        }
    }

    @Test
    void sneakingOnHisGamabuntaStepsThePlayerOffOntoTheGroundBesideHim() throws Exception {
        StandinLoader game = Systems.game();
        ServerPlayer player = game.player();
        List<AbilityInstance> bought = unlock(game, "summoning_giant_toad");
        try {
            game.act("key " + Systems.key(player, NormalChakra.POWER + "#summoning_giant_toad"));
            game.act("tick 60");
            // The toad is summoned through its key, then interact and 5 ticks must leave the
            // player riding it.
            GamabuntaEntity toad = EntityCompanionsTest.newest(game, "gamabunta");
            game.act("interact");
            game.act("tick 5");
            assertEquals(toad, player.m_20202_());
            game.act("sneak on");
            // One tick of sneaking must be enough to dismount.
            game.act("tick 1");
            assertNull(player.m_20202_());
            assertEquals(0.0, player.m_20186_(), 1e-6, "on the ground, also while the toad is in the air");
            // Passing also needs the player's box to miss the toad's box, so he stands beside it,
            // not inside it.
            assertFalse(player.m_20191_().m_82381_(toad.m_20191_()), () -> "beside, not inside, at " + player.m_20182_());
        } finally {
            // Removes everything but the player within 32 blocks, the toad included.
            game.level().m_6443_(Entity.class, player.m_20191_().m_82400_(32), e -> e != player).forEach(Entity::m_146870_);
            home(game, bought);
        }
    }
}
