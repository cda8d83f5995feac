/*
 * Keeps bijuu and husk-boss chakra as keyed accounts in one tag. seal: keys belong to fragment
 * items, statue: keys to a statue per beast, wild: keys to living beast hosts, and boss: and husk:
 * keys to boss sources and husks. Item methods first resolve a fragment through the ID it carries,
 * turning a stack without one into a new account, then move units with transferable so no account
 * drops below 0 or rises above FULL. Each change is built on a working map named next and finished
 * by commit.
 */
package com.galdetra;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Persistent ledger of conserved Bijuu chakra. Every change builds a
 * validated copy of the account map, writes it atomically to disk and
 * only then replaces the current accounts.
 */
public final class BijuuChakraLedger extends SavedData {

    /**
     * Units in one whole beast; validate caps each account at FULL and the sum over all non-boss
     * accounts of one beast at FULL.
     */
    public static final int FULL = 10000;
    static final String UNITS = "galdetra:bijuu_chakra";
    static final String ID = "galdetra:bijuu_fragment";
    static final String CONFLICT = "galdetra:bijuu_conflict";
    private static final String IRON_ARMOUR = "galdetra:iron_armour_seal";
    private static final String NAME = "galdetra_bijuu_chakra";

    private final Path file;
    /**
     * Assigned only in the constructor and in commit; each entry holds Beast and Units, and seal
     * entries may add RecoveryOwner, RecoveryItem and the iron-armour flag.
     */
    private CompoundTag accounts;

    private BijuuChakraLedger(Path file, CompoundTag accounts) {
        this.file = file;
        validate(accounts);
        this.accounts = accounts;
    }

    /**
     * Throws when m_18695_ is false. A saved tag whose Version is not 1 or that lacks an Accounts
     * compound throws; if nothing loads but data/<NAME>.dat exists, it throws instead of starting
     * an empty ledger.
     */
    static BijuuChakraLedger get(ServerLevel world) {
        if (!world.m_7654_().m_18695_()) {
            throw new IllegalStateException("Bijuu chakra is server-thread only");
        }
        Path file = world.m_7654_().m_129843_(LevelResource.f_78182_).resolve("data").resolve(NAME + ".dat");
        return world.m_7654_().m_129783_().m_8895_().m_164861_(tag -> {
            if (tag.m_128451_("Version") != 1 || !tag.m_128425_("Accounts", 10)) {
                throw new IllegalStateException("Unknown Bijuu ledger version");
            }
            return new BijuuChakraLedger(file, tag.m_128469_("Accounts"));
        }, () -> {
            if (Files.exists(file)) {
                throw new IllegalStateException("Cannot read Bijuu ledger; transfers disabled: " + file);
            }
            return new BijuuChakraLedger(file, new CompoundTag());
        }, NAME);
    }

    static int clamp(int units) { return Math.max(0, Math.min(FULL, units)); }

    /**
     * Example: requested 4000, source 3000, destination 8000 gives min(4000, min(3000, 2000)) =
     * 2000; a negative request moves 0.
     */
    static int transferable(int requested, int source, int destination) {
        return Math.min(Math.max(0, requested), Math.min(clamp(source), FULL - clamp(destination)));
    }

    /**
     * Units are hundredths of a percent: 2500 prints 25%, 1234 prints 12.34%, FULL prints 100%.
     */
    static String percent(int units) {
        return BigDecimal.valueOf(clamp(units), 2).stripTrailingZeros().toPlainString() + "%";
    }

    /**
     * A stack for which m_41619_ holds, or one flagged CONFLICT, reads 0; a tag without UNITS
     * counts as FULL.
     */
    static int snapshot(ItemStack fragment) {
        var tag = fragment.m_41783_();
        if (fragment.m_41619_() || tag != null && tag.m_128471_(CONFLICT)) return 0;
        return tag != null && tag.m_128441_(UNITS) ? clamp(tag.m_128451_(UNITS)) : FULL;
    }

