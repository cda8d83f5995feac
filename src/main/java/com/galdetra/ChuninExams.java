/*
 * Runs a three-stage Chunin promotion exam for one player at a time per session, in a dedicated
 * dimension: a written quiz with competitor notes that can be read, a forest stage where NPC teams
 * carry Heaven and Earth scrolls, and a tournament bracket. Each attempt is a ChuninExams view
 * over a session CompoundTag held and saved by ChuninExamData. Commands move the session's Stage
 * from 1 to 3, while Forge event handlers gate attacks, spawns, deaths, drops and movement by
 * matching the EXAM UUID on entities and items against the session Id. finish or finishOffline
 * sets Stage to 0, records a retry cooldown and clears the grounds, and returnHome then sends the
 * player back and detaches the session. Squads link up to three sessions through ForestGroup so
 * that the lead session's grounds host everyone.
 */
package com.galdetra;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.scores.Team;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingExperienceDropEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galdetra")
public final class ChuninExams {
    /**
     * Every stage shares this one dimension: the written hall is centred at x = WRITTEN_X, the
     * forest at x = 0 and the arena at x = ARENA_X, all shifted along z by the session's OriginZ.
     */
    static final ResourceKey<Level> DIMENSION = ResourceKey.m_135785_(
            Registries.f_256858_, new ResourceLocation("galdetra", "chunin_exam"));
    /**
     * Key used both on entity persistent data and on item tags to hold the owning session's Id
     * UUID; most handlers decide ownership by comparing it with session "Id".
     */
    static final String EXAM = "galdetra:exam";
    /**
     * Promotion flag kept under the player's PlayerPersisted compound; clone() copies it to the
     * new player entity.
     */
    static final String PROMOTED = "galdetra:chunin_promoted";
    /**
     * Stage lengths in game ticks at 20 per second: 6,000 is five minutes, 36,000 thirty minutes
     * and 24,000 twenty minutes, matching the chat text.
     */
    static final int WRITTEN_TICKS = 6_000;
    static final int FOREST_TICKS = 36_000;
    static final int TOURNAMENT_TICKS = 24_000;
    /**
     * Written hall and arena x centres, 512 blocks apart, so the stages and the forest around x =
     * 0 never overlap.
     */
    static final int WRITTEN_X = -256;
    static final int ARENA_X = 256;
    static final int FOREST_RADIUS = 64;
    /**
     * TEAM_COUNT teams of three members give CANDIDATE_COUNT NPCs; the /chunin observe argument
     * range depends on this 24.
     */
    static final int TEAM_COUNT = 8;
    static final int CANDIDATE_COUNT = 24;
    /**
     * In the forest, once this many or fewer roster NPCs are alive, protectFinalists qualifies
     * them for the tournament.
     */
    static final int FINALISTS = 7;
    /**
     * Minimum ShinobiRanks.strength required by enter(), together with the GENIN rank.
     */
    static final int MIN_STRENGTH = 350;
    /**
     * Cooldown after any finish: 2,400 ticks is the two minutes mentioned in status().
     */
    static final int RETRY_TICKS = 2_400;
    /**
     * Floor level for every stage: build() lays ground at Y - 2 and Y - 1, and players and NPCs
     * are placed at Y.
     */
    static final int Y = 101;

    /**
     * Owner of the stored sessions; calling setDirty on it is the only way session edits get
     * saved.
     */
    final ChuninExamData data;
    /**
     * Live session compound, edited in place; the data object keeps the same instance, so changes
     * here take effect without reassignment.
     */
    final CompoundTag session;

    ChuninExams(ChuninExamData data, CompoundTag session) { this.data = data; this.session = session; }

    /**
     * Resolves the session a command should work on; enter() checks separately whether that
     * session is free.
     */
    static ChuninExams forPlayer(ServerPlayer player) {
        return ChuninExamData.get(player.m_284548_()).forCandidate(player);
    }

    /**
     * Per-session z offset from data.freeOrigin, so several attempts can build identical grounds
     * side by side; block placement, teleports and chunk loading all add it.
     */
    private int originZ() { return session.m_128451_("OriginZ"); }
    private void setDirty() { data.m_77762_(); }
    static boolean promoted(Player player) {
        return player.getPersistentData().m_128469_("PlayerPersisted").m_128471_(PROMOTED);
    }
    /**
     * Returns false for an empty session, since an empty session has no Owner key.
     */
    boolean owns(Player player) { return player != null && session.m_128403_("Owner")
            && session.m_128342_("Owner").equals(player.m_20148_()); }
    /**
     * Stage 1 to 3 means running; finish sets 0, so active() is the single "is running" test used
     * by the handlers.
     */
    boolean active() { return session.m_128451_("Stage") > 0; }

