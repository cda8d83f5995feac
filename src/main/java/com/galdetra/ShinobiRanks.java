/*
 * Tracks a player's shinobi standing and shares it with nearby clients. Two permanent flags (Genin
 * and Jonin) live in the player's "PlayerPersisted" compound, and Chunin comes from ChuninExams. A
 * strength score is totalled from the player's bought Palladium abilities and learned senjutsu
 * lessons, and it maps to a danger tier. enroll and acknowledge are the only places that set the
 * flags, after checks on the NPC and on strength, and clone copies them onto the respawned player.
 * Every server tick the rank and tier are recomputed and sent only when they differ from the
 * cached last value; register must run before any send.
 */
package com.galdetra;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.condition.BuyableCondition;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.PowerManager;

/** Permanent qualifications and derived danger rankings from earned strength. */
@Mod.EventBusSubscriber(modid = "galdetra")
public final class ShinobiRanks {
    private static final String GENIN = "galdetra:genin_enrolled";
    private static final String JONIN = "galdetra:jonin_acknowledged";

    /**
     * Titles and RGB colours shown for each earned rank; NONE has an empty title.
     */
    public enum Rank {
        NONE("", 0xFFFFFF), ACADEMY_STUDENT("Academy Student", 0xAAAAAA),
        GENIN("Genin", 0x55FF55), CHUNIN("Chunin", 0x55FFFF), JONIN("Jonin", 0x5555FF);
        public final String title; public final int color;
        Rank(String title, int color) { this.title = title; this.color = color; }
    }

    /**
     * Constants are declared in ascending threshold order, which forStrength relies on to end on
     * the highest tier reached.
     */
    public enum DangerRank {
        NONE(0, "Unrated", 0xAAAAAA), D(200, "D", 0x55FF55), C(650, "C", 0x55FFFF),
        B(1300, "B", 0x5555FF), A(2100, "A", 0xFFAA00), S(3000, "S", 0xFF55FF);
        public final int strength; public final String title; public final int color;
        DangerRank(int strength, String title, int color) { this.strength = strength; this.title = title; this.color = color; }
    }

    /**
     * Walks every tier and keeps the last one whose threshold is met. For example, 700 passes
     * NONE, D (200) and C (650) but not B (1300), so the result is C. Any negative score stays
     * NONE.
     */
    public static DangerRank forStrength(int strength) {
        DangerRank rank = DangerRank.NONE;
        for (DangerRank candidate : DangerRank.values()) if (strength >= candidate.strength) rank = candidate;
        return rank;
    }

    /**
     * Adds up permanent points. Having the chakra power is worth 10. Each bought body enhancement
     * is worth 25 if its id starts with "jutsu_strength" and 50 otherwise. Each bought chakra
     * ability that is not a "_release" and is unlocked by a BuyableCondition is worth 10. Each
     * learned senjutsu lesson is worth 10. For example, chakra plus one jutsu_strength upgrade,
     * one other upgrade and two jutsu gives 10+25+50+20 = 105.
     */
    public static int strength(Player player) {
        var handlerOptional = PowerManager.getPowerHandler(player);
        if (handlerOptional.isEmpty()) return 0;
        // Collapses a handler with no holder map to null, which the next check turns into a score
        // of 0.
        var handlerHolders = handlerOptional.map(handler -> handler.getPowerHolders()).orElse(null);

        var holders = handlerHolders;
        if (holders == null) return 0;
        int score = 0;
        IPowerHolder chakra = holders.get(ChakraEvents.CHAKRA_POWER);
        if (chakra != null) score += 10;
        IPowerHolder body = holders.get(ChakraBodyEnhancementEvents.POWER);
        if (body != null) for (var entry : body.getAbilities().entrySet())
            if (Boolean.TRUE.equals(entry.getValue().getProperty(BuyableCondition.BOUGHT)))
                score += entry.getKey().startsWith("jutsu_strength") ? 25 : 50;
        if (chakra != null) for (var entry : chakra.getAbilities().entrySet()) {
            String id = entry.getKey();
            // Only purchasable jutsu count, so abilities granted without a BuyableCondition add
            // nothing even if flagged as bought.
            if (!id.endsWith("_release") && Boolean.TRUE.equals(entry.getValue().getProperty(BuyableCondition.BOUGHT))
                    && entry.getValue().getConfiguration().getUnlockingConditions().stream().anyMatch(c -> c instanceof BuyableCondition))
                score += 10;
        }
        for (String id : SenjutsuProgression.LESSONS) if (SenjutsuProgression.learned(player, id)) score += 10;
        return score;
    }

