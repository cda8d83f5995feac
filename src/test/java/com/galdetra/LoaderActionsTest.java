/*
 * Drives the shared game from Systems.game() through menus, ability purchases, drops, a relog,
 * crafting and a sensing ability, and asserts on the lines the loader reports. No fresh loader is
 * booted per test, so every test works on the same player. Each one clears the inventory, levels,
 * abilities or entities it touched, mostly in finally. Most assertions search the reported lines
 * with contains or anyMatch, and print the whole list when they fail.
 */
package com.galdetra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.standin.StandinLoader;
import net.threetag.palladium.condition.BuyableCondition;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.ability.AbilityInstance;
import org.junit.jupiter.api.Test;
import top.theillusivec4.curios.api.CuriosApi;

/** The player's other inputs in the stand-in loader, each through the job it reaches, and what the loader says changed. */
class LoaderActionsTest {
    @Test
    void aLessonClickedInKakashisMenuWantsLevelsAndIsTaughtWithThem() throws Exception {
        ServerPlayer player = Systems.game().player();
        // The inventory is emptied first, so nothing left by an earlier test is in hand while
        // interacting with Kakashi.
        player.m_150109_().m_6211_();
        Systems.game().act("summon galdetra:kakashi");
        try {
            Systems.game().act("select 1");
            assertTrue(Systems.game().act("interact").contains("(+ menu TrainingMenu)"));
            List<String> refused = Systems.game().act("click 10");
            // Clicking button 10 with no levels returns the menu.galdetra.training.no_xp text. The
            // test compares against the resolved string rather than fixed wording.
            assertTrue(refused.contains(Component.m_237115_("menu.galdetra.training.no_xp").getString()), refused::toString);
            Systems.game().act("xp 30");
            List<String> taught = Systems.game().act("click 10");
            // With 30 levels the same click is taught and costs one level: 30 -> 29.
            assertTrue(taught.contains("(XP level: 30 -> 29)"), taught::toString);
        } finally {
            // Experience and every entity within 16 except the player are reset, so the shared
            // player is as before.
            player.m_6915_();
            player.m_6749_(-player.f_36078_);
            Systems.game().level().m_6443_(Entity.class, player.m_20191_().m_82400_(16), e -> e != player).forEach(Entity::m_146870_);
        }
    }

    @Test
    void buyingAnAbilitySpendsALevelAndIsRefusedWithoutOne() throws Exception {
        ServerPlayer player = Systems.game().player();
        AbilityInstance control = PowerManager.getPowerHandler(player).orElseThrow().getPowerHolders()
                .get(new ResourceLocation("galdetra", "chakra")).getAbilities().get("chakra_control");
        try {
            // Without levels the buy is refused and reported as not bought.
            assertTrue(Systems.game().act("buy galdetra:chakra chakra_control").contains("(galdetra:chakra#chakra_control not bought)"));
            Systems.game().act("xp 30");
            List<String> bought = Systems.game().act("buy galdetra:chakra chakra_control");
            assertTrue(bought.contains("(XP level: 30 -> 29)"), bought::toString);
            // A tick passes before isUnlocked is read, so the unlock is checked only after the
            // loader has run.
            Systems.game().act("tick 1");
            assertTrue(control.isUnlocked());
        } finally {
            control.setUniqueProperty(BuyableCondition.BOUGHT, false);
            player.m_6749_(-player.f_36078_);
        }
    }

    @Test
    void aDroppedKokujinBladeIsSeenToFallAndVanish() throws Exception {
        ServerPlayer player = Systems.game().player();
        player.m_150109_().m_6211_();
        Systems.game().act("give galdetra:kokujin_sword");
        Systems.game().act("select 0");
        // Dropping is reported as the hand emptying plus a new entity holding the blade. Two ticks
        // later that entity is reported removed and no item entity remains within 16.
        List<String> dropped = Systems.game().act("drop");
        assertTrue(dropped.contains("(main hand: galdetra:kokujin_sword -> empty)"), dropped::toString);
        assertTrue(dropped.stream().anyMatch(line -> line.startsWith("(+ entity #") && line.contains("galdetra:kokujin_sword")), dropped::toString);
        List<String> later = Systems.game().act("tick 2");
        assertTrue(later.stream().anyMatch(line -> line.startsWith("(- entity #") && line.contains("galdetra:kokujin_sword")), later::toString);
        assertEquals(List.of(), Systems.game().level().m_6443_(ItemEntity.class, player.m_20191_().m_82400_(16), e -> true));
    }

