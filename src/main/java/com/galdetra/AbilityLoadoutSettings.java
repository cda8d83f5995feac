package com.galdetra;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.player.Player;

/**
 * Per-power ability loadouts of 2 banks × 5 slots, kept as flat 10-entry arrays where index = bank
 * × 5 + slot. Bank 1, slot 2 is index 7.
 */
public final class AbilityLoadoutSettings {
	public static final int SLOT_COUNT = 5;
	public static final int BANK_COUNT = 2;
	public static final String CHAKRA = "galdetra:chakra";
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	/**
	 * Insertion order is kept, so powers serialize in a stable order and the chakra profile stays
	 * first.
	 */
	private final Map<String, Profile> powers = new LinkedHashMap<>();
	private static final int SAVE_VERSION = 1;

	/** Maximum accepted size for a complete loadout document. */
	public static final int MAX_JSON_LENGTH = 256 * 1024;
	private static final String WORLD_DATA = "galdetra:ability_loadouts";
	/**
	 * Only Boolean.TRUE means defaults are still owed; null and false both count as settled.
	 */
	private record Profile(String[] slots, Boolean needsDefaults) { Profile(String[] slots) { this(slots, null); } }
	/** Stored format: {@code powers} maps each power id to its profile; {@code slots} is the legacy chakra-only layout. */
	private record Saved(String[] slots, Map<String, Profile> powers, int version) {}

	/** Profiles live in the player's persistent NBT, stored as a list of string chunks. */
	public static String worldJson(Player player) {
		CompoundTag persisted = player.getPersistentData().m_128469_("PlayerPersisted");
		// An empty result means no stored loadouts; cloneWorld relies on this to skip the copy.
		if (!persisted.m_128441_(WORLD_DATA)) return "";
		// 8 is the string tag type
		ListTag parts = persisted.m_128437_(WORLD_DATA, 8);
		StringBuilder json = new StringBuilder();
		for (Tag part : parts) json.append(part.m_7916_());
		return json.toString();
	}
	public static void saveWorld(Player player, String json) {
		// Storing the round-trip through fromJson means migrations and normalization are applied
		// before anything is written. Malformed JSON throws here, and nothing is stored.
		String normalized = fromJson(json).toJson();
		// The limit is checked against the normalized text, not the caller's input.
		if (normalized.length() > MAX_JSON_LENGTH) throw new IllegalArgumentException("Loadout data is too large");
		CompoundTag root = player.getPersistentData();
		// The compound is created first so the list written below ends up attached to the root.
		if (!root.m_128441_("PlayerPersisted")) root.m_128365_("PlayerPersisted", new CompoundTag());
		ListTag parts = new ListTag();
		// Splits the text into tags of at most 8192 chars. 20000 chars give 8192, 8192 and 3616;
		// the 262144-char maximum gives 32 tags.
		for (int at = 0; at < normalized.length(); at += 8192) parts.add(StringTag.m_129297_(normalized.substring(at, Math.min(at + 8192, normalized.length()))));
		root.m_128469_("PlayerPersisted").m_128365_(WORLD_DATA, parts);
	}
	/**
	 * Goes through saveWorld so the copy is normalized again. A replacement that has no source
	 * data keeps its own data.
	 */
	public static void cloneWorld(Player original, Player replacement) { String json = worldJson(original); if (!json.isEmpty()) saveWorld(replacement, json); }

	/**
	 * The chakra defaults fill bank 0 slots 0 and 1, and bank 1 slot 0 (index 5).
	 */
	public AbilityLoadoutSettings() { String[] defaults = new String[SLOT_COUNT * BANK_COUNT]; defaults[0] = "fireball_jutsu"; defaults[1] = "rasengan"; defaults[5] = "rasenshuriken"; powers.put(CHAKRA, new Profile(defaults)); }
	/**
	 * Order matters. The legacy slots overwrite the chakra defaults up to their length, then the
	 * powers entries override, including chakra. Entries with a null id, profile or slots are
	 * dropped. The chakra profile is always present afterwards, which migrateBijuuForms relies on.
	 * Only documents older than SAVE_VERSION get the Green Rinnegan migration.
	 */
	public static AbilityLoadoutSettings fromJson(String json) { AbilityLoadoutSettings result = new AbilityLoadoutSettings(); Saved saved = GSON.fromJson(json, Saved.class); if (saved == null) return result; if (saved.slots != null) { String[] migrated = result.slots(CHAKRA); System.arraycopy(saved.slots, 0, migrated, 0, Math.min(saved.slots.length, migrated.length)); result.powers.put(CHAKRA, new Profile(normalize(CHAKRA, migrated))); } if (saved.powers != null) saved.powers.forEach((id, profile) -> { if (id != null && profile != null && profile.slots != null) result.powers.put(id, new Profile(normalize(id, profile.slots), profile.needsDefaults)); }); result.powers.remove("galdetra:sand_puppetry"); result.migrateSusanoo(); result.migrateBijuuForms(); if (saved.version < SAVE_VERSION) result.migrateGreenRinneganDefaults(); return result; }
	/** A Green Rinnegan profile still holding the old untouched defaults gains the worldshaping variants in the second bank. */
	private void migrateGreenRinneganDefaults() {
		Profile profile = powers.get("galdetra:green_rinnegan");
		if (profile == null) return;
		String[] oldDefaults = { "worldshaping", "body_enchantment", "sculk_resonance", "ender_gates", "undying_seal", "soul_evocation", "perfect_cube", null, null, null };
		// Requires an exact match of all 10 entries; any player edit leaves the profile alone. The
		// array is changed in place.
		if (!Arrays.equals(profile.slots, oldDefaults)) return;
		profile.slots[7] = "worldshaping_wall";
		profile.slots[8] = "worldshaping_launch";
		profile.slots[9] = "worldshaping_cage";
	}

