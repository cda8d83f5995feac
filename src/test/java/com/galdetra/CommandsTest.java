/*
 * Runs the mod's commands as the test player on a booted dedicated server and checks their exact
 * replies and the state they leave: squads as scoreboard teams, persisted player records, bijuu
 * seal ledgers, dimension travel, jutsu mastery, dojutsu items and power removal. Static helpers
 * wrap the common steps: says asserts one reply line, asNonOp runs a command at permission level
 * 0, and persisted, carried, summonItachi and drop read or change the player's data and inventory.
 * Tests put back what they change in the player, his inventory or the world, mostly in finally
 * blocks.
 */
package com.galdetra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.List;
import java.util.UUID;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.standin.StandinLoader;
import net.threetag.palladium.power.SuperpowerUtil;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import top.theillusivec4.curios.api.CuriosApi;

/** The command jobs (survey section 1), each run as the player through the game, then the rules they rest on. */
class CommandsTest {
    /**
     * Calls StandinLoader.boot on every use; the helpers below go through it rather than holding a
     * reference.
     */
    static StandinLoader game() throws Exception { return StandinLoader.boot(Dist.DEDICATED_SERVER); }

    static ServerPlayer player() throws Exception { return game().player(); }

    /** Runs the line as the player and checks that the mod answered with this exact text. */
    static List<String> says(String line, String text) throws Exception {
        List<String> answer = game().act(line);
        // The text must equal one whole line of the reply; on failure the full answer is printed.
        assertTrue(answer.contains(text), () -> line + " answered " + answer);
        return answer;
    }

    /** Checks that one line of the answer starts with this text. */
    static void startsWith(List<String> answer, String start) {
        assertTrue(answer.stream().anyMatch(line -> line.startsWith(start)), () -> "answered " + answer);
    }

    /** Runs the command as the player holding permission level 0 (no operator) and gives its result or refusal. */
    static String asNonOp(String line) throws Exception {
        ServerPlayer p = player();
        // A source for the same player at his position and level but with permission 0, so
        // commands guarded by an operator level are not offered to it and fail as unknown.
        CommandSourceStack source = new CommandSourceStack(p, p.m_20182_(), p.m_284548_(), 0, "Player", p.m_5446_(), game().server(), p);
        try {
            // Strips the leading slash, which the dispatcher does not take, and wraps the int
            // result as "(result n)" like the game's own printout.
            return "(result " + game().server().m_129892_().m_82094_().execute(line.substring(1), source) + ")";
        } catch (CommandSyntaxException e) {
            // Refusals come back as text, so tests can check how the message starts.
            return "(command failed: " + e.getMessage() + ")";
        }
    }

    /** The player's persisted data compound that the mod's player records live under. */
    static CompoundTag persisted() throws Exception {
        CompoundTag root = player().getPersistentData();
        // Creates the PlayerPersisted compound on first use, so callers always get a compound to
        // read or write.
        if (!root.m_128441_("PlayerPersisted")) root.m_128365_("PlayerPersisted", new CompoundTag());
        return root.m_128469_("PlayerPersisted");
    }

    /** The player's inventory stacks of this item. */
    static List<ItemStack> carried(ResourceLocation item) throws Exception {
        // Searches f_35974_ of the inventory, skipping empty stacks before the registry lookup.
        return player().m_150109_().f_35974_.stream().filter(s -> !s.m_41619_() && item.equals(ForgeRegistries.ITEMS.getKey(s.m_41720_()))).toList();
    }

    /** Summons an Itachi beside the player and returns it. */
    static ItachiEntity summonItachi() throws Exception {
        // Records the live Itachis within 64 blocks before summoning, so the new one is the one
        // not in that list.
        List<ItachiEntity> before = game().level().m_6443_(ItachiEntity.class, player().m_20191_().m_82400_(64), Entity::m_6084_);
        game().act("summon galdetra:itachi");
        // get(0) fails the test if the summon produced no new Itachi in range.
        return game().level().m_6443_(ItachiEntity.class, player().m_20191_().m_82400_(64), e -> e.m_6084_() && !before.contains(e)).get(0);
    }

