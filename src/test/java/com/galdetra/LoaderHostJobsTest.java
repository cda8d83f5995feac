/*
 * Checks server-side jobs through a Systems.game() loader: buying abilities with XP, pressing
 * their keys, wearing eyes and sealed beasts in Curios slots, right-clicking NPCs, a villager's
 * job site and logging back in. The helpers wrap the common steps: wear puts an item on, ability
 * and chakraAbility look up a power's AbilityInstance, and shoot buys an ability and fires it
 * once. Each test acts and ticks, then checks entities, blocks, NBT or ability state. Its finally
 * block then unbuys what was bought, takes off what was worn and clears what was summoned, whether
 * or not the assertions passed.
 */
package com.galdetra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.standin.StandinLoader;
import net.threetag.palladium.condition.BuyableCondition;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.SuperpowerUtil;
import net.threetag.palladium.power.ability.AbilityInstance;
import org.junit.jupiter.api.Test;

/** The host's inputs through the loader: held ability keys, right-clicking any entity, villager job sites, logging back in. */
class LoaderHostJobsTest {
    /** Empties the player's inventory, then he takes the item and puts it on in the Curios slot, as the loader's give, select and equip. */
    private static void wear(StandinLoader game, String item, String slot) {
        game.player().m_150109_().m_6211_();
        game.act("give " + item);
        game.act("select 0");
        game.act("equip " + slot);
    }

    /** The galdetra power's ability of that id the player holds. */
    static AbilityInstance ability(ServerPlayer player, String power, String id) {
        // getPowerHolders is a map here: an unheld power makes get return null, so the call fails
        // with a NullPointerException, and an unknown ability id gives null.
        return PowerManager.getPowerHandler(player).orElseThrow().getPowerHolders().get(new ResourceLocation("galdetra", power)).getAbilities().get(id);
    }

    /**
     * Abilities of the galdetra:chakra power, the one that buy galdetra:chakra unlocks.
     */
    static AbilityInstance chakraAbility(ServerPlayer player, String id) { return ability(player, "chakra", id); }

    @Test
    void aRasenganHeldInFrontOfATrainingPostFormsAndHitsIt() throws Exception {
        StandinLoader game = Systems.game();
        ServerPlayer player = game.player();
        player.m_146922_(0.0F); // facing south
        game.act("xp 30");
        game.act("buy galdetra:chakra rasengan");
        game.act("tick 1");
        // The post goes 4 blocks along z from the player, straight ahead of him facing south.
        game.act("summon galdetra:training_post " + (player.m_20185_()) + " " + player.m_20186_() + " " + (player.m_20189_() + 4.0));
        // The first training post within 8 blocks; get(0) throws if the summon placed none.
        TrainingPostEntity post = game.level().m_6443_(TrainingPostEntity.class, player.m_20191_().m_82400_(8.0), e -> true).get(0);
        try {
            // The number the key action takes for that ability's key.
            int n = Systems.key(player, "galdetra:chakra#rasengan");
            game.act("key " + n);
            game.act("tick 20");
            assertEquals(0, post.recordedHits()); // a press alone is over before the sphere forms
            // Holding the key for 20 ticks lets the sphere form and reach the post, and exactly
            // one hit must be recorded.
            game.act("key " + n + " 20");
            assertEquals(1, post.recordedHits());
        } finally {
            post.m_146870_();
            // Setting BOUGHT back to false undoes the buy above.
            chakraAbility(player, "rasengan").setUniqueProperty(BuyableCondition.BOUGHT, false);
            player.m_6749_(-player.f_36078_);
        }
    }

