/*
 * Tests of NPC growth, taming and a companion's death, run against a booted dedicated-server game
 * driven by text commands such as "summon", "tick" and "interact". Helpers find the entity a
 * command just made with newest, and kidWhoseDaysHavePassed backdates a kid's growth clock so one
 * short tick run triggers growth. After each test, reset clears entities within 96 blocks of the
 * player and restores him. The Uchiha test also sets clan data, hotbar selection and the Curios
 * eyes slot, which reset does not touch, so it undoes them in its own finally block.
 */
package com.galdetra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Comparator;
import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.standin.StandinLoader;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Friendly companions: growth into the next form and taming. */
class EntityCompanionsTest {
    /**
     * EntitySummonsTest imports this and newest statically, so a change to the boot side or the
     * search affects both classes.
     */
    static StandinLoader game() throws Exception { return StandinLoader.boot(Dist.DEDICATED_SERVER); }

    /** The newest entity of that type in the overworld. */
    static <T extends Entity> T newest(StandinLoader game, String id) {
        // The search covers the player's bounding box grown by 64 blocks and compares only the
        // path of the registry key, so "kid_gaara" matches whatever namespace the type is
        // registered under; the cast is unchecked because the search yields plain entities.
        @SuppressWarnings("unchecked") List<T> found = (List<T>) game.level().m_6443_(Entity.class, game.player().m_20191_().m_82400_(64),
                e -> ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_()).m_135815_().equals(id));
        // The entity with the highest id counts as the newest, so the one a command just summoned
        // wins over older ones of the same type; the result is null when none is in range.
        return found.stream().max(Comparator.comparingInt(Entity::m_19879_)).orElse(null);
    }

    /** Discards all but the player, heals him and puts him back at the spawn. */
    static void reset(StandinLoader game) {
        // The box is wider than newest's 64 blocks, so nothing that a later test's newest could
        // find is left behind.
        for (Entity e : game.level().m_6443_(Entity.class, game.player().m_20191_().m_82400_(96), e -> e != game.player())) e.m_146870_();
        game.player().m_21153_(game.player().m_21233_());
        game.player().m_21219_();
        game.player().m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
        game.player().m_7678_(0.5, 0, 0.5, 0, 0);
        game.player().m_150109_().m_6211_();
    }

    /**
     * Runs after every test here and, through EntitySummonsTest, there too, so summons and player
     * changes do not carry into the next test.
     */
    @AfterEach
    void undo() throws Exception { reset(game()); }

    /**
     * Summons a kid and moves its DAY_START back by 24000 ticks per growth day, so the growth
     * check sees the time as already passed; with kidGrowthDays at 3 the stamp sits 72000 ticks
     * before the level's current time.
     */
    private static Mob kidWhoseDaysHavePassed(StandinLoader game) {
        game.act("summon galdetra:kid_gaara");
        Mob kid = newest(game, "kid_gaara");
        kid.getPersistentData().m_128356_(NpcGrowth.DAY_START, game.level().m_46468_() - 24000L * Config.kidGrowthDays);
        return kid;
    }

    @Test
    void aKidGrowsIntoTheNextFormWithHisHealthShareWhenHisDaysHavePassed() throws Exception {
        StandinLoader game = game();
        Mob kid = kidWhoseDaysHavePassed(game);
        // Half health lets the next test check that the grown form keeps the same share of its own
        // maximum, not the kid's absolute health.
        kid.m_21153_(kid.m_21233_() / 2);
        game.act("tick 20");
        Mob grown = newest(game, "gaara");
        assertTrue(kid.m_213877_(), "the kid is removed");
        assertTrue(grown != null && grown.m_6084_(), "Gaara takes his place");
        assertEquals(grown.m_21233_() / 2, grown.m_21223_(), 0.01);
        // The grown form gets a fresh DAY_START near the current time; the 20-tick tolerance
        // covers the ticks run before growth fired.
        assertEquals(game.level().m_46468_(), grown.getPersistentData().m_128454_(NpcGrowth.DAY_START), 20);
    }

    @Test
    void growthWaitsForItsDaysAndNeverComesToAQuestCharacter() throws Exception {
        StandinLoader game = game();
        Mob early = kidWhoseDaysHavePassed(game);
        // The stamp is moved 200 ticks later, so 200 ticks of growth remain and the 40 ticks run
        // below cannot reach them.
        early.getPersistentData().m_128356_(NpcGrowth.DAY_START, game.level().m_46468_() - 24000L * Config.kidGrowthDays + 200);
        Mob quest = kidWhoseDaysHavePassed(game);
        // A quest_owner UUID on the kid must block growth even though its days have passed.
        quest.getPersistentData().m_128362_("galdetra:quest_owner", game.player().m_20148_());
        game.act("tick 40");
        assertFalse(early.m_213877_() || quest.m_213877_());
        assertEquals(null, newest(game, "gaara"));
    }

    @Test
    void kakashiIsTamedByTheBookAndThenTakesTheOwnersOrders() throws Exception {
        StandinLoader game = game();
        game.act("give galdetra:icha_icha");
        game.act("summon galdetra:kakashi");
        Mob kakashi = newest(game, "kakashi");
        // Interacting with the book in hand tames Kakashi; the next two checks see the player as
        // owner and the book taken from his hand.
        game.act("interact");
        assertSame(game.player(), ((net.minecraft.world.entity.TamableAnimal) kakashi).m_269323_());
        assertTrue(game.player().m_21205_().m_41619_(), "the book is given away");
        // The player's empty-hand click on a friendly NPC is taken by the teaching (plain) and boss (sneaking) handlers first.
        kakashi.m_6096_(game.player(), net.minecraft.world.InteractionHand.MAIN_HAND);
        assertTrue(((net.minecraft.world.entity.TamableAnimal) kakashi).m_21827_(), "an empty hand makes him stay");
    }

    @Test
    void whenHisCompanionDiesAnUchihasOwnSharinganAwakensAndHeIsToldSo() throws Exception {
        StandinLoader game = game();
        // Marks the player's first parent as Uchiha under PlayerPersisted, which the awakening
        // needs; the finally block removes it again.
        net.minecraft.nbt.CompoundTag clan = new net.minecraft.nbt.CompoundTag();
        clan.m_128359_("parent_one", "uchiha");
        game.player().getPersistentData().m_128469_("PlayerPersisted").m_128365_("galdetra_clan", clan);
        // The Curios eyes slot handler is fetched before the death, so the awakened eye can be
        // read from slot 0 afterwards.
        var eyes = top.theillusivec4.curios.api.CuriosApi.getCuriosInventory(game.player()).resolve().get().getStacksHandler("eyes").get().getStacks();
        game.act("give galdetra:icha_icha");
        game.act("select 1");
        game.act("summon galdetra:kakashi");
        game.act("interact");
        Mob kakashi = newest(game, "kakashi");
        // Lava goes into the block where Kakashi stands; this position is kept so the finally
        // block can put air back.
        net.minecraft.core.BlockPos lava = kakashi.m_20183_();
        try {
            // At 1 health the lava kills him within the single tick run below.
            kakashi.m_21153_(1);
            game.level().m_46597_(lava, net.minecraft.world.level.block.Blocks.f_49991_.m_49966_());
            game.player().m_217043_().m_188584_(0); // the awakening roll (89% at a companion's death) succeeds
            List<String> said = game.act("tick 1");
            assertTrue(kakashi.m_21224_(), "he dies in the lava");
            // The pattern accepts one, two or three tomoe in the action-bar line; the next check
            // pins the eye item itself.
            assertTrue(said.stream().anyMatch(line -> line.matches("\\[action bar\\] Your Sharingan reaches [123] tomoe\\.")), said::toString);
            assertTrue(eyes.getStackInSlot(0).m_150930_(GaldeTra.THREE_TOMOE_SHARINGAN.get()));
        } finally {
            // Air replaces the lava and hotbar slot 0 is selected again, undoing the test's own
            // changes to the world and the player.
            game.level().m_46597_(lava, net.minecraft.world.level.block.Blocks.f_50016_.m_49966_());
            game.act("select 0");
            game.player().getPersistentData().m_128469_("PlayerPersisted").m_128473_("galdetra_clan");
            // Empties every eyes slot, not only slot 0, so no awakened eye is left for the next
            // test.
            for (int i = 0; i < eyes.getSlots(); i++) eyes.setStackInSlot(i, net.minecraft.world.item.ItemStack.f_41583_);
        }
    }
}