    /** Empties the player's inventory slots that hold this item. */
    static void drop(ResourceLocation item) throws Exception {
        // Matching stacks are swapped in place for the empty stack; other slots keep their stacks.
        player().m_150109_().f_35974_.replaceAll(s -> !s.m_41619_() && item.equals(ForgeRegistries.ITEMS.getKey(s.m_41720_())) ? ItemStack.f_41583_ : s);
    }

    @Nested
    class ApexRelease {
        @Test
        void eachReleaseCommandAsksItsOwnRegistryForALoadedBody() throws Exception {
            // Both commands refuse with their own boss named, as neither boss is loaded in this
            // world.
            says("/tentails release", "No loaded Ten-Tails was found. Visit its location and try again.");
            says("/witherstorm release", "No loaded Wither Storm was found. Visit its location and try again.");
        }
    }

    @Nested
    class Ryuchi {
        // Repair and drain inside the cave need the ryuchi_cave biome entry, which no data ships yet.
        @Test
        void enterSearchesTheWorldForTheCaveBiome() throws Exception {
            // 6400 blocks is the search radius the command reports when no cave biome is found.
            says("/ryuchi enter", "No Ryuchi Cave biome found within 6400 blocks.");
        }

        @Test
        void repairRefusesAPlayerUnderTheOpenSky() throws Exception {
            // Precondition: the player stands under open sky, which alone makes the repair refuse.
            assertTrue(game().level().m_45527_(player().m_20183_()));
            says("/ryuchi repair", "Stand inside the underground Ryuchi chamber to repair its biome.");
        }
    }

    @Nested
    class NpcWingsCommand {
        @Test
        void wingsAreWrittenToTheMobAndClearedWithNone() throws Exception {
            ItachiEntity mob = summonItachi();
            try {
                // The mob is chosen by its UUID string, and the reply counts one NPC.
                says("/npcwings " + mob.m_20149_() + " angel", "Updated cosmetic wings on 1 NPC(s).");
                assertEquals("angel", mob.getPersistentData().m_128461_(NpcWings.TAG));
                says("/npcwings " + mob.m_20149_() + " none", "Updated cosmetic wings on 1 NPC(s).");
                // "none" removes the tag entirely rather than storing the word.
                assertFalse(mob.getPersistentData().m_128441_(NpcWings.TAG));
            } finally { mob.m_146870_(); }
        }

        @Test
        void anUnknownStyleChangesNoMobAndNonOperatorsAreRefused() throws Exception {
            ItachiEntity mob = summonItachi();
            try {
                // "wings" is not a style, so the command replies with the hint and returns 0.
                List<String> answer = says("/npcwings " + mob.m_20149_() + " wings", "Unknown wing style. Use tab completion for available styles.");
                assertTrue(answer.contains("(result 0)"), answer::toString);
                // At level 0 the command is not offered at all, so the dispatcher reports it as
                // unknown; the tag must still be absent afterwards.
                assertTrue(asNonOp("/npcwings " + mob.m_20149_() + " angel").startsWith("(command failed: Unknown command"));
                assertFalse(mob.getPersistentData().m_128441_(NpcWings.TAG));
            } finally { mob.m_146870_(); }
        }
    }

    @Nested
    class Squad {
        @Test
        void aSquadIsAScoreboardTeamWithoutFriendlyFireUntilDisbanded() throws Exception {
            says("/squad create Leaf", "Created squad Leaf. Invite someone with /squad invite <player>.");
            try {
                assertFalse(game().server().m_129896_().m_83489_("Leaf").m_6260_());
                // The squad exists both as a scoreboard team and in NinjaTeams' record, and
                // disbanding must remove both, as the asserts after the finally check.
                assertTrue(NinjaTeams.get(game().server()).isSquad("Leaf"));
                says("/squad info", "Team Leaf: Player");
            } finally { says("/squad disband", "Disbanded squad Leaf."); }
            assertNull(game().server().m_129896_().m_83489_("Leaf"));
            assertFalse(NinjaTeams.get(game().server()).isSquad("Leaf"));
        }