    /**
     * Uses overworld game time so that deadlines, cooldowns and read timers share one clock,
     * whatever dimension the player is in.
     */
    private static long now(ServerPlayer p) { return p.f_8924_.m_129783_().m_46467_(); }
    private static void say(ServerPlayer p, String text) { p.m_213846_(Component.m_237113_(text)); }
    /**
     * Chat buttons run "/chunin " plus the command, so each click goes back through the same
     * command tree and its checks.
     */
    private static void button(ServerPlayer p, String label, String command) {
        p.m_213846_(Component.m_237113_("[" + label + "]").m_130938_(style -> style
                .m_131140_(ChatFormatting.AQUA).m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/chunin " + command))));
    }

    /**
     * Builds the /chunin command tree; with no argument it shows status, and each literal
     * dispatches to the attempt for the calling player.
     */
    @SubscribeEvent public static void commands(RegisterCommandsEvent event) {
        var root = Commands.m_82127_("chunin").executes(context -> {
            ServerPlayer p = context.getSource().m_81375_(); forPlayer(p).status(p); return 1;
        });
        // One loop registers the simple literals; withdraw only ends an attempt that this player
        // owns and that is still running.
        for (String command : List.of("enter", "observe", "continue", "squad", "withdraw", "tower", "results")) {
            root.then(Commands.m_82127_(command).executes(context -> {
                ServerPlayer p = context.getSource().m_81375_(); ChuninExams exam = forPlayer(p);
                switch (command) {
                    case "enter" -> exam.enter(p); case "observe" -> exam.observe(p); case "results" -> exam.results(p);
                    case "continue" -> exam.continueExam(p);
                    case "squad" -> exam.volunteer(p);
                    case "withdraw" -> { if (exam.owns(p) && exam.active()) exam.finish(p, false, "You withdrew. Train and try again.", true); }
                    case "tower" -> exam.tower(p); default -> {}
                } return 1;
            }));
        }
        // Adds the numbered observe form under the "observe" literal already registered by the
        // loop; Brigadier merges the two into one node with and without an argument.
        root.then(Commands.m_82127_("observe").then(Commands.m_82129_("candidate", IntegerArgumentType.integer(1, CANDIDATE_COUNT))
                .executes(context -> { ServerPlayer p = context.getSource().m_81375_();
                    forPlayer(p).observe(p, IntegerArgumentType.getInteger(context, "candidate")); return 1; })));
        // Takes the choice first, then the question number; the answer counts only when the number
        // is WrittenAnswered + 1. After three answers, only "answer N 4" is accepted, so clicking
        // an old chat button does nothing.
        root.then(Commands.m_82127_("answer").then(Commands.m_82129_("choice", IntegerArgumentType.integer(1, 4))
                .then(Commands.m_82129_("question", IntegerArgumentType.integer(1, 9)).executes(context -> {
            ServerPlayer p = context.getSource().m_81375_(); ChuninExams exam = forPlayer(p);
            if (IntegerArgumentType.getInteger(context, "question") == exam.session.m_128451_("WrittenAnswered") + 1) {
                exam.answer(p, IntegerArgumentType.getInteger(context, "choice"));
            }
            return 1;
        }))));
        event.getDispatcher().register(root);
    }

    /**
     * Entry checks the player's registered session first: if it is running or still waiting to
     * send them home, entry is refused at the end. The checks then run from cheapest to most
     * costly, and the paper is drawn before any session key is written, so an early refusal leaves
     * the session empty.
     */
    boolean enter(ServerPlayer p) {
        if (!data.registered(p).active() && !data.registered(p).session.m_128471_("ReturnPending")) {
            // A non-empty session here belongs to someone else or to an old attempt, so entry
            // moves to the candidate's own session instead.
            if (!session.m_128456_()) {
                // This session is already in use; enter through the candidate's own one.
                return data.forCandidate(p).enter(p);
            }
            if (!p.m_6084_() || p.m_7500_() || p.m_5833_() || p.m_9236_().m_46791_() == Difficulty.PEACEFUL) {
                say(p, "Enter in Survival or Adventure, with difficulty above Peaceful."); return false;
            }
            if (ShinobiRanks.forPlayer(p) != ShinobiRanks.Rank.GENIN || ShinobiRanks.strength(p) < MIN_STRENGTH) {
                say(p, "Entry requires Genin qualification from a sensei and Danger Rank D or higher with at least " + MIN_STRENGTH + " strength points.");
                return false;
            }
            if (data.cooldowns.m_128454_(p.m_20149_()) > now(p)) {
                // Rounds the remaining ticks up to whole seconds: 41 ticks left gives (41 + 19) /
                // 20 = 3 seconds.
                say(p, "Retry in " + ((data.cooldowns.m_128454_(p.m_20149_()) - now(p) + 19) / 20) + " seconds.");
                return false;
            }
            ServerLevel level = p.f_8924_.m_129880_(DIMENSION);
            if (level == null) {
                say(p, "Exam dimension is unavailable; restart with the mod's data enabled."); return false;
            }
            // The paper comes from ChuninWrittenExam; an IllegalStateException from it is logged
            // and turned into a chat refusal, so no session is started.
            final ListTag paper;
            try { paper = ChuninWrittenExam.paper(p); }
            catch (IllegalStateException exception) {
                LogUtils.getLogger().error("Cannot issue Chunin exam paper", exception);
                say(p, "The examiner cannot issue a paper. Check the question data pack.");
                return false;
            }
            // Stores the home dimension, position and rotation here; returnHome reads them back
            // later, after a restart too.
            session.m_128362_("Owner", p.m_20148_());
            session.m_128362_("Id", UUID.randomUUID());
            session.m_128405_("OriginZ", data.freeOrigin());
            session.m_128359_("HomeDimension", p.m_9236_().m_46472_().m_135782_().toString());
            session.m_128347_("HomeX", p.m_20185_()); session.m_128347_("HomeY", p.m_20186_());
            session.m_128347_("HomeZ", p.m_20189_());
            session.m_128350_("Yaw", p.m_146908_()); session.m_128350_("Pitch", p.m_146909_());
            session.m_128350_("MaxHealth", p.m_21233_());
            // Stage 1 begins with the written deadline; tick() ends the attempt after it passes.
            session.m_128405_("Stage", 1); session.m_128356_("Deadline", now(p) + WRITTEN_TICKS);
            // Blocks must exist before build(), because place() appends each placed block to this
            // list for cleanGrounds to restore.
            session.m_128365_("Roster", new ListTag()); session.m_128365_("Blocks", new ListTag());
            // Attaches the session to the data store before chunks are forced and the grounds are
            // built around OriginZ.
            data.attach(this);
            chunks(level, true); build(level);

            // Twenty-four skin numbers cycling through 0 to 8 (three of each, two of six values),
            // shuffled so the look does not follow seat order.
            ArrayList<Integer> skins = new ArrayList<>();
            for (int i = 0; i < CANDIDATE_COUNT; i++) skins.add(i % 9); shuffle(skins, p);
            // Between 2 and 22 of the first candidates get the RED ribbon label and the rest BLUE;
            // the ribbon changes only the displayed name.
            int marked = 2 + p.m_217043_().m_188503_(21);
            session.m_128365_("Questions", paper); session.m_128356_("WrittenStart", now(p));
            // Heaven is the scroll type the player will carry. Teams 0 and 1 always get the
            // opposite type, so at least two teams hold what the player needs; the other teams are
            // random.
            boolean heaven = p.m_217043_().m_188499_(); session.m_128379_("Heaven", heaven);
            for (int team = 0; team < TEAM_COUNT; team++) {
                boolean scroll = team < 2 ? !heaven : p.m_217043_().m_188499_();
                for (int member = 0; member < 3; member++) {
                    int i = team * 3 + member;
                    AssassinEntity.Build[] builds = AssassinEntity.Build.values();
                    AssassinEntity.Build build = builds[p.m_217043_().m_188503_(builds.length)];
                    AssassinEntity npc = GaldeTra.ASSASSINS.get(build).get().m_20615_(level);
                    if (npc == null) { finish(p, false, "The examiner could not assemble the roster.", true); return false; }
                    // Candidates start held in place and protected for the written stage;
                    // startForest undoes the same two calls when the forest begins.
                    npc.setExamSkin(skins.get(i)); npc.m_21530_(); npc.m_21557_(true); npc.m_20331_(true);
                    npc.getPersistentData().m_128362_(EXAM, session.m_128342_("Id"));
                    npc.m_6593_(Component.m_237113_("Candidate " + (i + 1) + (i < marked ? " [RED ribbon]" : " [BLUE ribbon]")));
                    // Seats six per row, 4 blocks apart: candidate i = 7 stands at x = -256 - 10 +
                    // 4 = -262, z = origin + 21 + 4 = origin + 25, matching the desks in build().
                    npc.m_20340_(true); npc.m_7678_(WRITTEN_X - 10 + (i % 6) * 4, Y, originZ() + 21 + (i / 6) * 4, 180, 0);
                    // Any spawn failure ends the attempt through finish, which also removes the
                    // NPCs already spawned.
                    if (!level.m_7967_(npc)) { finish(p, false, "A competitor could not enter.", true); return false; }
                    CompoundTag entry = new CompoundTag(); entry.m_128362_("Entity", npc.m_20148_());
                    entry.m_128405_("Team", team); entry.m_128379_("Heaven", scroll);
                    // Strength = health + damage×5 + armor×3 of the build; it weights simulated
                    // tournament matches and feeds DefeatedStrength in score().
                    entry.m_128405_("Strength", (int) (build.health + build.damage * 5.0 + build.armor * 3.0));
                    roster().add(entry);
                }
            }
            // The examiner is optional: if it cannot be created, no Examiner key is stored, and
            // interact() and moveExaminer() then do nothing.
            AssassinEntity examiner = GaldeTra.ASSASSINS.get(AssassinEntity.Build.EARTH_MELEE).get().m_20615_(level);
            if (examiner != null) {
                examiner.m_6593_(Component.m_237113_("Chunin Examiner — /chunin")); examiner.m_20340_(true);
                examiner.getPersistentData().m_128362_(EXAM, session.m_128342_("Id")); examiner.m_21557_(true);
                examiner.m_20331_(true); examiner.m_21530_();
                examiner.m_7678_(WRITTEN_X, Y, originZ() + 18, 0, 0); level.m_7967_(examiner);
                session.m_128362_("Examiner", examiner.m_20148_());
            }
            // Notes are assigned only after Questions is stored, because assignNotes reads each
            // question's Correct choice; the player then lands mid-hall at z + 35.
            assignNotes(p); setDirty(); p.m_8127_(); teleport(p, level, WRITTEN_X, 35);
            say(p, "Written Exam: nine difficult multiple-choice questions, then the examiner's tenth-question decision. You have five minutes. Gather intelligence from competitors; five cheating strikes disqualify you. Use /chunin observe for field notes and detection rules.");
            showWritten(p); return true;
        }
        say(p, "An exam is already in progress. Use /chunin."); return false;
    }

    /**
     * Roster entries are edited in place through this list, so the stored session list is what
     * changes.
     */
    private ListTag roster() { return session.m_128437_("Roster", 10); }
    /**
     * Fisher–Yates shuffle driven by the player's random source, so each order is equally likely.
     */
    private static <T> void shuffle(List<T> values, ServerPlayer p) {
        for (int i = values.size() - 1; i > 0; i--) Collections.swap(values, i, p.m_217043_().m_188503_(i + 1));
    }
    /**
     * In stage 1 it first waits until every roster NPC is loaded, so note reads and answers never
     * run against missing competitors. In every stage it then needs ownership, the matching Stage,
     * the exam dimension, time before Deadline and the same game-mode limits as entry.
     */
    private boolean inStage(ServerPlayer p, int stage) {
        if (stage == 1 && owns(p) && session.m_128451_("Stage") == 1 && p.m_9236_().m_46472_().equals(DIMENSION)) {
            for (Tag value : roster()) {
                if (p.m_284548_().m_8791_(((CompoundTag) value).m_128342_("Entity")) == null) {
                    say(p, "The competitors are taking their places. Please try again in a moment.");
                    return false;
                }
            }
        }
        return owns(p) && session.m_128451_("Stage") == stage && p.m_9236_().m_46472_().equals(DIMENSION)
                && now(p) <= session.m_128454_("Deadline") && !p.m_7500_() && !p.m_5833_();
    }

    /**
     * Shuffled seat i gets question i % 9: questions 1–6 get three notes and 7–9 get two. The
     * first 18 shuffled seats are careful and hold the correct choice. The last six are rushed and
     * hold correct % 4 + 1, which is always a wrong choice (1→2, 2→3, 3→4, 4→1).
     */
    private void assignNotes(ServerPlayer p) {
        ArrayList<Integer> seats = new ArrayList<>(); for (int i = 0; i < roster().size(); i++) seats.add(i); shuffle(seats, p);
        for (int i = 0; i < seats.size(); i++) {
            CompoundTag entry = roster().m_128728_(seats.get(i)); int question = i % 9;
            int correct = session.m_128437_("Questions", 10).m_128728_(question).m_128451_("Correct");
            entry.m_128405_("NoteQuestion", question); entry.m_128379_("CarefulNotes", i < 18);
            entry.m_128405_("NoteChoice", i < 18 ? correct : correct % 4 + 1);
        }
    }

    /**
     * Redraws the paper only when Questions does not hold exactly nine entries. It then resets
     * every written counter and flag and reassigns notes, so notes always refer to the current
     * paper.
     */
    private void ensureWritten(ServerPlayer p) {
        if (session.m_128437_("Questions", 10).size() == 9) return;
        session.m_128365_("Questions", ChuninWrittenExam.paper(p)); session.m_128356_("WrittenStart", now(p));
        session.m_128405_("WrittenAnswered", 0); session.m_128405_("WrittenCorrect", 0);
        session.m_128405_("Written", 0);
        session.m_128473_("Answered"); session.m_128473_("Answer"); session.m_128473_("TenthWarned");
        assignNotes(p); setDirty();
    }
    /**
     * The examiner scans in a 200-tick cycle from WrittenStart: the first 100 ticks scan and the
     * next 100 are open. At 250 ticks, 50 < 100 means scanning; at 350, 150 means open.
     */
    private boolean watching(ServerPlayer p) { return (now(p) - session.m_128454_("WrittenStart")) % 200 < 100; }
    /**
     * Lists one button per loaded competitor with the question its notes cover and whether they
     * are careful, and marks Observed, which raises the written score in startForest.
     */
    void observe(ServerPlayer p) {
        if (!inStage(p, 1)) return; ensureWritten(p);
        say(p, "Field notes: crouch and read a competitor within 8 blocks while the examiner checks the roster. Standing, reading within 2 blocks, or reading during a scan earns a strike. Crouched Byakugan Storage Read is concealed even during a scan, but keep your distance. Careful notes are more reliable than rushed guesses.");
        say(p, watching(p) ? "The examiner is scanning papers. Wait for the next five-second opening."
                : "The examiner is checking the roster: a five-second opening for discreet observation.");
        for (int i = 0; i < roster().size(); i++) {
            CompoundTag entry = roster().m_128728_(i); Entity npc = p.m_284548_().m_8791_(entry.m_128342_("Entity"));
            if (npc != null) button(p, npc.m_5446_().getString() + ": Q" + (entry.m_128451_("NoteQuestion") + 1)
                    + (entry.m_128471_("CarefulNotes") ? " carefully checked notes" : " rushed guesses"), "observe " + (i + 1));
        }
        session.m_128379_("Observed", true); setDirty(); showWritten(p);
    }
    /**
     * The candidate number is 1-based and matches the "Candidate N" names; the note text is shown
     * only if readNote accepts the read.
     */
    void observe(ServerPlayer p, int candidate) {
        if (!inStage(p, 1) || candidate < 1 || candidate > roster().size()) return; ensureWritten(p);
        CompoundTag entry = roster().m_128728_(candidate - 1);
        if (p.m_284548_().m_8791_(entry.m_128342_("Entity")) instanceof LivingEntity npc && readNote(p, npc, false)) {
            say(p, npc.m_5446_().getString() + " ? " + noteText(entry));
        }
    }
    /**
     * Returns the roster entry only during stage 1 and only for an NPC tagged with this session's
     * Id; otherwise null, which callers take as "not an exam note holder".
     */
    private CompoundTag writtenEntry(Entity npc) {
        if (session.m_128451_("Stage") != 1 || !session.m_128403_("Id")
                || !npc.getPersistentData().m_128403_(EXAM)
                || !session.m_128342_("Id").equals(npc.getPersistentData().m_128342_(EXAM))) return null;
        for (Tag value : roster()) { CompoundTag entry = (CompoundTag) value;
            if (entry.m_128342_("Entity").equals(npc.m_20148_())) return entry; }
        return null;
    }
    /**
     * Distances are squared: 64 is 8 blocks for a normal read and 144 is 12 blocks for Byakugan,
     * as the message states.
     */
    private boolean readNote(ServerPlayer p, LivingEntity npc, boolean byakugan) {
        if (!inStage(p, 1) || writtenEntry(npc) == null || !npc.m_6084_()) return false;
        ensureWritten(p); double distance = p.m_20280_(npc);
        if (p.m_9236_() != npc.m_9236_() || distance > (byakugan ? 144 : 64) || !p.m_142582_(npc)) {
            say(p, "Move within " + (byakugan ? 12 : 8) + " blocks of that competitor with clear sight."); return false;
        }
        // Reads are limited to one per 20 ticks. The timer is set before the cheating test, so
        // strikes also build up at most once per second.
        if (now(p) < session.m_128454_("NextNoteRead")) return false;
        session.m_128356_("NextNoteRead", now(p) + 20); setDirty();
        // A strike is earned when standing, when closer than 2 blocks (4 squared) or, without
        // Byakugan, during a scan. The fifth strike disqualifies and ends the attempt; earlier
        // strikes are archived so results show them.
        if (!p.m_6047_() || distance < 4 || (!byakugan && watching(p))) {
            int strikes = session.m_128451_("CheatStrikes") + 1; session.m_128405_("CheatStrikes", strikes);
            say(p, "Caught reading another paper! Cheating strike " + strikes + "/5.");
            if (strikes >= 5) { session.m_128379_("Disqualified", true);
                finish(p, false, "Disqualified for repeated detected cheating. You may enter a future exam.", true); }
            else archiveWritten(p);
            return false;
        }
        session.m_128379_("Observed", true); setDirty(); return true;
    }
    /**
     * Lets Storage Read proceed freely on anything that is not a current written-exam competitor;
     * competitors get the Byakugan read rules.
     */
    static boolean allowStorageRead(ServerPlayer p, LivingEntity npc) {
        ChuninExams exam = ChuninExamData.get(p.m_284548_()).forEntity(npc);
        return exam.writtenEntry(npc) == null || exam.readNote(p, npc, true);
    }
    /**
     * NoteChoice is 1-based, so it indexes the string list Choices at choice - 1.
     */
    private String noteText(CompoundTag entry) {
        int index = entry.m_128451_("NoteQuestion"), choice = entry.m_128451_("NoteChoice");
        CompoundTag question = session.m_128437_("Questions", 10).m_128728_(index);
        return "Q" + (index + 1) + ": " + choice + ". " + question.m_128437_("Choices", 8).m_128778_(choice - 1);
    }
    /**
     * Builds a named item whose display Lore holds two JSON text lines: the note and whether it is
     * careful. It returns the empty stack for anything that is not a living stage-1 competitor of
     * this session.
     */
    static ItemStack storageWrittenNote(LivingEntity npc) {
        if (!(npc.m_9236_() instanceof ServerLevel level) || !npc.m_6084_()) return ItemStack.f_41583_;
        ChuninExams exam = ChuninExamData.get(level).forEntity(npc); CompoundTag entry = exam.writtenEntry(npc);
        if (entry == null || !entry.m_128441_("NoteChoice")) return ItemStack.f_41583_;
        ItemStack note = new ItemStack(Items.f_42516_); note.m_41714_(Component.m_237113_("Competitor's written-exam notes"));
        ListTag lore = new ListTag();
        lore.add(StringTag.m_129297_(Component.Serializer.m_130703_(Component.m_237113_(exam.noteText(entry)))));
        lore.add(StringTag.m_129297_(Component.Serializer.m_130703_(Component.m_237113_(
                entry.m_128471_("CarefulNotes") ? "Carefully checked handwriting" : "Rushed, uncertain guesses"))));
        note.m_41698_("display").m_128365_("Lore", lore); return note;
    }

    /**
     * Each answer moves WrittenAnswered forward whether it is right or wrong, and stores Selected
     * in the question so results() can review it later.
     */
    void answer(ServerPlayer p, int answer) {
        if (!inStage(p, 1)) return; ensureWritten(p);
        int index = session.m_128451_("WrittenAnswered");
        if (index >= 9 || answer < 1 || answer > 4 || session.m_128451_("CheatStrikes") >= 5
                || session.m_128471_("Disqualified")) return;
        CompoundTag question = session.m_128437_("Questions", 10).m_128728_(index);
        question.m_128405_("Selected", answer); boolean correct = answer == question.m_128451_("Correct");
        session.m_128405_("WrittenAnswered", index + 1);
        if (correct) session.m_128405_("WrittenCorrect", session.m_128451_("WrittenCorrect") + 1);
        say(p, "Question " + (index + 1) + (correct ? ": Correct. " : ": Incorrect. ")
                + question.m_128461_("Explanation") + " Score: " + session.m_128451_("WrittenCorrect")
                + "/" + (index + 1) + ".");
        archiveWritten(p); showWritten(p);
    }
    /**
     * After nine answers it shows the Question 10 warning and sets TenthWarned. readyForForest
     * requires that flag, so the player always sees the warning before choosing solo or squad.
     */
    private void showWritten(ServerPlayer p) {
        ensureWritten(p); int answered = session.m_128451_("WrittenAnswered");
        say(p, "Written score: " + session.m_128451_("WrittenCorrect") + "/9; answered " + answered
                + "/9; cheating strikes " + session.m_128451_("CheatStrikes") + "/5.");
        if (answered < 9) {
            CompoundTag question = session.m_128437_("Questions", 10).m_128728_(answered);
            say(p, "Question " + (answered + 1) + "/9: " + question.m_128461_("Prompt"));
            ListTag choices = question.m_128437_("Choices", 8);
            for (int i = 0; i < choices.size(); i++) button(p, (i + 1) + ". " + choices.m_128778_(i),
                    "answer " + (i + 1) + " " + (answered + 1));
            button(p, "Read field notes", "observe");
        } else {
            say(p, "Examiner: Question 10 has a special rule. Withdraw now and fail only this attempt; "
                    + "you may return for a future exam. But if you ACCEPT and FAIL Question 10, you will "
                    + "remain a Genin forever. You will NEVER be allowed to take the Chunin Exams again. "
                    + "There will be no second chance. Decide now.");
            session.m_128379_("TenthWarned", true); setDirty();
            button(p, "Accept Question 10 (solo)", "continue");
            button(p, "Accept with two squadmates", "squad");
        }
        button(p, "Withdraw - try again in a future exam", "withdraw"); button(p, "Review answered questions", "results");
    }
    /**
     * Snapshots the paper and counters under the owner's UUID string. A second snapshot of the
     * same attempt Id replaces the last one instead of adding, and only the 20 most recent are
     * kept.
     */
    private void archiveWritten(ServerPlayer p) { archiveWritten(p.m_20149_()); }
    private void archiveWritten(String owner) {
        if (session.m_128437_("Questions", 10).isEmpty()) return;
        CompoundTag result = new CompoundTag();
        result.m_128362_("Id", session.m_128342_("Id"));
        result.m_128365_("Questions", session.m_128437_("Questions", 10).m_6426_());
        for (String key : List.of("WrittenCorrect", "WrittenAnswered", "CheatStrikes")) {
            result.m_128405_(key, session.m_128451_(key));
        }
        result.m_128379_("WrittenPassed", session.m_128471_("WrittenPassed"));
        result.m_128379_("Disqualified", session.m_128471_("Disqualified"));
        result.m_128359_("Outcome", session.m_128461_("WrittenOutcome"));
        ListTag history = data.writtenResults.m_128437_(owner, 10);
        if (!history.isEmpty() && history.m_128728_(history.size() - 1).m_128342_("Id")
                .equals(session.m_128342_("Id"))) history.set(history.size() - 1, result);
        else history.add(result); while (history.size() > 20) history.remove(0);
        data.writtenResults.m_128365_(owner, history); setDirty();
    }
    /**
     * Uses the live session while it runs, otherwise the newest archived result. The live session
     * stores its outcome as WrittenOutcome and archives as Outcome, and both are joined, so
     * whichever is missing adds an empty string.
     */
    private void results(ServerPlayer p) {
        CompoundTag result = owns(p) && active() ? session : null;
        if (result == null) { ListTag history = data.writtenResults.m_128437_(p.m_20149_(), 10);
            if (!history.isEmpty()) result = history.m_128728_(history.size() - 1); }
        if (result == null || result.m_128437_("Questions", 10).isEmpty()) { say(p, "No written results yet."); return; }
        say(p, "Written results: " + result.m_128451_("WrittenCorrect") + "/9; "
                + result.m_128451_("WrittenAnswered") + " answered; " + result.m_128451_("CheatStrikes")
                + " cheating strikes. " + result.m_128461_("WrittenOutcome") + result.m_128461_("Outcome"));
        ListTag questions = result.m_128437_("Questions", 10);
        for (int i = 0; i < questions.size(); i++) {
            CompoundTag question = questions.m_128728_(i); int selected = question.m_128451_("Selected");
            // Questions never answered have Selected 0 and are skipped.
            if (selected == 0) continue;
            say(p, "Q" + (i + 1) + ": " + question.m_128461_("Prompt") + " Your answer: " + selected
                    + ". " + question.m_128437_("Choices", 8).m_128778_(selected - 1)
                    + (selected == question.m_128451_("Correct") ? " ? correct. " : " ? incorrect. ")
                    + "Correct: " + question.m_128437_("Choices", 8)
                    .m_128778_(question.m_128451_("Correct") - 1) + ". " + question.m_128461_("Explanation"));
        }
    }
    /**
     * Needs questions 1–9 passed by ChuninWrittenExam.ready and the warning already shown; without
     * the warning it shows it instead of continuing.
     */
    private boolean readyForForest(ServerPlayer p) {
        if (!inStage(p, 1)) return false; ensureWritten(p);
        if (!ChuninWrittenExam.ready(session)) {
            say(p, "Complete Questions 1?9 without disqualification before Question 10."); return false;
        }
        if (!session.m_128471_("TenthWarned")) { showWritten(p); return false; }
        return true;
    }
    void continueExam(ServerPlayer p) { if (readyForForest(p)) startForest(p, this, 0); }
    /**
     * Awards 20 written points if notes were ever read, otherwise 15, then starts the forest
     * clock. For a squad member (this is not the lead), the member lands in the lead's grounds 2
     * blocks apart per seat and gets no scroll or NPC setup.
     */
    private void startForest(ServerPlayer p, ChuninExams forest, int seat) {
        session.m_128473_("VolunteerTeam"); session.m_128379_("WrittenPassed", true);
        session.m_128359_("WrittenOutcome", "Accepted Question 10: written exam passed.");
        session.m_128405_("Written", session.m_128471_("Observed") ? 20 : 15);
        archiveWritten(p);
        say(p, "Examiner: There is no Question 10. Choosing to face the risk was the real test. "
                + "You pass the written exam with " + session.m_128451_("WrittenCorrect")
                + "/9. The threat was part of the test: nobody is permanently barred from future exams.");
        session.m_128405_("Stage", 2); session.m_128356_("ForestStart", now(p));
        session.m_128356_("Deadline", now(p) + FOREST_TICKS);
        if (this != forest) {
            forest.teleport(p, p.m_284548_(), seat * 2, 29);
            say(p, "Your squad shares one pair of scrolls. Stay together and meet at the tower at "
                    + "0, 101, " + forest.originZ() + ".");
            setDirty(); return;
        }
        // Only the hosting session hands out a scroll, so a squad shares one scroll and must win
        // the opposite one.
        give(p, scroll(session.m_128471_("Heaven")));
        for (int i = 0; i < roster().size(); i++) {
            CompoundTag entry = roster().m_128728_(i); Entity npc = p.m_284548_().m_8791_(entry.m_128342_("Entity"));
            if (!(npc instanceof Mob mob)) { continue; }
            // Teams are spaced every 45° on a 40-block circle; team 2 gets angle π/2, so x = 0 and
            // z = origin + 40, and its three members sit at z offsets -3, 0 and +3.
            int team = entry.m_128451_("Team"); double angle = 2 * Math.PI * team / TEAM_COUNT;
            mob.m_7678_(Math.round(Math.cos(angle) * 40), Y, originZ() + Math.round(Math.sin(angle) * 40) + (i % 3) * 3 - 3, 0, 0);
            mob.m_6593_(Component.m_237113_("Team " + (team + 1) + " — Candidate " + (i + 1)));
            mob.m_20331_(false); mob.m_21557_(false);
            // Restricts each NPC to a radius around the tower of ceil(√2 × 65) = 92, enough to
            // reach the corners of the square forest.
            mob.m_21446_(new BlockPos(0, Y, originZ()), (int) Math.ceil(Math.sqrt(2) * (FOREST_RADIUS + 1)));
        }
        setDirty(); teleport(p, p.m_284548_(), 0, 29); moveExaminer(p, 0, 4);
        say(p, "Forest of Death: you have a " + (session.m_128471_("Heaven") ? "Heaven" : "Earth")
                + " Scroll. Defeat a whole team to claim its scroll. Obtain the opposite scroll, then enter "
                + "the central tower (0, 101, " + originZ() + ") and use /chunin tower. Thirty minutes; "
                + "rival teams also fight each other. The examiner calls the last seven survivors to safety for the tournament. Stay inside the grounds.");
    }
    /**
     * Finds the owner in this level first, then anywhere on the server; null means the owner is
     * offline.
     */
    private ServerPlayer candidate(ServerLevel level) {
        if (!session.m_128403_("Owner")) return null; UUID id = session.m_128342_("Owner");
        if (level.m_46003_(id) instanceof ServerPlayer p) return p; return level.m_7654_().m_6846_().m_11259_(id);
    }
    /**
     * A squad member's grounds are the lead's session, found by the ForestGroup Id; solo attempts
     * are their own grounds and their own party.
     */
    private ChuninExams grounds() { return session.m_128403_("ForestGroup") ? data.byId(session.m_128342_("ForestGroup")) : this; }
    private List<ChuninExams> party() { return session.m_128403_("ForestGroup") ? data.group(session.m_128342_("ForestGroup")) : List.of(this); }
    private void tellParty(ServerLevel level, String message) { for (ChuninExams attempt : party()) { ServerPlayer member = attempt.candidate(level); if (member != null) say(member, message); } }
    /**
     * Records the player's squad team, then looks for volunteers on the same team who are online,
     * in stage 1, have finished the paper and have seen the warning. Three are needed, and the
     * first becomes the lead.
     */
    void volunteer(ServerPlayer p) {
        if (!readyForForest(p)) return;
        Team team = p.m_5647_(); if (team == null || !NinjaTeams.get(p.f_8924_).isSquad(team.m_5758_())) {
            say(p, "Join a /squad first or use /chunin continue for the solo forest."); return;
        }
        session.m_128359_("VolunteerTeam", team.m_5758_()); setDirty();
        List<ChuninExams> group = data.volunteers(team.m_5758_()).stream().filter(attempt -> {
            ServerPlayer member = attempt.candidate(p.m_284548_());
            return member != null && member.m_5647_() == team && attempt.inStage(member, 1)
                    && ChuninWrittenExam.ready(attempt.session) && attempt.session.m_128471_("TenthWarned");
        }).limit(3).toList();
        if (group.size() < 3) { say(p, "Ready for the squad forest (" + group.size()
                + "/3). Two squadmates must complete their papers and choose /chunin squad. Use /chunin continue to go solo."); return; }
        ChuninExams lead = group.get(0);
        // ForestGroup is set on all three before any startForest call, so grounds() and party()
        // already point at the lead. The lead is index 0, so its own grounds are set up first.
        for (ChuninExams attempt : group) attempt.session.m_128362_("ForestGroup", lead.session.m_128342_("Id"));
        for (int i = 0; i < group.size(); i++) {
            ChuninExams attempt = group.get(i); ServerPlayer member = attempt.candidate(p.m_284548_());
            say(member, "Your three-person squad has entered the Forest of Death. All three must reach the tower. A withdrawal or knockout ends the squad attempt.");
            attempt.startForest(member, lead, i);
        }
    }
    /**
     * Only two AssassinEntity competitors of the same running forest session on different teams
     * are rivals. A qualified finalist on either side makes them not rivals, so finalists are left
     * alone.
     */
    static boolean rivals(Entity first, Entity second) {
        if (!(first instanceof AssassinEntity) || !(second instanceof AssassinEntity) || !(first.m_9236_() instanceof ServerLevel level)
                || first.m_9236_() != second.m_9236_() || !first.getPersistentData().m_128403_(EXAM)
                || !second.getPersistentData().m_128403_(EXAM)) return false;
        ChuninExams exam = ChuninExamData.get(level).forEntity(first);
        if (exam.session.m_128451_("Stage") != 2 || !exam.session.m_128403_("Id")
                || !exam.session.m_128342_("Id").equals(first.getPersistentData().m_128342_(EXAM))
                || !exam.session.m_128342_("Id").equals(second.getPersistentData().m_128342_(EXAM))) return false;
        int firstTeam = -1, secondTeam = -1;
        for (Tag value : exam.roster()) { CompoundTag entry = (CompoundTag) value;
            if (entry.m_128471_("Qualified") && (entry.m_128342_("Entity").equals(first.m_20148_())
                    || entry.m_128342_("Entity").equals(second.m_20148_()))) return false;
            if (entry.m_128342_("Entity").equals(first.m_20148_())) firstTeam = entry.m_128451_("Team");
            if (entry.m_128342_("Entity").equals(second.m_20148_())) secondTeam = entry.m_128451_("Team");
        }
        return firstTeam >= 0 && secondTeam >= 0 && firstTeam != secondTeam;
    }
    /**
     * Gives a fresh copy of the team scroll of a living forest competitor that is neither dead nor
     * qualified; anything else gets the empty stack.
     */
    static ItemStack storageScroll(LivingEntity npc) {
        if (!(npc.m_9236_() instanceof ServerLevel level) || !npc.m_6084_()
                || !npc.getPersistentData().m_128403_(EXAM)) return ItemStack.f_41583_;
        ChuninExams exam = ChuninExamData.get(level).forEntity(npc);
        if (exam.session.m_128451_("Stage") != 2 || !npc.getPersistentData().m_128403_(EXAM)
                || !exam.session.m_128403_("Id")
                || !npc.getPersistentData().m_128342_(EXAM).equals(exam.session.m_128342_("Id"))) {
            return ItemStack.f_41583_;
        }
        for (Tag value : exam.roster()) { CompoundTag entry = (CompoundTag) value;
            if (entry.m_128403_("Entity") && entry.m_128342_("Entity").equals(npc.m_20148_())
                    && !entry.m_128471_("Dead") && !entry.m_128471_("Qualified")) {
                return exam.scroll(entry.m_128471_("Heaven"));
            } }
        return ItemStack.f_41583_;
    }
    private boolean qualified(UUID entity) { for (Tag value : roster()) { CompoundTag entry = (CompoundTag) value; if (entry.m_128342_("Entity").equals(entity)) return entry.m_128471_("Qualified"); } return false; }
    /**
     * Runs when seven or fewer competitors remain, once per session. If any survivor is not loaded
     * or is dead it returns and is tried again from death() or tick(). Each surviving team drops
     * its scroll once: survivors from teams 1, 1 and 4 drop two scrolls.
     */
    private void protectFinalists(ServerLevel level) {
        ArrayList<CompoundTag> survivors = new ArrayList<>();
        for (Tag value : roster()) { CompoundTag entry = (CompoundTag) value; if (!entry.m_128471_("Dead")) survivors.add(entry); }
        if (survivors.size() > FINALISTS || survivors.isEmpty() || session.m_128471_("FinalistsProtected")) return;
        for (CompoundTag entry : survivors) if (!(level.m_8791_(entry.m_128342_("Entity")) instanceof Mob mob && mob.m_6084_())) return;
        HashSet<Integer> surrenderedTeams = new HashSet<>();
        for (int i = 0; i < survivors.size(); i++) {
            CompoundTag entry = survivors.get(i); Mob mob = (Mob) level.m_8791_(entry.m_128342_("Entity"));
            entry.m_128379_("Qualified", true);
            if (surrenderedTeams.add(entry.m_128451_("Team"))) {
                ItemEntity drop = mob.m_19983_(scroll(entry.m_128471_("Heaven"))); if (drop != null) drop.m_149678_();
            }
            // Stops the finalist's target and path, protects it, restores its health and seats it
            // at the arena, so it takes no further part in forest fights.
            mob.m_6710_(null); mob.m_21573_().m_26573_(); mob.m_21557_(true); mob.m_20331_(true);
            mob.m_20095_(); mob.m_21219_(); mob.m_21153_(mob.m_21233_()); mob.m_147271_();
            mob.m_20256_(net.minecraft.world.phys.Vec3.f_82478_); mob.m_183634_(); seatTournament(mob, i);
        }
        session.m_128379_("FinalistsProtected", true); setDirty();
        tellParty(level, "The last " + survivors.size() + " competitors have qualified and are safe at the separate tournament arena. "
                + "Their team scrolls were left at their extraction locations. Collect both scrolls and check in for the tournament.");
    }
    /**
     * Scrolls are tagged with this session's Id and a Heaven flag, so isScroll and stripScrolls
     * only match scrolls from this attempt's grounds.
     */
    private ItemStack scroll(boolean heaven) { ItemStack stack = new ItemStack(Items.f_42516_); stack.m_41714_(Component.m_237113_(heaven ? "Heaven Scroll" : "Earth Scroll"));
        stack.m_41784_().m_128362_(EXAM, session.m_128342_("Id")); stack.m_41784_().m_128379_("Heaven", heaven); return stack; }
    private boolean validScroll(ItemStack stack, boolean heaven) { return isScroll(stack, session.m_128342_("Id"))
            && stack.m_41783_().m_128471_("Heaven") == heaven; }
    private static boolean isScroll(ItemStack stack, UUID attempt) {
        CompoundTag tag = stack.m_41783_(); return stack.m_150930_(Items.f_42516_) && tag != null && tag.m_128403_(EXAM)
                && attempt.equals(tag.m_128342_(EXAM));
    }
    private boolean hasScroll(ServerPlayer p, boolean heaven) { for (int i = 0; i < p.m_150109_().m_6643_(); i++) if (validScroll(p.m_150109_().m_8020_(i), heaven)) return true; return false; }
    /**
     * Drops the stack at the player when the inventory cannot take it.
     */
    private static void give(ServerPlayer p, ItemStack stack) { if (!p.m_150109_().m_36054_(stack)) p.m_36176_(stack, false); }
    /**
     * Every party member must stand within 6 blocks of the tower centre horizontally and 3
     * vertically. The scrolls are pooled across the party, so one member may carry Heaven and
     * another Earth.
     */
    void tower(ServerPlayer p) {
        if (!inStage(p, 2)) return; ChuninExams forest = grounds(); List<ChuninExams> group = party();
        if (!forest.active() || group.isEmpty()) return;
        boolean heaven = false, earth = false; ArrayList<ServerPlayer> participants = new ArrayList<>();
        ArrayList<List<CompoundTag>> brackets = new ArrayList<>();
        for (ChuninExams attempt : group) {
            ServerPlayer member = attempt == this ? p : attempt.candidate(p.m_284548_());
            if (member == null || !attempt.inStage(member, 2) || Math.abs(member.m_20185_()) > 6
                    || Math.abs(member.m_20189_() - forest.originZ()) > 6 || Math.abs(member.m_20186_() - Y) > 3) {
                say(p, "Every candidate in this attempt must reach the central tower at 0, 101, " + forest.originZ() + ".");
                return;
            }
            heaven |= forest.hasScroll(member, true); earth |= forest.hasScroll(member, false);
            ArrayList<CompoundTag> survivors = new ArrayList<>();
            // Each member's bracket comes from that member's own roster, at the seats whose entry
            // in the grounds roster is not Dead. An unloaded NPC stops the check so it can be
            // tried again later.
            for (int i = 0; i < forest.roster().size(); i++) {
                if (forest.roster().m_128728_(i).m_128471_("Dead")) {
                    continue;
                }
                CompoundTag entry = attempt.roster().m_128728_(i);
                Entity npc = p.m_284548_().m_8791_(entry.m_128342_("Entity"));
                if (npc == null) { say(p, "Competitors are entering the grounds. Try again in a moment."); return; }
                if (npc instanceof Mob mob && mob.m_6084_()) survivors.add(entry);
            }
            // Having no living opponents fails the attempt instead of giving an empty tournament.
            if (survivors.isEmpty()) { finish(p, false, "No opponents survived for assessment. Show restraint on your next attempt.", true); return; }
            participants.add(member); brackets.add(survivors);
        }
        if (!heaven || !earth) { say(p, "Bring this forest's Heaven AND Earth Scrolls. Squad members can carry one each."); return; }
        // Scrolls are stripped and the squad link is removed first, so each member then runs a
        // separate tournament in their own session.
        for (int i = 0; i < group.size(); i++) { forest.stripScrolls(participants.get(i)); group.get(i).session.m_128473_("ForestGroup"); }
        for (int i = 0; i < group.size(); i++) group.get(i).startTournament(participants.get(i), brackets.get(i));
    }
    private void startTournament(ServerPlayer p, List<CompoundTag> survivors) {
        // Entrants are cut to the largest 2^k - 1 (at most 7), making the field with the player a
        // power of two. Five survivors give highestOneBit(6) - 1 = 3, seven give 7 and one gives
        // 1.
        shuffle(survivors, p); int size = Math.min(7, Integer.highestOneBit(survivors.size() + 1) - 1);
        ListTag bracket = new ListTag(); for (int i = 0; i < size; i++) bracket.add(survivors.get(i).m_6426_());
        session.m_128365_("Bracket", bracket);
        // Forest points: 20 if the tower was reached within 12,000 ticks (ten minutes), otherwise
        // 10.
        session.m_128405_("Forest", now(p) - session.m_128454_("ForestStart") <= 12_000 ? 20 : 10);
        session.m_128405_("Stage", 3);
        // Every roster NPC, bracket member or not, is held and protected and seated by its roster
        // index, so the arena starts with only the seated spectators.
        session.m_128356_("Deadline", now(p) + TOURNAMENT_TICKS); for (Tag value : roster()) if (p.m_284548_().m_8791_(((CompoundTag) value).m_128342_("Entity")) instanceof Mob mob) {
            mob.m_6710_(null); mob.m_21557_(true); mob.m_20331_(true); mob.m_21573_().m_26573_();
            mob.m_20095_(); mob.m_21219_(); int seat = roster().indexOf(value); seatTournament(mob, seat);
        }
        clearProjectiles(p.m_284548_());
        moveExaminer(p, ARENA_X, 22); teleport(p, p.m_284548_(), ARENA_X, 5);
        say(p, "Tournament: " + (size + 1) + " entrants. Other matches are resolved from the surviving competitors' strength. Win your elimination rounds. Promotion also requires 75 assessment points and at least two victories across the exam.");
        nextRound(p);
    }
    /**
     * An empty bracket means every round was won, so score and qualification decide promotion.
     * Otherwise the first entry is the player's next opponent.
     */
    private void nextRound(ServerPlayer p) {
        ListTag bracket = session.m_128437_("Bracket", 10);
        if (bracket.isEmpty()) { int score = score(session); boolean pass = qualifies(session);
            finish(p, pass, "Tournament won. Assessment " + score + "/75; victories " + session.m_128451_("Wins")
                    + "; damage taken " + Math.round(session.m_128457_("Damage")) + ". "
                    + (pass ? "Promoted to Chunin!" : "More training and judgment are needed before promotion."), true); return; }
        CompoundTag opponent = bracket.m_128728_(0); Entity entrant = p.m_284548_().m_8791_(opponent.m_128342_("Entity"));
        // If the opponent is not loaded, it waits up to 200 ticks, checking again every 10 ticks
        // through NextRound; after that the attempt fails.
        if (entrant == null) {
            if (!session.m_128441_("OpponentWaitUntil")) session.m_128356_("OpponentWaitUntil", now(p) + 200);
            if (now(p) < session.m_128454_("OpponentWaitUntil")) { session.m_128356_("NextRound", now(p) + 10); setDirty(); return; }
        }
        if (!(entrant instanceof Mob mob) || !mob.m_6084_()) { finish(p, false, "The next opponent is unavailable. You may retry after training.", true); return; }
        session.m_128473_("OpponentWaitUntil");
        bracket.remove(0); ListTag winners = new ListTag();
        // The other matches are simulated in pairs with a win chance in proportion to Strength:
        // with a = 300 and b = 100, a wins when the roll in [0, 400) is below 300, which is 75%.
        // An odd last entry is dropped.
        for (int i = 0; i + 1 < bracket.size(); i += 2) { CompoundTag a = bracket.m_128728_(i), b = bracket.m_128728_(i + 1);
            CompoundTag winner = p.m_217043_().m_188503_(a.m_128451_("Strength") + b.m_128451_("Strength")) < a.m_128451_("Strength") ? a : b;
            winners.add(winner.m_6426_()); }
        // With seven entries: the opponent plus six give three winners, then the opponent plus two
        // give one, then the opponent alone leaves an empty bracket, so it ends after three
        // rounds.
        session.m_128365_("Bracket", winners); session.m_128362_("Opponent", opponent.m_128342_("Entity"));
        session.m_128405_("Round", session.m_128451_("Round") + 1);
        clearProjectiles(p.m_284548_());
        // The arena is reset each round: the player at z + 5 and the opponent at origin z - 5, the
        // opponent healed, released and aimed at the player.
        teleport(p, p.m_284548_(), ARENA_X, 5); mob.m_7678_(ARENA_X, Y, originZ() - 5, 0, 0);
        mob.m_21153_(mob.m_21233_()); mob.m_147271_(); mob.m_21557_(false); mob.m_20331_(false); mob.m_6710_(p);
        say(p, "Round " + session.m_128451_("Round") + ": " + mob.m_5446_().getString()
                + " (strength " + opponent.m_128451_("Strength") + "). Stay inside the gold-marked tournament ring."); setDirty();
    }
    /**
     * Control = 25 minus damage as a share of 25 of max health, floored at 0: 10 damage of 20
     * gives 25 - 12 = 13. Example total: written 20 + forest 10 + three wins 15 + 600 defeated
     * strength 10 + 13 = 68, which is below 75.
     */
    static int score(CompoundTag state) { int control = Math.max(0, 25 - (int) (25 * state.m_128457_("Damage") / Math.max(1, state.m_128457_("MaxHealth"))));
        return state.m_128451_("Written") + state.m_128451_("Forest") + Math.min(30, state.m_128451_("Wins") * 5)
                + Math.min(20, state.m_128451_("DefeatedStrength") / 60) + control; }
    /**
     * Promotion needs both at least two credited wins and a score of 75 or more.
     */
    static boolean qualifies(CompoundTag state) { return state.m_128451_("Wins") >= 2 && score(state) >= 75; }
    /**
     * Without a running attempt of its own it shows entry rules and an Enter button; otherwise it
     * shows stage, time left, score and the actions for that stage.
     */
    private void status(ServerPlayer p) {
        if (!owns(p) || !active()) {
            say(p, "Chunin Exams: earn Genin from a sensei, then reach " + MIN_STRENGTH + " strength points (Danger Rank D or higher). Use /chunin enter in Survival or Adventure. At Question 10 you can choose a solo forest or join two squadmates. Retries take two minutes of world time.");
            button(p, "Enter Chunin Exams", "enter"); return;
        }
        say(p, "Stage " + session.m_128451_("Stage") + "/3; " + Math.max(0, (session.m_128454_("Deadline") - now(p)) / 20)
                + " seconds left. Assessment: " + score(session) + "/75. Victories: " + session.m_128451_("Wins") + ".");
        if (session.m_128451_("Stage") == 1) showWritten(p); button(p, "Written results", "results");
        if (session.m_128451_("Stage") == 2) { say(p, "The forest tower is at 0, 101, " + grounds().originZ() + "."); button(p, "Submit scrolls at tower", "tower"); }
        button(p, "Withdraw", "withdraw");
    }

    /**
     * Lowest priority, so it adds up the damage amount after other handlers have changed it; only
     * exam damage taken in the dimension counts against control.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST) public static void damage(LivingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return; ChuninExams exam = ChuninExamData.get(p.m_284548_()).registered(p);
        if (exam.owns(p) && exam.active() && p.m_9236_().m_46472_().equals(DIMENSION)) {
            exam.session.m_128350_("Damage", exam.session.m_128457_("Damage") + event.getAmount()); exam.setDirty();
        }
    }
    /**
     * Attacks from outside the target's grounds are cancelled unless the source is a player or
     * summon belonging to that grounds. Finalists cannot be hurt in stage 2, and players cannot be
     * hurt in stage 1.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST) public static void attack(LivingAttackEvent event) {
        if (!(event.getEntity().m_9236_() instanceof ServerLevel level) || !level.m_46472_().equals(DIMENSION)) return;
        ChuninExamData data = ChuninExamData.get(level); ChuninExams exam = data.forEntity(event.getEntity()).grounds();
        Entity source = event.getSource().m_7639_();
        if (source != null && exam.active() && data.forEntity(source).grounds() != exam
                && (caster(source) == null || data.registered(caster(source)).grounds() != exam)) {
            event.setCanceled(true); return;
        }
        if (exam.session.m_128451_("Stage") == 2 && exam.qualified(event.getEntity().m_20148_())) { event.setCanceled(true); return; }
        // An exam-tagged target can be hurt only by a rival, by an exam entity hitting a tamable
        // summon, or by the grounds' own player or summons.
        if (event.getEntity().getPersistentData().m_128403_(EXAM) && source != null && !rivals(source, event.getEntity())
                && (!source.getPersistentData().m_128403_(EXAM) || !(event.getEntity() instanceof TamableAnimal))
                && (caster(source) == null || data.registered(caster(source)).grounds() != exam)) event.setCanceled(true);
        if (event.getEntity() instanceof ServerPlayer && exam.session.m_128451_("Stage") == 1) event.setCanceled(true);
    }
    /**
     * Runs before the lowest-priority death() and cancels the player's death. It leaves at least a
     * quarter of max health and ends the attempt, so nothing is dropped.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST) public static void knockout(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p) || !p.m_9236_().m_46472_().equals(DIMENSION)) return;
        ChuninExams exam = ChuninExamData.get(p.m_284548_()).registered(p);
        if (exam.owns(p) && exam.active()) { event.setCanceled(true); p.m_21153_(Math.max(1, p.m_21233_() * .25f));
            exam.finish(p, false, "You were knocked out. Your equipment is safe; train and retry later.", true); }
    }
    /**
     * Right-clicking the grounds examiner opens the status menu and consumes the interaction.
     */
    @SubscribeEvent public static void interact(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return; ChuninExams exam = ChuninExamData.get(p.m_284548_()).registered(p);
        if (exam.owns(p) && exam.active() && exam.grounds().session.m_128403_("Examiner")
                && exam.grounds().session.m_128342_("Examiner").equals(event.getTarget().m_20148_())) {
            exam.status(p); event.setCancellationResult(InteractionResult.SUCCESS); event.setCanceled(true);
        }
    }
    /**
     * Lowest priority: for the owner it only runs when knockout() did not cancel the death, so the
     * player is not moved now and comes home through respawn's ReturnPending check.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST) public static void death(LivingDeathEvent event) {
        if (!(event.getEntity().m_9236_() instanceof ServerLevel level)) return;
        ChuninExams exam = ChuninExamData.get(level).forEntity(event.getEntity()); if (!exam.active()) return;
        if (event.getEntity() instanceof ServerPlayer p && exam.owns(p)) {
            exam.finish(p, false, "You were defeated. You can try the exam again later.", false); return;
        }
        CompoundTag tag = event.getEntity().getPersistentData();
        if (!tag.m_128403_(EXAM) || !tag.m_128342_(EXAM).equals(exam.session.m_128342_("Id"))) return;
        for (Tag value : exam.roster()) {
            CompoundTag entry = (CompoundTag) value;
            if (!entry.m_128342_("Entity").equals(event.getEntity().m_20148_()) || entry.m_128471_("Dead")) {
                continue;
            }
            entry.m_128379_("Dead", true);
            List<ChuninExams> group = exam.party();
            // A kill is credited when it is not a rival kill and the killer, or the victim's
            // recorded last attacker, resolves through caster() to an owner in the party; every
            // party member then gets the win and the strength.
            boolean credit = !rivals(event.getSource().m_7639_(), event.getEntity()) && group.stream().anyMatch(attempt -> attempt.owns(caster(event.getSource().m_7639_()))
                    || attempt.owns(caster(event.getEntity().m_21232_())));
            if (credit) for (ChuninExams attempt : group) { attempt.session.m_128405_("Wins", attempt.session.m_128451_("Wins") + 1);
                attempt.session.m_128405_("DefeatedStrength", attempt.session.m_128451_("DefeatedStrength") + entry.m_128451_("Strength")); }
            // In the forest, killing a team's last member drops that team's scroll, and each death
            // checks whether the finalists can be protected now.
            if (exam.session.m_128451_("Stage") == 2) {
                boolean complete = true; for (Tag other : exam.roster()) { CompoundTag member = (CompoundTag) other;
                    if (member.m_128451_("Team") == entry.m_128451_("Team") && !member.m_128471_("Dead")) complete = false; }
                if (complete) { ItemEntity drop = event.getEntity().m_19983_(exam.scroll(entry.m_128471_("Heaven")));
                    if (drop != null) drop.m_149678_(); exam.tellParty(level, "Team " + (entry.m_128451_("Team") + 1) + " eliminated. Its "
                            + (entry.m_128471_("Heaven") ? "Heaven" : "Earth") + " Scroll dropped at the last competitor.");
                }
                exam.protectFinalists(level);
            } else if (exam.session.m_128451_("Stage") == 3 && exam.session.m_128403_("Opponent")
                    && exam.session.m_128342_("Opponent").equals(event.getEntity().m_20148_())) {
                ServerPlayer p = exam.candidate(level);
                if (p == null) exam.finishOffline(level);
                else if (!credit) exam.finish(p, false, "The opponent was defeated without a credited player victory.", true);
                else {
                    exam.session.m_128473_("Opponent"); exam.session.m_128356_("NextRound", now(p) + 60);
                    say(p, "Victory. Next round in three seconds.");
                }
            }
            exam.setDirty(); return;
        }
    }
    /**
     * Exam entities drop only exam-tagged items such as scrolls, so their normal loot never
     * reaches the grounds.
     */
    @SubscribeEvent public static void drops(LivingDropsEvent event) {
        if (event.getEntity().getPersistentData().m_128403_(EXAM)) event.getDrops().removeIf(drop -> drop.m_32055_().m_41783_() == null || !drop.m_32055_().m_41783_().m_128403_(EXAM));
    }
    @SubscribeEvent public static void xp(LivingExperienceDropEvent event) {
        if (event.getEntity().getPersistentData().m_128403_(EXAM)) event.setDroppedExperience(0);
    }
    /**
     * In the exam dimension, projectiles take the Id of their owner's grounds, and a summon owned
     * by a player is tagged with that player's grounds Id. Any other mob joins only if it already
     * carries the Id of a running session, so other spawns are cancelled.
     */
    @SubscribeEvent public static void join(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !level.m_46472_().equals(DIMENSION)) return;
        if (event.getEntity() instanceof Projectile shot && shot.m_19749_() != null) {
            ChuninExams exam = ChuninExamData.get(level).forEntity(shot.m_19749_()).grounds();
            if (exam.active()) shot.getPersistentData().m_128362_(EXAM, exam.session.m_128342_("Id"));
        }
        if (!(event.getEntity() instanceof Mob mob)) return;
        ChuninExamData data = ChuninExamData.get(level);
        CompoundTag tag = mob.getPersistentData();
        ServerPlayer owner = caster(mob); ChuninExams exam = owner == null ? data.forEntity(mob) : data.registered(owner).grounds();
        if (exam.active() && owner != null) tag.m_128362_(EXAM, exam.session.m_128342_("Id"));
        if (!exam.active() || !tag.m_128403_(EXAM)
                || !tag.m_128342_(EXAM).equals(exam.session.m_128342_("Id"))) {
            event.setCanceled(true);
        }
    }
    /**
     * A tagged entity whose session is no longer running, or has a different Id, is removed with
     * the same call cleanGrounds uses; living competitors are kept inside their stage.
     */
    @SubscribeEvent public static void npcTick(LivingEvent.LivingTickEvent event) {
        LivingEntity npc = event.getEntity(); CompoundTag tag = npc.getPersistentData();
        if (!(npc.m_9236_() instanceof ServerLevel level) || !tag.m_128403_(EXAM)) return;
        ChuninExams exam = ChuninExamData.get(level).forEntity(npc);
        if (!exam.active() || !tag.m_128342_(EXAM).equals(exam.session.m_128342_("Id"))) { npc.m_146870_(); return; }
        if (npc instanceof AssassinEntity competitor && competitor.m_6084_()) exam.keepInside(competitor);
    }
    /**
     * A squad member's own NPCs are treated as stage 1 even after the forest starts, because their
     * session is not the grounds.
     */
    private void keepInside(AssassinEntity npc) {
        int stage = grounds() == this ? session.m_128451_("Stage") : 1;
        boolean examiner = session.m_128403_("Examiner") && session.m_128342_("Examiner").equals(npc.m_20148_());
        int seat = -1; for (int i = 0; i < roster().size(); i++) if (roster().m_128728_(i).m_128342_("Entity").equals(npc.m_20148_())) { seat = i; break; }
        if (!examiner && seat < 0) return;
        // Waiting NPCs are qualified finalists in stage 2 and non-opponents in stage 3. They are
        // only reseated when they leave the seating rectangle or the allowed height.
        boolean waiting = stage == 2 && qualified(npc.m_20148_()) || stage == 3
                && (!session.m_128403_("Opponent") || !session.m_128342_("Opponent").equals(npc.m_20148_()));
        boolean outsideHeight = npc.m_20186_() < Y - 2 || npc.m_20186_() > Y + 100;
        if (waiting) {
            if (!outsideHeight && !outsideRectangle(npc, ARENA_X - 22, ARENA_X + 23,
                    originZ() + 14, originZ() + 24)) return;
            npc.m_8127_(); npc.m_21573_().m_26573_();
            if (examiner) { npc.m_6021_(ARENA_X, Y, originZ() + 22); npc.m_20256_(net.minecraft.world.phys.Vec3.f_82478_); npc.m_183634_(); }
            else seatTournament(npc, seat); npc.f_19864_ = true;
            return;
        }
        // Others that leave their stage are moved back: first near their position clamped 2 blocks
        // inside the bounds, then near the stage centre. The search runs up from Y to Y + 100 for
        // a solid floor that CoreNinjutsu.safe accepts.
        if (!outsideHeight && !outsideStage(npc, stage, originZ())) return;
        int minX = stage == 1 ? WRITTEN_X - 14 : stage == 3 ? ARENA_X - 12 : -64;
        int maxX = stage == 1 ? WRITTEN_X + 15 : stage == 3 ? ARENA_X + 13 : 65;
        int minZ = originZ() + (stage == 1 ? 15 : stage == 3 ? -12 : -64);
        int maxZ = originZ() + (stage == 1 ? 39 : stage == 3 ? 13 : 65);
        double x = Mth.m_14008_(npc.m_20185_(), minX + 2, maxX - 2);
        double z = Mth.m_14008_(npc.m_20189_(), minZ + 2, maxZ - 2);
        for (int attempt = 0; attempt < 2; attempt++) {
            double centerX = attempt == 0 ? x : (minX + maxX) / 2.0;
            double centerZ = attempt == 0 ? z : (minZ + maxZ) / 2.0;
            for (int y = Y; y <= Y + 100; y++) for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
                var at = new net.minecraft.world.phys.Vec3(centerX + dx, y, centerZ + dz);
                if (npc.m_9236_().m_8055_(BlockPos.m_274446_(at).m_7495_()).m_280296_()
                        && CoreNinjutsu.safe(npc, at)) {
                    npc.m_8127_(); npc.m_21573_().m_26573_(); npc.m_6021_(at.f_82479_, at.f_82480_, at.f_82481_);
                    npc.m_20256_(net.minecraft.world.phys.Vec3.f_82478_); npc.m_183634_(); npc.f_19864_ = true; return;
                }
            }
        }
    }
    /**
     * Players count as themselves, and the listed summon types (Katsuyu only when not sage) count
     * as their tamed player owner; any other entity gives null.
     */
    private static ServerPlayer caster(Entity entity) {
        if (entity instanceof ServerPlayer p) return p;
        return (entity instanceof ShadowCloneEntity || entity instanceof SummonedToadEntity
                || entity instanceof SummonedSnakeEntity
                || entity instanceof KatsuyuEntity slug && !slug.isSage())
                && entity instanceof TamableAnimal summon
                && summon.m_269323_() instanceof ServerPlayer p ? p : null;
    }
    /**
     * Every 10 ticks it ends the attempt on timeout, leaving the dimension, a disallowed game mode
     * or Peaceful, or leaving the height band or stage bounds, all measured against the grounds
     * origin.
     */
    @SubscribeEvent public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer p) || p.f_19797_ % 10 != 0) return;
        ChuninExams exam = ChuninExamData.get(p.m_284548_()).registered(p);
        if (!exam.owns(p) || !exam.active()) return;
        if (now(p) > exam.session.m_128454_("Deadline") || !p.m_9236_().m_46472_().equals(DIMENSION)
                || p.m_7500_() || p.m_5833_() || p.m_9236_().m_46791_() == Difficulty.PEACEFUL
                || p.m_20186_() < Y - 2 || p.m_20186_() > Y + 100
                || outsideStage(p, exam.session.m_128451_("Stage"), exam.grounds().originZ())) {
            exam.finish(p, false, "Exam ended: time expired or you left the permitted exam conditions/grounds.", true);
            return;
        }
        // Starts the next round once the death handler or the opponent wait has set NextRound, and
        // retries finalist protection on the forest grounds.
        if (exam.session.m_128451_("Stage") == 3 && !exam.session.m_128403_("Opponent")
                && now(p) >= exam.session.m_128454_("NextRound")) exam.nextRound(p);
        if (exam.session.m_128451_("Stage") == 2) exam.grounds().protectFinalists(p.m_284548_());
    }

    /**
     * Six seats per row, 4 blocks apart and rows 2 apart: seat 8 sits at x = 256 - 10 + 8 = 254, z
     * = origin + 18.
     */
    private void seatTournament(Mob mob, int seat) {
        mob.m_20256_(net.minecraft.world.phys.Vec3.f_82478_); mob.m_183634_();
        mob.m_7678_(ARENA_X - 10 + seat % 6 * 4, Y, originZ() + 16 + seat / 6 * 2, 180, 0);
    }
    private void moveExaminer(ServerPlayer player, int x, int z) {
        if (session.m_128403_("Examiner")
                && player.m_284548_().m_8791_(session.m_128342_("Examiner")) instanceof Mob examiner) {
            examiner.m_7678_(x, Y, z + originZ(), 0, 0);
        }
    }
    /**
     * Uses origin 0, the z offset of a session placed at the default origin.
     */
    static boolean outsideStage(Entity player, int stage) { return outsideStage(player, stage, 0); }
    /**
     * Stage 0 and unknown stages count as outside. The forest square spans -64 to 65 in x and the
     * same range around origin z.
     */
    private static boolean outsideStage(Entity player, int stage, int z) {
        return switch (stage) {
            case 1 -> outsideRectangle(player, WRITTEN_X - 14, WRITTEN_X + 15, z + 15, z + 39);
            case 2 -> outsideRectangle(player, -FOREST_RADIUS, FOREST_RADIUS + 1,
                    z - FOREST_RADIUS, z + FOREST_RADIUS + 1);
            case 3 -> outsideRectangle(player, ARENA_X - 12, ARENA_X + 13, z - 12, z + 13);
            default -> true;
        };
    }
    /**
     * Counts as outside only when the entity's bounding box no longer overlaps the rectangle at
     * all, since each test compares the far edge of the box with the near edge of the rectangle.
     */
    private static boolean outsideRectangle(Entity player, int minX, int maxX, int minZ, int maxZ) {
        var box = player.m_20191_(); return box.f_82291_ <= minX || box.f_82288_ >= maxX
                || box.f_82293_ <= minZ || box.f_82290_ >= maxZ;
    }
    static boolean outsideForest(Entity player) {
        return outsideRectangle(player, -FOREST_RADIUS, FOREST_RADIUS + 1, -FOREST_RADIUS, FOREST_RADIUS + 1);
    }

    /**
     * The stopping flag keeps logout() and expireOffline() from ending attempts during shutdown,
     * so running sessions stay saved and login() reloads them.
     */
    @SubscribeEvent public static void stopping(ServerStoppingEvent event) { ChuninExamData.get(event.getServer().m_129783_()).stopping = true; }
    /**
     * Every 100 server ticks it ends the expired sessions whose owner is offline, as chosen by
     * data.expired.
     */
    @SubscribeEvent public static void expireOffline(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.getServer().m_129921_() % 100 != 0) return;
        ServerLevel world = event.getServer().m_129783_(); ChuninExamData data = ChuninExamData.get(world);
        ServerLevel level = event.getServer().m_129880_(DIMENSION); if (data.stopping || level == null) return;
        for (ChuninExams exam : data.expired(world.m_46467_())) {
            if (exam.active() && exam.candidate(level) == null) exam.finishOffline(level);
        }
    }
    /**
     * Ends the attempt without moving the player; ReturnPending makes login() send them home.
     */
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        ChuninExamData data = ChuninExamData.get(p.m_284548_()); ChuninExams exam = data.registered(p);
        if (!data.stopping && exam.active()) exam.finish(p, false, "Exam withdrawn on disconnect.", false);
    }
    /**
     * A pending return is handled first; otherwise a running attempt gets its chunks forced again
     * and shows its status.
     */
    @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        ChuninExams exam = ChuninExamData.get(p.m_284548_()).registered(p);
        if (exam.owns(p) && exam.session.m_128471_("ReturnPending")) exam.returnHome(p);
        else if (exam.owns(p) && exam.active()) { exam.chunks(p.f_8924_.m_129880_(DIMENSION), true); exam.status(p); }
    }
    @SubscribeEvent public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        ChuninExams exam = ChuninExamData.get(p.m_284548_()).registered(p);
        if (exam.owns(p) && exam.session.m_128471_("ReturnPending")) exam.returnHome(p);
    }
    /**
     * Copies the promotion flag to the new player entity whenever the old one had it, as on
     * respawn.
     */
    @SubscribeEvent public static void clone(PlayerEvent.Clone event) {
        if (promoted(event.getOriginal())) {
            CompoundTag persisted = event.getEntity().getPersistentData().m_128469_("PlayerPersisted");
            persisted.m_128379_(PROMOTED, true);
            event.getEntity().getPersistentData().m_128365_("PlayerPersisted", persisted);
        }
    }

    /**
     * Ends the squad first, which clears ForestGroup before the other members finish, so their own
     * endSquad calls return at once and do not loop back. The outcome is then archived, the stage
     * closed, the cooldown set and, on pass, promotion granted.
     */
    private void finish(ServerPlayer p, boolean pass, String message, boolean returnNow) {
        endSquad(p.f_8924_.m_129880_(DIMENSION));
        session.m_128359_("WrittenOutcome", message); archiveWritten(p);
        session.m_128405_("Stage", 0); session.m_128379_("ReturnPending", true);
        data.cooldowns.m_128356_(p.m_20149_(), now(p) + RETRY_TICKS);
        if (pass) { var persisted = p.getPersistentData().m_128469_("PlayerPersisted"); persisted.m_128379_(PROMOTED, true); p.getPersistentData().m_128365_("PlayerPersisted", persisted); }
        // Clears exam scrolls and removes harmful effects; the copy of the effect list lets
        // effects be removed while looping over them.
        stripScrolls(p); p.m_20095_(); for (var effect : List.copyOf(p.m_21220_())) if (effect.m_19544_().m_19483_() == MobEffectCategory.HARMFUL) p.m_21195_(effect.m_19544_());
        say(p, message); cleanGrounds(p.f_8924_.m_129880_(DIMENSION)); if (returnNow) returnHome(p); setDirty();
    }
    /**
     * Each member keeps the old group Id as OrphanScrolls, so scrolls from the lead's grounds are
     * still stripped after the link is gone.
     */
    private void endSquad(ServerLevel level) {
        if (!session.m_128403_("ForestGroup")) return;
        List<ChuninExams> group = party(); UUID scrollId = session.m_128342_("ForestGroup");
        for (ChuninExams attempt : group) { attempt.session.m_128362_("OrphanScrolls", scrollId); attempt.session.m_128473_("ForestGroup"); }
        for (ChuninExams attempt : group) { if (attempt == this) continue;
            ServerPlayer member = attempt.candidate(level);
            if (member != null) attempt.finish(member, false, "Your squad’s forest attempt ended when a member left or was defeated.", true);
            else attempt.finishOffline(level);
        }
    }
    /**
     * Does the same as finish without a player: archived by owner UUID, cooldown on overworld time
     * and ReturnPending left for the next login.
     */
    private void finishOffline(ServerLevel level) {
        endSquad(level); session.m_128359_("WrittenOutcome", "Exam ended while you were away."); String owner = session.m_128342_("Owner").toString();
        archiveWritten(owner);
        session.m_128405_("Stage", 0); session.m_128379_("ReturnPending", true);
        data.cooldowns.m_128356_(owner, level.m_7654_().m_129783_().m_46467_() + RETRY_TICKS); cleanGrounds(level); setDirty();
    }
    /**
     * Removes every entity mine() matches and hands each recorded block position and state to
     * TemporaryJutsuBlocks.restore. It then releases the forced chunks and the origin and drops
     * the block list, so a second call restores nothing.
     */
    private void cleanGrounds(ServerLevel level) {
        if (level == null) return; ArrayList<Entity> remove = new ArrayList<>();
        for (Entity entity : level.m_8583_()) if (mine(entity)) remove.add(entity); remove.forEach(Entity::m_146870_);
        for (Tag value : session.m_128437_("Blocks", 10)) { CompoundTag block = (CompoundTag) value;
            BlockPos pos = BlockPos.m_122022_(block.m_128454_("Pos"));
            TemporaryJutsuBlocks.restore(level, pos, NbtUtils.m_247651_(level.m_246945_(Registries.f_256747_), block.m_128469_("State"))); }
        chunks(level, false); data.releaseVenue(this); session.m_128473_("Blocks");
    }
    /**
     * Matches scrolls of this session or of the ended squad's grounds, and marks the inventory
     * changed after clearing them.
     */
    private void stripScrolls(ServerPlayer p) {
        for (int i = 0; i < p.m_150109_().m_6643_(); i++) {
            ItemStack stack = p.m_150109_().m_8020_(i);
            if (isScroll(stack, session.m_128342_("Id"))
                    || (session.m_128403_("OrphanScrolls") && isScroll(stack, session.m_128342_("OrphanScrolls")))) {
                p.m_150109_().m_6836_(i, ItemStack.f_41583_);
            }
        }
        p.m_150109_().m_6596_();
    }
    /**
     * Falls back to the overworld when the stored home dimension is not loaded, and only detaches
     * the session after the teleport, so registered(p) stops returning it at the end.
     */
    private void returnHome(ServerPlayer p) {
        stripScrolls(p); ServerLevel home = p.f_8924_.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(session.m_128461_("HomeDimension"))));
        if (home == null) home = p.f_8924_.m_129783_(); p.m_8127_(); p.m_8999_(home, session.m_128459_("HomeX"), session.m_128459_("HomeY"), session.m_128459_("HomeZ"), session.m_128457_("Yaw"), session.m_128457_("Pitch"));
        p.m_183634_(); session.m_128379_("ReturnPending", false); data.detach(this);
    }
    /**
     * The .5 offsets centre the player on the block, and every stage teleport faces rotation 180.
     */
    private void teleport(ServerPlayer p, ServerLevel level, double x, double z) { p.m_8999_(level, x + .5, Y, originZ() + z + .5, 180, 0); p.m_183634_(); }
    /**
     * Forces or releases the chunks of the forest, the written hall and the arena with its wall;
     * the inner loop adds OriginZ to the z range.
     */
    private void chunks(ServerLevel level, boolean forced) { if (level == null) return;
        chunks(level, forced, -FOREST_RADIUS, FOREST_RADIUS, -FOREST_RADIUS, FOREST_RADIUS);
        chunks(level, forced, WRITTEN_X - 14, WRITTEN_X + 14, 15, 38);
        chunks(level, forced, ARENA_X - 24, ARENA_X + 24, -24, 24); }
    /**
     * floorDiv rounds negative coordinates down: -64 gives chunk -4 and -1 gives -1, so chunks
     * west or north of 0 are included.
     */
    private void chunks(ServerLevel level, boolean forced, int minX, int maxX, int minZ, int maxZ) {
        for (int x = Math.floorDiv(minX, 16); x <= Math.floorDiv(maxX, 16); x++)
            for (int z = Math.floorDiv(minZ + originZ(), 16); z <= Math.floorDiv(maxZ + originZ(), 16); z++) {
                level.m_6325_(x, z); level.m_8602_(x, z, forced); } }
    /**
     * Tagged entities match by Id and dropped items by their stack tag. Untagged projectiles
     * within 512 blocks of this origin along z are also counted, so cleanup catches shots fired
     * before tagging.
     */
    private boolean mine(Entity entity) {
        UUID id = session.m_128342_("Id"); if (entity.getPersistentData().m_128403_(EXAM))
            return id.equals(entity.getPersistentData().m_128342_(EXAM));
        if (entity instanceof ItemEntity item) {
            CompoundTag tag = item.m_32055_().m_41783_(); return tag != null && tag.m_128403_(EXAM) && id.equals(tag.m_128342_(EXAM)); }
        return entity instanceof Projectile && Math.abs(entity.m_20189_() - originZ()) < 512;
    }
    private void clearProjectiles(ServerLevel level) {
        ArrayList<Entity> projectiles = new ArrayList<>();
        for (Entity entity : level.m_8583_()) if (entity instanceof Projectile && mine(entity)) projectiles.add(entity);
        projectiles.forEach(Entity::m_146870_);
    }
    /**
     * Records the packed position and the state placed, for cleanGrounds to pass back to
     * TemporaryJutsuBlocks.restore; blocks that place refuses are not recorded and so never
     * restored.
     */
    private void place(ServerLevel level, int x, int y, int z, BlockState state) {
        BlockPos pos = new BlockPos(x, y, z + originZ()); if (!TemporaryJutsuBlocks.place(level, pos, state, 72_000)) return;
        CompoundTag block = new CompoundTag(); block.m_128356_("Pos", pos.m_121878_()); block.m_128365_("State", NbtUtils.m_129202_(state));
        session.m_128437_("Blocks", 10).add(block);
    }
    /**
     * Lays a two-layer forest floor with a 4-high leaf border, trees on an inner grid and on a
     * 14-step outer grid more than 30 blocks out, and a tower of four 9-high pillars at ±8 under a
     * 19×19 roof.
     */
    private void build(ServerLevel level) {
        for (int x = -FOREST_RADIUS; x <= FOREST_RADIUS; x++) for (int z = -FOREST_RADIUS; z <= FOREST_RADIUS; z++) {
            place(level, x, Y - 2, z, Blocks.f_50752_.m_49966_()); place(level, x, Y - 1, z, Blocks.f_50440_.m_49966_());
            if (Math.abs(x) == FOREST_RADIUS || Math.abs(z) == FOREST_RADIUS) for (int y = 0; y < 4; y++)
                place(level, x, Y + y, z, Blocks.f_50050_.m_49966_().m_61124_(LeavesBlock.f_54419_, true));
        }
        for (int x : new int[]{-26, -17, -10, 10, 17, 26}) for (int z : new int[]{-26, -16, 4, 13}) tree(level, x, z);
        for (int x = -56; x <= 56; x += 14) for (int z = -56; z <= 56; z += 14) if (Math.abs(x) > 30 || Math.abs(z) > 30) tree(level, x, z);
        for (int x : new int[]{-8, 8}) for (int z : new int[]{-8, 8}) for (int y = 0; y < 9; y++) place(level, x, Y + y, z, Blocks.f_50222_.m_49966_());
        for (int x = -9; x <= 9; x++) for (int z = -9; z <= 9; z++) place(level, x, Y + 9, z, Blocks.f_50222_.m_49966_());
        for (int x : new int[]{-7, 7}) for (int z : new int[]{-7, 7}) place(level, x, Y, z, Blocks.f_50141_.m_49966_());
        // The written hall is 29 by 24 with 6-high walls and a ceiling at Y + 6. Desks go at x
        // offsets -10, -6, -2, 2, 6, 10 and rows z = 21, 25, 29, 33, one block in front (z - 1) of
        // each of the 24 NPC seats from enter().
        for (int x = -14; x <= 14; x++) for (int z = 15; z <= 38; z++) {
            place(level, WRITTEN_X + x, Y - 2, z, Blocks.f_50752_.m_49966_()); place(level, WRITTEN_X + x, Y - 1, z, Blocks.f_50705_.m_49966_());
            place(level, WRITTEN_X + x, Y + 6, z, (x % 6 == 0 && z % 6 == 0 ? Blocks.f_50141_ : Blocks.f_50705_).m_49966_());
            if (Math.abs(x) == 14 || z == 15 || z == 38) for (int y = 0; y < 6; y++)
                place(level, WRITTEN_X + x, Y + y, z, (y == 2 || y == 3 ? Blocks.f_50058_ : Blocks.f_50222_).m_49966_());
            if (Math.floorMod(x + 10, 4) == 0 && Math.abs(x) <= 10 && z >= 21 && z <= 33 && (z - 21) % 4 == 0)
                place(level, WRITTEN_X + x, Y, z - 1, Blocks.f_50398_.m_49966_());
        }
        // The arena is 49 by 49 with 4-high walls at ±24; the floor ring where |x| or |z| is 12
        // marks the tournament ring that the round message tells the player to stay inside.
        for (int x = -24; x <= 24; x++) for (int z = -24; z <= 24; z++) {
            place(level, ARENA_X + x, Y - 2, z, Blocks.f_50752_.m_49966_());
            boolean ring = Math.abs(x) == 12 && Math.abs(z) <= 12 || Math.abs(z) == 12 && Math.abs(x) <= 12;
            place(level, ARENA_X + x, Y - 1, z, (ring ? Blocks.f_50074_ : Blocks.f_50470_).m_49966_());
            if (Math.abs(x) == 24 || Math.abs(z) == 24) for (int y = 0; y < 4; y++) place(level, ARENA_X + x, Y + y, z, Blocks.f_50222_.m_49966_());
        }
        for (int x : new int[]{-22, 22}) for (int z : new int[]{-22, 22}) place(level, ARENA_X + x, Y, z, Blocks.f_50141_.m_49966_());
    }
    /**
     * Each tree is a 5-high trunk under a 5×5 crown of leaves two layers deep, at heights 4 and 5,
     * overlapping the top of the trunk.
     */
    private void tree(ServerLevel level, int x, int z) {
        for (int y = 0; y < 5; y++) place(level, x, Y + y, z, Blocks.f_49999_.m_49966_());
        for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) for (int dy = 4; dy <= 5; dy++)
            place(level, x + dx, Y + dy, z + dz, Blocks.f_50050_.m_49966_().m_61124_(LeavesBlock.f_54419_, true));
    }
}
