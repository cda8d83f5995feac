/*
 * Tracks one boss-hunting quest per player in a single compound that is persisted as level saved
 * data. When a player sneaks and right-clicks a friendly NPC with an empty main hand, interact
 * calls request, which either opens the boss menu or spawns a boss somewhere around the NPC. The
 * boss is tagged with OWNER and the quest is recorded. The boss's death (died) or a live capture
 * (capture) then marks the quest Complete or Failed, and a later visit to an NPC pays the reward
 * and clears the record. loaded drops stale tagged bosses as chunks load. The /bossquest command
 * reports the quest, and /bossquest cancel drops it.
 */
package com.galdetra;

import java.util.List;

import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Boss hunting quests handed out by friendly NPCs, one per player, stored with the overworld data.
 */
@Mod.EventBusSubscriber(modid = "galdetra")
public final class NpcBossQuests extends SavedData {
    /**
     * Keyed by the player's m_20149_() string. Each value holds Target, Name, XpReward and Pos,
     * plus an optional Dimension, the Complete, Failed and Captured flags, and whatever
     * VillageAllegiance.markIssuer writes.
     */
    private final CompoundTag quests = new CompoundTag();
    /**
     * Holds the owning player's UUID on the spawned mob's persistent data, which is how died,
     * loaded, capture and releaseBefriendedTarget find the quest again.
     */
    static final String OWNER = "galdetra:quest_owner";

    /**
     * load and the no-argument constructor are the two factories given to m_164861_ under the name
     * galdetra_boss_quests, so every caller shares one record set.
     */
    public static NpcBossQuests get(ServerLevel level) {
        return level.m_7654_().m_129783_().m_8895_()
                .m_164861_(NpcBossQuests::load, NpcBossQuests::new, "galdetra_boss_quests");
    }

    /**
     * The quests are pruned straight after they are read, so a quest for a retired encounter never
     * survives a reload.
     */
    static NpcBossQuests load(CompoundTag nbt) {
        NpcBossQuests data = new NpcBossQuests();
        data.quests.m_128391_(nbt.m_128469_("Quests"));
        data.removeRetiredTargets();
        return data;
    }

    /**
     * Iterates over a List.copyOf snapshot of the keys because entries are removed inside the
     * loop.
     */
    private void removeRetiredTargets() { for (var owner : List.copyOf(quests.m_128431_())) if (ExpansionRetirement.removedEncounterTarget(quests.m_128469_(owner).m_128461_("Name"))) { quests.m_128473_(owner); m_77762_(); } }

    @Override
    public CompoundTag m_7176_(CompoundTag nbt) {
        // Written under the same "Quests" key that load reads back.
        nbt.m_128365_("Quests", quests.m_6426_());
        return nbt;
    }

    /**
     * Lookup order: a retired boss pays 0, then Uchiha and villain profiles by bare id, then the
     * fixed table, else 1500. Example: "entity.galdetra.kurama" pays 8000 unless a profile
     * matches "kurama".
     */
    static int rewardForBoss(String bossName) {
        if (ExpansionRetirement.removedEncounterTarget(bossName)) return 0;
        // String.replace strips every occurrence of the prefix, not only a leading one.
        var uchiha = UchihaBosses.profile(bossName.replace("entity.galdetra.", ""));
        if (uchiha != null) return uchiha.reward;
        var villain = VillainBosses.profile(bossName.replace("entity.galdetra.", ""));
        if (villain != null) return villain.reward;
        // The table is reached only when neither profile matched. A name absent from it, such as
        // "entity.galdetra.zabuza", pays the default 1500.
        return switch (bossName) {
            case "entity.galdetra.haku" -> 1750;
            case "entity.galdetra.hidan" -> 1750;
            case "entity.galdetra.kakuzu" -> 2000;
            case "entity.galdetra.orochimaru" -> 2250;
            case "entity.galdetra.kisame" -> 2500;
            case "entity.galdetra.sasori", "entity.galdetra.konan" -> 2000;
            case "entity.galdetra.deidara" -> 2250;
            case "entity.galdetra.mangekyo_madara" -> 3250;
            case "entity.galdetra.tobi" -> 3250;
            case "entity.galdetra.sasuke" -> 3000;
            case "entity.galdetra.itachi" -> 3500;
            case "entity.galdetra.obito" -> 4500;
            case "entity.galdetra.rinnegan_sasuke" -> 12000;
            case "entity.galdetra.ten_tails_madara" -> 10000;
            case "entity.galdetra.pain" -> 4000;
            case "entity.galdetra.madara" -> 5000;
            case "entity.galdetra.shukaku", "entity.galdetra.matatabi", "entity.galdetra.isobu" -> 5500;
            case "entity.galdetra.son_goku", "entity.galdetra.kokuo", "entity.galdetra.saiken" -> 6000;
            case "entity.galdetra.chomei" -> 6500;
            case "entity.galdetra.gyuki" -> 7000;
            case "entity.galdetra.kurama" -> 8000;
            case "entity.galdetra.urashiki", "entity.galdetra.momoshiki" -> 14000;
            case "entity.galdetra.kaguya", "entity.galdetra.hajime" -> 16000;
            default -> 1500;
        };
    }