    private static String key(ItemStack fragment) {
        // A null key marks a stack without ID, which amount treats as a legacy stack to migrate.
        return fragment.m_41782_() && fragment.m_41783_().m_128403_(ID) ? "seal:" + fragment.m_41783_().m_128342_(ID) : null;
    }
    private int balance(String key, GedoBijuu beast) { return balance(key, beast.key); }
    private int balance(String key, String beast) { var entry = accounts.m_128469_(key); return entry.m_128461_("Beast").equals(beast) ? entry.m_128451_("Units") : 0; }
    private static void put(CompoundTag accounts, String key, GedoBijuu beast, int units) { put(accounts, key, beast.key, units); }
    /**
     * Starts from the existing entry, so fields other than Beast and Units stay in place.
     */
    private static void put(CompoundTag accounts, String key, String beast, int units) { var entry = accounts.m_128469_(key).m_6426_(); entry.m_128359_("Beast", beast); entry.m_128405_("Units", units); accounts.m_128365_(key, entry); }
    int total(GedoBijuu beast) { int total = 0; for (String key : accounts.m_128431_()) total += balance(key, beast); return total; }

    /**
     * Records the owner and item form that recover later checks; calling amount first gives a
     * legacy stack an account, and nothing is committed when the stack holds no units or already
     * names this owner.
     */
    void remember(ItemStack fragment, UUID owner) {
        if (amount(fragment) <= 0) return;
        String key = key(fragment); var entry = accounts.m_128469_(key);
        if (entry.m_128403_("RecoveryOwner") && entry.m_128342_("RecoveryOwner").equals(owner)) return;
        var next = accounts.m_6426_(); next.m_128469_(key).m_128362_("RecoveryOwner", owner);
        next.m_128469_(key).m_128365_("RecoveryItem", fragment.m_41739_(new CompoundTag())); commit(next);
    }

    /**
     * Zeroes every seal: account for this beast that has units and either names the owner or, with
     * no owner, is allowed by allowLegacy, and pools the sum into one new fragment. Example: owned
     * accounts of 3000 and 1500 yield one 4500 fragment and both drop to 0. The result is
     * ItemStack.f_41583_ when nothing is found.
     */
    ItemStack recover(GedoBijuu beast, UUID owner, boolean allowLegacy) {
        var next = accounts.m_6426_(); int recovered = 0; boolean ironArmour = false; CompoundTag representative = null;
        for (String key : accounts.m_128431_()) {
            var entry = accounts.m_128469_(key);
            if (!key.startsWith("seal:") || !entry.m_128461_("Beast").equals(beast.key)) continue;
            boolean allowed = entry.m_128403_("RecoveryOwner") ? entry.m_128342_("RecoveryOwner").equals(owner) : allowLegacy;
            if (!allowed || entry.m_128451_("Units") <= 0) continue;
            recovered += entry.m_128451_("Units"); ironArmour |= entry.m_128471_(IRON_ARMOUR);
            if (representative == null && entry.m_128441_("RecoveryItem")) representative = entry.m_128469_("RecoveryItem"); put(next, key, beast, 0);
        }
        if (recovered == 0) return ItemStack.f_41583_;
        // beast.seal() is used when no RecoveryItem was stored or the stored item does not match
        // the beast.
        ItemStack fragment = representative == null ? beast.seal() : ItemStack.m_41712_(representative); if (!beast.matches(fragment)) fragment = beast.seal();
        fragment.m_41764_(1);
        // The new ID gives the recovered item its own account; an old item keeps its old key,
        // whose balance is now 0. The iron-armour flag is set if any pooled account had it.
        UUID id = UUID.randomUUID(); fragment.m_41784_().m_128362_(ID, id); fragment.m_41784_().m_128405_(UNITS, recovered); fragment.m_41784_().m_128473_(CONFLICT); IronArmourSealing.setIronArmour(fragment, ironArmour);
        String destination = "seal:" + id; put(next, destination, beast, recovered); next.m_128469_(destination).m_128379_(IRON_ARMOUR, ironArmour); next.m_128469_(destination).m_128362_("RecoveryOwner", owner); next.m_128469_(destination).m_128365_("RecoveryItem", fragment.m_41739_(new CompoundTag())); commit(next); return fragment;
    }