    /** Academy status is derived from training strength when no rank has been earned. */
    public static Rank forPlayer(Player player) {
        Rank earned = earnedRank(player);
        // Owning the chakra power alone gives 10, which is already enough for Academy Student.
        return earned == Rank.NONE && strength(player) >= 10 ? Rank.ACADEMY_STUDENT : earned;
    }

    /**
     * Checked from highest to lowest, so a Jonin flag wins even if the exam promotion or the Genin
     * flag is also present.
     */
    static Rank earnedRank(Player player) {
        if (player.getPersistentData().m_128469_("PlayerPersisted").m_128471_(JONIN)) return Rank.JONIN;
        if (ChuninExams.promoted(player)) return Rank.CHUNIN;
        if (player.getPersistentData().m_128469_("PlayerPersisted").m_128471_(GENIN)) return Rank.GENIN;
        return Rank.NONE;
    }

    /**
     * Uses instanceof, so subclasses of these NPC types also count as senseis.
     */
    static boolean isSensei(Entity npc) { return npc instanceof KakashiEntity || npc instanceof MightGuyEntity || npc instanceof JiraiyaEntity || npc instanceof MinatoEntity; }
    static boolean enroll(ServerPlayer player, Entity sensei) {
        // Fails without any message when the NPC is not a sensei or training with it is not
        // allowed.
        if (!isSensei(sensei) || !NpcTraining.canTrain(player, sensei)) return false;
        if (earnedRank(player) != Rank.NONE) { player.m_213846_(Component.m_237113_("You have already earned your Genin qualification.")); return false; }
        // Requires at least tier D, meaning 200 strength.
        if (forStrength(strength(player)) == DangerRank.NONE) {
            player.m_213846_(Component.m_237113_("Train until Danger Rank D (200 permanent strength points), then speak to your sensei again.")); return false;
        }
        CompoundTag persisted = player.getPersistentData().m_128469_("PlayerPersisted");
        persisted.m_128379_(GENIN, true);
        // Writes the compound back so the flag is stored even if the read returned a compound not
        // yet attached to the player's data.
        player.getPersistentData().m_128365_("PlayerPersisted", persisted);
        player.m_213846_(Component.m_237113_("Your sensei recognizes you as a Genin. At 350 strength points you may enter the Chunin Exams with /chunin enter."));
        return true;
    }

    /**
     * Compares exact classes, so unlike isSensei a subclass does not count. A null entity gives
     * false.
     */
    static boolean isKage(Entity npc) { return npc != null && Set.of(HashiramaEntity.class, TobiramaEntity.class, HiruzenEntity.class, MinatoEntity.class, TsunadeEntity.class, GaaraEntity.class, MeiTerumiEntity.class).contains(npc.getClass()); }
    static boolean acknowledge(ServerPlayer player, Entity kage) {
        if (!isKage(kage) || !NpcTraining.canTrain(player, kage)) return false;
        if (forPlayer(player) == Rank.JONIN) { player.m_213846_(Component.m_237113_("You have already been acknowledged as a Jonin.")); return false; }
        // Needs exam promotion (forPlayer returns CHUNIN only from ChuninExams) plus at least 1300
        // strength, the B threshold.
        if (forPlayer(player) != Rank.CHUNIN || strength(player) < DangerRank.B.strength) {
            player.m_213846_(Component.m_237113_("Earn Chunin through the exams and reach Danger Rank B (1300 permanent strength points), then request acknowledgment again.")); return false;
        }
        CompoundTag persisted = player.getPersistentData().m_128469_("PlayerPersisted");
        persisted.m_128379_(JONIN, true);
        player.getPersistentData().m_128365_("PlayerPersisted", persisted);
        player.m_213846_(Component.m_237113_("You are acknowledged as a Jonin by ").m_7220_(kage.m_5446_()).m_130946_("."));
        return true;
    }
    /**
     * Sets on the new player only the Genin and Jonin flags that were true before, and never
     * clears one. Chunin status is left to ChuninExams.
     */
    @SubscribeEvent public static void clone(PlayerEvent.Clone event) {
        CompoundTag original = event.getOriginal().getPersistentData().m_128469_("PlayerPersisted");
        CompoundTag persisted = event.getEntity().getPersistentData().m_128469_("PlayerPersisted");
        for (String qualification : List.of(GENIN, JONIN)) if (original.m_128471_(qualification)) persisted.m_128379_(qualification, true);
        event.getEntity().getPersistentData().m_128365_("PlayerPersisted", persisted);
    }

