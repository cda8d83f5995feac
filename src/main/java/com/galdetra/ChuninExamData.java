/*
 * Chunin exam attempts saved with the world, indexed three ways: by owner, by attempt id, and by
 * the OriginZ lane that each active attempt reserves. get goes through the server for any level
 * passed in, so every caller shares one instance. attach and detach keep the three maps in step
 * and mark the data dirty. On save only the owner map is written, and load rebuilds the other maps
 * through restore and attach.
 */
package com.galdetra;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.saveddata.SavedData;

final class ChuninExamData extends SavedData {
    static final int LANE_SPACING = 1024;

    private final Map<UUID, ChuninExams> candidates = new HashMap<>();
    private final Map<UUID, ChuninExams> attempts = new HashMap<>();
    private final Map<Integer, UUID> occupied = new HashMap<>();
    /**
     * Shared placeholder returned by registered, byId and forEntity on a miss. It is never
     * attached.
     */
    private final ChuninExams inactive = new ChuninExams(this, new CompoundTag());
    final CompoundTag cooldowns = new CompoundTag();
    final CompoundTag writtenResults = new CompoundTag();
    boolean stopping;

    static ChuninExamData get(ServerLevel level) {
        return level.m_7654_().m_129783_().m_8895_().m_164861_(
                ChuninExamData::load, ChuninExamData::new, "galdetra_chunin_exams");
    }

    static ChuninExamData load(CompoundTag tag) {
        ChuninExamData data = new ChuninExamData();
        data.cooldowns.m_128391_(tag.m_128469_("Cooldowns"));
        data.writtenResults.m_128391_(tag.m_128469_("WrittenResults"));
        CompoundTag sessions = tag.m_128469_("Attempts");
        for (String id : sessions.m_128431_()) {
            data.restore(sessions.m_128469_(id));
        }
        // The single "Session" tag is read only when no "Attempts" key exists.
        if (!tag.m_128441_("Attempts")) data.restore(tag.m_128469_("Session"));
        return data;
    }

    private void restore(CompoundTag session) {
        // Only sessions with owner and id UUIDs that are past stage 0, or waiting on a return, are
        // rebuilt. All others are dropped during load.
        if (session.m_128403_("Owner") && session.m_128403_("Id")
                && (session.m_128451_("Stage") > 0 || session.m_128471_("ReturnPending"))) {
            attach(new ChuninExams(this, session.m_6426_()));
        }
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        CompoundTag sessions = new CompoundTag();
        // Keyed by owner. An attempt whose owner entry was overwritten by a later attach is not
        // written.
        candidates.forEach((id, exam) -> sessions.m_128365_(id.toString(), exam.session.m_6426_()));
        tag.m_128365_("Attempts", sessions);
        tag.m_128365_("Cooldowns", cooldowns.m_6426_());
        tag.m_128365_("WrittenResults", writtenResults.m_6426_());
        return tag;
    }

    /**
     * Lowest multiple of 1024 not held by an active exam. For example, with 0 and 1024 taken it
     * returns 2048.
     */
    int freeOrigin() {
        int z = 0;
        while (occupied.containsKey(z)) z += LANE_SPACING;
        return z;
    }

    void attach(ChuninExams exam) {
        candidates.put(exam.session.m_128342_("Owner"), exam);
        attempts.put(exam.session.m_128342_("Id"), exam);
        if (exam.active()) occupied.put(exam.session.m_128451_("OriginZ"), exam.session.m_128342_("Id"));
        m_77762_();
    }

    void detach(ChuninExams exam) {
        // The two-argument remove deletes an entry only if it still maps to this exam, so
        // detaching an old attempt leaves a newer one under the same key untouched.
        candidates.remove(exam.session.m_128342_("Owner"), exam);
        attempts.remove(exam.session.m_128342_("Id"), exam);
        releaseVenue(exam);
        m_77762_();
    }

    void releaseVenue(ChuninExams exam) {
        occupied.remove(exam.session.m_128451_("OriginZ"), exam.session.m_128342_("Id"));
    }

    /**
     * An active attempt expires once now is strictly greater than its Deadline.
     */
    List<ChuninExams> expired(long now) {
        return attempts.values().stream()
                .filter(exam -> exam.active() && now > exam.session.m_128454_("Deadline")).toList();
    }

    ChuninExams forCandidate(ServerPlayer player) {
        ChuninExams exam = candidates.get(player.m_20148_());
        // Unlike registered, a miss gives a fresh exam that is not stored. It only joins the maps
        // when passed to attach.
        return exam == null ? new ChuninExams(this, new CompoundTag()) : exam;
    }

    ChuninExams registered(ServerPlayer player) {
        return candidates.getOrDefault(player.m_20148_(), inactive);
    }

    ChuninExams byId(UUID id) {
        return attempts.getOrDefault(id, inactive);
    }

    ChuninExams forEntity(Entity entity) {
        if (entity instanceof ServerPlayer player) return registered(player);
        CompoundTag tag = entity.getPersistentData();
        // A non-player entity is linked through the UUID under "galdetra:exam" in its persistent
        // data.
        return tag.m_128403_("galdetra:exam") ? byId(tag.m_128342_("galdetra:exam")) : inactive;
    }

    List<ChuninExams> group(UUID group) {
        return candidates.values().stream()
                .filter(exam -> exam.session.m_128403_("ForestGroup") && group.equals(exam.session.m_128342_("ForestGroup")))
                .toList();
    }

    List<ChuninExams> volunteers(String team) {
        // Stage-1 candidates of the given team, in ascending OriginZ order.
        return candidates.values().stream()
                .filter(exam -> exam.session.m_128451_("Stage") == 1
                        && team.equals(exam.session.m_128461_("VolunteerTeam")))
                .sorted(Comparator.comparingInt(exam -> exam.session.m_128451_("OriginZ"))).toList();
    }
}
