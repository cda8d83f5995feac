/*
 * Keeps one small mission per player in level-saved data and moves it from accept through progress
 * to claim. A teacher can start a lost-cat search, a five-kill monster hunt or a two-post patrol.
 * Each quest is a compound stored in missions under the player's UUID string, and each change
 * marks the data dirty so it is written out. Event handlers advance quests: interacting with the
 * owned cat, crediting monster deaths or reaching both patrol posts sets Complete, and the cat's
 * death sets Failed. claim pays out and deletes the entry, and the mission command shows status or
 * cancels.
 */
package com.galdetra;

import java.util.List;
import java.util.UUID;

import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.Cat;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galdetra")
public final class NpcSmallMissions extends SavedData {
    /**
     * Persistent-data key on a spawned cat that holds the UUID of the player it was spawned for;
     * findCat, died and loaded use its presence to recognise a mission cat.
     */
    private static final String OWNER = "galdetra:lost_cat_owner";
    /**
     * Handlers read a player's quest from here, edit that compound in place and then mark the data
     * dirty, so the edits reach the saved copy.
     */
    final CompoundTag missions = new CompoundTag();

    /**
     * Resolved through the level's server rather than the given level, so every dimension shares
     * one instance under this save name; load or the no-argument constructor builds it on first
     * use.
     */
    public static NpcSmallMissions get(ServerLevel level) {
        return level.m_7654_().m_129783_().m_8895_()
                .m_164861_(NpcSmallMissions::load, NpcSmallMissions::new, "galdetra_small_missions");
    }

