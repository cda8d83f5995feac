/*
 * Runs a set of small scripted trials, one enum constant per beast, each with its own boundary
 * block, opening instruction and thanks line. All progress lives in a per-visit CompoundTag: Step
 * counts stages, Objective holds the current prompt, and each constant adds its own keys. build
 * clears and floors a 31 by 31 area around room and then calls the constant's decorate; start
 * stores and says the instruction and then calls begin; tick drives the trial; speak rebuilds room
 * from the tag's Room value and calls interact. Every stage change goes through advance, which
 * hands the visit to BeastBond.complete once Step reaches the stage count the constant passes.
 */
package com.galdetra;

import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Constant names must match GedoBijuu names, because of() maps between them with valueOf. Each
 * constant passes its own stage count to advance, so a Step value only has meaning within one
 * constant.
 */
enum BeastBondTrial {
    /**
     * Five stages: Steps 0 to 2 are the three runes in the recited order, Step 3 waits for a
     * crouch on the latch, Step 4 waits for a talk, and the advance from Step 4 completes the
     * visit. Recital counts demonstration beats, with 0 meaning no demonstration, and LastRune
     * remembers the pad the host stood on in the previous call.
     */
    SHUKAKU(Blocks.f_50064_, "That dune is coming straight for my village! I can hold it if you wake the old sand gate. Watch my three drum calls, then step on the runes in the same order.",
            "Ha! Last time that gate went up, everybody ran and left me outside. You saved a place for me.") {
        // Indexed by rune number, matching inlays and the pads returned by rune, so names[i]
        // describes rune i in messages.
        private final String[] names = {"gold sun", "quartz moon", "copper star"};
        private final Block[] inlays = {Blocks.f_50074_, Blocks.f_50333_, Blocks.f_152510_};

        // Index 0 and 1 have explicit cases and every other value, out-of-range ones included,
        // falls to the third pad, so callers pass 0 to 2.
        private BlockPos rune(BlockPos room, int index) {
            return switch (index) {
                case 0 -> room.m_7918_(-8, 0, 0);
                case 1 -> room.m_7918_(0, 0, -7);
                default -> room.m_7918_(8, 0, 0);
            };
        }

        // Returns the rune played at step 0 to 2 for the stored Sequence: the first rune is
        // Sequence / 2 and each step adds a stride of 1 or 2, modulo 3. Both strides are coprime
        // with 3, so the three steps visit each rune once, and Sequence 0 to 5 gives six different
        // orders. Example: Sequence 3 gives start 1 and stride 2, so steps 0, 1, 2 yield runes 1,
        // 0, 2.
        private int note(CompoundTag visit, int step) {
            int sequence = visit.m_128451_("Sequence");
            return (sequence / 2 + step * (1 + sequence % 2)) % 3;
        }

        @Override
        void decorate(ServerLevel level, BlockPos room) {
            // Each pad gets its inlay underneath plus i + 1 inlay blocks at z - 2, centred by the
            // j - i / 2 shift, so the block count tells the runes apart; for i = 2 the markers sit
            // at x offsets -1, 0 and 1.
            for (int i = 0; i < 3; i++) {
                BlockPos pad = rune(room, i);
                place(level, pad.m_7495_(), inlays[i]);
                for (int j = 0; j <= i; j++) {
                    place(level, pad.m_7918_(j - i / 2, 0, -2), inlays[i]);
                }
            }
            // Builds the wall at z - 12, seven wide and three high, with one block for the x = ±3
            // posts and another for the five columns between; tick fills those five columns once
            // the latch is crouched on.
            for (int x = -3; x <= 3; x++) for (int y = 0; y < 3; y++) {
                place(level, room.m_7918_(x, y, -12), Math.abs(x) == 3 ? Blocks.f_50063_ : Blocks.f_50016_);
            }
            place(level, room.m_7918_(0, -1, -10), Blocks.f_220859_);
        }

        @Override
        void begin(ServerPlayer host, CompoundTag visit, BlockPos room) {
            // Stores a random value bounded by 6, choosing one of the six orders note can produce;
            // Recital 1 makes the next tick start the demonstration instead of waiting for rune
            // presses.
            visit.m_128405_("Sequence", host.m_217043_().m_188503_(6));
            visit.m_128405_("Recital", 1);
        }

        @Override
        void interact(ServerPlayer host, CompoundTag visit, BlockPos room, boolean traveler) {
            // A talk at Step 4 completes the trial and at Step 3 points to the latch; at Steps 0
            // to 2 it recites the full order and names the rune expected next.
            int step = visit.m_128451_("Step");
            if (step == 4) advance(host, visit, 5, "");
            else if (step == 3) say(host, "The runes are awake! Crouch on the light between the northern gateposts.");
            else say(host, "Listen again. " + names[note(visit, 0)] + ", " + names[note(visit, 1)] + ", "
                    + names[note(visit, 2)] + ". You're looking for the " + names[note(visit, step)] + " now.");
        }

        @Override
        void tick(ServerPlayer host, CompoundTag visit, BlockPos room) {
            ServerLevel level = host.m_284548_();
            int step = visit.m_128451_("Step");
            // Steps 3 and 4 are past the rune puzzle: the marker moves from the latch to a spot at
            // z + 6, and the early return keeps pad tracking and the recital from running.
            if (step >= 3) {
                BlockPos latch = room.m_7918_(0, 0, -10);
                mark(level, step == 3 ? latch : room.m_7918_(0, 0, 6), ParticleTypes.f_123810_);
                // The latch needs the host within 1.3 and m_6144_ true in the same call; success
                // fills the five inner wall columns with the constant's block and moves to Step 4.
                if (step == 3 && near(host, latch, 1.3) && host.m_6144_()) {
                    for (int x = -2; x <= 2; x++) for (int y = 0; y < 3; y++) place(level, room.m_7918_(x, y, -12), Blocks.f_50064_);
                    level.m_5594_(null, latch, SoundEvents.f_12312_, SoundSource.PLAYERS, 1, 0.6F);
                    advance(host, visit, 5, "The gate holds! Go tell Shukaku his village is safe.");
                }
                return;
            }
            // Finds the pad within 1.1 of the host, or -1 for none; the pads are more than ten
            // blocks apart, so at most one can match.
            int pad = -1;
            for (int i = 0; i < 3; i++) if (near(host, rune(room, i), 1.1)) pad = i;
            // LastRune is stored as pad + 1 so that 0 means no pad, and subtracting one on read
            // gives -1 for none. It is written before the recital check, so it keeps tracking
            // during the demonstration.
            int previous = visit.m_128451_("LastRune") - 1;
            visit.m_128405_("LastRune", pad + 1);
            int beat = visit.m_128451_("Recital");
            // While Recital is above 0 the demonstration runs: beats 1, 19 and 37 play notes 0, 1
            // and 2, since (beat - 1) / 18 gives the step, and beat 54 sets Recital back to 0 and
            // hands the turn to the host. Rune presses are ignored until then.
            if (beat > 0) {
                if ((beat - 1) % 18 == 0) {
                    int index = note(visit, (beat - 1) / 18);
                    BlockPos pos = rune(room, index);
                    level.m_8767_(ParticleTypes.f_123810_, pos.m_123341_() + 0.5, pos.m_123342_() + 1,
                            pos.m_123343_() + 0.5, 32, 0.3, 1.0, 0.3, 0.02);
                    level.m_5594_(null, pos, SoundEvents.f_12208_.m_203334_(), SoundSource.PLAYERS, 1.4F, 0.65F + index * 0.3F);
                    say(host, "The " + names[index] + " answers the drum.");
                }
                visit.m_128405_("Recital", beat == 54 ? 0 : beat + 1);
                if (beat == 54) hint(host, "Your turn. Step on the three inlaid runes in order.");
                return;
            }
            // Only the first call on a new pad counts, so standing still gives pad == previous and
            // is ignored; because LastRune kept updating during the recital, a host already on a
            // pad when it ends must step off and back on.
            if (pad < 0 || pad == previous) return;
            // A correct rune advances one step, and the third one moves to Step 3 with the latch
            // prompt. A wrong rune resets Step to 0 and replays the recital from beat 1 with the
            // same Sequence.
            if (pad == note(visit, step)) {
                advance(host, visit, 5, step == 2 ? "The gate stirs. Crouch on the light between the northern gateposts."
                        : "The sand holds that note. Step on the next rune.");
            } else {
                visit.m_128405_("Step", 0);
                visit.m_128405_("Recital", 1);
                say(host, "That rune shook loose. Listen to the sequence again.");
            }
        }
    },
    /**
     * Three stages: Step 0 carries the flame from shelter 0 to 1, Step 1 from shelter 1 to 2 with
     * a gust on the way, and Step 2 from shelter 2 to the hearth at shelter 3, where a crouch
     * completes the visit. While Carrying is false the goal is shelter(step), the last lit one;
     * while true it is shelter(step + 1).
     */
    MATATABI(Blocks.f_50298_, "See that little blue flame by the black shrine? It used to light a child's window. Crouch beside it, then walk it through the two lantern shelters to its hearth. Sudden sprints frighten it.",
            "There. Someone will see that light from their window tonight. You were gentle when it mattered.") {
        // Index 3 and every other value past 2 give the hearth.
        private BlockPos shelter(BlockPos room, int index) {
            return switch (index) {
                case 0 -> room.m_7918_(-9, 0, 3);
                case 1 -> room.m_7918_(-6, 0, -7);
                case 2 -> room.m_7918_(6, 0, -7);
                default -> room.m_7918_(9, 0, 3);
            };
        }

        @Override
        void decorate(ServerLevel level, BlockPos room) {
            // Only shelter 0 gets, on its posts at y + 1, the block tick places on each shelter
            // the flame reaches, so it starts lit and the rest start with the alternate block.
            for (int i = 0; i < 4; i++) {
                BlockPos pad = shelter(room, i);
                place(level, pad.m_7495_(), Blocks.f_50537_);
                for (int x : new int[]{-2, 2}) {
                    place(level, pad.m_7918_(x, 0, 0), Blocks.f_50735_);
                    place(level, pad.m_7918_(x, 1, 0), i == 0 ? Blocks.f_50682_ : Blocks.f_50016_);
                }
            }
        }

        @Override
        void interact(ServerPlayer host, CompoundTag visit, BlockPos room, boolean traveler) {
            // Prompts by state: no flame held, a gust in progress, at the hearth stage, or walking
            // between shelters.
            if (!visit.m_128471_("Carrying")) say(host, "Crouch beside the blue spark at its lit shelter. It will come to you.");
            else if (visit.m_128441_("GustTick")) say(host, "Cup the flame. Stay crouched until the gust passes.");
            else say(host, visit.m_128451_("Step") == 2 ? "Crouch by the hearth to let the flame go." : "Follow the trail to the next lantern shelter at a walk.");
        }

        @Override
        void tick(ServerPlayer host, CompoundTag visit, BlockPos room) {
            ServerLevel level = host.m_284548_();
            int step = visit.m_128451_("Step");
            // Sprinting while carrying drops the flame and cancels a running gust; GustPassed is
            // left as it was, so a flame re-carried after a passed gust meets no second gust.
            if (visit.m_128471_("Carrying") && host.m_20142_()) {
                visit.m_128379_("Carrying", false);
                visit.m_128473_("GustTick");
                say(host, "The little flame startles and darts back to its last lit shelter. Crouch there to coax it out.");
            }
            boolean carrying = visit.m_128471_("Carrying");
            // goal is chosen from Carrying as read after the sprint check, so a flame dropped this
            // call sends the marker back to shelter(step).
            BlockPos goal = shelter(room, carrying ? step + 1 : step);
            mark(level, goal, carrying ? ParticleTypes.f_123810_ : ParticleTypes.f_123745_);
            if (carrying && level.m_46467_() % 4 == 0) {
                level.m_8767_(ParticleTypes.f_123745_, host.m_20185_(), host.m_20186_() + 1.1,
                        host.m_20189_(), 2, 0.27, 0.12, 0.27, 0.005);
            }
            // The gust runs only at Step 1 with the flame held and GustPassed unset; it starts
            // once the host is beyond 2.5 of shelter 1, and once GustTick exists it keeps counting
            // even if the host steps back.
            if (carrying && step == 1 && !visit.m_128471_("GustPassed")
                    && (visit.m_128441_("GustTick") || !near(host, shelter(room, 1), 2.5))) {
                // GustTick counts 0 to 39; count 0 announces the gust, and each call below 39
                // stores the next count and returns, so no shelter arrival is handled during the
                // gust.
                int gust = visit.m_128451_("GustTick");
                if (gust == 0) {
                    say(host, "The flame flattens against your shoulder. A cold gust is coming! Crouch to cup it or duck back under the lit shelter.");
                    level.m_5594_(null, goal, SoundEvents.f_11937_, SoundSource.PLAYERS, 1, 0.65F);
                }
                // Every fifth count puts wind particles 2.6 blocks toward negative z from the
                // host, closing by 0.06 per count, so at count 35 they are 0.5 away.
                if (gust % 5 == 0) level.m_8767_(ParticleTypes.f_123796_, host.m_20185_(), host.m_20186_() + 1.2,
                        host.m_20189_() - 2.6 + gust * 0.06, 5, 0.65, 0.15, 0.1, 0.015);
                if (gust < 39) {
                    visit.m_128405_("GustTick", gust + 1);
                    return;
                }
                // The shield is judged only at the final count: the host must have m_6144_ true or
                // be within 2.5 of shelter 1 at that moment. A failure drops the flame with
                // GustTick already removed, so carrying it out again starts a fresh gust; success
                // sets GustPassed.
                visit.m_128473_("GustTick");
                if (!host.m_6144_() && !near(host, shelter(room, 1), 2.5)) {
                    visit.m_128379_("Carrying", false);
                    say(host, "The wind scatters the sparks back to the lit shelter. Coax the flame out and shield it when the wind rises.");
                    return;
                }
                visit.m_128379_("GustPassed", true);
                hint(host, "The gust passes. The little flame flickers back to life.");
            }
            // 1.6 is the arrival radius for both pickup and delivery.
            if (!near(host, goal, 1.6)) return;
            if (!carrying) {
                // Pickup needs m_6144_ and no sprint; Step is unchanged and the goal becomes the
                // next shelter.
                if (host.m_6144_() && !host.m_20142_()) {
                    visit.m_128379_("Carrying", true);
                    hint(host, "The flame settles on your shoulder. Walk to the next lit trail.");
                }
                return;
            }
            // The hearth accepts the flame only with m_6144_ true; otherwise a hint appears when
            // level time is a multiple of 10.
            if (step == 2 && !host.m_6144_()) {
                if (level.m_46467_() % 10 == 0) hint(host, "Crouch by the hearth and let the flame go.");
                return;
            }
            // Lights the reached shelter's posts and advances with Carrying still true, so the
            // next leg needs no new pickup; from Step 2 this advance reaches stage 3 and
            // completes.
            for (int x : new int[]{-2, 2}) place(level, goal.m_7918_(x, 1, 0), Blocks.f_50682_);
            level.m_8767_(ParticleTypes.f_123745_, goal.m_123341_() + 0.5, goal.m_123342_() + 1, goal.m_123343_() + 0.5, 18, 0.5, 0.4, 0.5, 0.01);
            advance(host, visit, 3, step == 0 ? "One shelter glows. Walk the flame to the next shrine."
                    : "The window is just ahead. Crouch at the last hearth to let it go.");
        }
    },
    /**
     * Four stages: at Steps 0 to 2 the host guards one wave at crossing(step), after which the
     * ferryman walks to the next crossing; at Step 3 a talk with him completes the visit.
     * Escorting is set by the first talk with the ferryman, TideTick counts a wave and Walking
     * counts his walk.
     */
    ISOBU(Blocks.f_50377_, "I promised that ferryman a safe crossing. Speak to him at the start of the prismarine causeway. Watch which side the tide comes from and crouch or block on that side to shelter him.",
            "You kept looking back to see if he was still with you. I would cross that causeway with you myself.") {
        // Crossings sit six apart along x from -9, at z - 5: steps 0 to 3 give x -9, -3, 3 and 9.
        private BlockPos crossing(BlockPos room, int step) {
            return room.m_7918_(-9 + step * 6, 0, -5);
        }

        // Only Step 1's wave comes from the positive z side; Steps 0 and 2 use the negative side.
        private int tideSide(int step) {
            return step == 1 ? 1 : -1;
        }

        @Override
        void decorate(ServerLevel level, BlockPos room) {
            // Lays a 21 by 3 strip under the crossings, blocks two either side in z of crossings 0
            // to 2 under the banks tick checks, and a distinct block under crossing 3.
            for (int x = -10; x <= 10; x++) for (int z = -1; z <= 1; z++) {
                place(level, room.m_7918_(x, -1, -5 + z), Blocks.f_50378_);
            }
            for (int i = 0; i < 3; i++) for (int z : new int[]{-2, 2}) {
                place(level, crossing(room, i).m_7918_(0, -1, z), Blocks.f_50386_);
            }
            place(level, crossing(room, 3).m_7495_(), Blocks.f_50074_);
        }

        @Override
        void begin(ServerPlayer host, CompoundTag visit, BlockPos room) {
            spawnTraveler(host, visit, crossing(room, 0), "Ferryman");
        }

        @Override
        void interact(ServerPlayer host, CompoundTag visit, BlockPos room, boolean atTraveler) {
            // A talk at Step 3 completes only once his walk has ended; the first talk with him at
            // an earlier step starts the escort, and other clicks repeat a prompt.
            if (atTraveler && visit.m_128451_("Step") == 3 && !visit.m_128441_("Walking")) advance(host, visit, 4, "");
            else if (atTraveler && !visit.m_128471_("Escorting")) {
                visit.m_128379_("Escorting", true);
                say(host, "The ferryman points to the sea lanterns. “Stand on the bank where the wave is coming in!”");
            } else say(host, visit.m_128471_("Escorting")
                    ? "Guard the lit bank when the wave reaches the ferryman. Speak to him on the gold landing."
                    : "The ferryman is waiting at the west end of the causeway. Speak to him.");
        }

        @Override
        void tick(ServerPlayer host, CompoundTag visit, BlockPos room) {
            ServerLevel level = host.m_284548_();
            InnerSpiritEntity npc = traveler(host, visit);
            if (npc == null) {
                BeastBond.leave(host, "The ferry vision faded. You can visit again.");
                return;
            }
            int step = visit.m_128451_("Step");
            BlockPos stop = crossing(room, step);
            // While Walking exists he is moved along the line from crossing(step - 1) to
            // crossing(step) at fraction Walking / 32, halfway at 16; at 32 the key is removed.
            // Nothing else runs during the walk, so no wave starts.
            if (visit.m_128441_("Walking")) {
                int ticks = visit.m_128451_("Walking");
                Vec3 destination = Vec3.m_82539_(stop);
                Vec3 position = Vec3.m_82539_(crossing(room, step - 1)).m_165921_(destination, ticks / 32.0);
                npc.m_6034_(position.f_82479_, position.f_82480_, position.f_82481_);
                if (ticks >= 32) visit.m_128473_("Walking");
                else visit.m_128405_("Walking", ticks + 1);
                return;
            }
            // Before the escort starts, and at Step 3, only the crossing is marked.
            if (!visit.m_128471_("Escorting") || step == 3) {
                mark(level, stop, ParticleTypes.f_123810_);
                return;
            }
            int side = tideSide(step);
            BlockPos bank = stop.m_7918_(0, 0, side * 2);
            mark(level, bank, ParticleTypes.f_123769_);
            // A wave lasts TideTick 0 to 47; count 0 names the bank, and every third count redraws
            // the wave from 11 blocks out on that side toward the crossing, covering beat / 48 to
            // (beat + 3) / 48 of the way, for example 0.5 to 0.5625 at count 24.
            int beat = visit.m_128451_("TideTick");
            if (beat == 0) hint(host, "Swell on the " + (side < 0 ? "north" : "south") + " bank! Brace on the splashing lantern.");
            if (beat % 3 == 0) {
                Vec3 origin = Vec3.m_82512_(stop.m_7918_(0, 0, side * 11));
                Vec3 end = Vec3.m_82512_(stop);
                JutsuVisuals.refresh(host, JutsuVisuals.Shape.WATER_WAVE, origin.m_165921_(end, beat / 48.0),
                        origin.m_165921_(end, (beat + 3) / 48.0), 0x51B5D6, 1.5, 3, npc.m_19879_());
            }
            if (beat < 47) {
                visit.m_128405_("TideTick", beat + 1);
                return;
            }
            // At count 47 the wave lands and TideTick is removed, so the next call starts a fresh
            // wave whatever the result. Passing needs the host within 1.6 of the bank with m_6144_
            // or m_21254_ true; it sets Walking to 1 and advances, while failing only repeats the
            // prompt.
            visit.m_128473_("TideTick");
            if (near(host, bank, 1.6) && (host.m_6144_() || host.m_21254_())) {
                visit.m_128405_("Walking", 1);
                advance(host, visit, 4, step == 2 ? "The ferryman is crossing to the gold landing. Speak to him there."
                        : "The ferryman crosses behind your guard. Keep pace with him.");
            } else {
                say(host, "The ferryman draws back. Guard the splashing sea lantern when the next wave lands.");
            }
        }
    },
    /**
     * Three stages: Step 0 reaches the summit, Step 1 is the jump onto the cap that opens the
     * doorway, and at Step 2 a click on the worker completes the visit. QuarryLeap records that
     * the current jump started from the summit.
     */
    SON_GOKU(Blocks.f_50138_, "Hear that hammering? A quarry worker is trapped at my kiln. Climb the basalt steps by the smoking vent. I'll show you where to bring your heel down.",
            "You could have brought the whole mountain down. You broke one stone, and someone walked out alive. Call me Son Goku.") {
        // The summit is just above the fifth step decorate builds at x + 7, y + 4; the cap is two
        // further along x and two lower.
        private BlockPos summit(BlockPos room) {
            return room.m_7918_(7, 5, -3);
        }

        private BlockPos cap(BlockPos room) {
            return room.m_7918_(9, 3, -3);
        }

        private BlockPos worker(BlockPos room) {
            return room.m_7918_(9, 0, 2);
        }

        @Override
        void decorate(ServerLevel level, BlockPos room) {
            // Five three-wide steps rising one block per step along x from x + 3 to x + 7.
            for (int h = 1; h <= 5; h++) for (int w = -1; w <= 1; w++) {
                place(level, room.m_7918_(2 + h, h - 1, -3 + w), Blocks.f_50138_);
            }
            place(level, summit(room).m_7495_(), Blocks.f_50701_);
            for (int h = 1; h <= 3; h++) place(level, cap(room).m_6625_(h), Blocks.f_50736_);
            // Builds walls, roof and back around the spot next to the worker, with two blocks at
            // door and above it that tick clears at the end of Step 1.
            BlockPos door = worker(room).m_122012_();
            for (int z = 0; z <= 3; z++) {
                for (int y = 0; y < 2; y++) {
                    place(level, door.m_7918_(-1, y, z), Blocks.f_50137_);
                    place(level, door.m_7918_(1, y, z), Blocks.f_50137_);
                    if (z == 3) place(level, door.m_7918_(0, y, z), Blocks.f_50735_);
                }
                for (int x = -1; x <= 1; x++) place(level, door.m_7918_(x, 2, z), Blocks.f_50138_);
            }
            place(level, door, Blocks.f_50736_);
            place(level, door.m_7494_(), Blocks.f_50736_);
            place(level, door.m_7918_(0, 3, 3), Blocks.f_50735_);
            for (int i = 1; i <= 3; i++) place(level, door.m_122013_(i).m_7495_(), Blocks.f_50288_);
        }

        @Override
        void begin(ServerPlayer host, CompoundTag visit, BlockPos room) {
            spawnTraveler(host, visit, worker(room), "Trapped kiln worker");
        }

        @Override
        void tick(ServerPlayer host, CompoundTag visit, BlockPos room) {
            ServerLevel level = host.m_284548_();
            switch (visit.m_128451_("Step")) {
                case 0 -> {
                    mark(level, summit(room), ParticleTypes.f_123744_);
                    // Step 0 needs m_20096_ true within 1.1 of the summit.
                    if (host.m_20096_() && near(host, summit(room), 1.1)) {
                        advance(host, visit, 3, "Jump from this ledge onto the smoking cracked pillar two blocks to its east. Missed? Climb back up.");
                    }
                }
                case 1 -> {
                    BlockPos landing = cap(room);
                    mark(level, landing, ParticleTypes.f_123777_);
                    // While airborne, being within 2.8 of the summit and no more than 0.1 below
                    // its y arms QuarryLeap; a jump begun elsewhere is not armed, so landing from
                    // it does nothing.
                    if (!host.m_20096_()) {
                        if (near(host, summit(room), 2.8) && host.m_20186_() >= summit(room).m_123342_() - 0.1) {
                            visit.m_128379_("QuarryLeap", true);
                        }
                        return;
                    }
                    // The first grounded call after an armed jump consumes QuarryLeap; the landing
                    // counts only within 0.85 of the cap and within 0.2 of its y, otherwise the
                    // host must jump again.
                    if (!visit.m_128471_("QuarryLeap")) return;
                    visit.m_128473_("QuarryLeap");
                    if (!near(host, landing, 0.85) || Math.abs(host.m_20186_() - landing.m_123342_()) >= 0.2) {
                        hint(host, "The pillar still smokes. Take another jump from the summit.");
                        return;
                    }
                    // Success changes the block under the cap, clears the two doorway blocks,
                    // replaces the three blocks in front of them and advances to Step 2.
                    place(level, landing.m_7495_(), Blocks.f_50080_);
                    BlockPos door = worker(room).m_122012_();
                    place(level, door, Blocks.f_50016_);
                    place(level, door.m_7494_(), Blocks.f_50016_);
                    for (int i = 1; i <= 3; i++) place(level, door.m_122013_(i).m_7495_(), Blocks.f_50080_);
                    level.m_5594_(null, landing, SoundEvents.f_11726_, SoundSource.BLOCKS, 1.5F, 0.65F);
                    advance(host, visit, 3, "The lava has turned aside and the kiln doorway is open. Go down and right-click the worker.");
                }
                // From Step 2 on only the worker is marked; completion comes from interact.
                default -> mark(level, worker(room), ParticleTypes.f_123748_);
            }
        }

        @Override
        void interact(ServerPlayer host, CompoundTag visit, BlockPos room, boolean withTraveler) {
            if (withTraveler && visit.m_128451_("Step") == 2) advance(host, visit, 3, "");
            else if (withTraveler) say(host, "The worker calls through the rocks. “There's a capped vent above us! Can't you break it?”");
            else say(host, switch (visit.m_128451_("Step")) {
                case 0 -> "Take the basalt steps to the glowing summit.";
                case 1 -> "Jump from the summit onto the smoking cracked pillar. Land squarely on its top.";
                default -> "The kiln is safe. Right-click the worker in the open doorway.";
            });
        }
    },
    /**
     * Three stages against a timer: Step 0 sprints through the arch and sets a 240-tick
     * SteamDeadline, Step 1 jumps the rail, Step 2 brakes on the platform, and a held brake
     * completes the visit. Running out of time drops Step back to 0.
     */
    KOKUO(Blocks.f_50333_, "Steam can drive a train or scald the people on the platform. Take my mail run. Sprint through the quartz arch, jump the striped rail ahead, then brake on the copper platform. You have twelve seconds once you pass the arch.",
            "I heard your hooves thunder down the track, then fall quiet at the platform. I would trust you with a passenger.") {
        private BlockPos gate(BlockPos room) {
            return room.m_7918_(-9, 0, 4);
        }

        private BlockPos rail(BlockPos room) {
            return room.m_7918_(-9, 0, -4);
        }

        private BlockPos stop(BlockPos room) {
            return room.m_7918_(4, 0, -7);
        }

        @Override
        void decorate(ServerLevel level, BlockPos room) {
            // The arch is five wide with posts at dx ±2 three high and a lintel at y + 3; the rail
            // alternates two blocks between even and odd dx. The track floor runs along x - 9 down
            // to z - 7, then along z - 7 to a 3 by 3 pad under stop.
            BlockPos start = gate(room);
            for (int dx = -2; dx <= 2; dx++) {
                place(level, start.m_7918_(dx, -1, 0), Blocks.f_50386_);
                place(level, start.m_7918_(dx, 3, 0), Blocks.f_50283_);
                if (Math.abs(dx) == 2) for (int y = 0; y < 3; y++) {
                    place(level, start.m_7918_(dx, y, 0), Blocks.f_50283_);
                }
                place(level, rail(room).m_7918_(dx, 0, 0), dx % 2 == 0 ? Blocks.f_50542_ : Blocks.f_50505_);
            }
            for (int z = -7; z < 4; z++) place(level, room.m_7918_(-9, -1, z), Blocks.f_50282_);
            for (int dx = -1; dx <= 1; dx++) place(level, rail(room).m_7918_(dx, -1, 2), Blocks.f_50494_);
            for (int x = -8; x < 4; x++) place(level, room.m_7918_(x, -1, -7), Blocks.f_50282_);
            for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) {
                place(level, stop(room).m_7918_(x, -1, z), Blocks.f_152578_);
            }
        }

