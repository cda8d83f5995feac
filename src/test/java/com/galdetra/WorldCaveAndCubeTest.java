/*
 * Covers two world features through the shared game of EntityCompanionsTest, which is reset after
 * each test. The Ryuchi drain command must refuse a player standing under the open sky. A Green
 * Rinnegan perfect cube cast by the player must block a second cast, a blow at a training post
 * outside it, and a teleport out to x 30.5. One tick later it must end, because the player lacks
 * the eye.
 */
package com.galdetra;

import static com.galdetra.EntityCompanionsTest.game;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.world.phys.Vec3;
import net.minecraftforge.standin.StandinLoader;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The Ryuchi cave drain's refusal and the Green Rinnegan's perfect-cube pocket. */
class WorldCaveAndCubeTest {
    /**
     * Resetting after every test keeps state such as the cube or the summoned post from leaking
     * into the next test on the same game.
     */
    @AfterEach
    void undo() throws Exception { EntityCompanionsTest.reset(game()); }

    @Test
    void theDrainIsRefusedUnderTheOpenSky() throws Exception {
        List<String> answer = game().act("/ryuchi drain");
        assertTrue(answer.contains("Stand inside the flooded underground Ryuchi cave first."), answer::toString);
    }

    @Test
    void aPerfectCubeWallsThePlayerInUntilHeLosesTheEye() throws Exception {
        StandinLoader game = game();
        // x 15.5 puts the post outside the cube, so zero recorded hits shows that the wall stopped
        // the attack.
        game.act("summon galdetra:training_post 15.5 0 0.5");
        TrainingPostEntity outside = EntityCompanionsTest.newest(game, "training_post");
        assertTrue(GreenPerfectCube.cast(game.player()));
        assertFalse(GreenPerfectCube.cast(game.player()), "one cube a caster");
        game.act("attack");
        assertEquals(0, outside.recordedHits(), "blows do not pass the wall");
        // The target x 30.5 lies outside the cube, so the teleport must be refused while the cube
        // stands.
        assertFalse(GreenPerfectCube.allowsTeleport(game.player(), game.level(), new Vec3(30.5, 0, 0.5)));
        game.act("tick 1");
        assertFalse(GreenPerfectCube.hasCubes(game.level()), "without the Green Rinnegan the cube ends");
    }
}
