/*
 * Registers the mod's creative tabs and decides which items go in each. register adds the weapons
 * tab after the main tab, then the jutsu tab, then one tab per RELEASES entry in list order, and
 * withTabsBefore chains each tab after the previous one. Contents are chosen when a tab's display
 * items are built, by filtering GaldeTra.creativeItems(), and only the weapons tab is sorted.
 * Release membership comes from item tags, so a scroll with no release tag falls into the jutsu
 * tab.
 */
package com.galdetra;

import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Stream;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.TieredItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.registries.RegistryObject;

/**
 * Creative tabs: weapons (ordered by material, then kind), general jutsu scrolls, and one tab per
 * release, each chained after the previous one.
 */
public final class CreativeInventory {
    public static final List<String> RELEASES = List.of(
            "water_release", "fire_release", "lightning_release", "earth_release", "wind_release",
            "magnet_release", "lava_release", "boil_release", "storm_release", "wood_release",
            "ice_release", "explosion_release", "scorch_release", "yin_release", "yang_release",
            "yin_yang_release", "crystal_release", "dust_release", "dark_release", "steel_release",
            "swift_release", "mud_release", "typhoon_release");

    private CreativeInventory() {
    }

    static boolean isWeapon(ItemLike entry) {
        Item item = entry.m_5456_();
        return item instanceof SwordItem || item instanceof AxeItem
                || item instanceof BowItem || item instanceof CrossbowItem
                || item instanceof ShurikenItem;
    }

    private static int weaponMaterialOrder(ItemLike entry) {
        Item item = entry.m_5456_();
        // Weapons of any other class get 8 and sort after every known tier, as does an unlisted
        // tier; for example an iron katana (4) sorts before a diamond one (5).
        if (!(item instanceof IronWeaponItem) && !(item instanceof IronWeaponItem.BattleAxe)) return 8;
        Tier tier = ((TieredItem) item).m_43314_();
        if (tier == Tiers.WOOD) return 0;
        if (tier == Tiers.GOLD) return 1;
        if (tier == Tiers.STONE) return 2;
        if (tier == WeaponTiers.COPPER) return 3;
        if (tier == Tiers.IRON) return 4;
        if (tier == Tiers.DIAMOND) return 5;
        if (tier == WeaponTiers.TITANIUM) return 6;
        if (tier == Tiers.NETHERITE) return 7;
        return 8;
    }

    private static int weaponKindOrder(ItemLike entry) {
        // Within one material, IronWeaponItem uses its kind field, battle axes use 2 and
        // everything else 0.
        if (entry.m_5456_() instanceof IronWeaponItem weapon) return weapon.kind;
        if (entry.m_5456_() instanceof IronWeaponItem.BattleAxe) return 2;
        return 0;
    }

    static TagKey<Item> releaseTag(String release) {
        // Tag ids have the form galdetra:creative/<release>.
        return TagKey.m_203882_(Registries.f_256913_, new ResourceLocation("galdetra", "creative/" + release));
    }

    public static boolean inRelease(ItemLike entry, String release) {
        // Membership is tested on the item's default stack.
        return entry.m_5456_().m_7968_().m_204117_(releaseTag(release));
    }

    static boolean generalJutsu(ItemLike entry) {
        // A scroll counts as general only when it is in none of the 23 release tags.
        return entry.m_5456_() instanceof JutsuScrollItem
                && RELEASES.stream().noneMatch(release -> inRelease(entry, release));
    }

    static void register() {
        // The weapons tab follows the main tab and shows the iron katana as its icon.
        registerTab("weapons", GaldeTra.GALDETRA_TAB.getId(), CreativeInventory::isWeapon,
                () -> GaldeTra.IRON_KATANA.get().m_7968_());
        registerTab("jutsu", new ResourceLocation("galdetra", "weapons"), CreativeInventory::generalJutsu,
                registerIcon("jutsu"));
        // previous moves forward after each release, giving the order jutsu, water_release,
        // fire_release and so on.
        ResourceLocation previous = new ResourceLocation("galdetra", "jutsu");
        for (String release : RELEASES) {
            registerTab(release, previous, item -> inRelease(item, release), registerIcon(release));
            previous = new ResourceLocation("galdetra", release);
        }
    }

    /**
     * Registers a plain item named <category>_tab_icon and returns a supplier that reads it
     * lazily, since the item exists only once the registry has filled it.
     */
    private static Supplier<ItemStack> registerIcon(String category) {
        RegistryObject<Item> icon = GaldeTra.ITEMS.register(category + "_tab_icon",
                () -> new Item(new Item.Properties()));
        return () -> icon.get().m_7968_();
    }

    private static void registerTab(String id, ResourceLocation previous,
                                    Predicate<ItemLike> filter, Supplier<ItemStack> icon) {
        GaldeTra.CREATIVE_MODE_TABS.register(id, () -> CreativeModeTab.builder()
                .withTabsBefore(previous)
                .m_257941_(Component.m_237115_("itemGroup.galdetra." + id))
                .m_257737_(icon)
                .m_257501_((parameters, output) -> {
                    // The filter and, for weapons, the material-then-kind sort run each time the
                    // display items are built; for ordered streams sorted() is stable, so ties
                    // keep creativeItems order.
                    Stream<ItemLike> entries = GaldeTra.creativeItems().stream().filter(filter);
                    if (id.equals("weapons")) entries = entries.sorted(Comparator
                            .comparingInt(CreativeInventory::weaponMaterialOrder)
                            .thenComparingInt(CreativeInventory::weaponKindOrder));
                    entries.forEach(output::m_246326_);
                }).m_257652_());
    }
}
