/*
 * Tests four jobs that rely on the mod's mixins: a power removed by command and then added back,
 * jutsu mastery counted once per cast, a Mangekyo jutsu that waits for its eye in the eyes curio
 * slot, and the bounding box of a player in wall mode. Powers are granted by command or through
 * Systems, abilities are pressed or marked bought, and the shared game is ticked so the changes
 * take effect. The last three tests undo their grants, summons and stored mastery counts in a
 * finally block, so the shared player is left as they found him.
 */
package com.galdetra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;
import java.util.TreeSet;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.standin.StandinLoader;
import net.threetag.palladium.condition.BuyableCondition;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.ability.AbilityInstance;
import org.junit.jupiter.api.Test;
import top.theillusivec4.curios.api.CuriosApi;

/** The jobs that only the mod's mixins carry, with the mixins applied by the stand-in mixin service (each fails without its mixin; hand signs: SystemHandSignTest). */
class MixinJobsTest {
    /**
     * Returns an empty set when the player no longer holds the power, which is what the removal
     * check depends on.
     */
    private static Set<String> unlocked(ServerPlayer player, ResourceLocation power) {
        Set<String> ids = new TreeSet<>();
        IPowerHolder holder = PowerManager.getPowerHandler(player).orElseThrow().getPowerHolders().get(power);
        if (holder != null) holder.getAbilities().forEach((id, ability) -> { if (ability.isUnlocked()) ids.add(id); });
        return ids;
    }

    @Test
    void aPowerRemovedByCommandStaysRemovedAndComesBackWithItsUnlockedAbilities() throws Exception {
        StandinLoader game = Systems.game();
        ResourceLocation power = new ResourceLocation("galdetra", "chakra_body_enhancement");
        game.act("/superpower add " + power);
        game.act("tick 1");
        // Buys vitality by setting its property directly; the next tick unlocks it.
        PowerManager.getPowerHandler(game.player()).orElseThrow().getPowerHolders().get(power).getAbilities().get("vitality").setUniqueProperty(BuyableCondition.BOUGHT, true);
        game.act("tick 1");
        Set<String> unlocked = unlocked(game.player(), power);
        assertTrue(unlocked.contains("vitality"), unlocked::toString);
        // After five ticks the query output must no longer name the power, and none of its
        // abilities may stay unlocked.
        game.act("/superpower remove " + power + " @s");
        game.act("tick 5");
        assertFalse(game.act("/superpower query @s").toString().contains(power.toString()));
        assertTrue(unlocked(game.player(), power).isEmpty());
        game.act("/superpower add " + power);
        game.act("tick 1");
        // Adding the power again must bring back the same unlocked set, vitality included, without
        // buying it again.
        assertEquals(unlocked, unlocked(game.player(), power));
    }

    @Test
    void eachCastOfAJutsuCountsTowardItsMastery() throws Exception {
        ServerPlayer player = Systems.game().player();
        IPowerHolder chakra = Systems.grant("chakra", 1000, "toggle", "genjutsu");
        try {
            // Two casts: each press turns the toggle jutsu on, its use is reported on two ticks,
            // and a second press turns it off.
            for (int cast = 0; cast < 2; cast++) {
                Systems.press(chakra, "genjutsu");
                Systems.game().act("tick 1");
                assertTrue(chakra.getAbilities().get("genjutsu").isEnabled());
                for (int tick = 0; tick < 2; tick++) { // the jutsu confirms its use on each tick it is on; a cast counts once
                    JutsuMastery.activePerformed(player, "genjutsu");
                    Systems.game().act("tick 1");
                }
                Systems.press(chakra, "genjutsu");
                Systems.game().act("tick 1");
            }
            // Four reports over two casts must count as 2, and the mastery command's output must
            // show that number.
            assertEquals(2, JutsuMastery.uses(player, "chakra", "genjutsu"));
            assertTrue(Systems.game().act("/jutsumastery").toString().contains("2"));
        } finally {
            // Removes the stored chakra/genjutsu count from the persisted mastery data so later
            // tests start without it.
            player.getPersistentData().m_128469_("PlayerPersisted").m_128469_("galdetra:jutsu_mastery").m_128473_("galdetra:chakra/genjutsu");
            Systems.revoke("chakra");
        }
    }

    @Test
    void aMangekyoJutsuWaitsForItsEyeInTheSockets() throws Exception {
        ServerPlayer player = Systems.game().player();
        IPowerHolder mangekyo = Systems.grant("itachi_mangekyo_sharingan", 100, "action", "tsukuyomi");
        LivingEntity target = Systems.summon("galdetra:earth_melee_assassin", 4);
        // The player's eyes curio stacks; slot 0 is where the eye is placed and later cleared.
        var eyes = CuriosApi.getCuriosInventory(player).resolve().orElseThrow().getStacksHandler("eyes").orElseThrow().getStacks();
        try {
            float health = target.m_21223_();
            AbilityInstance tsukuyomi = Systems.press(mangekyo, "tsukuyomi");
            Systems.game().act("tick 1");
            // With no eye in place, the press neither enables the jutsu nor hurts the target.
            assertFalse(tsukuyomi.isEnabled());
            assertEquals(health, target.m_21223_());
            eyes.setStackInSlot(0, new ItemStack(GaldeTra.ITACHI_MANGEKYO_SHARINGAN.get()));
            Systems.game().act("tick 1");
            ResourceLocation itachi = new ResourceLocation("galdetra", "itachi_mangekyo_sharingan");
            for (int i = 0; i < 3 && !itachi.equals(DojutsuSockets.stagePower(player, 0)); i++) DojutsuSockets.cycle(player, 0); // the eye toggle, up to its Mangekyo stage
            Systems.game().act("tick 1");
            Systems.press(mangekyo, "tsukuyomi");
            Systems.game().act("tick 1");
            // With the eye worn and at its stage, one press and one tick must lower the target's
            // health.
            assertTrue(target.m_21223_() < health, () -> target.m_21223_() + " of " + health);
        } finally {
            eyes.setStackInSlot(0, ItemStack.f_41583_);
            target.m_146870_();
            // Drops the tsukuyomi mastery count that the successful cast stored.
            player.getPersistentData().m_128469_("PlayerPersisted").m_128469_("galdetra:jutsu_mastery").m_128473_("galdetra:itachi_mangekyo_sharingan/tsukuyomi");
            Systems.revoke("itachi_mangekyo_sharingan");
        }
    }

    @Test
    void aPlayerOnAWallTakesTheWallsBoundingBox() throws Exception {
        ServerPlayer player = Systems.game().player();
        // The cast only succeeds when the player class carries the mixin's WallWalking.Access
        // interface.
        WallWalking.Access wall = (WallWalking.Access) player;
        try {
            wall.galdetra$wallMode(3);
            assertEquals(3, WallWalking.mode(player));
            // In mode 3 the player's box must equal the one WallWalking computes for him.
            assertEquals(WallWalking.boundingBox(player), player.m_20191_());
        } finally {
            // Mode 0 is written back in finally so later tests on the shared player start from it.
            wall.galdetra$wallMode(0);
        }
    }
}