    @Test
    void anActionKeyPressedOnceCastsOnce() throws Exception {
        StandinLoader game = Systems.game();
        ServerPlayer player = game.player();
        game.act("xp 30");
        game.act("buy galdetra:chakra fireball_jutsu");
        game.act("tick 1");
        AbilityInstance fireball = chakraAbility(player, "fireball_jutsu");
        try {
            game.act("key " + Systems.key(player, "galdetra:chakra#fireball_jutsu"));
            // Counts the ticks on which the ability is enabled; one press must give exactly one,
            // so a repeated cast would count more.
            int enabled = 0;
            for (int i = 0; i < 80; i++) { // the hand signs, then the jutsu
                game.act("tick 1");
                if (fireball.isEnabled()) enabled++;
            }
            assertEquals(1, enabled);
        } finally {
            fireball.setUniqueProperty(BuyableCondition.BOUGHT, false);
            player.m_6749_(-player.f_36078_);
            // Applies m_146870_ to every entity but the player within 64 blocks, so nothing the
            // fireball left stays behind.
            game.level().m_6443_(Entity.class, player.m_20191_().m_82400_(64.0), e -> e != player).forEach(Entity::m_146870_);
        }
    }

    /** Buys the ability, then presses its key, looking along YAW PITCH, and lets one tick pass. */
    private static void shoot(StandinLoader game, String power, String id, int yaw, int pitch) {
        game.act("xp 30");
        game.act("buy galdetra:" + power + " " + id);
        game.act("tick 1");
        // The look comes before the key, so the cast goes out along that yaw and pitch.
        game.act("look " + yaw + " " + pitch);
        game.act("key " + Systems.key(game.player(), "galdetra:" + power + "#" + id));
        // One tick after the key lets the server spawn the projectile before the caller counts it.
        game.act("tick 1");
    }

    @Test
    void theAirPalmKeyShootsAPalmEachPressOnceBoughtThatHurtsTheNpcInFront() throws Exception {
        StandinLoader game = Systems.game();
        ServerPlayer player = game.player();
        wear(game, "galdetra:byakugan", "eyes 0");
        SharinganNetwork.requestCycle(); // the eye key opens the Byakugan, whose power comes at the next tick
        game.act("tick 2");
        LivingEntity npc = Systems.summon("galdetra:naruto", 5.0);
        try {
            game.act("look 0 0");
            game.act("key " + Systems.key(player, "galdetra:byakugan#air_palm"));
            game.act("tick 1");
            assertTrue(game.level().m_6443_(AirPalmEntity.class, player.m_20191_().m_82400_(16.0), e -> true).isEmpty()); // not bought yet
            shoot(game, "byakugan", "air_palm", 0, 0);
            // Exactly one palm, owned by the player: once bought, the same key that did nothing
            // before now shoots.
            assertEquals(1, game.level().m_6443_(AirPalmEntity.class, player.m_20191_().m_82400_(16.0), e -> e.m_19749_() == player).size());
            game.act("tick 5");
            assertTrue(npc.m_21223_() < npc.m_21233_(), () -> npc.m_21223_() + " of " + npc.m_21233_());
            // After the first palm has had 5 ticks to hit, a second press must again leave one
            // palm in range.
            game.act("key " + Systems.key(player, "galdetra:byakugan#air_palm"));
            game.act("tick 1");
            assertEquals(1, game.level().m_6443_(AirPalmEntity.class, player.m_20191_().m_82400_(16.0), e -> true).size());
        } finally {
            npc.m_146870_();
            ability(player, "byakugan", "air_palm").setUniqueProperty(BuyableCondition.BOUGHT, false);
            player.m_6749_(-player.f_36078_);
            // A second cycle request closes the Byakugan again before the eye is taken off.
            SharinganNetwork.requestCycle();
            player.m_150109_().m_6211_();
            // The inventory was just emptied, so the equip swaps the eye out of its socket into
            // the empty hand before the inventory is emptied again.
            game.act("equip eyes 0");
            player.m_150109_().m_6211_();
            game.act("tick 20");
        }
    }