        @Override
        void tick(ServerPlayer host, CompoundTag visit, BlockPos room) {
            ServerLevel level = host.m_284548_();
            int step = visit.m_128451_("Step");
            long now = level.m_46467_();
            // Once the run has begun, passing SteamDeadline resets Step, clears Braking and
            // restores the opening instruction; the deadline itself stays until the next arch pass
            // overwrites it.
            if (step > 0 && now > visit.m_128454_("SteamDeadline")) {
                visit.m_128405_("Step", 0);
                visit.m_128473_("Braking");
                visit.m_128359_("Objective", instruction);
                say(host, "The steam has escaped. Catch your breath, then start a fresh run through the quartz arch.");
                return;
            }
            BlockPos target = step == 0 ? gate(room) : step == 1 ? rail(room) : stop(room);
            mark(level, step == 1 ? target.m_7494_() : target, ParticleTypes.f_123796_);
            // The countdown below divides by 20 to show seconds, so 240 shows as 12 s. TrackZ
            // seeds the rail crossing test with the host's z at the arch.
            if (step == 0 && host.m_20142_() && near(host, target, 1.5)) {
                visit.m_128356_("SteamDeadline", now + 240L);
                visit.m_128347_("TrackZ", host.m_20189_());
                advance(host, visit, 3, "The mail is aboard! Sprint down the white track. Jump at the yellow line to clear the striped rail.");
            } else if (step == 1) {
                // The jump line is the rail's z centre; crossed is true only on the call where z
                // goes from above the line to at or below it, that is toward negative z, and
                // TrackZ updates each call so the test fires once per crossing.
                double line = target.m_123343_() + 0.5;
                boolean crossed = visit.m_128459_("TrackZ") > line && host.m_20189_() <= line;
                visit.m_128347_("TrackZ", host.m_20189_());
                // A crossing within 2.4 of the rail centre in x is judged: the host must be
                // sprinting, airborne and 0.97 to 2.4 above the rail's y, or only a hint shows and
                // a retry needs crossing the line again within the time left.
                if (crossed && Math.abs(host.m_20185_() - target.m_123341_() - 0.5) < 2.4) {
                    if (host.m_20142_() && !host.m_20096_() && host.m_20186_() >= target.m_123342_() + 0.97
                            && host.m_20186_() < target.m_123342_() + 2.4) {
                        advance(host, visit, 3, "Clear! Turn right onto the copper station, release sprint and hold crouch to brake.");
                    } else {
                        hint(host, "Take a run-up from the arch and jump at the yellow line.");
                    }
                }
            } else if (step == 2) {
                // Braking needs, in one call, being within 1.5 of the platform, m_20096_, no
                // sprint, m_6144_, and moving under 0.045 in x and z against f_19854_ and
                // f_19856_.
                boolean braking = near(host, target, 1.5) && host.m_20096_() && !host.m_20142_()
                        && host.m_6144_() && Math.abs(host.m_20185_() - host.f_19854_) < 0.045
                        && Math.abs(host.m_20189_() - host.f_19856_) < 0.045;
                // Braking counts consecutive qualifying calls and drops to 0 on any miss; the
                // tenth completes the visit.
                int held = braking ? visit.m_128451_("Braking") + 1 : 0;
                visit.m_128405_("Braking", held);
                if (held == 10) advance(host, visit, 3, "");
            }
            // Every 40 ticks a countdown shows, rounded up by adding 19 before dividing by 20: 239
            // ticks left shows 12 s and 1 tick shows 1 s. The Step recheck skips it on a call that
            // just advanced.
            if (step > 0 && now % 40 == 0 && visit.m_128451_("Step") == step) {
                hint(host, ((visit.m_128454_("SteamDeadline") - now + 19) / 20) + "s of steam   "
                        + (step == 1 ? "Jump the striped rail." : "Crouch to stop on the copper platform."));
            }
        }
    },
    /**
     * Three stages: a talk with the gardener names the leaking spring, holding m_6144_ on its
     * centre for 24 calls cleans it, and a second talk completes the visit. SourSpring holds the
     * leaking spring's index and Filtering the hold count.
     */
    SAIKEN(Blocks.f_152544_, "My garden has three springs. One is leaking acid, and the gardener who breathed it can't walk. Ask them which flowers they were tending before you touch the water.",
            "You listened to one small voice in a garden full of noise. Look at the flowers now. That's what my power can do in kind hands.") {
        private BlockPos gardener(BlockPos room) {
            return room.m_7918_(-4, 0, 4);
        }

        private BlockPos spring(BlockPos room, int n) {
            return switch (n) {
                case 0 -> room.m_7918_(-9, 0, -4);
                case 1 -> room.m_7918_(0, 0, -10);
                default -> room.m_7918_(9, 0, -4);
            };
        }

        // The host learns which spring leaks only from these names, which follow the flower blocks
        // decorate puts around each spring.
        private String flowers(int n) {
            return switch (n) {
                case 0 -> "red poppies";
                case 1 -> "purple alliums";
                default -> "white daisies";
            };
        }

        @Override
        void decorate(ServerLevel level, BlockPos room) {
            // Each spring is a 7 by 7 patch: the ring two out is replaced at the floor and one
            // below it except at (0, +2), the centre gets its own block and the rest the base
            // block, and the four diagonal neighbours of the centre, where abs(x * z) is 1, get
            // the spring's flower.
            for (int i = 0; i < 3; i++) {
                BlockPos center = spring(room, i);
                Block flower = switch (i) { case 0 -> Blocks.f_50112_; case 1 -> Blocks.f_50114_; default -> Blocks.f_50120_; };
                for (int x = -3; x <= 3; x++) for (int z = -3; z <= 3; z++) {
                    BlockPos floor = center.m_7918_(x, -1, z);
                    int ring = Math.max(Math.abs(x), Math.abs(z));
                    if (ring == 2 && (x != 0 || z != 2)) {
                        place(level, floor.m_7495_(), Blocks.f_50129_);
                        place(level, floor, Blocks.f_49990_);
                    } else place(level, floor, ring == 0 ? Blocks.f_50539_ : Blocks.f_152544_);
                    if (Math.abs(x * z) == 1) place(level, center.m_7918_(x, 0, z), flower);
                }
            }
            place(level, gardener(room).m_122024_().m_7495_(), Blocks.f_152544_);
            place(level, gardener(room).m_122024_(), Blocks.f_50016_);
        }

        @Override
        void begin(ServerPlayer host, CompoundTag visit, BlockPos room) {
            // Picks the leaking spring with a random value bounded by 3.
            visit.m_128405_("SourSpring", host.m_217043_().m_188503_(3));
            spawnTraveler(host, visit, gardener(room), "Ailing gardener");
        }

        @Override
        void interact(ServerPlayer host, CompoundTag visit, BlockPos room, boolean withTraveler) {
            int step = visit.m_128451_("Step");
            // A Step 0 talk with the gardener reveals the flowers and advances; a Step 2 talk
            // places a block beside them and completes. Other clicks get a prompt by Step.
            if (withTraveler && step == 0) {
                String flowers = flowers(visit.m_128451_("SourSpring"));
                say(host, "The gardener whispers, “I was tending the " + flowers + ". Their roots were hissing.”");
                advance(host, visit, 3, "Find the spring surrounded by " + flowers + ". Crouch on its green center to draw out the acid.");
            } else if (withTraveler && step == 2) {
                place(host.m_284548_(), gardener(room).m_122024_(), Blocks.f_152542_);
                host.m_284548_().m_8767_(ParticleTypes.f_123748_, host.m_20185_(), host.m_20186_() + 1,
                        host.m_20189_(), 12, 0.35, 0.35, 0.35, 0.02);
                advance(host, visit, 3, "");
            } else if (step == 0) say(host, "Speak to the gardener beside the moss bed. They remember which flowers made them cough.");
            else if (step == 1) say(host, "Look for " + flowers(visit.m_128451_("SourSpring")) + ". Hold crouch on the green stone in that patch.");
            else say(host, "Carry the clean drop to the gardener and right-click them.");
        }

        @Override
        void tick(ServerPlayer host, CompoundTag visit, BlockPos room) {
            ServerLevel level = host.m_284548_();
            if (visit.m_128451_("Step") != 1) {
                mark(level, gardener(room), ParticleTypes.f_123748_);
                return;
            }
            int leak = visit.m_128451_("SourSpring");
            boolean cleansing = false;
            // All three springs are marked; m_6144_ within 1.1 of the leaking one sets cleansing,
            // while on a clean one a hint shows every 20 ticks.
            for (int i = 0; i < 3; i++) {
                BlockPos patch = spring(room, i);
                mark(level, patch, ParticleTypes.f_175833_);
                if (host.m_6144_() && near(host, patch, 1.1)) {
                    if (i == leak) cleansing = true;
                    else if (level.m_46467_() % 20 == 0) hint(host, "Clean water. The gardener mentioned " + flowers(leak) + ".");
                }
            }
            // Filtering counts consecutive cleansing calls and resets otherwise; count 1 shows the
            // hold hint and count 24 swaps the block under the spring and advances.
            int held = cleansing ? visit.m_128451_("Filtering") + 1 : 0;
            visit.m_128405_("Filtering", held);
            if (held == 1) hint(host, "Hold steady. Saiken's foam is drawing out the acid.");
            if (held == 24) {
                place(level, spring(room, leak).m_7495_(), Blocks.f_50386_);
                advance(host, visit, 3, "The foam has cleared. Carry a drop to the gardener and right-click them.");
            }
        }
    },
    /**
     * Four stages: at Step 0 the host clicks the stranded traveler while flying, at Steps 1 and 2
     * flies through two rings carrying them, and at Step 3 lands on the refuge pad, which
     * completes the visit.
     */
    CHOMEI(Blocks.f_50656_, "A traveler climbed up to watch my wings and can't get down! Take a Seven-Tails form and double-tap Jump. Fly up to the lit ledge and right-click them. I'll light the way home!",
            "Did you hear them laughing on the way down? That's what wings are for. You'll always have mine.") {
        private BlockPos stop(BlockPos room, int step) {
            return switch (step) {
                case 0 -> room.m_7918_(8, 9, -4);
                case 1 -> room.m_7918_(0, 7, -8);
                case 2 -> room.m_7918_(-8, 5, 0);
                default -> room.m_7918_(-5, 0, 7);
            };
        }

        @Override
        void decorate(ServerLevel level, BlockPos room) {
            // Steps 0 and 3 get a 5 by 5 pad below their spot, with a different block on the four
            // corners.
            for (int step : new int[]{0, 3}) {
                BlockPos pad = stop(room, step).m_7495_();
                for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) {
                    place(level, pad.m_7918_(x, 0, z), Math.abs(x) == 2 && Math.abs(z) == 2 ? Blocks.f_220859_ : Blocks.f_152544_);
                }
            }
            for (int step = 1; step <= 2; step++) {
                BlockPos ring = stop(room, step);
                // Ring cells have across² + y² from 8 to 10: (±2, ±2) gives 8, (±3, 0) and (0, ±3)
                // give 9, (±3, ±1) and (±1, ±3) give 10, so sixteen cells form a hollow ring with
                // the centre clear. Ring 1 stands in the y-z plane and ring 2 in the x-y plane.
                for (int across = -3; across <= 3; across++) for (int y = -3; y <= 3; y++) {
                    int radiusSquared = across * across + y * y;
                    if (radiusSquared >= 8 && radiusSquared <= 10) {
                        BlockPos at = step == 1 ? ring.m_7918_(0, y, across) : ring.m_7918_(across, y, 0);
                        place(level, at, step == 1 ? Blocks.f_220859_ : Blocks.f_220860_);
                    }
                }
            }
        }

        @Override
        void begin(ServerPlayer host, CompoundTag visit, BlockPos room) {
            spawnTraveler(host, visit, stop(room, 0), "Stranded traveler");
        }

        // Flight counts only when ChakraModeEvents reports a Chomei form and SixPathsFlight
        // reports palladium flight together.
        private boolean flying(ServerPlayer host) {
            return ChakraModeEvents.isChomeiForm(ChakraModeEvents.mode(host)) && SixPathsFlight.palladiumFlying(host);
        }

        @Override
        void interact(ServerPlayer host, CompoundTag visit, BlockPos room, boolean isTraveler) {
            // Clicking the traveler at Step 0 picks them up only while flying; clicks on them at
            // later steps do nothing, and other clicks prompt by Step.
            if (isTraveler && visit.m_128451_("Step") == 0) {
                if (flying(host)) advance(host, visit, 4, "Hold on! Fly through the gold pollen ring west of the ledge.");
                else hint(host, "The traveler needs a lift. Approach in Seven-Tails flight and right-click them.");
            } else if (!isTraveler) say(host, switch (visit.m_128451_("Step")) {
                case 0 -> "The traveler is up on the lit ledge. Fly to them in a Seven-Tails form.";
                case 1 -> "Carry them through the gold ring.";
                case 2 -> "Turn toward the green ring. Fly through its center.";
                default -> "Set down on the glowing moss refuge.";
            });
        }

        @Override
        void tick(ServerPlayer host, CompoundTag visit, BlockPos room) {
            int step = visit.m_128451_("Step");
            InnerSpiritEntity passenger = traveler(host, visit);
            if (passenger == null) {
                BeastBond.leave(host, "The traveler slipped out of the vision. Visit again to find them.");
                return;
            }
            BlockPos goal = stop(room, step);
            mark(host.m_284548_(), goal, ParticleTypes.f_175827_);
            // Before pickup the traveler stays on the ledge; afterward they are moved each call to
            // 0.35 above the host and 0.75 along the negated vector Vec3.m_82498_ builds from
            // m_146908_.
            if (step == 0) return;
            Vec3 behind = Vec3.m_82498_(0, host.m_146908_()).m_82490_(-0.75);
            passenger.m_6034_(host.m_20185_() + behind.f_82479_, host.m_20186_() + 0.35,
                    host.m_20189_() + behind.f_82481_);
            // Step 3 completes with m_20096_ true within 2.3 of the refuge; Steps 1 and 2 need
            // flight within 2.0 of the ring centre, and the chime's pitch is the step number.
            if (step == 3) {
                if (near(host, goal, 2.3) && host.m_20096_()) advance(host, visit, 4, "");
            } else if (near(host, goal, 2.0) && flying(host)) {
                host.m_284548_().m_5594_(null, goal, SoundEvents.f_144243_, SoundSource.PLAYERS, 1, step);
                advance(host, visit, 4, step == 1 ? "Good turn! Glide down through the green ring."
                        : "There's the refuge. Land on the moss platform with four golden lamps.");
            }
        }
    },
    /**
     * Each round the beast plays the phrase for the current Step, announces it, then expects one
     * click per note on the following beats, with m_6144_ true for L and false for H. Finishing
     * the third phrase completes the visit, since advance gets phrases.length as the stage count.
     */
    GYUKI(Blocks.f_50492_, "I've got the call. You've got the answer! Listen to my drums, then right-click me once on each reply beat. Crouch for LOW, stand for HIGH. The lamps show both notes.",
            "You left room for my voice and I heard yours. That's a duet I'd play again.") {
        private final String[] phrases = {"LH", "HLL", "LHHL"};
        // Game ticks per beat, counted from PhraseAt.
        private static final int NOTE_TICKS = 26;

        @Override
        void decorate(ServerLevel level, BlockPos room) {
            for (boolean low : new boolean[]{true, false}) {
                BlockPos drum = room.m_7918_(low ? -3 : 3, 0, 4);
                place(level, drum.m_7495_(), low ? Blocks.f_50500_ : Blocks.f_50494_);
                place(level, drum, Blocks.f_50065_);
            }
        }

        // Restarts a round: the first demo beat falls NOTE_TICKS after now and Echo, the count of
        // correct replies, returns to 0.
        private void countIn(ServerPlayer host, CompoundTag visit) {
            visit.m_128356_("PhraseAt", host.m_284548_().m_46467_() + NOTE_TICKS);
            visit.m_128405_("Echo", 0);
        }

        @Override
        void begin(ServerPlayer host, CompoundTag visit, BlockPos room) {
            countIn(host, visit);
        }

        private void play(ServerPlayer host, BlockPos room, boolean low) {
            ServerLevel level = host.m_284548_();
            BlockPos drum = room.m_7918_(low ? -3 : 3, 1, 4);
            level.m_5594_(null, drum, low ? SoundEvents.f_12208_.m_203334_() : SoundEvents.f_12210_.m_203334_(),
                    SoundSource.PLAYERS, 1.5F, low ? 0.75F : 1.2F);
            level.m_8767_(ParticleTypes.f_123747_, drum.m_123341_() + 0.5, drum.m_123342_() + 0.4,
                    drum.m_123343_() + 0.5, 1, 0, 0, 0, 0);
        }

        @Override
        void tick(ServerPlayer host, CompoundTag visit, BlockPos room) {
            String phrase = phrases[visit.m_128451_("Step")];
            long elapsed = host.m_284548_().m_46467_() - visit.m_128454_("PhraseAt");
            // Only exact beat boundaries act, so calls between beats or before PhraseAt do
            // nothing.
            if (elapsed < 0 || elapsed % NOTE_TICKS != 0) return;
            int beat = (int) (elapsed / NOTE_TICKS);
            int length = phrase.length();
            // Beats 0 to length - 1 play the demo, beat length announces the reply, and reply note
            // k is cued at beat length + 1 + k. For "LH", beats 0 and 1 play, beat 2 announces,
            // and beats 3 and 4 cue the replies.
            if (beat < length) {
                boolean low = phrase.charAt(beat) == 'L';
                play(host, room, low);
                hint(host, "My turn  " + (beat + 1) + " / " + length + (low ? "   LOW" : "   HIGH"));
            } else if (beat == length) {
                String score = phrase.chars().mapToObj(note -> note == 'L' ? "LOW" : "HIGH")
                        .collect(Collectors.joining("  ·  "));
                say(host, "Your part goes " + score + ". Get ready!");
            } else if (beat > 2 * length || visit.m_128451_("Echo") < beat - length - 1) {
                say(host, "We lost the beat. Listen once more.");
                countIn(host, visit);
            } else if (visit.m_128451_("Echo") == beat - length - 1) {
                host.m_284548_().m_5594_(null, room.m_7918_(0, 0, 6), SoundEvents.f_12215_.m_203334_(),
                        SoundSource.PLAYERS, 1, 1);
                hint(host, "Your beat!   " + (beat - length) + " / " + length);
            }
        }

        @Override
        void interact(ServerPlayer host, CompoundTag visit, BlockPos room, boolean isTraveler) {
            String phrase = phrases[visit.m_128451_("Step")];
            long elapsed = host.m_284548_().m_46467_() - visit.m_128454_("PhraseAt");
            int note = visit.m_128451_("Echo");
            // A click counts only inside the window of the next expected note, (length + 1 + Echo)
            // to (length + 2 + Echo) beats after PhraseAt. For "LH" with Echo 0 that is ticks 78
            // to 103; a second click in that window misses the next window and is ignored.
            if (elapsed < (phrase.length() + 1L + note) * NOTE_TICKS
                    || elapsed >= (phrase.length() + 2L + note) * NOTE_TICKS) return;
            // A wrong drum replays the same phrase; the last correct note calls countIn before
            // advance, so the next phrase starts one beat later, and other correct notes bump
            // Echo.
            boolean low = host.m_6144_();
            play(host, room, low);
            if (low != (phrase.charAt(note) == 'L')) {
                say(host, "That was the other drum. Crouch for LOW and stand for HIGH. I'll play it again.");
                countIn(host, visit);
            } else if (note + 1 == phrase.length()) {
                countIn(host, visit);
                advance(host, visit, phrases.length, "That's our rhythm! Listen for the next phrase.");
            } else {
                visit.m_128405_("Echo", note + 1);
            }
        }
    },
    /**
     * Four stages: crouching by the lock opens the gate, while the altar only sets AltarTried and
     * dims its candles; then crouching on the mat, staying near while the Spirit entity walks out,
     * and a talk completes the visit.
     */
    KURAMA(Blocks.f_50394_, "That gold altar offers my chakra. The copper lock opens my gate. Everyone before you came to take something. Which one will you approach? Crouch beside your choice.",
            "You opened the gate and let me choose whether to cross. This chakra is mine to give, and I'm giving it to you.") {
        // Covers x -3 to 3 at z + 3, three high; the x = 0 column is left untouched either way.
        private void gate(ServerLevel level, BlockPos room, boolean open) {
            for (int x = -3; x <= 3; x++) for (int y = 0; y < 3; y++) {
                if (x != 0) place(level, room.m_7918_(x, y, 3), open ? Blocks.f_50016_ : Blocks.f_50183_);
            }
        }

        @Override
        void decorate(ServerLevel level, BlockPos room) {
            gate(level, room, false);
            for (int x : new int[]{-4, 4}) for (int y = 0; y <= 3; y++) {
                place(level, room.m_7918_(x, y, 3), Blocks.f_50395_);
            }
            for (int x = -3; x <= 3; x++) place(level, room.m_7918_(x, 3, 3), Blocks.f_50075_);
            place(level, room.m_7918_(-5, 0, 3), Blocks.f_152510_);
            place(level, room.m_7918_(7, 0, 0), Blocks.f_50074_);
            // The altar candle gets CandleBlock.f_152790_ of 3 and f_152791_ true; tick later sets
            // f_152791_ to false when the altar is tried.
            BlockState candles = Blocks.f_152518_.m_49966_()
                                                                    .m_61124_(CandleBlock.f_152790_, 3);
                        level.m_7731_(room.m_7918_(7, 1, 0),
                                                candles.m_61124_(CandleBlock.f_152791_, true), 2);
            for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) {
                place(level, room.m_7918_(x, -1, -5 + z), Blocks.f_50105_);
            }
        }

        @Override
        void interact(ServerPlayer host, CompoundTag visit, BlockPos room, boolean isTraveler) {
            switch (visit.m_128451_("Step")) {
                case 0 -> say(host, visit.m_128471_("AltarTried")
                        ? "The altar has gone dark. Crouch by the copper lock beside the gate."
                        : "The copper lock is beside the gate. The gold altar is across the room. Crouch by the one you choose.");
                case 1 -> say(host, "Sit on the blue mat. Give me room to decide.");
                case 2 -> say(host, "Stay on the mat a moment. This step has to be mine.");
                case 3 -> advance(host, visit, 4, "");
            }
        }

        @Override
        void tick(ServerPlayer host, CompoundTag visit, BlockPos room) {
            ServerLevel level = host.m_284548_();
            BlockPos lock = room.m_7918_(-5, 0, 3);
            BlockPos altar = room.m_7918_(7, 0, 0);
            BlockPos mat = room.m_7918_(0, 0, -5);
            switch (visit.m_128451_("Step")) {
                case 0 -> {
                    mark(level, lock.m_7494_(), ParticleTypes.f_175828_);
                    if (!visit.m_128471_("AltarTried")) mark(level, altar.m_6630_(2), ParticleTypes.f_123744_);
                    // Step 0 reacts only with m_6144_ true; the lock advances, and the altar
                    // reacts once, changing the block above only if it is still the candle block.
                    if (!host.m_6144_()) return;
                    if (near(host, lock, 2)) {
                        gate(level, room, true);
                        level.m_5594_(null, lock, SoundEvents.f_12056_, SoundSource.PLAYERS, 1, 0.7F);
                        advance(host, visit, 4, "The gate is open. Kurama stays put. Crouch on the blue mat and give him room.");
                    } else if (near(host, altar, 2) && !visit.m_128471_("AltarTried")) {
                        visit.m_128379_("AltarTried", true);
                        BlockState candles = level.m_8055_(altar.m_7494_());
                        if (candles.m_60713_(Blocks.f_152518_)) {
                            level.m_7731_(altar.m_7494_(),
                                    candles.m_61124_(CandleBlock.f_152791_, false), 2);
                        }
                        level.m_5594_(null, altar, SoundEvents.f_144098_, SoundSource.BLOCKS, 1, 0.75F);
                        level.m_8767_(ParticleTypes.f_123762_, altar.m_123341_() + 0.5, altar.m_123342_() + 1.5,
                                altar.m_123343_() + 0.5, 6, 0.1, 0.15, 0.1, 0.01);
                        say(host, "Feel that? A seal can lend you strength. It can't make me your friend. The copper lock is still there.");
                    }
                }
                case 1 -> {
                    mark(level, mat, ParticleTypes.f_123810_);
                    if (near(host, mat, 1.8) && host.m_6144_()) advance(host, visit, 4, "Kurama takes a step. Hold your place on the mat.");
                }
                // Leaving the mat's radius of 2 pauses the walk with a hint every 30 ticks.
                // Otherwise the Spirit entity moves a 0.1 step per call toward room + (0, 0, -1)
                // until m_82556_ of the remaining offset is at most 0.01, then Step advances; a
                // missing Spirit key or entity ends the visit.
                case 2 -> {
                    mark(level, mat, ParticleTypes.f_123810_);
                    if (!near(host, mat, 2)) {
                        if (level.m_46467_() % 30 == 0) hint(host, "Kurama waits. Give him space on the blue mat.");
                        return;
                    }
                    if (visit.m_128403_("Spirit") && level.m_8791_(visit.m_128342_("Spirit")) instanceof InnerSpiritEntity fox) {
                        Vec3 end = Vec3.m_82539_(room.m_7918_(0, 0, -1));
                        Vec3 remaining = end.m_82546_(fox.m_20182_());
                        if (remaining.m_82556_() > 0.01) fox.m_146884_(fox.m_20182_().m_82549_(remaining.m_82541_().m_82490_(0.1)));
                        else advance(host, visit, 4, "Kurama has come out to meet you. Right-click him to greet him.");
                    } else {
                        BeastBond.leave(host, "Kurama's voice faded. You can visit him again.");
                    }
                }
            }
        }
    };

    /**
     * Used for the outer ring of the floor and the corner pillars in build.
     */
    final Block stone;
    /**
     * Stored as Objective by start and again by KOKUO's timeout.
     */
    final String instruction;
    final String thanks;

    BeastBondTrial(Block stone, String instruction, String thanks) {
        this.stone = stone;
        this.instruction = instruction;
        this.thanks = thanks;
    }

    /**
     * valueOf throws IllegalArgumentException if no constant has the beast's name.
     */
    static BeastBondTrial of(GedoBijuu beast) {
        return valueOf(beast.name());
    }

    abstract void decorate(ServerLevel level, BlockPos room);

    abstract void tick(ServerPlayer host, CompoundTag visit, BlockPos room);

    void begin(ServerPlayer host, CompoundTag visit, BlockPos room) {
    }

    /**
     * Repeats the stored Objective; KOKUO is the one constant that does not override this.
     */
    void interact(ServerPlayer host, CompoundTag visit, BlockPos room, boolean traveler) {
        say(host, visit.m_128461_("Objective"));
    }

    /**
     * For each of the 31 by 31 columns, clears from room's y up to the lower of the surface height
     * and room y + 13, so at most 13 layers, then sets the floor one below room with stone on the
     * outermost ring. Stone corner pillars stand at ±14, and decorate runs last so its blocks
     * overwrite the floor.
     */
    void build(ServerLevel level, BlockPos room) {
        for (int x = -15; x <= 15; x++) for (int z = -15; z <= 15; z++) {
            BlockPos floor = room.m_7918_(x, -1, z);
            int top = Math.min(level.m_6924_(Heightmap.Types.WORLD_SURFACE, floor.m_123341_(), floor.m_123343_()), room.m_123342_() + 13);
            for (int y = room.m_123342_(); y < top; y++) place(level, floor.m_175288_(y), Blocks.f_50016_);
            place(level, floor, Math.abs(x) == 15 || Math.abs(z) == 15 ? stone : Blocks.f_152555_);
        }
        for (int x : new int[]{-14, 14}) for (int z : new int[]{-14, 14}) {
            for (int y = 0; y < 3; y++) place(level, room.m_7918_(x, y, z), stone);
            place(level, room.m_7918_(x, 3, z), Blocks.f_50386_);
        }
        decorate(level, room);
    }

    static void place(ServerLevel level, BlockPos pos, Block block) {
        // Skips the write when the block there already matches, so rebuilding changes only blocks
        // that differ.
        if (!level.m_8055_(pos).m_60713_(block)) level.m_7731_(pos, block.m_49966_(), 2);
    }

    /**
     * The instruction is stored and said before begin, which may spawn a traveler or end the
     * visit.
     */
    void start(ServerPlayer player, CompoundTag visit, BlockPos room) {
        visit.m_128359_("Objective", instruction);
        say(player, instruction);
        begin(player, visit, room);
    }

    void speak(ServerPlayer player, CompoundTag visit, boolean traveler) {
        // room is rebuilt from the packed long under Room, which this class reads but does not
        // write.
        interact(player, visit, BlockPos.m_122022_(visit.m_128454_("Room")), traveler);
    }

    /**
     * On a failed spawn the visit ends and Traveler is not written; otherwise the spirit is named
     * and its UUID stored under Traveler for traveler to look up.
     */
    static void spawnTraveler(ServerPlayer host, CompoundTag visit, BlockPos at, String name) {
        InnerSpiritEntity spirit = BeastBond.spawnSpirit(host, at, null);
        if (spirit == null) {
            BeastBond.leave(host, "The traveler could not enter the vision. You can visit again.");
            return;
        }
        spirit.m_6593_(Component.m_237113_(name));
        visit.m_128362_("Traveler", spirit.m_20148_());
    }

    /**
     * Returns null when Traveler is absent, the entity is not found in the host's level, or it is
     * not an InnerSpiritEntity.
     */
    static InnerSpiritEntity traveler(ServerPlayer host, CompoundTag visit) {
        return visit.m_128403_("Traveler") && host.m_284548_().m_8791_(visit.m_128342_("Traveler"))
                instanceof InnerSpiritEntity spirit ? spirit : null;
    }

    static boolean near(ServerPlayer host, BlockPos pos, double radius) {
        return host.m_20182_().m_82509_(Vec3.m_82539_(pos), radius);
    }

    static void mark(ServerLevel level, BlockPos pos, SimpleParticleType particle) {
        // Emits only when level time is a multiple of 5, so calling it every tick gives one burst
        // every fifth tick.
        if (level.m_46467_() % 5 == 0) {
            level.m_8767_(particle, pos.m_123341_() + 0.5, pos.m_123342_() + 0.8, pos.m_123343_() + 0.5,
                    5, 0.28, 0.42, 0.28, 0.005);
        }
    }

    static void say(ServerPlayer host, String text) {
        host.m_213846_(Component.m_237113_(text));
    }

    /**
     * Used for short and repeated prompts, while say carries instructions.
     */
    static void hint(ServerPlayer host, String text) {
        host.m_5661_(Component.m_237113_(text), true);
    }

    /**
     * Increments Step and, once it reaches stages, completes the visit without updating Objective,
     * chiming or speaking; every call in this class with an empty nextInstruction lands in that
     * branch. Example: SHUKAKU passes 5, so the call from Step 4 makes 5 and completes.
     */
    static void advance(ServerPlayer host, CompoundTag visit, int stages, String nextInstruction) {
        int step = visit.m_128451_("Step") + 1;
        visit.m_128405_("Step", step);
        if (step >= stages) {
            BeastBond.complete(host, visit);
            return;
        }
        visit.m_128359_("Objective", nextInstruction);
        host.m_284548_().m_5594_(null, host.m_20183_(), SoundEvents.f_144243_, SoundSource.PLAYERS, 0.8F, 1);
        say(host, nextInstruction);
    }
}
