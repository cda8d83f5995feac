package com.galdetra;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.standin.StandinLoader;
import net.threetag.palladium.power.PowerManager;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The loader with the client: client ticks, held keys, and the screen the player sees. */
class LoaderClientTest {
    private StandinLoader game;

    /** Ticks the client, then closes with Escape whatever screen is open (a new player meets the heritage screen). */
    @BeforeEach
    void start() throws Exception {
        game = StandinLoader.boot(Dist.CLIENT);
        game.act("tick 1");
        if (Minecraft.m_91087_().f_91080_ != null) game.act("press key.keyboard.escape");
        game.player().m_150109_().m_6211_();
    }

    @Test
    void theClanCommandOpensTheHeritageScreenAtTheEndOfAClientTick() {
        game.act("/clan");
        List<String> ticked = game.act("tick 1");
        assertTrue(ticked.contains("(screen open: ClanSelectionScreen)"), ticked::toString);
        assertTrue(game.act("press key.keyboard.escape").contains("(screen closed: ClanSelectionScreen)"));
    }

    @Test
    void theEyeKeyAwakensAnEquippedByakugan() {
        ServerPlayer player = game.player();
        game.act("/naturaldojutsu byakugan");
        game.act("select 0");
        game.act("equip eyes 0");
        try {
            List<String> pressed = game.act("press key.galdetra.sharingan");
            assertTrue(pressed.contains("(+ effect galdetra:byakugan_active level 1)"), pressed::toString);
            game.act("tick 2");
            assertTrue(PowerManager.getPowerHandler(player).orElseThrow().getPowerHolders().containsKey(new ResourceLocation("galdetra", "byakugan")));
        } finally {
            game.act("equip eyes 0");
            player.m_150109_().m_6211_();
            game.act("tick 2");
        }
    }

    @Test
    void aMenuTheServerOpensIsTheScreenOnTheClient() {
        ServerPlayer player = game.player();
        game.act("summon galdetra:kakashi");
        try {
            assertTrue(game.act("interact").contains("(screen open: ContainerScreen)"));
            player.m_6915_();
            assertNull(Minecraft.m_91087_().f_91080_);
        } finally {
            game.level().m_6443_(Entity.class, player.m_20191_().m_82400_(16), e -> e != player).forEach(Entity::m_146870_);
        }
    }
}