    static NpcSmallMissions load(CompoundTag tag) {
        NpcSmallMissions data = new NpcSmallMissions();
        data.missions.m_128391_(tag.m_128469_("Missions"));
        // Iterates a copy of the key set because entries are removed inside the loop.
        for (String player : List.copyOf(data.missions.m_128431_())) {
            String kind = data.missions.m_128469_(player).m_128461_("Kind");
            // Quests of kind waves or waves_member are dropped on load, and the data is marked
            // dirty so the pruned state is written at the next save.
            if (kind.equals("waves") || kind.equals("waves_member")) {
                data.missions.m_128473_(player);
                data.m_77762_();
            }
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128365_("Missions", missions.m_6426_());
        return tag;
    }

    /**
     * Sends a translatable message whose key is the mission prefix plus key, with args substituted
     * in order.
     */
    static void say(ServerPlayer player, String key, Object... args) {
        player.m_213846_(Component.m_237110_("message.galdetra.mission." + key, args));
    }

    /**
     * Gate for every teacher action: a living non-spectator player and a living friendly NPC in
     * the same level, within the 64 distance limit of the teacher's box, with the teacher in the
     * player's line of sight.
     */
    static boolean nearTeacher(ServerPlayer player, Entity teacher) {
        return player.m_6084_() && !player.m_5833_() && teacher.m_6084_()
                && ShindoNpcRelations.isFriendlyNpc(teacher)
                && player.m_9236_() == teacher.m_9236_()
                && teacher.m_20191_().m_272282_(player.m_146892_()) <= 64
                && player.m_142582_(teacher);
    }

    /**
     * The cat flag picks the quest kind. An existing quest of any kind blocks a new one and only
     * reports status. Peaceful blocks the monster hunt because no monsters spawn there, but it
     * does not block the cat search.
     */
    static boolean accept(ServerPlayer player, Entity teacher, boolean cat) {
        if (!nearTeacher(player, teacher)) return false;
        NpcSmallMissions data = get(player.m_284548_());
        if (data.missions.m_128441_(player.m_20149_())) {
            data.status(player);
            return false;
        }
        if (!cat && player.m_284548_().m_46791_() == Difficulty.PEACEFUL) {
            say(player, "peaceful");
            return false;
        }
        CompoundTag quest = new CompoundTag();
        quest.m_128359_("Kind", cat ? "cat" : "monsters");
        VillageAllegiance.markIssuer(quest, player, teacher);
        if (cat) {
            Cat target = spawnCat(player, teacher);
            // If no cat could be placed, the quest is discarded before it is stored, so the player
            // can ask again.
            if (target == null) {
                say(player, "no_cat_location");
                return false;
            }
            // Target, Pos and Dimension seed the tracker that locations and status show while the
            // cat is unloaded.
            quest.m_128362_("Target", target.m_20148_());
            quest.m_128356_("Pos", target.m_20183_().m_121878_());
            quest.m_128359_("Dimension", player.m_9236_().m_46472_().m_135782_().toString());
        }
        data.missions.m_128365_(player.m_20149_(), quest);
        data.m_77762_();
        say(player, cat ? "cat_accepted" : "monsters_accepted");
        data.status(player);
        return true;
    }

    /**
     * Makes up to 24 attempts. Each attempt picks a random angle and a distance of 40 to 80 blocks
     * from the teacher; for example, angle 0 and distance 40 give an offset of (40, 0, 0). Casts
     * truncate toward zero. A null result means no spot worked or the cat could not be created.
     */
    private static Cat spawnCat(ServerPlayer player, Entity teacher) {
        ServerLevel level = player.m_284548_();
        for (int attempt = 0; attempt < 24; attempt++) {
            double angle = level.f_46441_.m_188500_() * Math.PI * 2;
            int distance = 40 + level.f_46441_.m_188503_(41);
            BlockPos column = teacher.m_20183_().m_7918_((int) (Math.cos(angle) * distance), 0, (int) (Math.sin(angle) * distance));
            // Skips columns that are not loaded or are outside the world border, without creating
            // an entity.
            if (!level.m_46805_(column) || !level.m_6857_().m_61937_(column)) {
                continue;
            }
            // Stands the cat on the top surface of the column, ignoring leaves. It rejects spots
            // whose block above is out of build range, whose ground has no sturdy top face, or
            // whose ground block holds fluid.
            BlockPos pos = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column);
            if (level.m_151570_(pos.m_7494_()) || !level.m_8055_(pos.m_7495_())
                    .m_60783_(level, pos.m_7495_(), Direction.UP) || !level.m_6425_(pos.m_7495_()).m_76178_()) {
                continue;
            }
            Cat cat = EntityType.f_20553_.m_20615_(level);
            if (cat == null) return null;
            cat.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0, 0);
            // A cat that is obstructed or touches liquid at the chosen spot is discarded before
            // the next attempt, so failed tries leave nothing behind.
            if (!level.m_45786_(cat) || level.m_46855_(cat.m_20191_())) {
                cat.m_146870_();
                continue;
            }
            cat.m_21530_();
            cat.m_21557_(true);
            cat.m_6593_(Component.m_237115_("entity.galdetra.lost_cat"));
            cat.m_20340_(true);
            // The owner tag is what ties this cat to the player's quest in every event handler
            // below.
            cat.getPersistentData().m_128362_(OWNER, player.m_20148_());
            // Returns only if the level accepted the entity; otherwise the loop keeps trying.
            if (level.m_7967_(cat)) return cat;
        }
        return null;
    }

    /**
     * Builds waypoints for the player's quest. An empty or failed quest gives none, a complete one
     * points back to its issuer, a patrol gives its current post, and a cat gives its live or last
     * stored spot.
     */
    public static List<MissionLocation> locations(ServerPlayer player) {
        NpcSmallMissions data = get(player.m_284548_());
        CompoundTag quest = data.missions.m_128469_(player.m_20149_());
        if (quest.m_128456_() || quest.m_128471_("Failed")) return List.of();
        if (quest.m_128471_("Complete")) return MissionLocation.returnToIssuer(player, quest, data);
        // Parsing can yield null for a malformed stored string, which the next check rejects.
        ResourceLocation dimension = ResourceLocation.m_135820_(quest.m_128461_("Dimension"));
        // 8 = string tag, 4 = long tag
        if (dimension == null || !quest.m_128425_("Dimension", 8)) return List.of();
        if ("patrol".equals(quest.m_128461_("Kind"))) {
            // Before Visited is set the First post is the target; after that it is the Second.
            boolean second = quest.m_128471_("Visited");
            String key = second ? "Second" : "First";
            if (!quest.m_128425_(key, 4)) return List.of();
            return List.of(new MissionLocation(dimension, BlockPos.m_122022_(quest.m_128454_(key)),
                    MissionLocation.label(second ? "post_two" : "post_one")));
        }
        if (!"cat".equals(quest.m_128461_("Kind")) || !quest.m_128403_("Target") || !quest.m_128425_("Pos", 4)) {
            return List.of();
        }
        // Searches every level because the cat can change dimension. A live target found there
        // also refreshes the stored Pos and Dimension, so status and later calls show where it was
        // last seen.
        for (ServerLevel level : player.f_8924_.m_129785_()) {
            if (level.m_8791_(quest.m_128342_("Target")) instanceof Cat cat && cat.m_6084_()) {
                BlockPos pos = cat.m_20183_();
                ResourceLocation current = level.m_46472_().m_135782_();
                if (quest.m_128454_("Pos") != pos.m_121878_() || !current.equals(dimension)) {
                    quest.m_128356_("Pos", pos.m_121878_());
                    quest.m_128359_("Dimension", current.toString());
                    data.m_77762_();
                }
                return List.of(new MissionLocation(current, pos, MissionLocation.label("lost_cat")));
            }
        }
        // The cat is not loaded or alive anywhere, so the last recorded position is used.
        return List.of(new MissionLocation(dimension, BlockPos.m_122022_(quest.m_128454_("Pos")),
                MissionLocation.label("lost_cat")));
    }

    /**
     * Checks run in order (none, Complete, Failed, then kind), so Complete wins over Failed.
     * Monster quests and any unknown kind fall to the kill-count message.
     */
    public void status(ServerPlayer player) {
        CompoundTag quest = missions.m_128469_(player.m_20149_());
        if (quest.m_128456_()) {
            say(player, "none");
        } else if (quest.m_128471_("Complete")) {
            say(player, "complete");
        } else if (quest.m_128471_("Failed")) {
            say(player, "failed");
        } else if ("patrol".equals(quest.m_128461_("Kind"))) {
            // Shows the post still to visit, chosen by the same Visited flag that patrolTick sets.
            BlockPos pos = BlockPos.m_122022_(quest.m_128454_(quest.m_128471_("Visited") ? "Second" : "First"));
            VillageAllegiance.message(player, "Survey border post " + (quest.m_128471_("Visited") ? "2" : "1")
                    + " at " + pos.m_123344_() + " in the "
                    + VillageAllegiance.byEstate(quest.m_128461_("Village")).title + ".");
        } else if (quest.m_128461_("Kind").equals("cat")) {
            BlockPos pos = BlockPos.m_122022_(quest.m_128454_("Pos"));
            say(player, "cat_status", pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), quest.m_128461_("Dimension"));
        } else say(player, "monsters_status", quest.m_128451_("Kills"));
    }

    /**
     * Only a Complete quest pays. The entry is removed before the rewards, but the local quest
     * compound still supplies Kind and Village for the payout.
     */
    static boolean claim(ServerPlayer player, Entity teacher) {
        if (!nearTeacher(player, teacher)) return false;
        NpcSmallMissions data = get(player.m_284548_());
        CompoundTag quest = data.missions.m_128469_(player.m_20149_());
        if (!quest.m_128471_("Complete")) {
            data.status(player);
            return false;
        }
        boolean cat = quest.m_128461_("Kind").equals("cat");
        data.missions.m_128473_(player.m_20149_());
        data.m_77762_();
        boolean patrol = "patrol".equals(quest.m_128461_("Kind"));
        // Patrol gives 750 XP and 6 emeralds, cat 300 and 2, monsters 500 and 4; for example, a
        // cat quest yields xp 300 and emeralds 2.
        int xp = patrol ? 750 : cat ? 300 : 500, emeralds = patrol ? 6 : cat ? 2 : 4;
        player.m_6756_(xp);
        player.m_150109_().m_150079_(new ItemStack(Items.f_42616_, emeralds));
        // Patrols raise the village standing by 2 and other quests by 1.
        VillageAllegiance.earn(player, VillageAllegiance.byEstate(quest.m_128461_("Village")), patrol ? 2 : 1);
        say(player, "reward", xp, emeralds);
        return true;
    }

    /**
     * Removes a loaded target cat in any dimension before deleting the quest. A cat that is
     * unloaded at this point is refused by loaded when its chunk returns, since no quest names it
     * anymore.
     */
    public void cancel(ServerPlayer player) {
        CompoundTag quest = missions.m_128469_(player.m_20149_());
        if (quest.m_128403_("Target")) {
            for (ServerLevel level : player.m_284548_().m_7654_().m_129785_()) {
                Entity target = level.m_8791_(quest.m_128342_("Target"));
                if (target != null) target.m_146870_();
            }
        }
        missions.m_128473_(player.m_20149_());
        m_77762_();
        say(player, "cancelled");
    }

    /**
     * Runs first and cancels every interaction with a tagged cat, so the cat's normal interaction
     * never happens even when the checks below reject the player.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void findCat(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getTarget() instanceof Cat cat) || !cat.getPersistentData().m_128403_(OWNER)) return;
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.m_19078_(event.getLevel().f_46443_));
        // Only a main-hand use counts, by a living non-spectator within 6 blocks (36 squared) who
        // can see the cat.
        if (!(event.getEntity() instanceof ServerPlayer player) || event.getHand() != InteractionHand.MAIN_HAND
                || !player.m_6084_() || player.m_5833_() || player.m_20280_(cat) > 36 || !player.m_142582_(cat)) {
            return;
        }
        if (!player.m_20148_().equals(cat.getPersistentData().m_128342_(OWNER))) {
            say(player, "other_cat");
            return;
        }
        NpcSmallMissions data = get(player.m_284548_());
        CompoundTag quest = data.missions.m_128469_(player.m_20149_());
        // The cat must be this player's current Target and the quest must not have failed; other
        // cats and stale cats are ignored silently.
        if (!quest.m_128403_("Target") || !cat.m_20148_().equals(quest.m_128342_("Target")) || quest.m_128471_("Failed")) return;
        // Finding the cat completes the quest and removes the cat; the reward still needs claim at
        // a teacher.
        quest.m_128379_("Complete", true);
        data.m_77762_();
        cat.m_146870_();
        say(player, "complete");
    }

    /**
     * Resolves who gets kill credit: a player directly, a tamed pet's owner, or otherwise whatever
     * SasukeCompanions.ownerId returns, which can be null.
     */
    private static UUID playerOrOwner(Entity attacker) {
        if (attacker instanceof ServerPlayer player) return player.m_20148_();
        if (attacker instanceof TamableAnimal pet && pet.m_21824_()) return pet.m_21805_();
        return SasukeCompanions.ownerId(attacker);
    }

    /** Credits the damage source's player or owner first, then falls back to the last attacker. */
    static UUID creditedPlayer(LivingDeathEvent death) {
        // The killing source comes first; the victim's last attacker is used only when the source
        // credits nobody.
        UUID finisher = playerOrOwner(death.getSource().m_7639_());
        return finisher != null ? finisher : playerOrOwner(death.getEntity().m_21232_());
    }

    /**
     * Runs last and skips cancelled deaths, so a death undone by another handler neither fails a
     * cat quest nor counts as a kill.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void died(LivingDeathEvent event) {
        if (event.isCanceled() || !(event.getEntity().m_9236_() instanceof ServerLevel level)) return;
        NpcSmallMissions data = get(level);
        CompoundTag tag = event.getEntity().getPersistentData();
        // A tagged cat's death fails the owner's quest only if it is that quest's current Target,
        // and returns early so it is never counted as a kill.
        if (tag.m_128403_(OWNER)) {
            CompoundTag quest = data.missions.m_128469_(tag.m_128342_(OWNER).toString());
            if (quest.m_128403_("Target") && quest.m_128342_("Target").equals(event.getEntity().m_20148_())) {
                quest.m_128379_("Failed", true);
                data.m_77762_();
            }
            return;
        }
        if (!(event.getEntity() instanceof Monster)) return;
        UUID owner = creditedPlayer(event);
        if (owner == null) return;
        CompoundTag quest = data.missions.m_128469_(owner.toString());
        if (!quest.m_128461_("Kind").equals("monsters") || quest.m_128471_("Complete")) return;
        // Counted holds victim UUIDs so one death reported twice adds only one kill. It is put
        // back explicitly because a missing Counted comes back as a new compound that is not
        // attached to the quest.
        CompoundTag counted = quest.m_128469_("Counted");
        String victim = event.getEntity().m_20149_();
        if (counted.m_128471_(victim)) return;
        counted.m_128379_(victim, true);
        quest.m_128365_("Counted", counted);
        int kills = quest.m_128451_("Kills") + 1;
        quest.m_128405_("Kills", kills);
        // The fifth credited monster completes the hunt; for example, Kills 4 becomes 5 and
        // Complete is set.
        if (kills >= 5) quest.m_128379_("Complete", true);
        data.m_77762_();
        ServerPlayer player = level.m_7654_().m_6846_().m_11259_(owner);
        // Progress is shown only to an online player; an offline one still has the count saved.
        if (player != null) data.status(player);
    }

    /**
     * Any mob carrying the waves_contract tag is refused entry to a level. A mission cat loaded
     * from disk stays only while it is the live target of an open quest, so cats from cancelled,
     * claimed, failed or replaced quests are dropped when their chunk loads.
     */
    @SubscribeEvent
    public static void loaded(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !(event.getEntity() instanceof Mob)) return;
        CompoundTag tag = event.getEntity().getPersistentData();
        if (tag.m_128403_("galdetra:waves_contract")) {
            event.setCanceled(true);
            return;
        }
        // Newly spawned entities skip this check, so spawnCat's own cat is not rejected before its
        // quest is stored.
        if (!event.loadedFromDisk() || !tag.m_128403_(OWNER)) return;
        CompoundTag quest = get(level).missions.m_128469_(tag.m_128342_(OWNER).toString());
        if (!quest.m_128403_("Target") || !quest.m_128342_("Target").equals(event.getEntity().m_20148_())
                || quest.m_128471_("Complete") || quest.m_128471_("Failed")) {
            event.setCanceled(true);
        }
    }

    /**
     * Needs standing level 2 in the village that holds the teacher's position, and no current
     * quest.
     */
    static boolean patrol(ServerPlayer player, Entity teacher) {
        if (!nearTeacher(player, teacher)) return false;
        ServerLevel level = player.m_284548_();
        VillageAllegiance.Village region = VillageAllegiance.at(level, teacher.m_20183_());
        if (!VillageAllegiance.trusted(player, region, 2)) return false;
        NpcSmallMissions data = get(level);
        if (data.missions.m_128441_(player.m_20149_())) {
            data.status(player);
            return false;
        }
        CompoundTag quest = new CompoundTag();
        quest.m_128359_("Kind", "patrol");
        quest.m_128359_("Village", region.estate);
        MissionLocation.rememberIssuer(quest, teacher);
        quest.m_128359_("Dimension", level.m_46472_().m_135782_().toString());
        BlockPos home = teacher.m_20183_();
        Direction heading = Direction.m_122407_(level.f_46441_.m_188503_(4));
        // Both posts sit 32 blocks from the teacher: the first along a random horizontal heading,
        // the second along the next heading. If either column is unloaded or outside the border,
        // the method returns false with nothing stored.
        for (String post : List.of("First", "Second")) {
            BlockPos column = home.m_5484_(heading, 32);
            if (!level.m_46805_(column) || !level.m_6857_().m_61937_(column)) return false;
            BlockPos pos = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column);
            quest.m_128356_(post, pos.m_121878_());
            heading = heading.m_122427_();
        }
        data.missions.m_128365_(player.m_20149_(), quest);
        data.m_77762_();
        VillageAllegiance.message(player, "Kage commission accepted. Visit both border posts, then report to a mission desk.");
        data.status(player);
        return true;
    }

    /**
     * Checks every tenth server tick at the END phase, and only while the player is in the
     * patrol's dimension.
     */
    @SubscribeEvent
    public static void patrolTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)
                || player.m_5833_() || !player.m_6084_() || player.f_19797_ % 10 != 0) return;
        NpcSmallMissions data = get(player.m_284548_());
        CompoundTag quest = data.missions.m_128469_(player.m_20149_());
        if (!"patrol".equals(quest.m_128461_("Kind")) || quest.m_128471_("Complete")
                || !quest.m_128461_("Dimension").equals(player.m_9236_().m_46472_().m_135782_().toString())) return;
        boolean first = !quest.m_128471_("Visited");
        BlockPos pos = BlockPos.m_122022_(quest.m_128454_(first ? "First" : "Second"));
        // The player must be within 7 blocks of the pending post. The first arrival sets Visited,
        // which switches the target to Second, and the second arrival sets Complete.
        if (!player.m_20183_().m_123314_(pos, 7)) return;
        quest.m_128379_(first ? "Visited" : "Complete", true);
        data.m_77762_();
        data.status(player);
    }

    /**
     * /mission reports status and /mission cancel cancels the quest; each returns 1 as its success
     * count.
     */
    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("mission")
                .executes(c -> {
                    ServerPlayer p = c.getSource().m_81375_();
                    get(p.m_284548_()).status(p);
                    return 1;
                })
                .then(Commands.m_82127_("cancel")
                        .executes(c -> {
                            ServerPlayer p = c.getSource().m_81375_();
                            get(p.m_284548_()).cancel(p);
                            return 1;
                        })));
    }
}
