/*
 * Runs movement, view and world jobs through a Systems.game() loader: walking and looking, wall
 * walking, flying on a sand board or in Six Paths Sage Mode, a far NPC that stays put, a quest
 * target placed far out, the chunin exam, a second player in a squad, config values and a
 * surgeon's implant. A static block first gives the class its own game folder and writes a config
 * file into it. train marks chakra abilities bought until the player is strong enough for a job.
 * home unbuys them and puts the player back at the spawn, and the tests call it in their finally
 * blocks.
 */
package com.galdetra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.standin.StandinLoader;
import net.threetag.palladium.condition.BuyableCondition;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.ability.AbilityInstance;
import org.junit.jupiter.api.Test;

/** The player's movement, view, crouching, a second player, the ground far out and the config files, each through the job that needs it. */
class LoaderMovementTest {
    static { // this class's game folder, whose config file sets the adult XP before the game starts
        // An IOException is rethrown unchecked, since a static block cannot throw a checked one,
        // and the class then fails to load.
        try {
            Path root = Files.createTempDirectory("game");
            FMLPaths.loadAbsolutePaths(root);
            // Only playerAdultXp is written; the other keys are left for the game to fill in,
            // which theAdultXpSetInTheConfigFileShows reads back.
            Files.writeString(FMLPaths.CONFIGDIR.get().resolve("galdetra-common.toml"), "playerAdultXp = 100\n");
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** Marks buyable chakra abilities bought until the player's strength reaches the given points; returns them. */
    private static List<AbilityInstance> train(ServerPlayer player, int strength) {
        List<AbilityInstance> bought = new ArrayList<>();
        // Goes through the chakra abilities in the map's order and checks strength again before
        // each, so buying stops once the threshold is reached. Abilities ending in _release are
        // skipped, and only those with a BuyableCondition are marked. An empty map gives an empty
        // list.
        PowerManager.getPowerHandler(player).orElseThrow().getPowerHolders().get(NormalChakra.POWER).getAbilities().forEach((id, ability) -> {
            if (ShinobiRanks.strength(player) < strength && !id.endsWith("_release")
                    && ability.getConfiguration().getUnlockingConditions().stream().anyMatch(c -> c instanceof BuyableCondition)) {
                ability.setUniqueProperty(BuyableCondition.BOUGHT, true);
                bought.add(ability);
            }
        });
        // The list goes to home, which unbuys each.
        return bought;
    }

    /** The player back at the spawn, standing, and the abilities marked bought for a job unbought. */
    static void home(StandinLoader game, List<AbilityInstance> bought) throws Exception {
        bought.forEach(a -> a.setUniqueProperty(BuyableCondition.BOUGHT, false));
        game.act("sneak off");
        // Back to 0.5, 0, 0.5 facing yaw 0 and pitch 0, with a zero motion vector, so the next
        // test starts still at the spawn.
        game.player().m_7678_(0.5, 0.0, 0.5, 0.0F, 0.0F);
        game.player().m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
    }

    @Test
    void walkingMovesThePlayerAndLookingTurnsHimBack() throws Exception {
        StandinLoader game = Systems.game();
        ServerPlayer player = game.player();
        try {
            // From yaw 0 the walk must carry him over 3 blocks along z with x held at 0.5 to
            // within 1e-6, and the output must log the move from block 0 0 0.
            List<String> walked = game.act("walk 1 0 20");
            assertTrue(player.m_20189_() > 3.0 && Math.abs(player.m_20185_() - 0.5) < 1e-6, walked::toString);
            assertTrue(walked.stream().anyMatch(line -> line.startsWith("(position: 0 0 0 -> 0 0 ")), walked::toString);
            double there = player.m_20189_();
            // Turning to yaw 180 and walking 30 ticks must take him more than 3 blocks back from
            // where he stopped.
            game.act("look 180 0");
            game.act("walk 1 0 30");
            assertTrue(player.m_20189_() < there - 3.0);
            assertEquals(0.0, player.m_20186_(), 1e-6); // on the floor all the way
        } finally {
            home(game, List.of());
        }
    }

    @Test
    void chargingChakraThePlayerWalksUpAStoneWallPlacedInHisWay() throws Exception {
        StandinLoader game = Systems.game();
        ServerPlayer player = game.player();
        try {
            game.act("give minecraft:stone 3");
            game.act("select 1");
            // Clicking the blocks at y -1, 0 and 1 in turn builds the wall at y 0 to 2, the range
            // the check and the cleanup use.
            for (int y = -1; y <= 1; y++) game.act("useon 0 " + y + " 2");
            assertEquals(net.minecraft.world.level.block.Blocks.f_50069_, game.level().m_8055_(new net.minecraft.core.BlockPos(0, 2, 2)).m_60734_());
            // Walking into the wall for 40 ticks with the charge chakra key must take him to its
            // top, at least 2.9 up.
            game.act("walk 1 0 40 key " + Systems.key(player, NormalChakra.POWER + "#charge_chakra"));
            assertTrue(player.m_20186_() >= 2.9, () -> "at " + player.m_20182_());
            assertEquals(0, WallWalking.mode(player)); // the key let go, he no longer clings
        } finally {
            for (int y = 0; y <= 2; y++) game.level().m_46597_(new net.minecraft.core.BlockPos(0, y, 2), net.minecraft.world.level.block.Blocks.f_50016_.m_49966_());
            player.m_150109_().m_6211_();
            home(game, List.of());
        }
    }

    @Test
    void onTheDesertSuspensionBoardThePlayerFliesUpWhereHeLooks() throws Exception {
        StandinLoader game = Systems.game();
        ServerPlayer player = game.player();
        AbilityInstance suspension = LoaderHostJobsTest.chakraAbility(player, "desert_suspension");
        try {
            game.act("xp 30");
            game.act("buy galdetra:chakra desert_suspension");
            game.act("tick 1");
            game.act("key " + Systems.key(player, "galdetra:chakra#desert_suspension"));
            game.act("tick 52"); // the hand signs, the board, then the flight it gives
            assertTrue(player.m_20202_() instanceof SandBoardEntity);
            // Pitch -60 looks up, so walking forward on the board climbs.
            game.act("look 0 -60");
            List<String> flown = game.act("walk 1 0 20");
            assertTrue(player.m_20186_() > 3.0 && player.m_20202_() instanceof SandBoardEntity, flown::toString);
            // Health is taken before he steps off; landing after 80 ticks with the same health
            // shows the float down dealt no fall damage.
            float health = player.m_21223_();
            game.act("sneak on"); // off the board, which lets him float down
            game.act("tick 80");
            assertTrue(player.m_20096_() && player.m_21223_() == health, () -> player.m_20186_() + " " + player.m_21223_());
        } finally {
            // Sneaking again makes sure he is off the board even if an assertion failed while he
            // rode it.
            game.act("sneak on"); // off the board
            game.act("tick 2");
            player.m_6749_(-player.f_36078_);
            home(game, List.of(suspension));
        }
    }

    @Test
    void inSixPathsSageModeWithItsOrbsADoubleJumpFliesHimUpUntilTheModeEnds() throws Exception {
        StandinLoader game = Systems.game();
        ServerPlayer player = game.player();
        try {
            // Each of the nine sealed beasts goes into the soul slot in turn.
            for (String beast : List.of("shukaku", "matatabi", "isobu", "son_goku", "kokuo", "saiken", "chomei", "gyuki", "kurama"))
                ItemSealedBeastTest.wearInSoulAndTick(game, new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation("galdetra", "sealed_" + beast))));
            game.act("tick 20"); // standing still gathers nature energy
            // The key is held 2 ticks; the same string turns the mode off later.
            String toggle = "key " + Systems.key(player, "galdetra:chakra#six_paths_sage_mode_toggle") + " 2";
            game.act(toggle);
            game.act("tick 2");
            assertTrue(TruthSeekingOrbEvents.active(player));
            game.act("jump");
            game.act("jump");
            game.act("look 0 -60");
            List<String> flown = game.act("walk 1 0 20");
            assertTrue(player.m_20186_() > 3.0, flown::toString);
            game.act(toggle);
            // Forty ticks after the toggle off he must be on the floor at y 0 and no longer
            // flying.
            List<String> fell = game.act("tick 40");
            assertEquals(0.0, player.m_20186_(), 1e-6, fell::toString);
            assertFalse(SixPathsFlight.palladiumFlying(player));
        } finally {
            // Modes are cleared and the soul slot emptied before health is refilled.
            SageModeNetwork.clearModes(player);
            ItemSealedBeastTest.wearInSoulAndTick(game, ItemStack.f_41583_);
            player.m_21153_(player.m_21233_());
            home(game, List.of());
        }
    }

