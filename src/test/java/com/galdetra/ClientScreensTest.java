/*
 * Drives the mod's client screens through a booted client game: commands, key presses, typing and
 * mouse clicks go through game.act, and each call returns the printed lines of what the frame
 * shows. click turns a widget's printed bounds into a click at its centre, so tests find buttons
 * by label as a player would. screen keeps only widget and text lines so two printouts can be
 * compared. Tests that hand the player a book empty the inventory at the end.
 */
package com.galdetra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import com.galdetra.client.JutsuCooldownHud;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.standin.StandinLoader;
import net.threetag.palladium.condition.BuyableCondition;
import net.threetag.palladium.network.RequestAbilityBuyScreenMessage;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.ability.AbilityInstance;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The mod's screens as the player uses them: the frame's printout of each screen, mouse clicks and typing, and the HUD. */
class ClientScreensTest {
    /**
     * Set anew by start before each test.
     */
    private StandinLoader game;

    /** The client game as LoaderClientTest starts it, with no screen open. */
    @BeforeEach
    void start() throws Exception {
        // Runs LoaderClientTest's own start before the client side is booted here.
        new LoaderClientTest().start();
        game = StandinLoader.boot(Dist.CLIENT);
    }

    /** Clicks the middle of the nth widget or link (0 first) labelled `label` in a printout, as the player clicks what he sees. */
    private List<String> click(List<String> shown, String label, int nth) {
        // Matches printout entries such as (widget "label" at x1,y1 to x2,y2; Pattern.quote keeps
        // labels such as "Name or release..." or ">" literal.
        Matcher at = Pattern.compile("\\((?:widget|link) \"" + Pattern.quote(label) + "\" at (\\d+),(\\d+) to (\\d+),(\\d+)").matcher(String.join("\n", shown));
        // Each find moves to the next match, so nth = 1 ends on the second widget with that label;
        // too few matches fail the test and name the label.
        for (int i = 0; i <= nth; i++) assertTrue(at.find(), () -> label + " is not shown: " + shown);
        // Clicks the integer centre of the box: for 147,216 to 278,226 that is 212,221.
        return game.act("mouse " + (Integer.parseInt(at.group(1)) + Integer.parseInt(at.group(3))) / 2 + " " + (Integer.parseInt(at.group(2)) + Integer.parseInt(at.group(4))) / 2);
    }

    /**
     * Drops every other printed line, such as event reports, so only what is drawn on screen is
     * compared.
     */
    private static List<String> screen(List<String> lines) { return lines.stream().filter(l -> l.startsWith("(widget") || l.startsWith("(text")).toList(); }

    @Test
    void theHeritageScreensButtonsGiveAHeritageThatLetsTheSharinganAwaken() {
        game.act("/clan");
        List<String> shown = game.act("tick 1");
        // Confirm is inactive until both parents are chosen.
        assertTrue(shown.contains("(widget \"Confirm permanent heritage\" at 147,216 to 278,226, inactive)"), shown::toString);
        shown = click(shown, "Uchiha", 0);
        // Index 1 picks the second Senju button, which the next assert shows sets parent 2.
        shown = click(shown, "Senju", 1);
        assertTrue(shown.contains("(text \"Parent 2: Senju\")"), shown::toString);
        shown = click(shown, "Confirm permanent heritage", 0);
        assertTrue(shown.contains("(text \"Uchiha + Senju\")") && shown.stream().anyMatch(l -> l.startsWith("(widget \"Done\"")), shown::toString);
        // With an Uchiha parent now recorded, the awakening command succeeds.
        assertTrue(game.act("/forcedawakening sharingan").contains("Awakened Sharingan. Use Toggle / Cycle Dojutsu to activate your eyes."));
    }

    @Test
    void aClickOutsideEveryWidgetChangesNothing() {
        game.act("/clan");
        List<String> before = screen(game.act("tick 1"));
        // The point 2,2 lies outside every widget, so the widgets and text afterwards must equal
        // the printout from before.
        List<String> clicked = game.act("mouse 2 2");
        assertTrue(clicked.contains("(the click reached nothing)"), clicked::toString);
        assertEquals(before, screen(clicked));
    }

