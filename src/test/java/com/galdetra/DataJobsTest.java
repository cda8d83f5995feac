/*
 * Exercises behaviour that depends on the mod's registered items, recipes, damage type, entities
 * and client model, using a game booted on the client side when each test instance is created.
 * Each test gives the player an item or spawns an entity, drives the game through act commands,
 * and checks the reported lines, the inventory, health or the open screen. In finally, each test
 * then empties the hand, removes crafted items or closes the screen, so the next test starts from
 * the same state.
 */
package com.galdetra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galdetra.client.SnakeTechniqueModel;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.BookViewScreen;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.standin.StandinLoader;
import org.junit.jupiter.api.Test;
import software.bernie.geckolib.core.animation.AnimationState;

/** The jobs that rest on the mod's own registrations and data: ability scrolls, sake, the Bingo Book, the snake's model. */
class DataJobsTest {
    private final StandinLoader game = boot();

    private static StandinLoader boot() {
        // Wraps the checked exception so that boot can be used in a field initializer.
        try { return StandinLoader.boot(Dist.CLIENT); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    private static ItemStack stack(String id) {
        return new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation("galdetra", id)));
    }

    @Test
    void aRasenganScrollOnAFreshPlayerListsWhatHeStillLacks() {
        game.player().m_21008_(InteractionHand.MAIN_HAND, stack("rasengan_scroll"));
        try {
            List<String> said = game.act("use");
            // the header, then one line for its one prerequisite, and the scroll is kept
            assertEquals(List.of("To learn Rasengan you need:", "✘ Chakra Control", "(FAIL)"), said.subList(0, 3));
            assertEquals(1, game.player().m_21205_().m_41613_());
        } finally {
            game.player().m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        }
    }

    @Test
    void aKunaiIsCraftedFromAnIronIngotAboveAStick() {
        var inventory = game.player().m_150109_();
        game.act("give minecraft:iron_ingot");
        game.act("give minecraft:stick");
        try {
            // The craft command places the ingot above the stick. Success is read from a reported
            // line that names galdetra:kunai as the recipe, and the inventory must then hold
            // exactly one kunai.
            List<String> said = game.act("craft minecraft:iron_ingot / minecraft:stick");
            assertTrue(said.stream().anyMatch(line -> line.startsWith("(crafted") && line.endsWith(" by galdetra:kunai)")), said::toString);
            assertEquals(1, inventory.m_18947_(GaldeTra.KUNAI.get()));
        } finally {
            // Clears every slot holding a kunai, not just the first one, so a later craft test
            // again counts from zero.
            for (int i = 0; i < inventory.m_6643_(); i++) if (inventory.m_8020_(i).m_150930_(GaldeTra.KUNAI.get())) inventory.m_6836_(i, ItemStack.f_41583_);
        }
    }

    @Test
    void kokuyoHitsAreOfTheModsOwnDamageType() {
        // Must match the message id that DataFilesTest reads from the kokuyo damage type file.
        assertEquals("galdetra.kokuyo", KokuyoJutsus.source(game.player()).m_19385_());
    }

    @Test
    void sakeGivenToAHurtNarutoHealsHim() {
        var p = game.player();
        game.act("summon galdetra:naruto");
        // Takes the first Mob found near the player, which relies on the summoned Naruto being the
        // only mob there.
        Mob naruto = game.level().m_6443_(Mob.class, p.m_20191_().m_82400_(8), e -> true).get(0);
        p.m_21008_(InteractionHand.MAIN_HAND, stack("sake"));
        try {
            // Naruto is set to 10 health, so any healing shows up as health above 10. An empty
            // hand afterwards shows that the sake was given away.
            naruto.m_21153_(10f);
            game.act("interact");
            assertTrue(naruto.m_21223_() > 10f);
            assertTrue(p.m_21205_().m_41619_());
        } finally {
            naruto.m_146870_();
            p.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        }
    }

    @Test
    void theBingoBookOpensItsPagesOnTheClient() {
        game.player().m_21008_(InteractionHand.MAIN_HAND, stack("bingo_book"));
        try {
            List<String> used = game.act("use");
            // The screen is checked right after use, so the book must open during act itself. The
            // reported lines appear in the failure message.
            assertInstanceOf(BookViewScreen.class, Minecraft.m_91087_().f_91080_, used::toString);
        } finally {
            game.player().m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            // Closes the book so no screen stays open for later tests.
            Minecraft.m_91087_().m_91152_(null);
        }
    }

    @Test
    void theSnakeTechniqueModelFindsEveryBoneItTurns() {
        var snake = GaldeTra.SNAKE_TECHNIQUE.get().m_20615_(game.level());
        var model = new SnakeTechniqueModel();
        // Runs one animation pass at tick 0 with a fresh animation state. The tail_06 bone must
        // then have a non-zero Y rotation, so a bone the model never turns, or cannot find, fails
        // the test.
        model.handleAnimations(snake, snake.m_19879_(), new AnimationState<>(snake, 0, 0, 0, false), 0);
        assertNotEquals(0f, model.getAnimationProcessor().getBone("tail_06").getRotY());
    }
}