    @Test
    void aNarutoFarFromTheSpawnStillStandsAfterTwentySeconds() throws Exception {
        StandinLoader game = Systems.game();
        game.act("summon galdetra:naruto 100 0 0");
        // Searched in the 20 by 10 by 20 box around x 100, where the summon put it.
        LivingEntity naruto = game.level().m_6443_(NarutoEntity.class, new net.minecraft.world.phys.AABB(90, -5, -10, 110, 5, 10), e -> true).get(0);
        try {
            // 400 ticks are the twenty seconds; the NPC must still be alive, not removed and at or
            // above y 0.
            game.act("tick 400");
            assertTrue(naruto.m_6084_() && !naruto.m_213877_(), () -> "at " + naruto.m_20182_());
            assertTrue(naruto.m_20186_() >= 0.0);
        } finally {
            naruto.m_146870_();
        }
    }

    @Test
    void aFriendlyNpcsBossQuestPlacesItsTargetFarAway() throws Exception {
        StandinLoader game = Systems.game();
        ServerPlayer player = game.player();
        // Strength 200 is reached by buying before the NPC is asked; home unbuys it all.
        List<AbilityInstance> bought = train(player, 200);
        game.act("summon galdetra:naruto");
        try {
            game.act("select 1");
            game.act("sneak on");
            // The interact comes a tick after sneaking starts.
            game.act("tick 1");
            assertTrue(game.act("interact").contains("(+ menu NarutoBossMenu)"));
            List<String> accepted = game.act("click 0");
            assertFalse(accepted.stream().anyMatch(line -> line.contains("could not be placed")), accepted::toString);
            // The distance is taken from 3.5, 0.5 at each entity's own height and compared with
            // 150 * 150 = 22500, so it is squared and horizontal. Exactly one entity must lie that
            // far out, and under 260 * 260 = 67600.
            List<LivingEntity> targets = game.level().m_6443_(LivingEntity.class, new net.minecraft.world.phys.AABB(-300, -70, -300, 300, 300, 300),
                    e -> e.m_20275_(3.5, e.m_20186_(), 0.5) > 150 * 150);
            assertEquals(1, targets.size(), accepted::toString);
            assertTrue(targets.get(0).m_20186_() >= 0.0 && targets.get(0).m_20275_(3.5, targets.get(0).m_20186_(), 0.5) < 260 * 260, () -> "at " + targets.get(0).m_20182_());
        } finally {
            // Everything but players in the 600-wide box is cleared, the quest target and the
            // summoned naruto with it.
            game.level().m_6443_(Entity.class, new net.minecraft.world.phys.AABB(-300, -70, -300, 300, 300, 300), e -> !(e instanceof ServerPlayer)).forEach(Entity::m_146870_);
            home(game, bought);
        }
    }