	/** Moves bijuu transformations out of the shared chakra profile into the profiles of their host powers. */
	private void migrateBijuuForms() {
		String[] chakra = powers.get(CHAKRA).slots;
		for (int slot = 0; slot < chakra.length; slot++) {
			String id = chakra[slot];
			if (id == null) continue;
			// "galdetra:chakra#baryon_mode" becomes "baryon_mode"; the +1 also drops the '#'.
			if (id.startsWith("galdetra:chakra#")) id = id.substring("galdetra:chakra".length() + 1);
			// Shared forms are copied to every beast host and to the nine-tails host.
			boolean shared = switch (id) { case "bijuu_aura_form", "bijuu_demon_form", "bijuu_skeletal_demon_form", "baryon_mode" -> true; default -> false; };
			boolean moved = false;
			for (BijuuJutsu beast : BijuuJutsu.values()) if (shared || id.equals(beast.name + "_chakra_mode") || id.equals(beast.name + "_transformation")) { moveForm(beast.power, slot, id); moved = true; }
			if (shared || id.equals("kurama_chakra_mode") || id.equals("kurama_transformation")) { moveForm("nine_tails_jinchuriki", slot, id); moved = true; }
			else if (id.equals("ten_tails_chakra_mode")) { moveForm("ten_tails_jinchuriki", slot, id); moved = true; }
			// A slot is cleared only if its form landed somewhere, so unknown ids stay in chakra.
			if (moved) chakra[slot] = null;
		}
	}
	/**
	 * A newly created host profile is flagged as still needing defaults, so a later seed fills it
	 * around the moved form.
	 */
	private void moveForm(String host, int slot, String id) { Profile profile = powers.computeIfAbsent("galdetra:" + host, ignored -> new Profile(new String[SLOT_COUNT * BANK_COUNT], Boolean.valueOf(true))); mergeSlot(profile.slots, slot, id); }