    @Test
    void aJutsuPutInASlotOnTheLoadoutScreenCastsFromThatSlotsKeyAndTheClientCountsItsCooldown() {
        game.act("xp 30");
        // The jutsu is bought with the 30 levels just given, so the loadout search below can find
        // it.
        game.act("buy galdetra:chakra phoenix_flower_jutsu");
        game.act("tick 1");
        List<String> shown = game.act("press key.galdetra.open_ability_loadout");
        // Clicks the search field to focus it, so the typed text goes into it.
        click(shown, "Name or release...", 0);
        shown = game.act("type phoenix");
        shown = click(shown, "Phoenix Flower...", 0);
        // Puts the chosen jutsu into slot 3, whose label then shortens the name to "Phoenix
        // Flo...".
        shown = click(shown, "3: Empty", 0);
        assertTrue(shown.stream().anyMatch(l -> l.startsWith("(widget \"3: Phoenix Flo...\"")), shown::toString);
        game.act("press key.keyboard.escape");
        game.act("press key.palladium.ability_3");
        List<String> cast = new java.util.ArrayList<>();
        // Ticks in steps of 5, up to 100 ticks, until the HUD reports a cooldown, collecting every
        // printed line for the chakra check.
        for (int i = 0; i < 20 && JutsuCooldownHud.remaining("phoenix_flower_jutsu") == 0; i++) cast.addAll(game.act("tick 5"));
        // The cast must take 120 chakra from a full 1000, whatever maximum is printed.
        assertTrue(cast.stream().anyMatch(l -> l.matches("\\(energy galdetra:chakra chakra: 1000/\\d+ -> 880/\\d+\\)")), cast::toString);
        assertTrue(JutsuCooldownHud.remaining("phoenix_flower_jutsu") > 0); // the HUD's count; its bar is drawn by a client mixin
    }

    @Test
    void theEightGatesScreenUnlocksAndSelectsTheFirstGateThatTheGatesKeyOpens() {
        game.act("xp 30");
        List<String> shown = click(game.act("press key.galdetra.open_ability_loadout"), "Eight Gates", 0);
        // Unlocking uses the levels given above and must leave 1 of 8 gates learned.
        shown = click(shown, "Unlock / 10 XP levels", 0);
        assertTrue(shown.contains("(text \"TAIJUTSU / 1 OF 8 GATES LEARNED\")"), shown::toString);
        click(shown, "Select gate", 0);
        // One escape for each open screen, so no screen is open when the gates key is pressed.
        game.act("press key.keyboard.escape");
        game.act("press key.keyboard.escape");
        // The first press applies the level 1 gate effect.
        assertTrue(game.act("press key.galdetra.eight_gates").contains("(+ effect galdetra:eight_gates_effect level 1)"));
        game.act("press key.galdetra.eight_gates"); // and closes it again
    }

    /** The skill tree takes the screen over through client mixins, which a test JVM does not apply: here Palladium's screen stays. */
    @Test
    void palladiumsPowersKeyOpensThePowersScreen() {
        List<String> shown = game.act("press key.palladium.open_powers_screen");
        assertTrue(shown.contains("(screen open: PowersScreen)") && shown.contains("(text \"Chakra\")"), shown::toString);
    }