    @Test
    void crouchingInTheExaminersOpeningReadsANoteWithoutAStrike() throws Exception {
        StandinLoader game = Systems.game();
        ServerPlayer player = game.player();
        // The persisted tag is fetched and put back, so the enrolled flag written into it lands in
        // the player's data.
        CompoundTag persisted = player.getPersistentData().m_128469_(net.minecraft.world.entity.player.Player.PERSISTED_NBT_TAG);
        player.getPersistentData().m_128365_(net.minecraft.world.entity.player.Player.PERSISTED_NBT_TAG, persisted);
        persisted.m_128379_("galdetra:genin_enrolled", true);
        List<AbilityInstance> bought = train(player, ChuninExams.MIN_STRENGTH);
        try {
            List<String> entered = game.act("/chunin enter");
            assertTrue(player.m_9236_().m_46472_().equals(ChuninExams.DIMENSION), entered::toString);
            game.act("tick 100"); // the examiner's five-second opening
            // A Candidate 2 to 8 blocks off, squared distances 4 to 64, that passes the player's
            // m_142582_ check; get(0) throws if none does.
            Entity near = player.m_9236_().m_6443_(AssassinEntity.class, player.m_20191_().m_82400_(8), e -> player.m_20280_(e) > 4 && player.m_20280_(e) < 64
                    && e.m_7755_().getString().startsWith("Candidate") && player.m_142582_(e)).get(0);
            // The second word of the name is what observe takes: for Candidate 7 it is 7.
            String candidate = near.m_7755_().getString().split(" ")[1];
            game.act("sneak on");
            game.act("tick 1");
            assertTrue(player.m_6047_());
            List<String> observed = game.act("/chunin observe " + candidate);
            assertFalse(observed.stream().anyMatch(line -> line.contains("Cheating strike")), observed::toString);
            assertTrue(observed.stream().anyMatch(line -> line.contains(" ? Q")), observed::toString);
            game.act("sneak off");
            game.act("tick 1");
            assertFalse(player.m_6047_());
        } finally {
            game.act("sneak off");
            game.act("/chunin withdraw");
            game.act("tick 1");
            persisted.m_128473_("galdetra:genin_enrolled");
            home(game, bought);
        }
    }