    /** Preserves held legacy stacks without minting or duplicating chakra. */
    int amount(ItemStack fragment) {
        GedoBijuu beast = GedoBijuu.fromStack(fragment); if (beast == null || fragment.m_41613_() != 1) return 0;
        String key = key(fragment);
        // Migration accepts the snapshot only if it fits under FULL with the beast's current
        // total, otherwise the stack is flagged CONFLICT for good. Example: with 7000 recorded, a
        // 3000 stack is accepted and a full one is refused.
        if (key == null) {
            if (fragment.m_41782_() && fragment.m_41783_().m_128471_(CONFLICT)) return 0;
            int requested = snapshot(fragment);
            if (requested == 0 || requested > FULL - total(beast)) { fragment.m_41784_().m_128379_(CONFLICT, true); return 0; }
            // ID is written to the stack only after commit returns, so a failed commit leaves the
            // stack unmigrated.
            UUID id = UUID.randomUUID(); key = "seal:" + id; var next = accounts.m_6426_(); put(next, key, beast, requested); next.m_128469_(key).m_128379_(IRON_ARMOUR, IronArmourSealing.isIronArmour(fragment)); commit(next); fragment.m_41784_().m_128362_(ID, id);
        }
        // A missing account, or one naming another beast, flags CONFLICT rather than trusting the
        // stack's own UNITS.
        if (!accounts.m_128441_(key) || !accounts.m_128469_(key).m_128461_("Beast").equals(beast.key)) { fragment.m_41784_().m_128379_(CONFLICT, true); return 0; }
        int units = balance(key, beast); fragment.m_41784_().m_128405_(UNITS, units); IronArmourSealing.setIronArmour(fragment, accounts.m_128469_(key).m_128471_(IRON_ARMOUR)); return units;
    }

    /**
     * On first use the statue:<identity>:<beast> account is built from the stored snapshot; if
     * that would push the beast's total over FULL it opens at 0, and the refused units are kept
     * under BijuuMigrationConflicts.
     */
    int statue(GedoMazoEntity offering, GedoBijuu beast, int snapshot) {
        String key = "statue:" + offering.getChakraIdentity() + ":" + beast.key;
        if (!accounts.m_128441_(key)) { int migrated = clamp(snapshot); if (migrated > FULL - total(beast)) { var conflicts = offering.getPersistentData().m_128469_("BijuuMigrationConflicts"); conflicts.m_128405_(beast.key, migrated); offering.getPersistentData().m_128365_("BijuuMigrationConflicts", conflicts); migrated = 0; } var next = accounts.m_6426_(); put(next, key, beast, migrated); commit(next); }
        return balance(key, beast);
    }

    /**
     * Rejects husks, unregistered statues and mismatched fragments; both balances change in one
     * commit, and the fragment's UNITS and the statue's value are updated only after it succeeds.
     */
    int transfer(ItemStack fragment, GedoMazoEntity offering, GedoBijuu beast, int requested) {
        if (offering instanceof WitherStormHuskEntity || !offering.isRegisteredStatue() || !beast.matches(fragment)) return 0;
        int statue = offering.chakra(beast); int source = amount(fragment); int moved = transferable(requested, source, statue); if (moved == 0) return 0;
        var next = accounts.m_6426_(); put(next, key(fragment), beast, source - moved); put(next, "statue:" + offering.getChakraIdentity() + ":" + beast.key, beast, statue + moved); commit(next); fragment.m_41784_().m_128405_(UNITS, source - moved); offering.updateChakra(beast, statue + moved); return moved;
    }

    /**
     * An untracked host reports FULL only while the beast's total is 0, so a second untracked host
     * cannot add another whole beast.
     */
    int wildAmount(LivingEntity host, GedoBijuu beast) { if (GedoBijuu.fromEntity(host) != beast) return 0; String key = "wild:" + host.m_20148_(); return accounts.m_128441_(key) ? balance(key, beast) : total(beast) == 0 ? FULL : 0; }

