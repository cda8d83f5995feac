/*
 * Drives a freshly booted client StandinLoader through text actions and checks the lines each act
 * call returns, the open screen and posted Forge events. start boots the client before every test,
 * ticks once and closes whatever screen came up, so each test begins with no screen open. Most
 * tests undo in a finally block what they put on the player, whether or not their assertions pass.
 * The fog check posts its own RenderFog event and reads back what the listeners left. The last
 * test starts a second JVM with this one's agent and classpath and feeds it the actions on
 * standard input.
 */
package com.galdetra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.standin.StandinLoader;
import net.threetag.palladium.power.PowerManager;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The loader with the client: client ticks, held keys, and the screen the player sees. */
class LoaderClientTest {
    /**
     * Booted anew before each test; every action below goes through its act method, which returns
     * the lines the loader printed for it.
     */
    private StandinLoader game;

    /** Ticks the client, then closes with Escape whatever screen is open (a new player meets the heritage screen). */
    @BeforeEach
    void start() throws Exception {
        game = StandinLoader.boot(Dist.CLIENT);
        game.act("tick 1");
        // Escape is pressed only when a screen is open, so tests that look for a screen opening or
        // closing start from none.
        if (Minecraft.m_91087_().f_91080_ != null) game.act("press key.keyboard.escape");
        game.player().m_150109_().m_6211_();
    }

    @Test
    void theClanCommandOpensTheHeritageScreenAtTheEndOfAClientTick() {
        game.act("/clan");
        // The command alone opens nothing; the screen shows in the output of the tick that follows
        // it.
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
        // The finally block equips eyes 0 a second time to swap the eye back out of its socket,
        // then ticks twice, even when an assertion failed.
        try {
            List<String> pressed = game.act("press key.galdetra.sharingan");
            assertTrue(pressed.contains("(+ effect galdetra:byakugan_active level 1)"), pressed::toString);
            game.act("tick 2");
            // The power holder appears only after ticks, so this check follows tick 2 rather than
            // the key press.
            assertTrue(PowerManager.getPowerHandler(player).orElseThrow().getPowerHolders().containsKey(new ResourceLocation("galdetra", "byakugan")));
        } finally {
            game.act("equip eyes 0");
            player.m_150109_().m_6211_();
            game.act("tick 2");
        }
    }

    @Test
    void theDojutsuScreenNamesTheByakuganTheServerPutInTheLeftEyeSocket() {
        game.act("/naturaldojutsu byakugan");
        game.act("select 0");
        game.act("equip eyes 0");
        try {
            // Reads the top-left corner of the Dojutsu widget from the loadout screen's output:
            // for a line (widget "Dojutsu" at 40,60 to ...) group 1 is 40 and group 2 is 60.
            Matcher dojutsu = Pattern.compile("\\(widget \"Dojutsu\" at (\\d+),(\\d+) to").matcher(String.join("\n", game.act("press key.galdetra.open_ability_loadout")));
            assertTrue(dojutsu.find());
            // Clicks 2 pixels inside that corner, at 42 62 for the example above, so the click
            // lands within the widget rather than on its edge.
            List<String> shown = game.act("mouse " + (Integer.parseInt(dojutsu.group(1)) + 2) + " " + (Integer.parseInt(dojutsu.group(2)) + 2));
            assertTrue(shown.contains("(screen open: DojutsuScreen)") && shown.contains("(text \"Byakugan\")") && !shown.contains("(text \"EMPTY SOCKET\")"), shown::toString);
        } finally {
            // One Escape for each screen that was opened, the loadout and then the dojutsu screen.
            game.act("press key.keyboard.escape");
            game.act("press key.keyboard.escape");
            game.act("equip eyes 0");
            game.act("tick 1");
        }
    }

    @Test
    void theHiddenMistOnTheServersPlayerReachesTheClientsFogUntilItEnds() {
        // Eight ticks of mist: one tick in, the client's fog is at 6 blocks, and ten ticks later
        // the effect has run out and the far plane is back to the frame's own 192.
        game.player().m_7292_(new MobEffectInstance(GaldeTra.HIDDEN_MIST.get(), 8, 0, false, false, false)); // as the mist cloud gives it
        game.act("tick 1");
        assertEquals(6.0F, fog());
        game.act("tick 10");
        assertEquals(192.0F, fog());
    }

    /** The far plane of the fog that the mods leave for a frame whose own is 192 blocks. */
    private static float fog() {
        // The near plane 172.8 is 0.9 of the 192 far plane.
        ViewportEvent.RenderFog fog = new ViewportEvent.RenderFog(Minecraft.m_91087_().f_91063_, Minecraft.m_91087_().f_91063_.m_109153_(), 1.0, 192.0F, 172.8F,
                com.mojang.blaze3d.shaders.FogShape.SPHERE);
        // Listeners change the event in place, so reading its far plane after post gives what they
        // left.
        MinecraftForge.EVENT_BUS.post(fog);
        return fog.getFarPlaneDistance();
    }

