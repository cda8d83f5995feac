/*
 * Tests of summoned things: ownership and riding, timed removal of clones and barriers, a
 * projectile's single hit, and a training post that counts blows. Each test summons through a text
 * command, takes the entity with the shared newest helper and advances time with "tick"; the same
 * reset as EntityCompanionsTest runs after each test.
 */
package com.galdetra;

import static com.galdetra.EntityCompanionsTest.game;
import static com.galdetra.EntityCompanionsTest.newest;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.standin.StandinLoader;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Summoned animals, clones, jutsu constructs and projectiles, and the self-registered training post. */
class EntitySummonsTest {
    /**
     * Uses EntityCompanionsTest's reset, so both classes leave the same clean world behind.
     */
    @AfterEach
    void undo() throws Exception { EntityCompanionsTest.reset(game()); }

    @Test
    void theOwnerRidesHisGiantToadAndNobodyElseDoes() throws Exception {
        StandinLoader game = game();
        game.act("summon galdetra:giant_summoned_toad");
        TamableAnimal toad = newest(game, "giant_summoned_toad");
        // The first interact comes before taming, so it checks that a summon with no owner refuses
        // the player.
        game.act("interact");
        assertFalse(game.player().m_20159_(), "a stranger's summon carries nobody");
        toad.m_21828_(game.player());
        game.act("interact");
        assertSame(toad, game.player().m_20202_());
        // Dismounts the player; reset does not, and the next test would otherwise start mounted.
        game.player().m_8127_();
    }

    @Test
    void aShadowCloneVanishesWhenItsTimeEnds() throws Exception {
        StandinLoader game = game();
        game.act("summon galdetra:shadow_clone");
        ShadowCloneEntity clone = newest(game, "shadow_clone");
        clone.setCloneOwner(game.player());
        // 290 ticks stop short of the clone's 300-tick lifetime; 15 more bring it to 305, past the
        // limit.
        game.act("tick 290");
        assertFalse(clone.m_213877_(), "still there before its 300 ticks");
        game.act("tick 15");
        assertTrue(clone.m_213877_());
    }

    @Test
    void aCloneWithoutAnOwnerVanishesAtOnce() throws Exception {
        StandinLoader game = game();
        game.act("summon galdetra:shadow_clone");
        ShadowCloneEntity clone = newest(game, "shadow_clone");
        // Without setCloneOwner the clone must be gone after a single tick.
        game.act("tick 1");
        assertTrue(clone.m_213877_());
    }

    @Test
    void theRashomonGateStandsItsLifetimeAndThenGoes() throws Exception {
        StandinLoader game = game();
        game.act("summon galdetra:rashomon_gate_entity");
        Entity gate = newest(game, "rashomon_gate_entity");
        // Stops 5 ticks before LIFETIME, then 10 more reach LIFETIME + 5, so the gate's end is
        // checked from both sides.
        game.act("tick " + (SummonedBarrierEntity.LIFETIME - 5));
        assertFalse(gate.m_213877_());
        game.act("tick 10");
        assertTrue(gate.m_213877_());
    }

    @Test
    void aFireDragonBurnsAndHurtsWhatItFliesThroughOnce() throws Exception {
        StandinLoader game = game();
        // The zetsu stands at x 8.5, six blocks ahead of the dragon, which starts at x 2.5 and
        // moves 1.5 blocks a tick along x, so it passes through within about four of the twelve
        // ticks.
        game.act("summon galdetra:white_zetsu 8.5 0 0.5");
        LivingEntity zetsu = newest(game, "white_zetsu");
        game.act("summon galdetra:fire_dragon 2.5 1.5 0.5");
        Projectile dragon = newest(game, "fire_dragon");
        dragon.m_5602_(game.player());
        dragon.m_20256_(new Vec3(1.5, 0, 0));
        game.act("tick 12");
        float lost = zetsu.m_21233_() - zetsu.m_21223_();
        // A hit on every tick inside the zetsu would add up to more than 10, so a loss between 5
        // and 10 means one blow.
        assertTrue(lost > 5.0F && lost <= 10.0F, "one blow of 10 less armour, not one a tick: " + lost);
        assertTrue(zetsu.m_6060_(), "set on fire");
    }

    @Test
    void theTrainingPostCountsThePlayersBlows() throws Exception {
        StandinLoader game = game();
        game.act("summon galdetra:training_post");
        TrainingPostEntity post = newest(game, "training_post");
        game.act("attack");
        // Ten ticks pass between the two attacks; the post has to record both and still be alive.
        game.act("tick 10");
        game.act("attack");
        assertEquals(2, post.recordedHits());
        assertTrue(post.totalDamage() > 0);
        assertTrue(post.m_6084_());
    }
}