        @Test
        void anInvitedMateJoinsAndCannotBeHurtByHisLeader() throws Exception {
            // Bob is a second player on the same server and level, placed in the player list so
            // /squad invite can find him by name.
            ServerPlayer bob = new ServerPlayer(game().server(), game().level(), new GameProfile(UUID.randomUUID(), "Bob"));
            game().server().m_6846_().placeNewPlayer(bob);
            game().act("/squad create Sound");
            try {
                says("/squad invite Bob", "Invitation sent to Bob (expires in 5 minutes).");
                // Bob runs accept from his own source, and the dispatcher result 1 marks success.
                assertEquals(1, game().server().m_129892_().m_82094_().execute("squad accept", bob.m_20203_()));
                assertEquals("Sound", bob.m_5647_().m_5758_());
                // post returns true when a listener cancelled the attack: the leader's hit on a
                // squad mate is blocked, while after the kick the same hit goes through.
                assertTrue(MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(bob, player().m_269291_().m_269075_(player()), 4.0F)));
                says("/squad kick Bob", "Removed Bob from your squad.");
                assertNull(bob.m_5647_());
                assertFalse(MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(bob, player().m_269291_().m_269075_(player()), 4.0F)));
            } finally {
                game().act("/squad disband");
                // Removes Bob from the player list so later tests see one player again.
                game().server().m_6846_().m_11286_(bob);
            }
        }

        @Test
        void aLeaderCanOnlyGoByDisbanding() throws Exception {
            game().act("/squad create Mist");
            try {
                // A leader can neither leave nor kick himself; Bob is not on the server in this
                // test, so his kick is refused as not a member.
                says("/squad leave", "(command failed: As leader, use /squad disband to remove your squad.)");
                says("/squad kick Player", "(command failed: Use /squad disband to remove your squad.)");
                says("/squad kick Bob", "(command failed: That player is not in your squad.)");
                // Being in a team already blocks creating another squad.
                says("/squad create Sand", "(command failed: Leave your current team first.)");
            } finally { game().act("/squad disband"); }
        }

        @Test
        void aPlayerWithoutASquadIsRefused() throws Exception {
            // The 17-character name is one over the 16 allowed.
            says("/squad create abcdefghijklmnopq", "(command failed: Use 1-16 letters, numbers or underscores for the squad name.)");
            says("/squad disband", "(command failed: Only your squad leader can do that.)");
            says("/squad leave", "(command failed: You are not in a squad.)");
            says("/squad accept", "(command failed: You have no active squad invitation.)");
        }

        @Test
        void anUnknownPlayerIsNamedInEnglish() throws Exception {
            game().act("/squad create Rain");
            try {
                // An unknown name gets the game's own English "No player was found" refusal.
                says("/squad invite Nobody", "(command failed: No player was found)");
            } finally { game().act("/squad disband"); }
        }
    }

    @Nested
    class BijuuRecover {
        final ResourceLocation saiken = new ResourceLocation("galdetra", "sealed_saiken");

        @Test
        void aCarriedSealIsRecordedAndRecoveredIntoAFreshSeal() throws Exception {
            game().act("give galdetra:sealed_saiken");
            try {
                // Keeps the very stack object, so the fresh seal can be told apart by identity
                // below.
                ItemStack old = carried(saiken).get(0);
                says("/bijuu recover saiken", "Recovered Saiken. Previous copies of your recovered seals are now empty. Chakra in other players' seals or Gedo Mazo is unchanged.");
                List<ItemStack> seals = carried(saiken);
                // Recovery adds a new seal and leaves the old stack in the inventory, so two are
                // carried.
                assertEquals(2, seals.size());
                ItemStack fresh = seals.stream().filter(s -> s != old).findFirst().orElseThrow();
                // The fresh seal's tag holds a positive UNITS count that the ledger matches, while
                // the ledger holds 0 for the old copy.
                assertTrue(fresh.m_41783_().m_128451_(BijuuChakraLedger.UNITS) > 0, fresh.m_41783_()::toString);
                BijuuChakraLedger ledger = BijuuChakraLedger.get(game().level());
                assertEquals(0, ledger.amount(old));
                assertEquals(fresh.m_41783_().m_128451_(BijuuChakraLedger.UNITS), ledger.amount(fresh));
            } finally { drop(saiken); }
        }

        @Test
        void nothingRecordedGivesNothingAndLegacyRecoveryIsForOperators() throws Exception {
            says("/bijuu recover shukaku", "No recoverable Shukaku seal chakra is recorded for you.");
            says("/bijuu recover ten_tails", "No sealed Ten-Tails source is recorded for recovery.");
            says("/bijuu recover wither_storm", "No sealed Wither Storm source is recorded for recovery.");
            // recover_legacy is not offered at level 0, so parsing fails; plain recover runs for a
            // non-operator but returns 0 when nothing is recorded.
            assertTrue(asNonOp("/bijuu recover_legacy shukaku").startsWith("(command failed: Incorrect argument"));
            assertEquals("(result 0)", asNonOp("/bijuu recover shukaku"));
        }
    }

    @Nested
    class Galdetra {
        @Test
        void anInvasionLooksForAnInhabitedVillageNearby() throws Exception {
            // No villager has claimed a bed near the player: the refusal.
            says("/galdetra invasion itachi", "No inhabited village within 96 blocks. Stand near villagers with claimed beds.");
            says("/galdetra invasion zabuza", "No inhabited village within 96 blocks. Stand near villagers with claimed beds.");
        }

        @Test
        void theDimensionCommandLandsThePlayerInTheLavaRealmAndBringsHimBack() throws Exception {
            var start = player().m_20182_();
            // The command first replies that it is searching; the arrival message comes on a later
            // tick, within 20.
            says("/galdetra dimension lava", "Searching Kaguya's Lava Dimension for safe ground...");
            try {
                says("tick 20", "Entered Kaguya's Lava Dimension. Use /galdetra dimension return to leave.");
                assertEquals(KaguyaDimensions.LAVA, player().m_9236_().m_46472_());
                // A second request while inside the realm is refused.
                says("/galdetra dimension lava", "You are already in Kaguya's Lava Dimension.");
            } finally { says("/galdetra dimension return", "Returned to your saved dimension location."); }
            // Return brings the player back to the overworld; the start coordinates are then set
            // on the player again.
            assertEquals(Level.f_46428_, player().m_9236_().m_46472_());
            player().m_6021_(start.f_82479_, start.f_82480_, start.f_82481_);
        }

        @Test
        void aMissingReturnPointIsRefusedAndTheRootIsForOperators() throws Exception {
            // No return point has been saved, so return is refused.
            says("/galdetra dimension return", "No saved dimension return location is available.");
            assertTrue(asNonOp("/galdetra invasion itachi").startsWith("(command failed: Unknown command"));
            assertTrue(asNonOp("/galdetra dimension lava").startsWith("(command failed: Unknown command"));
        }
    }

    @Nested
    class Missions {
        @Test
        void missionShowsTheRunningMissionAndCancelDropsIt() throws Exception {
            CompoundTag mission = new CompoundTag();
            mission.m_128359_("Kind", "monsters");
            mission.m_128405_("Kills", 3);
            NpcSmallMissions missions = NpcSmallMissions.get(game().level());
            // Writes a mission straight into the saved data under the player's UUID string: a
            // monsters mission with 3 kills, shown as 3 of 5.
            missions.missions.m_128365_(player().m_20149_(), mission);
            says("/mission", "Monsters defeated: 3 of 5.");
            says("/mission cancel", "Mission cancelled.");
            // Cancel removes the whole entry, so the next /mission finds none.
            assertFalse(missions.missions.m_128441_(player().m_20149_()));
            says("/mission", "You have no mission.");
        }

        @Test
        void bossquestReportsThatNoHuntIsRunning() throws Exception {
            says("/bossquest", "You have no contract.");
            // Cancel gives the same reply even when no contract is running.
            says("/bossquest cancel", "Contract cancelled.");
        }
    }

    @Nested
    class Chunin {
        @Test
        void chuninExplainsTheExamAndOffersTheEntryButton() throws Exception {
            List<String> answer = game().act("/chunin");
            assertTrue(answer.get(0).startsWith("Chunin Exams: earn Genin from a sensei, then reach 350 strength points"), answer::toString);
            assertTrue(answer.contains("[Enter Chunin Exams]"), answer::toString);
        }

        @Test
        void anUnqualifiedPlayerCannotEnterAndAnswersAreBounded() throws Exception {
            // The reply lists every requirement, and the player is not entered into an exam.
            says("/chunin enter", "Entry requires Genin qualification from a sensei and Danger Rank D or higher with at least 350 strength points.");
            assertFalse(ChuninExams.forPlayer(player()).active());
            says("/chunin results", "No written results yet.");
            // 5 is above the argument's bound of 4, so the line fails parsing before the command
            // runs.
            startsWith(game().act("/chunin answer 5 1"), "(command failed: Integer must not be more than 4");
        }
    }

    @Nested
    class Dojutsu {
        final ResourceLocation byakugan = new ResourceLocation("galdetra", "byakugan");

        @Test
        void naturaldojutsuGivesANaturallyAwakenedEye() throws Exception {
            try {
                says("/naturaldojutsu byakugan", "Given natural byakugan. Equip it in your Eyes slot and use the eye toggle to activate it.");
                // The given eye carries a flag in its tag marking it as naturally awakened.
                assertTrue(carried(byakugan).get(0).m_41783_().m_128471_("galdetra:naturally_awakened_dojutsu"));
            } finally { drop(byakugan); }
        }

        @Test
        void naturaldojutsuGivesTheGreenRinnegan() throws Exception {
            ResourceLocation green = new ResourceLocation("galdetra", "green_rinnegan");
            try {
                game().act("/naturaldojutsu green_rinnegan");
                assertEquals(1, carried(green).size());
            } finally { drop(green); }
        }

        @Test
        void sharinganStagesCarryTheirTomoeAndUnknownTypesAreRejected() throws Exception {
            ResourceLocation sharingan = new ResourceLocation("galdetra", "three_tomoe_sharingan");
            try {
                says("/naturaldojutsu two_tomoe_sharingan", "Given natural two tomoe sharingan. Equip it in your Eyes slot and use the eye toggle to activate it.");
                // A two-tomoe request gives the three_tomoe_sharingan item with a tomoe count of 2
                // stored in its tag.
                assertEquals(2, carried(sharingan).get(0).m_41783_().m_128451_("galdetra:awakened_tomoe"));
            } finally { drop(sharingan); }
            // An unknown type fails argument parsing.
            startsWith(game().act("/naturaldojutsu nope"), "(command failed: Incorrect argument");
        }

        @Test
        void forcedawakeningPutsAByakuganInTheEyesSlotOfAHyuga() throws Exception {
            CompoundTag clan = new CompoundTag();
            clan.m_128359_("parent_one", "hyuga");
            clan.m_128359_("parent_two", "hyuga");
            // Two Hyuga parents are written straight into the persisted clan record.
            persisted().m_128365_("galdetra_clan", clan);
            // The Curios eyes slot handler, kept to check slot 0 and later to empty every slot.
            var eyes = CuriosApi.getCuriosInventory(player()).resolve().flatMap(i -> i.getStacksHandler("eyes")).orElseThrow().getStacks();
            try {
                says("/forcedawakening byakugan", "Awakened Byakugan. Use Toggle / Cycle Dojutsu to activate your eyes.");
                assertEquals(GaldeTra.BYAKUGAN.get(), eyes.getStackInSlot(0).m_41720_());
                // A second awakening finds the slot already filled and is refused.
                says("/forcedawakening byakugan", "Free an Eyes slot to awaken Byakugan.");
            } finally {
                persisted().m_128473_("galdetra_clan");
                for (int i = 0; i < eyes.getSlots(); i++) eyes.setStackInSlot(i, ItemStack.f_41583_);
            }
        }

        @Test
        void awakeningNeedsTheRightAncestry() throws Exception {
            // With no clan recorded, each awakening is refused for ancestry, and mangekyo gets the
            // same Uchiha-parent refusal as the sharingan.
            says("/forcedawakening byakugan", "Byakugan requires Hyuga ancestry. Mixed Hyuga must first make five distinct friendships.");
            says("/forcedawakening sharingan", "Sharingan awakening requires an Uchiha parent.");
            says("/forcedawakening mangekyo", "Sharingan awakening requires an Uchiha parent.");
        }
    }

    @Nested
    class JutsuMasteryCommand {
        @Test
        void masteryListsTiersAndFiltersByJutsu() throws Exception {
            // Keeps the existing mastery compound to put back afterwards, then replaces it with
            // two entries.
            CompoundTag earned = persisted().m_128469_("galdetra:jutsu_mastery"), mastery = new CompoundTag();
            mastery.m_128405_("galdetra:chakra/fireball", 60);
            mastery.m_128405_("galdetra:chakra/water_wall", 150);
            persisted().m_128365_("galdetra:jutsu_mastery", mastery);
            try {
                // 60 uses is tier 1 of 3 with 40 to go to the next tier at 100; 150 is the cap,
                // tier 3, shown as Peak.
                List<String> all = says("/jutsumastery", "galdetra:chakra/fireball: 60/150 uses, tier 1/3 - next tier in 40 uses");
                assertTrue(all.contains("galdetra:chakra/water_wall: 150/150 uses, tier 3/3 - Peak"), all::toString);
                List<String> one = game().act("/jutsumastery fireball");
                // Filtering by name returns just the matching line plus the result count 1.
                assertEquals(List.of("galdetra:chakra/fireball: 60/150 uses, tier 1/3 - next tier in 40 uses", "(result 1)"), one);
            } finally { persisted().m_128365_("galdetra:jutsu_mastery", earned); }
        }

        @Test
        void aPlayerWithoutProgressIsToldHowTiersAreEarned() throws Exception {
            CompoundTag earned = persisted().m_128469_("galdetra:jutsu_mastery");
            // Removes the record entirely so the command finds no progress.
            persisted().m_128473_("galdetra:jutsu_mastery");
            try {
                says("/jutsumastery", "No mastery progress yet. Every 50 successful uses earns a tier, up to 150 uses. Each tier: +10% strength, -10% chakra cost.");
            } finally { persisted().m_128365_("galdetra:jutsu_mastery", earned); }
        }
    }

    @Nested
    class Clan {
        @Test
        void clanOpensThePickerOnTheClient() throws Exception {
            // The command only sends a ClanMenu packet; the picker itself opens on the client.
            says("/clan", "(packets to the client: {ClanMenu=1})");
        }
    }

    @Nested
    class Superpower {
        // SuperpowerCommandMixin is not applied by the stand-in host, so this drives the removal it redirects to.
        @Test
        void aGaldetraPowerRemovedByCommandIsHiddenUntilRestored() throws Exception {
            ResourceLocation chakra = new ResourceLocation("galdetra", "chakra");
            startsWith(game().act("/superpower query"), "Player has the following superpowers: ");
            assertTrue(SuperpowerUtil.getSuperpowerIds(player()).contains(chakra));
            try {
                // remove returns how many powers it took away, here 1 for chakra; chakra then
                // drops out of both the visible ids and the superpower ids.
                assertEquals(1, CommandPowerRemoval.remove(player(), chakra::equals));
                assertTrue(CommandPowerRemoval.isRemoved(player(), chakra));
                assertFalse(CommandPowerRemoval.visibleIds(player()).contains(chakra));
                assertFalse(SuperpowerUtil.getSuperpowerIds(player()).contains(chakra));
                // restore clears the removed mark checked next; the power itself is added back by
                // command in the finally block.
                CommandPowerRemoval.restore(player(), chakra);
                assertFalse(CommandPowerRemoval.isRemoved(player(), chakra));
            } finally { says("/superpower add galdetra:chakra", "Added superpower galdetra:chakra to Player"); }
            // Once added again, the id is visible.
            assertTrue(CommandPowerRemoval.visibleIds(player()).contains(chakra));
        }
    }

    @Nested
    class Sources {
        @Test
        void playerCommandsRefuseOtherSources() throws Exception {
            Entity mob = summonItachi();
            try {
                // These commands are not offered to a mob at all, so the dispatcher calls them
                // unknown.
                for (String line : List.of("tentails release", "witherstorm release", "squad", "naturaldojutsu byakugan", "forcedawakening byakugan")) {
                    CommandSyntaxException refused = assertThrows(CommandSyntaxException.class, () -> game().server().m_129892_().m_82094_().execute(line, mob.m_20203_()));
                    assertTrue(refused.getMessage().startsWith("Unknown command"), line);
                }
                // These parse for a mob but then refuse it with the game's player-required key.
                for (String line : List.of("mission", "bossquest", "chunin", "jutsumastery", "clan", "bijuu recover kurama")) {
                    CommandSyntaxException refused = assertThrows(CommandSyntaxException.class, () -> game().server().m_129892_().m_82094_().execute(line, mob.m_20203_()));
                    assertEquals("permissions.requires.player", refused.getMessage(), line);
                }
            } finally { mob.m_146870_(); }
        }

        @Test
        void itemCommandsRefuseAFullInventory() throws Exception {
            var items = player().m_150109_().f_35974_;
            List<ItemStack> before = List.copyOf(items);
            // Fills every empty slot with an item so no slot is free, leaving the occupied slots
            // as they were.
            items.replaceAll(s -> s.m_41619_() ? new ItemStack(Items.f_42127_) : s);
            try {
                says("/naturaldojutsu byakugan", "Make room in your inventory for the natural eye item.");
                says("/bijuu recover shukaku", "Make an empty inventory slot before recovering a Bijuu seal.");
            } finally { for (int i = 0; i < items.size(); i++) items.set(i, before.get(i)); }
        }
    }

    /** The game's /give and /effect, the testers' tools, reaching the mod's jobs. */
    @Nested
    class GiveAndEffect {
        @Test
        void aRetiredGuideGivenWithItsDataGoesAtTheNextLoginWhileAnotherWrittenBookStays() throws Exception {
            // Starts from an empty inventory so the books land in slots 0 and 1.
            player().m_150109_().m_6211_();
            try {
                says("/give @s minecraft:written_book{author:\"Galdetra\",title:\"Shinobi Fieldcraft\"}", "(result 1)");
                // Two copies of a different written book, given as one stack.
                game().act("/give @s minecraft:written_book{author:\"Galdetra\", title:'Shinobi Diary', pages:[\"one\",\"two\"]} 2");
                ItemStack retired = player().m_150109_().m_8020_(0);
                assertEquals("Shinobi Fieldcraft", retired.m_41783_().m_128461_("title"));
                assertEquals(2, player().m_150109_().m_8020_(1).m_41613_());
                assertEquals(2, player().m_150109_().m_8020_(1).m_41783_().m_128437_("pages", 8).size());
                // After a relog the retired guide in slot 0 is gone, while the other written book
                // keeps its slot and data.
                game().act("relog");
                assertTrue(player().m_150109_().m_8020_(0).m_41619_(), "the retired guide is gone");
                assertEquals("Shinobi Diary", player().m_150109_().m_8020_(1).m_41783_().m_128461_("title"));
            } finally { player().m_150109_().m_6211_(); }
        }

        @Test
        void resistanceFiveTakesATailedBeastsHitUntilItIsCleared() throws Exception {
            // Summons the Saiken two blocks along z from the player.
            game().act("summon galdetra:saiken " + player().m_20185_() + " " + player().m_20186_() + " " + (player().m_20189_() + 2));
            Mob saiken = game().level().m_6443_(SaikenEntity.class, player().m_20191_().m_82400_(8), Entity::m_6084_).get(0);
            try {
                // Amplifier 4 is resistance level five; with it the Saiken's hit leaves health
                // unchanged.
                says("/effect give @s minecraft:resistance 60 4", "(result 1)");
                float health = player().m_21223_();
                saiken.m_7327_(player());
                assertEquals(health, player().m_21223_());
                says("/effect clear @s", "(result 1)");
                player().f_19802_ = 0;
                saiken.m_7327_(player());
                assertTrue(player().m_21223_() < health);
            } finally {
                saiken.m_146870_();
                player().m_21153_(player().m_21233_());
            }
        }
    }
}