	private void migrateSusanoo() {
		Profile legacy = powers.remove("galdetra:susanoo");
		for (var entry : powers.entrySet()) {
			if (!eyeProfile(entry.getKey())) continue;
			String[] slots = entry.getValue().slots;
			// "x#full_susanoo" becomes "full_susanoo"; ids whose suffix is not a stage keep their
			// prefix.
			for (int i = 0; i < slots.length; i++) if (slots[i] != null && slots[i].contains("#") && stage(slots[i].substring(slots[i].lastIndexOf('#') + 1))) slots[i] = slots[i].substring(slots[i].lastIndexOf('#') + 1);
			if (legacy != null) mergeStages(slots, legacy.slots);
		}
		// Kept under a key without the "galdetra:" prefix, so eyeProfile never matches it. seed
		// can then apply it to eye profiles created later.
		if (legacy != null) powers.putIfAbsent("susanoo_stage_bindings", legacy);
	}
	/**
	 * Any "/suffix" is ignored, so "galdetra:mixed_mangekyo/a" checks as
	 * "galdetra:mixed_mangekyo".
	 */
	private static boolean eyeProfile(String id) { int suffix = id.indexOf('/'); String power = suffix < 0 ? id : id.substring(0, suffix); return power.startsWith("galdetra:") && (power.endsWith("mangekyo_sharingan") || power.equals("galdetra:sasuke_rinnegan") || power.equals("galdetra:rinnegan") || power.equals("galdetra:mixed_mangekyo")); }
	private static boolean stage(String id) { return id != null && Set.of("susanoo_rib_cage", "skeletal_susanoo", "full_susanoo", "perfect_susanoo").contains(id); }
	private static void mergeStages(String[] slots, String[] legacy) { for (int i = 0; i < legacy.length; i++) if (stage(legacy[i])) mergeSlot(slots, i, legacy[i]); }
	/**
	 * Placement never leaves the preferred slot's bank; preferred 7 scans 5–9. Nothing happens if
	 * the bank already holds the ability. The preferred slot wins if empty, otherwise the first
	 * empty slot is used, and the ability is dropped when the bank is full. ability must be
	 * non-null.
	 */
	private static void mergeSlot(String[] slots, int preferred, String ability) { int start = preferred / SLOT_COUNT * SLOT_COUNT; int free = slots[preferred] == null ? preferred : -1; for (int i = start; i < start + SLOT_COUNT; i++) { if (ability.equals(slots[i])) return; if (free < 0 && slots[i] == null) free = i; } if (free >= 0) slots[free] = ability; }
	public String toJson() { return GSON.toJson(new Saved(null, powers, SAVE_VERSION)); }
	/** A power without a profile, or whose profile is flagged as still needing defaults, receives its defaults. */
	public boolean needsDefaults(String power) { Profile profile = powers.get(power); return profile == null || Boolean.TRUE.equals(profile.needsDefaults); }
	/** Merges defaults into a profile that still needs them; existing assignments stay, and eye powers first take the legacy Susanoo stage bindings. */
	public void seed(String power, String[] slots) {
		// An existing profile's array is filled in place. Assignments the player made stay,
		// because mergeSlot only writes into empty slots.
		if (!needsDefaults(power)) return; Profile existing = powers.get(power); String[] defaults = normalize(power, slots); String[] seeded = existing == null ? new String[defaults.length] : existing.slots;
		// For eye powers, stages go in first, and defaults then take only their own empty slots
		// before the general pass.
		Profile legacy = powers.get("susanoo_stage_bindings"); if (legacy != null && eyeProfile(power)) { mergeStages(seeded, legacy.slots); for (int i = 0; i < defaults.length; i++) if (seeded[i] == null && defaults[i] != null) mergeSlot(seeded, i, defaults[i]); }
		for (int i = 0; i < defaults.length; i++) if (defaults[i] != null && !defaults[i].equals(seeded[i])) mergeSlot(seeded, i, defaults[i]);
		// The new profile carries no flag, so needsDefaults turns false and later seeds do
		// nothing.
		powers.put(power, new Profile(seeded));
	}
	/**
	 * Returns a copy, so caller edits never reach the stored profile. An unknown power yields 10
	 * nulls without being stored.
	 */
	public String[] slots(String power) { Profile profile = powers.get(power); return profile == null ? new String[SLOT_COUNT * BANK_COUNT] : profile.slots.clone(); }

	/**
	 * The same ability is removed elsewhere in the target bank, so a bank never holds it twice;
	 * the other bank may still have it. A null ability clears the slot.
	 */
	public void assign(String power, int bank, int slot, String ability) { if (bank < 0 || bank >= BANK_COUNT || slot < 0 || slot >= SLOT_COUNT) throw new IllegalArgumentException("Invalid loadout slot"); String[] slots = slots(power); for (int i = bank * SLOT_COUNT; i < (bank + 1) * SLOT_COUNT; i++) if (ability != null && ability.equals(slots[i])) slots[i] = null; slots[bank * SLOT_COUNT + slot] = ability; powers.put(power, new Profile(normalize(power, slots))); }
	/** Removes legacy shared-slot entries and unavailable variants this power cannot use, while retaining the same slot's ability when this power has its namesake. */
	private static String[] normalize(String power, String[] input) {
		// Pads with nulls or truncates, so every stored profile has exactly 10 entries.
		String[] slots = Arrays.copyOf(input, SLOT_COUNT * BANK_COUNT);
		for (int i = 0; i < slots.length; i++) if ("galdetra:kaguya_karma#kaguya_karma_toggle".equals(slots[i])) slots[i] = "galdetra:kaguya_karma".equals(power) ? "kaguya_karma_toggle" : null;
		// Matches with or without the "galdetra:chakra#" prefix, except charge_chakra, which is
		// dropped only unprefixed.
		if (CHAKRA.equals(power)) for (int i = 0; i < slots.length; i++) { String id = slots[i]; if (id == null) continue; String ability = id.startsWith(CHAKRA + "#") ? id.substring(CHAKRA.length() + 1) : id; if (id.equals("charge_chakra") || ability.startsWith("canon_") || ability.equals("sage_toad_shadow")) slots[i] = null; }
		// Within each bank the first yasaka_magatama or izanami is kept with its prefix stripped,
		// and later copies are cleared. "x#izanami" at 1 and "izanami" at 3 give "izanami" at 1
		// and null at 3.
		if (power.startsWith("galdetra:mixed_mangekyo/")) for (int bank = 0; bank < BANK_COUNT; bank++) { HashSet<String> shared = new HashSet<>(); for (int i = bank * SLOT_COUNT; i < (bank + 1) * SLOT_COUNT; i++) if (slots[i] != null) { String ability = slots[i].substring(slots[i].lastIndexOf('#') + 1); if (ability.equals("yasaka_magatama") || ability.equals("izanami")) slots[i] = shared.add(ability) ? ability : null; } }
		return slots;
	}
}