    @Test
    void theEnderDragonJinchurikisDragonFireballLeavesDragonBlazeFireWhereItLandsThatGoesOut() throws Exception {
        StandinLoader game = Systems.game();
        ServerPlayer player = game.player();
        wear(game, "galdetra:sealed_ender_dragon", "soul");
        game.act("tick 1");
        // Starts at the player's feet so the finally block has a position to reset even if no fire
        // is found.
        BlockPos fire = player.m_20183_();
        try {
            // Pitch 30 looks down, so the fireball lands within a few blocks ahead.
            shoot(game, "ender_dragon_jinchuriki", "dragon_fireball", 0, 30);
            assertEquals(1, game.level().m_6443_(AnimeFireballEntity.class, player.m_20191_().m_82400_(16.0), e -> e.m_6095_() == GaldeTra.DRAGON_FIREBALL.get()).size());
            game.act("tick 10");
            // Scans x -2 to 2, y -1 to 1 and z 0 to 8 from the player's block, 135 positions,
            // keeping the last one that holds dragon blaze fire.
            for (BlockPos at : BlockPos.m_121940_(player.m_20183_().m_7918_(-2, -1, 0), player.m_20183_().m_7918_(2, 1, 8)))
                if (game.level().m_8055_(at).m_60713_(GaldeTra.DRAGON_BLAZE_FIRE.get())) fire = at.m_7949_();
            assertTrue(game.level().m_8055_(fire).m_60713_(GaldeTra.DRAGON_BLAZE_FIRE.get()));
            // Another 200 ticks must leave nothing at that position, so the fire went out.
            game.act("tick 200");
            assertTrue(game.level().m_8055_(fire).m_60795_());
        } finally {
            ability(player, "ender_dragon_jinchuriki", "dragon_fireball").setUniqueProperty(BuyableCondition.BOUGHT, false);
            player.m_6749_(-player.f_36078_);
            // Flag 3 on the reset, whether or not the fire went out by itself.
            game.level().m_7731_(fire, Blocks.f_50016_.m_49966_(), 3);
            player.m_150109_().m_6211_();
            game.act("equip soul");
            player.m_150109_().m_6211_();
            game.act("tick 1");
        }
    }

    @Test
    void theDragonBlazeDragonBulletHurtsTheNpcItPasses() throws Exception {
        StandinLoader game = Systems.game();
        ServerPlayer player = game.player();
        wear(game, "galdetra:sealed_ender_dragon", "soul");
        game.act("tick 1");
        LivingEntity npc = Systems.summon("galdetra:naruto", 5.0);
        try {
            shoot(game, "ender_dragon_jinchuriki", "dragon_blaze_dragon_bullet", 0, 0);
            // One bullet owned by the player, then five ticks for it to pass through the NPC.
            assertEquals(1, game.level().m_6443_(DragonBlazeDragonEntity.class, player.m_20191_().m_82400_(16.0), e -> e.m_19749_() == player).size());
            game.act("tick 5");
            assertTrue(npc.m_21223_() < npc.m_21233_(), () -> npc.m_21223_() + " of " + npc.m_21233_());
        } finally {
            npc.m_146870_();
            ability(player, "ender_dragon_jinchuriki", "dragon_blaze_dragon_bullet").setUniqueProperty(BuyableCondition.BOUGHT, false);
            player.m_6749_(-player.f_36078_);
            player.m_150109_().m_6211_();
            game.act("equip soul");
            player.m_150109_().m_6211_();
            game.act("tick 40");
        }
    }

