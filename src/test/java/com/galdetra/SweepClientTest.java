package com.galdetra;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.standin.StandinLoader;
import net.threetag.palladium.power.energybar.EnergyBar;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Client keys that act on the player's powers, as the client sees them. */
class SweepClientTest {
    private StandinLoader game;

    /** The client game as LoaderClientTest starts it, with no screen open. */
    @BeforeEach
    void start() throws Exception {
        new LoaderClientTest().start();
        game = StandinLoader.boot(Dist.CLIENT);
    }

    @Test
    void holdingTheChargeKeyRefillsChakra() {
        EnergyBar bar = NormalChakra.get(game.player());
        bar.set(100);
        game.act("press key.galdetra.chakra_charge 3");
        assertTrue(bar.get() > 110, "chakra after charging: " + bar.get());
    }

    @Test
    void palladiumsAbilityKeysAreBound() {
        for (int i = 1; i <= 5; i++)
            assertFalse(game.act("press key.palladium.ability_" + i).stream().anyMatch(line -> line.startsWith("(no key mapping")));
    }
}