    @Test
    void theStarterGuideDroppedAtLoginForAFullInventoryIsPickedUpOnTheNextTick() throws Exception {
        ServerPlayer before = Systems.game().player();
        // All 36 slots are filled with 64-stacks, so the starter guide cannot go into the
        // inventory at login and is dropped. Removing RECEIVED makes the relog issue the guide
        // again.
        for (int slot = 0; slot < 36; slot++) before.m_150109_().m_6836_(slot, new ItemStack(net.minecraft.world.item.Items.f_42398_, 64));
        before.getPersistentData().m_128469_(net.minecraft.world.entity.player.Player.PERSISTED_NBT_TAG).m_128473_(StarterGuide.RECEIVED);
        List<String> relogged = Systems.game().act("relog");
        // A new player reference is taken after the relog rather than reusing the one from before.
        ServerPlayer player = Systems.game().player();
        try {
            assertTrue(relogged.stream().anyMatch(line -> line.startsWith("(+ entity #") && line.contains("minecraft:written_book")), relogged::toString);
            // Freeing slot 5 lets the next tick pick up the dropped book. The book entity is
            // reported removed and slot 5 then holds the guide.
            player.m_150109_().m_6836_(5, ItemStack.f_41583_);
            List<String> ticked = Systems.game().act("tick 1");
            assertTrue(ticked.stream().anyMatch(line -> line.startsWith("(- entity #") && line.contains("minecraft:written_book")), ticked::toString);
            assertTrue(player.m_150109_().m_8020_(5).m_150930_(net.minecraft.world.item.Items.f_42615_));
        } finally {
            player.m_150109_().m_6211_();
            Systems.game().level().m_6443_(ItemEntity.class, player.m_20191_().m_82400_(16), e -> true).forEach(Entity::m_146870_);
        }
    }

    @Test
    void twoAwakenedMangekyoOfTheUchihaBrothersCraftTheEternalMangekyo() throws Exception {
        ServerPlayer player = Systems.game().player();
        player.m_150109_().m_6211_();
        // A random roll supplies the left, right and weapon values, but the line is forced to
        // sasuke with -1 in both int fields. Awakening on an empty stack then adds the left Sasuke
        // mangekyo to the inventory.
        RandomMangekyo.Roll rolled = RandomMangekyo.roll(player.m_217043_());
        player.m_150109_().m_36054_(RandomMangekyo.awaken(ItemStack.f_41583_, 0,
                new RandomMangekyo.Roll("sasuke", rolled.left(), rolled.right(), -1, -1, rolled.weapon())));
        // This gives the right Itachi eye that the craft below consumes.
        Systems.game().act("/naturaldojutsu right_itachi_mangekyo_sharingan");
        try {
            // One eye alone matches no recipe. Both together give the left eternal mangekyo
            // through awakened_eternal_mangekyo, leaving one result and no Itachi eye.
            assertTrue(Systems.game().act("craft galdetra:right_itachi_mangekyo_sharingan").contains("(no recipe matches)"));
            List<String> crafted = Systems.game().act("craft galdetra:left_sasuke_mangekyo_sharingan galdetra:right_itachi_mangekyo_sharingan");
            assertTrue(crafted.contains("(crafted galdetra:left_eternal_mangekyo_sharingan by galdetra:awakened_eternal_mangekyo)"), crafted::toString);
            assertEquals(1, player.m_150109_().m_18947_(ForgeRegistries.ITEMS.getValue(new ResourceLocation("galdetra", "left_eternal_mangekyo_sharingan"))));
            assertEquals(0, player.m_150109_().m_18947_(ForgeRegistries.ITEMS.getValue(new ResourceLocation("galdetra", "right_itachi_mangekyo_sharingan"))));
        } finally {
            player.m_150109_().m_6211_();
        }
    }