    /**
     * The first transfer creates the wild: account at source minus moved, e.g. 10000 − 2500 =
     * 7500.
     */
    int transferWild(LivingEntity host, GedoMazoEntity offering, GedoBijuu beast, int requested) {
        if (offering instanceof WitherStormHuskEntity || !host.m_6084_() || !offering.isRegisteredStatue() || host.m_9236_() != offering.m_9236_()) return 0;
        int statue = offering.chakra(beast); int source = wildAmount(host, beast); int moved = transferable(requested, source, statue); if (moved == 0) return 0;
        var next = accounts.m_6426_(); put(next, "wild:" + host.m_20148_(), beast, source - moved); put(next, "statue:" + offering.getChakraIdentity() + ":" + beast.key, beast, statue + moved); commit(next); offering.updateChakra(beast, statue + moved); return moved;
    }

    private static String bossSource(UUID id) { return "boss:" + id; }
    private static String huskKey(WitherStormHuskEntity husk, HuskBoss boss) { return "husk:" + husk.getChakraIdentity() + ":" + boss.key; }
    int bossChakra(WitherStormHuskEntity husk, HuskBoss boss) { return balance(huskKey(husk, boss), boss.key); }
    /**
     * An untracked boss host always reports FULL, since validate leaves boss and husk accounts out
     * of the per-beast total.
     */
    int wildAmount(LivingEntity host, HuskBoss boss) { if (HuskBoss.fromEntity(host) != boss) return 0; String key = bossSource(host.m_20148_()); return accounts.m_128441_(key) ? balance(key, boss.key) : FULL; }

    /**
     * A stack without ID is given a fresh boss: account holding its snapshot; an account naming
     * another boss flags CONFLICT and reads 0.
     */
    int bossAmount(ItemStack fragment, HuskBoss boss) {
        if (fragment.m_41613_() != 1 || HuskBoss.fromStack(fragment) != boss) return 0;
        var tag = fragment.m_41784_();
        if (!tag.m_128403_(ID)) { int migrated = snapshot(fragment); if (migrated == 0) return 0; UUID id = UUID.randomUUID(); var next = accounts.m_6426_(); put(next, bossSource(id), boss.key, migrated); commit(next); tag.m_128362_(ID, id); }
        String key = bossSource(tag.m_128342_(ID));
        if (!accounts.m_128469_(key).m_128461_("Beast").equals(boss.key)) { tag.m_128379_(CONFLICT, true); return 0; }
        int units = balance(key, boss.key); tag.m_128405_(UNITS, units); return units;
    }

    /**
     * The fragment reuses the host's UUID, so it draws on the same boss: balance the living host
     * had, opened at FULL on first seal.
     */
    void sealBoss(LivingEntity host, HuskBoss boss, ItemStack fragment) {
        String key = bossSource(host.m_20148_()); if (!accounts.m_128441_(key)) { var next = accounts.m_6426_(); put(next, key, boss.key, FULL); commit(next); }
        fragment.m_41784_().m_128362_(ID, host.m_20148_()); fragment.m_41784_().m_128405_(UNITS, balance(key, boss.key));
    }

    int transfer(ItemStack fragment, WitherStormHuskEntity husk, HuskBoss boss, int requested) {
        if (!husk.isRegisteredStatue() || husk.isRevived() || TenTailsRevivalRitual.busy(husk)) return 0;
        // ID is present here because bossAmount returned more than 0, which it does only for a
        // stack that carries one.
        int source = bossAmount(fragment, boss); if (source <= 0) return 0; int moved = transferBoss(bossSource(fragment.m_41783_().m_128342_(ID)), source, husk, boss, requested); fragment.m_41784_().m_128405_(UNITS, source - moved); return moved;
    }

    int transferWild(LivingEntity host, WitherStormHuskEntity husk, HuskBoss boss, int requested) {
        if (!host.m_6084_() || !husk.isRegisteredStatue() || husk.isRevived() || TenTailsRevivalRitual.busy(husk) || host.m_9236_() != husk.m_9236_()) return 0;
        return transferBoss(bossSource(host.m_20148_()), wildAmount(host, boss), husk, boss, requested);
    }

    /**
     * Shared by both boss transfers; a 0 result leaves the ledger unchanged.
     */
    private int transferBoss(String source, int sourceUnits, WitherStormHuskEntity husk, HuskBoss boss, int requested) {
        int stored = bossChakra(husk, boss); int moved = transferable(requested, sourceUnits, stored); if (moved == 0) return 0;
        var next = accounts.m_6426_(); put(next, source, boss.key, sourceUnits - moved); put(next, huskKey(husk, boss), boss.key, stored + moved); commit(next); return moved;
    }