    @Test
    void inTenTailsChakraModeTheFrameSkipsTheArmThatNeedsOpenGLOnceAndTheSessionGoesOn() {
        game.act("select 1");
        // 100 seconds at amplifier 19; the finally block clears it.
        game.act("/effect give @s galdetra:chakra_mode_effect 100 19");
        try {
            // The first tick skips the hands once and says so, the second must draw everything,
            // and the /shinobiage reply shows the session still answers commands.
            assertTrue(game.act("tick 1").stream().anyMatch(l -> l.startsWith("(not drawn here: the first-person hands (it calls OpenGL")));
            assertTrue(game.act("tick 1").stream().noneMatch(l -> l.startsWith("(not drawn here")));
            assertTrue(game.act("/shinobiage").stream().anyMatch(l -> l.startsWith("Age: ")));
        } finally {
            game.act("/effect clear @s");
            game.act("tick 1");
        }
    }

    /** Hot client ticks get the listener's type check compiled, where the JVM drops a ClassCastException's stack trace. */
    @Test
    void theSusanooLightsClientTickListenerIsGivenNoOtherEvent() {
        java.io.ByteArrayOutputStream errors = new java.io.ByteArrayOutputStream();
        java.io.PrintStream err = System.err;
        // System.err goes to a buffer so any stack trace naming the listener can be searched; the
        // finally block restores it even if a post throws.
        System.setErr(new java.io.PrintStream(errors, true));
        try {
            // 20000 START-phase ticks posted straight on the bus make the tick path hot, then five
            // uses send other events while it is.
            for (int i = 0; i < 20000; i++) MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.TickEvent.ClientTickEvent(net.minecraftforge.event.TickEvent.Phase.START));
            for (int i = 0; i < 5; i++) game.act("use");
        } finally {
            System.setErr(err);
        }
        assertFalse(errors.toString().contains("SusanooColoredLights"), errors::toString);
    }

    @Test
    void aMenuTheServerOpensIsTheScreenOnTheClientAndEitherSidesCloseClosesBoth() {
        ServerPlayer player = game.player();
        game.act("summon galdetra:kakashi");
        try {
            assertTrue(game.act("interact").contains("(screen open: ContainerScreen)"));
            // After this server-side call, the client must show no screen.
            player.m_6915_();
            assertNull(Minecraft.m_91087_().f_91080_);
            game.act("interact");
            assertTrue(game.act("press key.keyboard.escape").contains("(screen closed: ContainerScreen)"));
            // After the client's Escape the click must find no menu, so that close ended the
            // server's menu too.
            assertTrue(game.act("click 24").contains("(no menu is open)"));
        } finally {
            // Applies m_146870_ to every entity but the player in the box 16 blocks around him,
            // which takes in the summoned NPC.
            game.level().m_6443_(Entity.class, player.m_20191_().m_82400_(16), e -> e != player).forEach(Entity::m_146870_);
        }
    }

    /** The client's mixins apply only where the JVM starts with client: this one runs the README start so, with the actions as its input. */
    @Test
    void withTheByakuganAllviewOnTheFrameOutlinesTheNpcWithinItsRangeAndNotOneBeyond() throws Exception {
        // The folder is made under the working directory and becomes the child's working
        // directory, keeping its game files apart from this JVM's.
        Path folder = Files.createTempDirectory(Path.of("").toAbsolutePath(), "client-start");
        // Passes on this JVM's -javaagent argument; orElseThrow fails the test when the JVM runs
        // without one.
        String agent = java.lang.management.ManagementFactory.getRuntimeMXBean().getInputArguments().stream().filter(a -> a.startsWith("-javaagent:")).findFirst().orElseThrow();
        Process start = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), agent, "-cp", System.getProperty("java.class.path"),
                StandinLoader.class.getName(), "client").directory(folder.toFile()).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        try (var in = start.getOutputStream()) {
            // One action per line on the child's stdin; closing the stream ends the input. look
            // 270 0 turns him toward positive x, where the NPCs stand 20 and 70 blocks out.
            in.write(String.join("\n", "tick 1", "press key.keyboard.escape", "/naturaldojutsu byakugan", "select 1", "equip eyes 0", "press key.galdetra.sharingan",
                    "tick 2", "xp 30", "buy galdetra:byakugan byakugan_allview", "tick 2", "look 270 0", "summon galdetra:naruto 20 0 0",
                    "summon galdetra:naruto 70 0 0", "press key.palladium.ability_3", "tick 2").getBytes(StandardCharsets.UTF_8));
        }
        // readAllBytes blocks until the child closes its output, and the error stream is discarded
        // so it cannot fill up and stall the child.
        String out = new String(start.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        start.waitFor();
        // The first naruto spawned is the one 20 blocks out; its entity number must also show in a
        // glowing line.
        Matcher near = Pattern.compile("\\(\\+ entity #(\\d+) galdetra:naruto").matcher(out);
        assertTrue(near.find() && out.contains("(+ glowing #" + near.group(1) + " galdetra:naruto)"), out);
        // With limit -1 trailing empties are kept, so pieces minus one counts the (+ glowing
        // markers: "a (+ glowing b" gives 2 pieces, so 1. Exactly one means the naruto at 70 stays
        // unlit.
        assertEquals(1, out.split("\\(\\+ glowing", -1).length - 1, out);
    }
}