    /**
     * A stored XpReward counts only if it is an int tag (type 3) above zero. Otherwise the reward
     * is recomputed from Name, so a record with XpReward 0 for haku still pays 1750.
     */
    static int rewardXp(CompoundTag quest) {
        return quest.m_128425_("XpReward", 3) && quest.m_128451_("XpReward") > 0
                ? quest.m_128451_("XpReward") : rewardForBoss(quest.m_128461_("Name"));
    }

    /**
     * Every message is a translatable key under message.galdetra.quest., so the key "failed"
     * becomes message.galdetra.quest.failed.
     */
    private static void say(ServerPlayer player, String key, Object... args) {
        player.m_213846_(Component.m_237110_("message.galdetra.quest." + key, args));
    }

    /**
     * A boss is capturable only if it has a danger rank other than NONE or S and is also listed by
     * NarutoBossMenu.bosses().
     */
    public static boolean canCapture(EntityType<?> boss) {
        var rank = BossDangerRanks.rank(boss);
        return rank != ShinobiRanks.DangerRank.NONE && rank != ShinobiRanks.DangerRank.S && NarutoBossMenu.bosses().contains(boss);
    }

    /**
     * HIGHEST priority makes this run before interact on the same event. Cancelling the event on a
     * successful capture keeps interact, which does not receive cancelled events, from also
     * handling the click.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void takePrisoner(PlayerInteractEvent.EntityInteract event) {
        // These checks mirror interact's gate, and also require a server player and a Mob target.
        if (event.getHand() != InteractionHand.MAIN_HAND || !event.getItemStack().m_41619_()
                || !event.getEntity().m_6144_() || !(event.getEntity() instanceof ServerPlayer player)
                || !(event.getTarget() instanceof Mob mob)) return;
        if (capture(player, mob)) { event.setCancellationResult(InteractionResult.SUCCESS); event.setCanceled(true); }
    }

    /**
     * Capture first requires that the mob carries OWNER equal to this player's UUID and passes the
     * liveness, same-level, distance and sight checks. The quest must then still target this exact
     * mob and must be neither Complete nor Failed. Only after that are the health and restraint
     * conditions tested.
     */
    static boolean capture(ServerPlayer player, Mob mob) {
        if (!mob.getPersistentData().m_128403_(OWNER)
                || !player.m_20148_().equals(mob.getPersistentData().m_128342_(OWNER))
                || !player.m_6084_() || player.m_5833_() || player.m_7500_() || !mob.m_6084_()
                || mob.m_9236_() != player.m_9236_() || player.m_20280_(mob) > 16.0
                || !player.m_142582_(mob) || !canCapture(mob.m_6095_())) return false;
        var data = get(player.m_284548_()); var quest = data.quests.m_128469_(player.m_20149_());
        if (!quest.m_128403_("Target") || !mob.m_20148_().equals(quest.m_128342_("Target"))
                || quest.m_128471_("Complete") || quest.m_128471_("Failed")) return false;
        // The effect must be present with m_19564_() of at least 2. When it is absent, the null
        // test short-circuits before the second lookup.
        boolean restrained = (mob.m_21124_(MobEffects.f_19597_) != null && mob.m_21124_(MobEffects.f_19597_).m_19564_() >= 2)
                || ShinobiFieldArts.restrained(mob);
        // Health must be at most a quarter of m_21233_(): with 100 maximum, 25 passes and 26
        // answers capture_conditions even while restrained.
        if (mob.m_21223_() > mob.m_21233_() * 0.25F || !(restrained || NeuralDisruption.paralyzed(mob)
                || KokuyoCrystallization.immobilized(mob))) { say(player, "capture_conditions"); return false; }
        // Captured and Complete are set together so that request later pays the larger 12-item
        // reward. died will not mark this mob's quest, because the mob is removed here.
        quest.m_128379_("Captured", true); quest.m_128379_("Complete", true); data.m_77762_(); mob.m_146870_();
        say(player, "captured", mob.m_6095_().m_20676_()); return true;
    }

