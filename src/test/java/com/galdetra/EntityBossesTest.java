/*
 * Spawns the mod's hostile mobs beside the player in the game shared through EntityCompanionsTest
 * and checks whom they target, whether the player is hurt, and the one-per-world limits. The
 * helper fight summons a mob and ticks until the player loses health or the tick budget runs out,
 * and newest fetches the latest mob of a type. After each test, undo passes the game to
 * EntityCompanionsTest.reset.
 */
package com.galdetra;

import static com.galdetra.EntityCompanionsTest.game;
import static com.galdetra.EntityCompanionsTest.newest;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.standin.StandinLoader;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Hostile, profile and Otsutsuki bosses, shinobi NPCs, assassins and the tailed beasts. */
class EntityBossesTest {
    @AfterEach
    void undo() throws Exception { EntityCompanionsTest.reset(game()); }

    /** Summons the type beside the player and ticks until the player is hurt (at most 'ticks'); returns the mob. */
    private static Mob fight(StandinLoader game, String id, int ticks) {
        game.act("summon galdetra:" + id);
        Mob mob = newest(game, id);
        // Stops on the first tick that leaves the player below max health. A mob that never lands
        // a hit returns once the budget is spent, and the caller's health assertion then fails.
        for (int i = 0; i < ticks && game.player().m_21223_() == game.player().m_21233_(); i++) game.act("tick 1");
        return mob;
    }

    @Test
    void itachiHuntsAndHurtsThePlayer() throws Exception {
        Mob itachi = fight(game(), "itachi", 100);
        assertSame(game().player(), itachi.m_5448_());
        assertTrue(game().player().m_21223_() < game().player().m_21233_());
    }

    @Test
    void aProfileBossTakesItsProfilesHealthAndFights() throws Exception {
        Mob izuna = fight(game(), "uchiha_izuna", 100);
        // The boss's max health must equal the health value of the profile with the same id.
        assertEquals(UchihaBosses.profile("uchiha_izuna").health, izuna.m_21233_());
        assertSame(game().player(), izuna.m_5448_());
        assertTrue(game().player().m_21223_() < game().player().m_21233_());
    }

    @Test
    void uchihaRaisBarrageWaitsOnceHisTargetIsDead() throws Exception {
        StandinLoader game = game();
        game.act("summon galdetra:uchiha_rai");
        Mob rai = newest(game, "uchiha_rai");
        for (int i = 0; i < 200 && rai.m_5448_() != game.player(); i++) game.act("tick 1"); // his own target goal takes the player, and drops him once he is dead
        assertSame(game.player(), rai.m_5448_());
        // The barrage is requested while Rai targets the player. The player is killed 11 ticks
        // later, and the next 20 ticks must report no exception and leave Rai with no target.
        assertTrue(UchihaBossActions.request(rai, "bukishokan"));
        game.act("tick 11");
        game.act("/kill @s");
        try {
            List<String> said = game.act("tick 20");
            assertTrue(said.stream().noneMatch(line -> line.contains("Exception")), said::toString);
            assertEquals(null, rai.m_5448_());
        } finally {
            // Respawns the killed player so later tests have a living one.
            game.act("respawn");
        }
    }

    @Test
    void fugakusFlameRingOnAFarTargetHurtsAnEnemyStandingOnTheRing() throws Exception {
        StandinLoader game = game();
        Mob fugaku = (Mob) Systems.summon("galdetra:uchiha_fugaku", 12);
        fugaku.m_21051_(Attributes.f_22279_).m_22100_(0);
        Mob snake = (Mob) Systems.summon("galdetra:cave_snake", -3);
        snake.m_21557_(true);
        // Fugaku targets the player, but the snake is the mob that must end up hurt, so the damage
        // has to come from the ring reaching where the snake stands.
        fugaku.m_6710_(game.player());
        assertTrue(UchihaBossActions.request(fugaku, "spectral_flame_ring"));
        game.act("tick 30");
        assertTrue(snake.m_21223_() < snake.m_21233_());
    }

    @Test
    void kaguyaFightsThePlayer() throws Exception {
        Mob kaguya = fight(game(), "kaguya", 300);
        assertSame(game().player(), kaguya.m_5448_());
        assertTrue(game().player().m_21223_() < game().player().m_21233_());
    }

    @Test
    void anAssassinGoesForThePlayer() throws Exception {
        Mob assassin = fight(game(), "earth_melee_assassin", 100);
        assertSame(game().player(), assassin.m_5448_());
        assertTrue(game().player().m_21223_() < game().player().m_21233_());
    }

    @Test
    void aVillageShinobiLeavesThePlayerAloneUntilHeStrikesHim() throws Exception {
        StandinLoader game = game();
        game.act("summon galdetra:shinobi");
        Mob shinobi = newest(game, "shinobi");
        game.act("tick 40");
        // Forty quiet ticks must not give the shinobi the player as a target. Only after the
        // player attacks is he hurt and does he turn on the player.
        assertNotSame(game.player(), shinobi.m_5448_());
        game.act("attack");
        game.act("tick 20");
        assertTrue(shinobi.m_21223_() < shinobi.m_21233_());
        assertSame(game.player(), shinobi.m_5448_());
    }

    @Test
    void aWorldHoldsOneSaikenUntilItDies() throws Exception {
        StandinLoader game = game();
        game.act("summon galdetra:saiken");
        Mob first = newest(game, "saiken");
        game.act("summon galdetra:saiken");
        // newest still returns the first beast, so the second summon added no newer saiken.
        assertSame(first, newest(game, "saiken"), "the second copy is turned away");
        assertTrue(first.m_6084_() && !first.m_213877_());
        first.m_6074_();
        // After the first saiken is killed, a third summon must produce a different one.
        game.act("summon galdetra:saiken");
        assertNotSame(first, newest(game, "saiken"), "a killed beast frees its slot");
    }

    @Test
    void aWorldHoldsOneGedoMazoStatueAndNoTenTailsBeforeItAwakens() throws Exception {
        StandinLoader game = game();
        game.act("summon galdetra:gedo_mazo");
        GedoMazoEntity statue = newest(game, "gedo_mazo");
        // The first statue must count as the world's registered one.
        assertTrue(statue.isRegisteredStatue());
        game.act("summon galdetra:gedo_mazo");
        assertSame(statue, newest(game, "gedo_mazo"), "a second statue is turned away");
        game.act("summon galdetra:ten_tails_first_form");
        // Summoning the ten tails while only the statue exists produces nothing, so newest returns
        // null.
        assertEquals(null, newest(game, "ten_tails_first_form"));
    }
}