    /**
     * Works only when 0 < requested < available, so the source is never emptied. Example: 6000
     * split by 2000 leaves 4000 on the source and 2000 on a new item with its own seal: account,
     * carrying over the iron-armour flag and RecoveryOwner.
     */
    ItemStack split(ItemStack source, int requested) {
        GedoBijuu beast = GedoBijuu.fromStack(source); if (beast == null) return ItemStack.f_41583_; int available = amount(source);
        if (requested <= 0 || requested >= available) return ItemStack.f_41583_;
        ItemStack split = source.m_41777_(); UUID id = UUID.randomUUID(); var next = accounts.m_6426_();
        put(next, key(source), beast, available - requested); put(next, "seal:" + id, beast, requested); var old = accounts.m_128469_(key(source)); next.m_128469_("seal:" + id).m_128379_(IRON_ARMOUR, old.m_128471_(IRON_ARMOUR)); if (old.m_128403_("RecoveryOwner")) next.m_128469_("seal:" + id).m_128362_("RecoveryOwner", old.m_128342_("RecoveryOwner"));
        next.m_128469_("seal:" + id).m_128365_("RecoveryItem", split.m_41739_(new CompoundTag())); commit(next);
        source.m_41784_().m_128405_(UNITS, available - requested); split.m_41784_().m_128362_(ID, id); split.m_41784_().m_128405_(UNITS, requested); return split;
    }
    /**
     * Throws if any account's Units is not tag type 3, lies outside 0 to FULL, or names an unknown
     * beast or boss; beast units are summed per beast as a long, so accounts of 6000 and 5000 for
     * one beast fail.
     */
    private static void validate(CompoundTag accounts) { var totals = new HashMap<String, Long>(); for (String key : accounts.m_128431_()) { var account = accounts.m_128469_(key); int units = account.m_128451_("Units"); String beast = account.m_128461_("Beast"); if (key.startsWith("boss:") || key.startsWith("husk:")) { boolean known = Arrays.stream(HuskBoss.values()).anyMatch(boss -> boss.key.equals(beast)); if (!account.m_128425_("Units", 3) || !known || units < 0 || units > FULL) throw new IllegalStateException("Invalid boss chakra account: " + key); continue; } boolean known = Arrays.stream(GedoBijuu.values()).anyMatch(b -> b.key.equals(beast)); if (!account.m_128425_("Units", 3) || !known || units < 0 || units > FULL || totals.merge(beast, (long) units, Long::sum) > FULL) throw new IllegalStateException("Invalid conserved Bijuu ledger: " + key); } }
    /**
     * Validating before writing keeps an invalid map off disk, and writing before assigning keeps
     * the old accounts in force if the write throws.
     */
    private void commit(CompoundTag next) { validate(next); write(next); accounts = next; m_77760_(false); }
    private void write(CompoundTag main) { CompoundTag tag = new CompoundTag(); tag.m_128405_("Version", 1); tag.m_128365_("Accounts", main); writeAtomic(file, tag); }
    static void writeAtomic(Path file, CompoundTag main) {
        // Writes a .tmp sibling, syncs it, then atomically moves it over the target, so the file
        // holds either the old or the new ledger; an IOException becomes IllegalStateException and
        // aborts the commit.
        CompoundTag tag = new CompoundTag(); tag.m_128365_("data", main); NbtUtils.m_264171_(tag); Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        try { Files.createDirectories(file.getParent()); NbtIo.m_128944_(tag, tmp.toFile()); try (var out = new FileOutputStream(tmp.toFile(), true)) { out.getFD().sync(); } Files.move(tmp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING); } catch (IOException e) { throw new IllegalStateException("Bijuu transaction could not be committed", e); }
    }
    @Override public CompoundTag m_7176_(CompoundTag tag) { tag.m_128405_("Version", 1); tag.m_128365_("Accounts", accounts.m_6426_()); return tag; }
    /**
     * Ignores the given file and saves through the same atomic path whenever m_77764_ holds.
     */
    @Override public void m_77757_(File ignored) { if (m_77764_()) { write(accounts); m_77760_(false); } }
}
