/*
 * Boots a client, grants chakra and the Mangekyo Sharingan, fills the bar and puts the Susanoo bow
 * in the main hand. It then holds the use key for 20 ticks. Letting go must spawn a chakra arrow
 * and take exactly SusanooBowItem.CHAKRA_COST from the full bar.
 */
package com.galdetra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.standin.StandinLoader;
import org.junit.jupiter.api.Test;

/** Items that act when the use button comes up: the hold of the use key. */
class SweepUseTest {
    @Test
    void theSusanooBowShootsAChakraArrowWhenTheHeldUseKeyIsLetGo() throws Exception {
        StandinLoader game = StandinLoader.boot(Dist.CLIENT);
        game.act("tick 1");
        // A screen left open after the first tick is closed with escape, so the key presses below
        // reach the game.
        if (Minecraft.m_91087_().f_91080_ != null) game.act("press key.keyboard.escape");
        // Chakra is granted directly first, so the sharingan added by command has a bar to draw
        // on.
        net.threetag.palladium.power.SuperpowerUtil.addSuperpower(game.player(), NormalChakra.POWER);
        game.act("/superpower add galdetra:sasuke_mangekyo_sharingan");
        game.act("tick 1");
        var chakra = NormalChakra.get(game.player());
        chakra.set(chakra.getMax());
        int full = chakra.get();
        game.player().m_21008_(InteractionHand.MAIN_HAND, new ItemStack(GaldeTra.SUSANOO_BOW.get()));
        // The output line announcing a new entity must name galdetra:chakra_arrow.
        List<String> held = game.act("press key.use 20");
        assertTrue(held.stream().anyMatch(s -> s.startsWith("(+ entity") && s.contains("galdetra:chakra_arrow")), held::toString);
        assertEquals(full - SusanooBowItem.CHAKRA_COST, chakra.get());
    }
}