    @Test
    void theGreenRinneganSenseSendsRunnersForAMobRunningAtHimAndForBobWhileHeSprints() throws Exception {
        StandinLoader game = Systems.game();
        ServerPlayer player = game.player();
        var eyes = CuriosApi.getCuriosInventory(player).resolve().orElseThrow().getStacksHandler("eyes").orElseThrow().getStacks();
        player.m_150109_().m_6211_();
        game.act("/naturaldojutsu green_rinnegan");
        // The eye given to inventory slot 0 is copied into eyes slot 0, so it is worn while the
        // inventory copy stays.
        eyes.setStackInSlot(0, player.m_150109_().m_8020_(0).m_41777_());
        AbilityInstance sense = null;
        Mob snake = null;
        ServerPlayer bob = null;
        try {
            game.act("tick 1");
            // cycle runs at most three times, stopping once socket 0's stage power is the green
            // Rinnegan power. The cap ends the loop even if it never matches.
            for (int i = 0; i < 3 && !GreenRinneganEvents.POWER.equals(DojutsuSockets.stagePower(player, 0)); i++) DojutsuSockets.cycle(player, 0); // the eye toggle
            game.act("tick 1");
            // Thirty levels pay for sculk_resonance. A tick then lets the power holder list the
            // ability before it is looked up.
            game.act("xp 30");
            game.act("buy galdetra:green_rinnegan sculk_resonance");
            game.act("tick 1");
            sense = PowerManager.getPowerHandler(player).orElseThrow().getPowerHolders().get(GreenRinneganEvents.POWER).getAbilities().get("sculk_resonance");
            // The key bound to galdetra:green_rinnegan#sculk_resonance is pressed, which activates
            // the sense.
            game.act("key " + Systems.key(player, "galdetra:green_rinnegan#sculk_resonance"));
            snake = (Mob) Systems.summon("galdetra:cave_snake", 12);
            snake.m_6710_(player); // as its target goal picks him (a roll of one in five a tick), so the run starts at once
            List<String> seen = new java.util.ArrayList<>();
            // Six batches of 3 ticks, 18 in all, are gathered, so a Runners= line from any batch
            // counts.
            for (int i = 0; i < 6; i++) seen.addAll(game.act("tick 3"));
            assertTrue(seen.stream().anyMatch(line -> line.contains("Runners=")), seen::toString); // the snake runs at him along its path
            // The snake is discarded and three ticks pass before Bob joins, so the snake cannot
            // trigger the sense during his walks.
            snake.m_146870_();
            game.act("tick 3");
            game.act("player Bob");
            bob = game.player();
            // Bob is the acting player now. A walk at normal pace must send no Runners= line to
            // Player, then the same walk with sprint on must send one.
            assertTrue(game.act("walk 1 0 9").stream().noneMatch(line -> line.contains("[to Player] Runners=")), "walking is not running");
            game.act("sprint on");
            List<String> sprinted = game.act("walk 1 0 9");
            assertTrue(sprinted.stream().anyMatch(line -> line.contains("[to Player] Runners=")), sprinted::toString);
        } finally {
            game.act("sprint off");
            game.act("player Player");
            // Bob is removed through the server's player list only when a distinct player was
            // created.
            if (bob != null && bob != player) game.server().m_6846_().m_11286_(bob);
            if (snake != null) snake.m_146870_();
            GreenSculkResonance.clear(player);
            if (sense != null) sense.setUniqueProperty(BuyableCondition.BOUGHT, false);
            player.m_6749_(-player.f_36078_);
            eyes.setStackInSlot(0, ItemStack.f_41583_);
            player.m_150109_().m_6211_();
            // A final tick lets the cleared sense, ability and eye slot take effect before the
            // next test.
            game.act("tick 1");
        }
    }
}