    @Test
    void kuramasSpiritTakesTheRightClickAndHisTrialRunsToItsEnd() throws Exception {
        StandinLoader game = Systems.game();
        ServerPlayer player = game.player();
        wear(game, "galdetra:sealed_kurama", "soul");
        game.act("tick 1");
        try {
            // The visit key must move the player into BeastBond.WORLD by the next tick; the tick's
            // output is shown if not.
            game.act("key " + Systems.key(player, "galdetra:nine_tails_jinchuriki#visit_inner_world"));
            List<String> entered = game.act("tick 1");
            assertEquals(BeastBond.WORLD, player.m_9236_().m_46472_(), entered::toString);
            // Started and Step are later read from this same tag object, so the checks rely on the
            // game updating it in place.
            CompoundTag visit = player.getPersistentData().m_128469_("PlayerPersisted").m_128469_("galdetra:inner_world_visit");
            // Room is read as a long position; the offsets below are taken from it.
            BlockPos room = BlockPos.m_122022_(visit.m_128454_("Room"));
            player.m_6034_(room.m_123341_() + 0.5, room.m_123342_(), room.m_123343_() + 1.5); // up to the spirit
            List<String> spoken = game.act("interact");
            // Speaking to the spirit must print CONSUME and mark the trial started.
            assertTrue(spoken.contains("(galdetra:inner_spirit: CONSUME)") && visit.m_128471_("Started"), spoken::toString);
            player.m_6034_(room.m_123341_() - 4.5, room.m_123342_(), room.m_123343_() + 2.5); // by the copper lock
            // Sneaking by the lock for a tick, then standing on the mat and waiting 100 ticks,
            // must bring the trial to step 3.
            game.act("sneak on");
            game.act("tick 1");
            player.m_6034_(room.m_123341_() + 0.5, room.m_123342_(), room.m_123343_() - 4.5); // on the blue mat
            game.act("tick 1");
            game.act("tick 100");
            assertEquals(3, visit.m_128451_("Step"), visit::toString);
            // The last interact must bond Kurama and send the player out of the inner world.
            game.act("interact");
            assertTrue(BeastBond.bonded(player, GedoBijuu.KURAMA));
            assertFalse(player.m_9236_().m_46472_().equals(BeastBond.WORLD));
        } finally {
            game.act("sneak off");
            // Drops the bond so a later test starts unbonded.
            player.getPersistentData().m_128469_("PlayerPersisted").m_128473_("galdetra:beast_bonds");
            player.m_150109_().m_6211_();
            game.act("equip soul"); // the seal back in the empty hand
            player.m_150109_().m_6211_();
            game.act("tick 1");
        }
    }

    @Test
    void inChomeisFormADoubleJumpFliesAndHisTrialsTravelerTakesTheLift() throws Exception {
        StandinLoader game = Systems.game();
        ServerPlayer player = game.player();
        wear(game, "galdetra:sealed_chomei", "soul");
        game.act("tick 1");
        // Built once so the finally block can press the same key to leave the vision.
        String visitKey = "key " + Systems.key(player, "galdetra:seven_tails_jinchuriki#visit_inner_world");
        try {
            game.act("xp 30");
            game.act("buy galdetra:seven_tails_jinchuriki bijuu_aura_form");
            game.act("tick 1");
            game.act(visitKey);
            game.act("tick 1");
            CompoundTag visit = player.getPersistentData().m_128469_("PlayerPersisted").m_128469_("galdetra:inner_world_visit");
            BlockPos room = BlockPos.m_122022_(visit.m_128454_("Room"));
            player.m_6034_(room.m_123341_() + 0.5, room.m_123342_(), room.m_123343_() + 1.5); // up to the spirit
            game.act("interact"); // the trial: a traveler waits on the lit ledge
            game.act("key " + Systems.key(player, "galdetra:seven_tails_jinchuriki#bijuu_aura_form"));
            // Two ticks give the aura form time to start before it is checked.
            game.act("tick 2");
            assertTrue(ChakraModeEvents.isChomeiForm(ChakraModeEvents.mode(player)));
            // Nine blocks up and 9.5, -3.5 from the room's position put him on the traveler's
            // ledge.
            player.m_6034_(room.m_123341_() + 9.5, room.m_123342_() + 9, room.m_123343_() - 3.5); // on the ledge by the traveler
            // Two jumps make the double jump that flies in Chomei's form.
            game.act("jump");
            game.act("jump");
            List<String> lifted = game.act("interact");
            // Taking the lift must move the trial to step 1.
            assertEquals(1, visit.m_128451_("Step"), lifted::toString);
        } finally {
            // The form is stopped and the vision left before the ability is unbought and the seal
            // taken off.
            ChakraModeEvents.stopJinchuriki(player);
            game.act(visitKey); // out of the vision
            game.act("tick 2");
            player.m_6749_(-player.f_36078_);
            ability(player, "seven_tails_jinchuriki", "bijuu_aura_form").setUniqueProperty(BuyableCondition.BOUGHT, false);
            player.m_150109_().m_6211_();
            game.act("equip soul"); // the seal back in the empty hand
            player.m_150109_().m_6211_();
            game.act("tick 1");
        }
    }