    /**
     * Decides whether request opens the boss menu. Kage and sensei NPCs always qualify, Orochimaru
     * only while he has an employer, and any other NPC only if NpcGrowth.childhoodForm maps its
     * type to one of the listed entries.
     */
    static boolean canIssue(Entity npc) {
        if (!ShindoNpcRelations.isFriendlyNpc(npc)) return false;
        if (ShinobiRanks.isKage(npc) || ShinobiRanks.isSensei(npc)) return true;
        if (npc instanceof OrochimaruEntity orochimaru) return orochimaru.employerId() != null;
        EntityType<?> adult = NpcGrowth.childhoodForm(npc.m_6095_());
        return adult == GaldeTra.KID_GAARA.get() || adult == GaldeTra.KID_NARUTO.get()
                || adult == GaldeTra.KID_SAKURA.get() || adult == GaldeTra.KID_SASUKE.get() || adult == GaldeTra.KID_NEJI.get() || adult == GaldeTra.KID_ROCK_LEE.get() || adult == GaldeTra.HANABI.get();
    }

    /**
     * Orochimaru must work for this player and a shinobi must not be angry at them. Other NPCs
     * need only the NpcSmallMissions.nearTeacher check.
     */
    static boolean canMeet(ServerPlayer player, Entity npc) {
        return NpcSmallMissions.nearTeacher(player, npc)
                && (!(npc instanceof OrochimaruEntity orochimaru) || orochimaru.worksFor(player))
                && (!(npc instanceof ShinobiEntity shinobi) || !shinobi.angryAt(player));
    }

    @SubscribeEvent
    public static void interact(PlayerInteractEvent.EntityInteract event) {
        if (!ShindoNpcRelations.isFriendlyNpc(event.getTarget()) || !event.getEntity().m_6144_()
                || !event.getItemStack().m_41619_() || event.getHand() != InteractionHand.MAIN_HAND) return;
        // The event is cancelled on both sides so that the NPC's own interaction does not run.
        // Only the server side goes on to request, with no boss selected.
        event.setCancellationResult(InteractionResult.m_19078_(event.getLevel().f_46443_)); event.setCanceled(true);
        if (event.getEntity() instanceof ServerPlayer player) request(player, event.getTarget(), null);
    }