    // --- Public shinobi title synchronization ---
    private record Update(UUID player, Rank rank, DangerRank danger) {}
    /**
     * The last update sent for each player. Weak keys let entries go once a player object is
     * discarded.
     */
    private static final Map<ServerPlayer, Update> LAST = new WeakHashMap<>();
    /**
     * Client and server must both report protocol "3" or the channel is refused.
     */
    private static final net.minecraftforge.network.simple.SimpleChannel CHANNEL =
            net.minecraftforge.network.NetworkRegistry.ChannelBuilder
                    .named(new net.minecraft.resources.ResourceLocation("galdetra", "shinobi_ranks"))
                    .networkProtocolVersion(() -> "3").clientAcceptedVersions("3"::equals)
                    .serverAcceptedVersions("3"::equals).simpleChannel();
    /**
     * Message id 0, server to client only. The UUID and both enums are written and read in the
     * same order, so both sides need identical enum constant lists in the same order.
     */
    public static void register() {
        CHANNEL.messageBuilder(Update.class, 0, net.minecraftforge.network.NetworkDirection.PLAY_TO_CLIENT)
                .encoder((m, b) -> { b.m_130077_(m.player); b.m_130068_(m.rank); b.m_130068_(m.danger); })
                .decoder(b -> new Update(b.m_130259_(), b.m_130066_(Rank.class), b.m_130066_(DangerRank.class)))
                .consumerMainThread((m, c) -> { com.galdetra.client.ShinobiRankTitles.update(m.player, m.rank, m.danger); c.get().setPacketHandled(true); }).add(); }
    /**
     * Does the same thing as forPlayer, but computes strength once and reuses it for both the rank
     * and the tier.
     */
    private static Update update(ServerPlayer player) {
        int score = strength(player);
        Rank rank = earnedRank(player);
        if (rank == Rank.NONE && score >= 10) rank = Rank.ACADEMY_STUDENT;
        return new Update(player.m_20148_(), rank, forStrength(score));
    }
    @SubscribeEvent public static void tick(net.minecraftforge.event.TickEvent.PlayerTickEvent e) {
        // Runs once per tick, at END, and only for server-side players.
        if (e.phase != net.minecraftforge.event.TickEvent.Phase.END || !(e.player instanceof ServerPlayer player)) return;
        Update update = update(player);
        // put returns the previous entry, which is null the first time, so a packet goes out on
        // first sight and then only when rank or tier changes.
        if (!update.equals(LAST.put(player, update)))
            CHANNEL.send(net.minecraftforge.network.PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player), update);
    }
    /**
     * A client that starts tracking another player would miss the earlier change-only packets, so
     * the target's current state is sent straight to that viewer.
     */
    @SubscribeEvent public static void tracking(PlayerEvent.StartTracking e) {
        if (e.getEntity() instanceof ServerPlayer viewer && e.getTarget() instanceof ServerPlayer target)
            CHANNEL.send(net.minecraftforge.network.PacketDistributor.PLAYER.with(() -> viewer), update(target));
    }
    /**
     * Removing the cache entry here and on logout or dimension change forces the next tick to
     * resend.
     */
    @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent e) { if (e.getEntity() instanceof ServerPlayer p) LAST.remove(p); }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e) { if (e.getEntity() instanceof ServerPlayer p) LAST.remove(p); }
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e) { if (e.getEntity() instanceof ServerPlayer p) LAST.remove(p); }
    @SubscribeEvent public static void stopped(net.minecraftforge.event.server.ServerStoppedEvent e) { LAST.clear(); }
}