    @Test
    void aVillagerBesideAPlacedEnderChestBecomesTheEndermanSageAndTeachesHisMode() throws Exception {
        StandinLoader game = Systems.game();
        ServerPlayer player = game.player();
        player.m_150109_().m_6211_();
        // The chest goes on the block 2 east, 2 south and one below the player, so it stands at
        // floor plus one, the position the finally block resets.
        BlockPos floor = player.m_20183_().m_7918_(2, -1, 2);
        game.act("give minecraft:ender_chest");
        game.act("select 0");
        game.act("useon " + floor.m_123341_() + " " + floor.m_123342_() + " " + floor.m_123343_());
        // The villager stands one block east of the chest, centred on his block.
        game.act("summon minecraft:villager " + (floor.m_123341_() + 1.5) + " " + (floor.m_123342_() + 1) + " " + (floor.m_123343_() + 0.5));
        try {
            assertFalse(game.act("interact").contains("(+ menu TrainingMenu)")); // unemployed yet
            // Twenty ticks let the villager take the chest as his job site.
            game.act("tick 20");
            assertTrue(game.act("interact").contains("(+ menu TrainingMenu)"));
            // The opened menu's slots must hold an item named Enderman Sage Mode.
            assertTrue(player.f_36096_.f_38839_.stream().map(slot -> slot.m_7993_().m_41786_().getString()).anyMatch(name -> name.contains("Enderman Sage Mode")));
        } finally {
            // The menu is closed before the villager is removed.
            player.m_6915_();
            game.level().m_6443_(Villager.class, player.m_20191_().m_82400_(16.0), e -> true).forEach(Entity::m_146870_);
            game.level().m_7731_(floor.m_7494_(), Blocks.f_50016_.m_49966_(), 3);
        }
    }

    @Test
    void aPlayerWhoLogsBackInKeepsHisThingsAndPowersAndHisLoginHandlersRun() throws Exception {
        StandinLoader game = Systems.game();
        ServerPlayer before = game.player();
        wear(game, "galdetra:three_tomoe_sharingan", "eyes 0");
        game.act("give galdetra:kunai 5");
        // A book with this author and title is the retired item the login handler takes away.
        ItemStack retired = new ItemStack(Items.f_42615_);
        retired.m_41784_().m_128359_("author", "Galdetra");
        retired.m_41784_().m_128359_("title", "Shinobi Fieldcraft");
        before.m_150109_().m_36054_(retired);
        game.act("xp 30");
        game.act("buy galdetra:chakra rasengan");
        // A marker value in NEXT_CHECK shows the persisted data survives the relog.
        before.getPersistentData().m_128356_(SharinganAwakeningPressure.NEXT_CHECK, 12345L);
        game.act("tick 1");
        List<String> relogged = game.act("relog");
        ServerPlayer after = game.player();
        try {
            // The relog makes a new ServerPlayer object, so every check below reads the new one.
            assertNotSame(before, after);
            assertTrue(relogged.contains("(the player logged out and back in)"), relogged::toString);
            // The 30 levels given, less what the purchase took, must come back as 29.
            assertEquals(29, after.f_36078_);
            assertEquals(5, after.m_150109_().m_18947_(GaldeTra.KUNAI.get()));
            assertEquals(0, after.m_150109_().m_18947_(Items.f_42615_)); // ShinobiExpansionGuide took the retired book at login
            assertEquals(12345L, after.getPersistentData().m_128454_(SharinganAwakeningPressure.NEXT_CHECK));
            assertEquals(SuperpowerUtil.getSuperpowerIds(before), SuperpowerUtil.getSuperpowerIds(after));
            // Powers are rebuilt on a tick, so the eye's power is checked only after one.
            game.act("tick 1");
            assertTrue(PowerManager.getPowerHandler(after).orElseThrow().getPowerHolders().containsKey(new ResourceLocation("galdetra", "sharingan"))); // the eye stayed worn
            assertTrue(chakraAbility(after, "rasengan").isUnlocked());
        } finally {
            chakraAbility(after, "rasengan").setUniqueProperty(BuyableCondition.BOUGHT, false);
            after.m_6749_(-after.f_36078_);
            after.m_150109_().m_6211_();
            game.act("equip eyes 0");
            after.m_150109_().m_6211_();
            game.act("tick 1");
        }
    }
}