    /**
     * selected is null for a direct click. When it is set, it must be a boss this NPC offers, or
     * the call does nothing.
     */
    static void request(ServerPlayer player, Entity npc, EntityType<? extends Mob> selected) {
        if (!canMeet(player, npc)) return;
        if (selected != null && !NarutoBossMenu.bosses(npc).contains(selected)) return;
        var data = get(player.m_284548_()); var key = player.m_20149_();
        // An existing quest takes priority over any new one. Picking a boss while a quest is open
        // only shows its status, a Complete quest is paid out and removed, a Failed quest is
        // removed, and an unfinished one is reported.
        if (data.quests.m_128425_(key, 10)) {
            if (selected != null) { data.status(player); return; }
            var existing = data.quests.m_128469_(key);
            if (existing.m_128471_("Complete")) {
                data.quests.m_128473_(key); data.m_77762_();
                // A captured boss pays 12 of Items.f_42616_ instead of 8. The XP comes from
                // rewardXp, and the allegiance credit of 2 goes to the village stored on the
                // quest.
                boolean captured = existing.m_128471_("Captured");
                player.m_150109_().m_150079_(new ItemStack(Items.f_42616_, captured ? 12 : 8));
                int xp = rewardXp(existing);
                player.m_6756_(xp);
                VillageAllegiance.earn(player, VillageAllegiance.byEstate(existing.m_128461_("Village")), 2);
                say(player, captured ? "capture_reward" : "reward", xp);
            } else if (existing.m_128471_("Failed")) { data.quests.m_128473_(key); data.m_77762_(); say(player, "failed"); } else data.status(player);
            return;
        }
        // With no quest and no selection, issuing NPCs open the menu before the overworld and
        // peaceful checks run, so those checks apply once a boss is chosen. Other NPCs fall
        // through to a default boss: HIDAN for Hinata and ZABUZA for every other NPC.
        if (selected == null && canIssue(npc)) { NarutoBossMenu.open(player, npc); return; }
        if (player.m_9236_().m_46472_() != Level.f_46428_) { say(player, "overworld"); return; }
        if (player.m_284548_().m_46791_() == Difficulty.PEACEFUL) { say(player, "peaceful"); return; }
        var boss = selected != null ? selected
                : (npc instanceof HinataEntity ? GaldeTra.HIDAN.get() : GaldeTra.ZABUZA.get());
        int strength = BossDangerRanks.missionStrength(player);
        // Mission strength is checked against the boss's danger rank, and a mismatch names both
        // ranks to the player.
        if (!BossDangerRanks.canTakeMission(boss, strength)) {
            player.m_213846_(Component.m_237110_("message.galdetra.boss_rank_mismatch",
                    boss.m_20676_(), BossDangerRanks.rank(boss).title, ShinobiRanks.forStrength(strength).title));
            return;
        }
        // The mob is created before placement so its size can shape the site checks, and it is
        // discarded again if no site is found.
        Mob mob = (Mob)boss.m_20615_(player.m_284548_()); if (mob == null) return;
        BlockPos found = null; var level = player.m_284548_();
        // Makes up to 24 attempts. Each attempt picks a random angle and an offset of 160 plus a
        // random term from m_188503_(97) around the NPC, then snaps the point to the surface.
        for (int attempt = 0; attempt < 24; attempt++) {
            double angle = level.f_46441_.m_188500_() * Math.PI * 2.0;
            int distance = 160 + level.f_46441_.m_188503_(97);
            BlockPos candidate = npc.m_20183_().m_7918_((int)(Math.cos(angle) * distance), 0, (int)(Math.sin(angle) * distance));
            if (!level.m_6857_().m_61937_(candidate)) continue;
            // Block coordinates are shifted right by 4 to get chunk coordinates. The shift is
            // arithmetic, so x = -17 gives chunk -2, not -1.
            level.m_6325_(candidate.m_123341_() >> 4, candidate.m_123343_() >> 4);
            BlockPos surface = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, candidate);
            // The block below the surface must pass the face test for UP and the fluid check, and
            // the space up to ceil(m_20206_()) above must pass m_151570_.
            if (!level.m_8055_(surface.m_7495_()).m_60783_(level, surface.m_7495_(), Direction.UP)
                    || !level.m_6425_(surface.m_7495_()).m_76178_() || level.m_151570_(surface.m_6630_((int)Math.ceil(mob.m_20206_())))) continue;
            // Subtraction binds tighter than >>, so the bounds are (x - radius) >> 4 and (x +
            // radius) >> 4. A width of 1.4 gives ceil(0.7) + 1 = 2, covering the chunks within 2
            // blocks of the site.
            int radius = (int)Math.ceil(mob.m_20205_() / 2.0F) + 1;
            for (int chunkX = surface.m_123341_() - radius >> 4; chunkX <= surface.m_123341_() + radius >> 4; chunkX++)
                for (int chunkZ = surface.m_123343_() - radius >> 4; chunkZ <= surface.m_123343_() + radius >> 4; chunkZ++) level.m_6325_(chunkX, chunkZ);
            mob.m_7678_(surface.m_123341_() + 0.5, surface.m_123342_(), surface.m_123343_() + 0.5, 0.0F, 0.0F);
            // A spot is rejected if another boss is near it or the mob's box fails any of the
            // level checks. The next attempt then starts from a fresh random point.
            if (BossProgression.hasNearbyBoss(level, mob.m_20185_(), mob.m_20189_(), mob) || !level.m_45786_(mob)
                    || level.m_46855_(mob.m_20191_()) || !level.m_6857_().m_61935_(mob.m_20191_())) continue;
            found = surface; break; }
        if (found == null) { mob.m_146870_(); say(player, "no_location"); return; }
        // OWNER is set before the mob is added. The quest is stored only afterwards, so when
        // loaded runs for this fresh spawn it finds no Target and leaves the mob alone.
        mob.m_21530_(); mob.m_21446_(found, 24); mob.getPersistentData().m_128362_(OWNER, player.m_20148_());
        if (!level.m_7967_(mob)) { mob.m_146870_(); say(player, "no_location"); return; }
        // XpReward is fixed at issue time, so a later change to rewardForBoss does not alter
        // quests already running. Pos is stored as a packed long.
        var quest = new CompoundTag(); VillageAllegiance.markIssuer(quest, player, npc);
        quest.m_128362_("Target", mob.m_20148_());
        quest.m_128359_("Name", boss.m_20675_());
        quest.m_128405_("XpReward", rewardForBoss(boss.m_20675_()));
        quest.m_128356_("Pos", found.m_121878_());
        data.quests.m_128365_(key, quest); data.m_77762_();
        say(player, "accepted", npc.m_5446_(), rewardXp(quest));
        if (canCapture(boss)) say(player, "live_bonus");
        data.status(player);
    }

    /**
     * Returns no markers without a quest or after failure. A completed quest points back to the
     * issuer, and a running one points at the boss.
     */
    List<MissionLocation> locations(ServerPlayer player) {
        CompoundTag quest = quests.m_128469_(player.m_20149_());
        if (!quest.m_128403_("Target") || quest.m_128471_("Failed")) return List.of();
        if (quest.m_128471_("Complete")) return MissionLocation.returnToIssuer(player, quest, this);
        MissionLocation location = targetLocation(player, quest);
        return location == null ? List.of() : List.of(location);
    }

    /**
     * A missing Dimension string, or one that m_135820_ cannot parse, defaults to Level.f_46428_.
     */
    private static ResourceKey<Level> targetDimension(CompoundTag quest) {
        if (!quest.m_128425_("Dimension", 8)) return Level.f_46428_;
        ResourceLocation id = ResourceLocation.m_135820_(quest.m_128461_("Dimension"));
        return id == null ? Level.f_46428_
                : ResourceKey.m_135785_(Registries.f_256858_, id);
    }

    /**
     * Writes and flags the data only when the position or dimension has changed, since this runs
     * on every status lookup and on every load of the target.
     */
    private void rememberTarget(CompoundTag quest, Entity monster) {
        long position = monster.m_20183_().m_121878_();
        ResourceKey<Level> dimension = monster.m_9236_().m_46472_();
        if (quest.m_128425_("Pos", 4) && quest.m_128454_("Pos") == position
                && dimension.equals(targetDimension(quest))) return;
        quest.m_128356_("Pos", position);
        quest.m_128359_("Dimension", dimension.m_135782_().toString());
        m_77762_();
    }

    /**
     * The last stored Pos is used whenever the boss is unloaded or dead. The result is null only
     * if no Pos was ever written.
     */
    private MissionLocation targetLocation(ServerPlayer player, CompoundTag quest) {
        ResourceKey<Level> dimension = targetDimension(quest);
        ServerLevel level = player.f_8924_.m_129880_(dimension);
        Entity monster = level == null ? null : level.m_8791_(quest.m_128342_("Target"));
        if (monster != null && monster.m_6084_()) rememberTarget(quest, monster);
        if (!quest.m_128425_("Pos", 4)) return null;
        MutableComponent name = Component.m_237110_("marker.galdetra.mission.boss_target",
                Component.m_237115_(quest.m_128461_("Name")));
        return new MissionLocation(dimension.m_135782_(), BlockPos.m_122022_(quest.m_128454_("Pos")), name);
    }

    /**
     * The checks run in order: no quest, then Complete (with a captured variant), then Failed,
     * then the live location.
     */
    void status(ServerPlayer player) {
        CompoundTag quest = quests.m_128469_(player.m_20149_());
        if (!quest.m_128403_("Target")) { say(player, "none"); return; }
        if (quest.m_128471_("Complete")) {
            if (quest.m_128471_("Captured")) say(player, "captured", Component.m_237115_(quest.m_128461_("Name")));
            else say(player, "complete");
            return;
        }
        if (quest.m_128471_("Failed")) { say(player, "failed_status"); return; }
        MissionLocation location = targetLocation(player, quest);
        if (location == null) { say(player, "no_location"); return; }
        MutableComponent name = Component.m_237115_(quest.m_128461_("Name"));
        BlockPos position = location.pos();
        // Targets in Level.f_46428_ use the short status message, and any other dimension adds its
        // id.
        if (location.dimension().equals(Level.f_46428_.m_135782_())) say(player, "status", name, position.m_123341_(), position.m_123342_(), position.m_123343_(), rewardXp(quest));
        else say(player, "status_dimension", name, location.dimension().toString(),
                position.m_123341_(), position.m_123342_(), position.m_123343_(), rewardXp(quest));
    }

    /**
     * LOWEST priority lets other handlers settle the death first. Whether this is a win depends on
     * NpcSmallMissions.creditedPlayer: a kill credited to anyone but the owner fails the quest.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void died(LivingDeathEvent event) {
        if (event.isCanceled() || !(event.getEntity().m_9236_() instanceof ServerLevel level)) return;
        var rewardData = event.getEntity().getPersistentData();
        if (!rewardData.m_128403_(OWNER)) return;
        var data = get(level); var owner = rewardData.m_128342_(OWNER);
        // Quests are written under player.m_20149_() elsewhere and read here under
        // owner.toString(), so these two must produce the same string.
        var quest = data.quests.m_128469_(owner.toString());
        if (!quest.m_128403_("Target") || !quest.m_128342_("Target").equals(event.getEntity().m_20148_())) return;
        boolean credited = owner.equals(NpcSmallMissions.creditedPlayer(event));
        quest.m_128379_(credited ? "Complete" : "Failed", true);
        data.m_77762_();
        var player = level.m_7654_().m_6846_().m_11259_(owner);
        // The owner is told only if online. Either way the flag waits in the saved record for
        // their next NPC visit.
        if (player != null) say(player, credited ? "complete" : "failed_status");
    }

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        // Both /bossquest and /bossquest cancel act on the player from m_81375_().
        event.getDispatcher().register(Commands.m_82127_("bossquest")
                .executes(context -> { var player = context.getSource().m_81375_();
                    get(player.m_284548_()).status(player); return 1; })
                .then(Commands.m_82127_("cancel").executes(context -> {
                    var player = context.getSource().m_81375_();
                    get(player.m_284548_()).cancel(player); return 1; })));
    }

    /**
     * Removes the quest only if this mob is still its target. OWNER is stripped either way, so
     * died and loaded stop treating the mob as a quest boss.
     */
    static void releaseBefriendedTarget(Mob mob) {
        CompoundTag data = mob.getPersistentData();
        if (!(mob.m_9236_() instanceof ServerLevel level) || !data.m_128403_(OWNER)) return;
        NpcBossQuests quests = get(level); String owner = data.m_128342_(OWNER).toString();
        CompoundTag quest = quests.quests.m_128469_(owner);
        if (quest.m_128403_("Target") && quest.m_128342_("Target").equals(mob.m_20148_())) {
            quests.quests.m_128473_(owner); quests.m_77762_();
        }
        data.m_128473_(OWNER);
    }

    /**
     * The boss is removed only if it is found in its recorded dimension. The quest is dropped
     * regardless, so an unloaded boss is left to loaded to cancel later.
     */
    void cancel(ServerPlayer player) {
        var quest = quests.m_128469_(player.m_20149_());
        if (quest.m_128403_("Target")) {
            ServerLevel level = player.f_8924_.m_129880_(targetDimension(quest));
            var monster = level == null ? null : level.m_8791_(quest.m_128342_("Target")); if (monster != null) monster.m_146870_();
        }
        quests.m_128473_(player.m_20149_()); m_77762_(); say(player, "cancelled");
    }

    /**
     * Bosses read from disk whose owner's quest no longer targets them are not added to the level.
     * This happens, for example, after a cancel or payout while their chunk was unloaded.
     */
    @SubscribeEvent
    public static void loaded(final EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        var data = event.getEntity().getPersistentData();
        if (!data.m_128403_(OWNER)) return;
        var quests = NpcBossQuests.get(level);
        var quest = quests.quests.m_128469_(data.m_128342_(OWNER).toString());
        if (event.loadedFromDisk() && (!quest.m_128403_("Target")
                || !quest.m_128342_("Target").equals(event.getEntity().m_20148_()))) {
            event.setCanceled(true);
        } else if (quest.m_128403_("Target") && quest.m_128342_("Target").equals(event.getEntity().m_20148_())) {
            // A matching target read from disk is re-anchored to the stored Pos with the same 24
            // used at spawn, and its current position is then recorded.
            if (event.loadedFromDisk() && event.getEntity() instanceof Mob mob) {
                mob.m_21446_(BlockPos.m_122022_(quest.m_128454_("Pos")), 24);
            }
            quests.rememberTarget(quest, event.getEntity());
        }
    }
}