    /**
     * The skill tree's "Inspect / Learn" sends Palladium's request for a buyable ability (the tree is a client mixin's screen, which a
     * test JVM leaves out, so the test sends it as the tree's inspect() does over Palladium's screen): the server opens the ability's
     * buy screen, whose button is inactive while the player lacks the levels and else buys the ability with them.
     */
    @Test
    void theTreesLearnRequestOpensTheBuyScreenWhoseButtonBuysTheAbilityWithLevels() {
        var player = game.player();
        // Picks the first buyable chakra ability that is not yet bought, so the test needs no
        // fixed ability name.
        AbilityInstance ability = PowerManager.getPowerHandler(player).orElseThrow().getPowerHolders().get(new ResourceLocation("galdetra", "chakra"))
                .getAbilities().values().stream().filter(a -> a.getConfiguration().isBuyable() && !Boolean.TRUE.equals(a.getProperty(BuyableCondition.BOUGHT)))
                .findFirst().orElseThrow();
        int cost = ability.getConfiguration().findBuyCondition().createData().amount;
        // Adds cost - 1 - current level levels, leaving the player one short: a cost of 10 at
        // level 3 adds 6, reaching 9.
        game.act("xp " + (cost - 1 - player.f_36078_));
        game.act("press key.palladium.open_powers_screen");
        // Sent directly, after the powers screen is open, so the server answers with the buy
        // screen.
        new RequestAbilityBuyScreenMessage(ability.getReference()).send();
        List<String> shown = game.act("tick 1");
        assertTrue(shown.contains("(text \"" + ability.getConfiguration().getDisplayName().getString() + "\")")
                && shown.stream().anyMatch(l -> l.startsWith("(text \"" + cost + " Experience Level"))
                && shown.stream().anyMatch(l -> l.matches("\\(widget \"Buy Ability\" .*, inactive\\)")), shown::toString);
        game.act("press key.keyboard.escape");
        // One more level reaches the cost exactly, so buying drops the level count to 0.
        game.act("xp 1");
        game.act("press key.palladium.open_powers_screen");
        new RequestAbilityBuyScreenMessage(ability.getReference()).send();
        shown = click(game.act("tick 1"), "Buy Ability", 0);
        assertTrue(shown.contains("(XP level: " + cost + " -> 0)") && Boolean.TRUE.equals(ability.getProperty(BuyableCondition.BOUGHT)), shown::toString);
        game.act("press key.keyboard.escape");
    }

    @Test
    void theBingoBookShowsItsFirstPageAndItsForwardButtonTurnsToTheNext() {
        game.act("give galdetra:bingo_book");
        game.act("select 0");
        List<String> shown = game.act("use");
        assertTrue(shown.contains("(text \"Bingo Book\")") && shown.stream().anyMatch(l -> l.startsWith("(text \"Page 1 of ")), shown::toString);
        shown = click(shown, ">", 0);
        assertTrue(shown.contains("(text \"Back to contents\")") && shown.stream().anyMatch(l -> l.startsWith("(text \"Page 2 of "))
                && shown.stream().anyMatch(l -> l.startsWith("(widget \"<\"")), shown::toString);
        game.act("press key.keyboard.escape");
        // Empties the inventory this test filled.
        game.player().m_150109_().m_6211_();
    }

    @Test
    void theStarterGuideOpensOnItsFirstPageAndItsForwardButtonTurnsToTheNext() {
        game.player().m_150109_().m_36054_(StarterGuide.createBook());
        game.act("select 0");
        List<String> shown = game.act("use");
        assertTrue(shown.contains("(screen open: BookViewScreen)") && shown.contains("(text \"Start Here\")")
                && shown.stream().anyMatch(l -> l.startsWith("(text \"Page 1 of ")), shown::toString);
        shown = click(shown, ">", 0);
        // The second page of the guide shows the kunai recipe line.
        assertTrue(shown.contains("(text \"Kunai: 1 iron ingot\")") && shown.stream().anyMatch(l -> l.startsWith("(text \"Page 2 of ")), shown::toString);
        game.act("press key.keyboard.escape");
        game.player().m_150109_().m_6211_();
    }

    @Test
    void aRankLinkOnTheBingoBooksContentsTurnsToThatRanksPage() {
        game.act("give galdetra:bingo_book");
        game.act("select 0");
        List<String> shown = click(game.act("use"), "Danger Rank D", 0);
        assertTrue(shown.contains("(text \"Danger Rank D\")") && shown.contains("(text \"Back to contents\")")
                && shown.stream().noneMatch(l -> l.startsWith("(text \"Page 1 of ")), shown::toString);
        game.act("press key.keyboard.escape");
        game.player().m_150109_().m_6211_();
    }

    @Test
    void theContractLinkOnTheBingoBooksContentsRunsTheBossQuestCommand() {
        game.act("give galdetra:bingo_book");
        game.act("select 0");
        List<String> shown = click(game.act("use"), "Check your contract", 0);
        // The link runs the contract command, whose no-contract reply appears in the same
        // printout.
        assertTrue(shown.contains("You have no contract."), shown::toString);
        game.act("press key.keyboard.escape");
        game.player().m_150109_().m_6211_();
    }
}