    @Test
    void anEliminatedTeamsScrollLiesUntilPickedUpAndBothScrollsLeadThroughTheFinalsToChunin() throws Exception {
        StandinLoader game = Systems.game();
        ServerPlayer player = game.player();
        CompoundTag persisted = player.getPersistentData().m_128469_(net.minecraft.world.entity.player.Player.PERSISTED_NBT_TAG);
        player.getPersistentData().m_128365_(net.minecraft.world.entity.player.Player.PERSISTED_NBT_TAG, persisted);
        persisted.m_128379_("galdetra:genin_enrolled", true);
        List<AbilityInstance> bought = train(player, ChuninExams.MIN_STRENGTH);
        // Clears any exam cooldown held under the player's id string.
        ChuninExamData.get(game.level()).cooldowns.m_128473_(player.m_20149_());
        try {
            // Resistance at amplifier 4 for 100000 seconds, cleared in the finally block, keeps
            // the player from harm through the fights.
            game.act("/effect give @s minecraft:resistance 100000 4");
            game.act("/chunin enter");
            game.act("tick 100");
            // One /chunin answer for each question number from 1 to 9.
            for (int question = 1; question <= 9; question++) game.act("/chunin answer 1 " + question);
            assertTrue(game.act("/chunin continue").stream().anyMatch(line -> line.startsWith("Forest of Death")));
            ChuninExams exam = ChuninExams.forPlayer(player);
            // the first team carries the scroll the player lacks; he defeats it
            List<AssassinEntity> team = player.m_284548_().m_6443_(AssassinEntity.class, player.m_20191_().m_82400_(128), e -> e.m_7755_().getString().startsWith("Team 1 "));
            assertEquals(3, team.size());
            // 10,000 damage from the player to each of the three members defeats the team.
            for (AssassinEntity member : team) member.m_6469_(player.m_269291_().m_269075_(player), 10_000);
            game.act("tick 100");
            // The scroll wanted is the one whose Heaven flag differs from the session's.
            net.minecraft.world.entity.item.ItemEntity scroll = player.m_284548_().m_6443_(net.minecraft.world.entity.item.ItemEntity.class,
                    player.m_20191_().m_82400_(128), e -> e.m_32055_().m_41783_() != null && e.m_32055_().m_41783_().m_128403_(ChuninExams.EXAM)
                    && e.m_32055_().m_41783_().m_128471_("Heaven") != exam.session.m_128471_("Heaven")).get(0); // still on the ground
            // Standing on the scroll for a tick picks it up.
            player.m_6021_(scroll.m_20185_(), scroll.m_20186_(), scroll.m_20189_());
            game.act("tick 1");
            assertTrue(scroll.m_213877_(), "picked up");
            // Back to x 0.5 at the exam's height and the session's OriginZ, where /chunin tower is
            // used.
            player.m_6021_(0.5, ChuninExams.Y, exam.session.m_128451_("OriginZ") + 0.5);
            List<String> answers = new ArrayList<>(game.act("/chunin tower"));
            assertTrue(answers.stream().anyMatch(line -> line.startsWith("Tournament:")), answers::toString);
            // Up to 40 rounds of 20 ticks while the session is at Stage 3, each striking down any
            // living Opponent the session names; it stops when the stage changes.
            for (int round = 0; round < 40 && exam.session.m_128451_("Stage") == 3; round++) {
                if (exam.session.m_128403_("Opponent") && player.m_284548_().m_8791_(exam.session.m_128342_("Opponent")) instanceof LivingEntity opponent)
                    opponent.m_6469_(player.m_269291_().m_269075_(player), 10_000);
                answers.addAll(game.act("tick 20"));
            }
            assertTrue(answers.stream().anyMatch(line -> line.endsWith("Promoted to Chunin!")), answers::toString);
        } finally {
            game.act("/effect clear @s");
            // Withdraws only while the exam is still active.
            if (ChuninExams.forPlayer(player).active()) game.act("/chunin withdraw");
            game.act("tick 1");
            ChuninExamData.get(game.level()).cooldowns.m_128473_(player.m_20149_());
            persisted.m_128473_("galdetra:genin_enrolled");
            // PROMOTED is removed too, so later checks see him unpromoted.
            persisted.m_128473_(ChuninExams.PROMOTED);
            home(game, bought);
        }
    }

