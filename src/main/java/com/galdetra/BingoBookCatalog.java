/*
 * Builds one immutable list of bingo book entries: each registered entity type that
 * BossProgression counts as a boss, sorted by danger rank and then description id, followed by six
 * fixed special entries in the listed order. Each entry pairs a type with its rank from
 * BossDangerRanks, a contract flag, and translation components for its route and its intel text.
 */
package com.galdetra;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.registries.ForgeRegistries;

/** Bounty entries for every registered boss plus a fixed set of special entries. */
public final class BingoBookCatalog {
  public record Entry(EntityType<?> type, ShinobiRanks.DangerRank rank, boolean contract,
      Component encounter, Component intel) {
    public Component name() {
      // The wither storm husk type is shown under the wither_storm name key rather than its own.
      return type == GaldeTra.WITHER_STORM_HUSK.get()
          ? Component.m_237115_("entity.galdetra.wither_storm") : type.m_20676_();
    }
  }

  private BingoBookCatalog() {}

  public static List<Entry> entries() { return Catalog.ENTRIES; }

  // Built lazily on first access so the entity registry is filled in.
  private static final class Catalog {
    private static final List<Entry> ENTRIES = BingoBookCatalog.build();
  }

  private static List<Entry> build() {
    List<Entry> out = new ArrayList<>();
    // A boss counts as a contract when NarutoBossMenu lists its type.
    Set<EntityType<? extends Mob>> contracts = Set.copyOf(NarutoBossMenu.bosses());
    for (EntityType<?> type : ForgeRegistries.ENTITY_TYPES.getValues()) {
      if (!BossProgression.isBoss(type)) continue;
      String id = ForgeRegistries.ENTITY_TYPES.getKey(type).m_135815_();
      boolean contract = contracts.contains(type);
      String fallback = contract ? "contract" : "wild";
      // The tailed_beast route key overrides contract or wild, but the contract flag itself is
      // kept as computed.
      if (TailedBeastLocator.BEASTS.contains(id)) fallback = "tailed_beast";
      out.add(entry(type, contract, fallback));
    }
    // Ties on rank fall back to the description id string, which keeps the order stable between
    // runs.
    out.sort(Comparator.comparing(Entry::rank).thenComparing(e -> e.type().m_20675_()));

    // Special entries appended after the sorted bosses, each with its own route key.
    for (EntityType<? extends Mob> type : List.of(
        (EntityType) GaldeTra.TEN_TAILS_FIRST_FORM.get(), (EntityType) GaldeTra.WITHER_STORM_HUSK.get(),
        EntityType.f_20565_, EntityType.f_20496_, EntityType.f_20563_, EntityType.f_217015_)) {
      String id = ForgeRegistries.ENTITY_TYPES.getKey(type).m_135815_();
      // Special entries use their own registry path as route key and are never flagged as
      // contracts.
      out.add(entry(type, false, id));
    }
    // List.copyOf returns an unmodifiable list, so callers of entries() cannot alter the shared
    // catalog.
    return List.copyOf(out);
  }

  private static Entry entry(EntityType<?> type, boolean contract, String id) {
    // The intel key always uses the registry path, while the route key uses the id passed in,
    // which for bosses is one of the three category names.
    String resourceId = ForgeRegistries.ENTITY_TYPES.getKey(type).m_135815_();
    return new Entry(type, BossDangerRanks.rank(type), contract,
        Component.m_237115_("bingo.galdetra.route." + id),
        Component.m_237115_("bingo.galdetra.intel." + resourceId));
  }
}