    @Test
    void aSecondPlayerJoinsTheSquadAndItsFriendlyFireIsBlocked() throws Exception {
        StandinLoader game = Systems.game();
        ServerPlayer first = game.player();
        try {
            // player Bob adds a second player in the same level and acts as him; player Player
            // switches back to the first.
            assertTrue(game.act("player Bob").contains("(acting as Bob)"));
            ServerPlayer bob = game.player();
            assertTrue(bob != first && game.server().m_6846_().m_11314_().contains(bob) && bob.m_9236_() == first.m_9236_());
            game.act("player Player");
            assertTrue(game.player() == first);
            game.act("/squad create Leaf");
            List<String> invited = game.act("/squad invite Bob");
            assertTrue(invited.contains("[to Bob] Player invited you to squad Leaf. [Accept]"), invited::toString);
            game.act("player Bob");
            List<String> joined = game.act("/squad accept");
            assertTrue(joined.contains("Joined squad Leaf. Friendly fire is disabled."), joined::toString);
            float health = first.m_21223_();
            // Bob attacks the first player, whose health must not change now that they share a
            // squad.
            game.act("attack");
            assertEquals(health, first.m_21223_());
        } finally {
            // Whoever is acting leaves first, then the first player; Bob goes to m_11286_ only if
            // he was made.
            game.act("/squad leave");
            ServerPlayer bob = game.player();
            game.act("player Player");
            game.act("/squad leave");
            if (bob != first) game.server().m_6846_().m_11286_(bob);
        }
    }

    @Test
    void theAdultXpSetInTheConfigFileShows() throws Exception {
        StandinLoader game = Systems.game();
        // 100 comes from the config file the static block wrote.
        assertTrue(game.act("/shinobiage").stream().anyMatch(line -> line.endsWith("Adult size at 100 XP")));
        assertTrue(Files.readString(FMLPaths.CONFIGDIR.get().resolve("galdetra-common.toml")).contains("kidGrowthDays = 3")); // the defaults written in
    }

    @Test
    void walkingToTheSurgeonLetsHimImplantTheCellsAndWoodReleaseUnlocks() throws Exception {
        StandinLoader game = Systems.game();
        ServerPlayer player = game.player();
        // The surgeon stands 13 blocks south of the spawn, out of his reach from there.
        game.act("summon galdetra:orochimaru 0.5 0 13.5");
        OrochimaruEntity surgeon = game.level().m_6443_(OrochimaruEntity.class, player.m_20191_().m_82400_(16), e -> true).get(0);
        // A ServiceEmployer tag loaded into the surgeon through m_7378_ names the player as
        // employer.
        CompoundTag hired = new CompoundTag();
        hired.m_128362_("ServiceEmployer", player.m_20148_());
        surgeon.m_7378_(hired);
        AbilityInstance wood = PowerManager.getPowerHandler(player).orElseThrow().getPowerHolders().get(NormalChakra.POWER).getAbilities().get("wood_release");
        try {
            player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(GaldeTra.HASHIRAMA_CELLS.get()));
            game.act("interact");
            assertFalse(player.m_21205_().m_41619_()); // too far for the surgeon
            // Thirty ticks of walking south bring him within reach.
            game.act("walk 1 0 30");
            game.act("interact");
            assertTrue(player.m_21205_().m_41619_());
            // Wood release is checked a tick after the implant, once powers are updated.
            game.act("tick 1");
            assertTrue(PowerManager.getPowerHandler(player).orElseThrow().getPowerHolders().get(NormalChakra.POWER).getAbilities().get("wood_release").isUnlocked());
        } finally {
            surgeon.m_146870_();
            player.m_20137_(HashiramaCellsItem.WOOD_TAG);
            player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            home(game, List.of());
        }
    }
}
