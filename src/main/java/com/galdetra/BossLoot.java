/*
 * Rebuilds a boss's death drops so they hold a fixed reward set: its held weapons, eye items
 * chosen by entity id, chakra jutsu scrolls for the abilities it uses, and karma marks. The drops
 * handler first strips scrolls, Susanoo weapons and reward weapons from the vanilla drops. It then
 * calls ensure for each reward list, which tops the drops up to the required count per item. The
 * reward builders return lists of single stacks, and ensure turns them into item entities at the
 * boss's position.
 */
package com.galdetra;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "galdetra")
public final class BossLoot {
    private BossLoot() {}

    /**
     * Uchiha profiles take precedence and always yield a left/right pair named after the profile's
     * family; other ids fall through to the switch, and unlisted ids give no eyes.
     */
    static List<ItemStack> eyes(Mob boss) {
        List<ItemStack> drops = new ArrayList<>();
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(boss.m_6095_());
        if (id == null) return drops;
        String family = id.m_135815_();
        UchihaBosses.Profile uchiha = UchihaBosses.profile(family);
        // The pair uses the profile's family, which can differ from the entity path that found the
        // profile.
        if (uchiha != null) { pair(drops, uchiha.family); return drops; }
        switch (family) {
            case "sasuke", "itachi", "madara" -> pair(drops, family);
            case "mangekyo_madara" -> pair(drops, "madara");
            case "tobi" -> add(drops, "right_obito_mangekyo_sharingan", 1);
            case "obito" -> {
                add(drops, "right_obito_mangekyo_sharingan", 1);
                add(drops, "rinnegan", 1);
            }
            case "kaguya" -> {
                add(drops, "byakugan", 2);
                add(drops, "rinne_sharingan", 1);
            }
            // Adds two separate single stacks of one vanilla item rather than one stack of two.
            case "hajime" -> { Item eye = Items.f_42545_; drops.add(eye.m_7968_()); drops.add(eye.m_7968_()); }
            case "isshiki" -> { add(drops, "kokugan", 1); add(drops, "otsutsuki_byakugan", 1); }
            case "kinshiki" -> add(drops, "otsutsuki_byakugan", 2);
            case "urashiki" -> add(drops, "urashiki_byakugan", 2);
            case "toneri" -> add(drops, "tenseigan", 2);
            case "momoshiki" -> { add(drops, "red_rinnegan", 2); add(drops, "otsutsuki_byakugan", 2); }
            case "pain", "ten_tails_madara" -> add(drops, "rinnegan", 2);
            case "rinnegan_sasuke" -> {
                add(drops, "right_sasuke_mangekyo_sharingan", 1);
                add(drops, "sasuke_rinnegan", 1);
            }
            case "orochimaru" -> add(drops, "three_tomoe_sharingan", 1);
            case "danzo_shimura" -> {
                add(drops, "right_shisui_mangekyo_sharingan", 1);
                add(drops, "three_tomoe_sharingan", 10);
            }
            default -> {}
        }
        return drops;
    }

    /**
     * For example, family "itachi" yields left_itachi_mangekyo_sharingan and
     * right_itachi_mangekyo_sharingan.
     */
    private static void pair(List<ItemStack> drops, String family) {
        add(drops, "left_" + family + "_mangekyo_sharingan", 1);
        add(drops, "right_" + family + "_mangekyo_sharingan", 1);
    }

    static List<ItemStack> karma(Mob boss) {
        if (boss instanceof KaguyaEntity) return List.of(KaguyaKarma.MARK.get().m_7968_());
        if (boss instanceof MomoshikiEntity) return List.of(KaguyaKarma.MOMOSHIKI_MARK.get().m_7968_());
        return List.of();
    }

    /**
     * Adds amount separate stacks, each holding the item's default single stack; "danzo_shimura"
     * therefore gets ten stacks of three_tomoe_sharingan. An id missing from the registry throws,
     * which aborts the whole drops handler.
     */
    private static void add(List<ItemStack> drops, String id, int amount) {
        ResourceLocation key = new ResourceLocation("galdetra", id);
        if (!ForgeRegistries.ITEMS.containsKey(key)) throw new IllegalStateException("Missing boss reward: " + key);
        var item = ForgeRegistries.ITEMS.getValue(key);
        while (amount-- > 0) drops.add(item.m_7968_());
    }

    /**
     * Indexes every registered scroll by ability id, where the first item met for an id wins. The
     * boss's abilities are then mapped to scrolls, but only for the "chakra" power. Each scroll
     * item appears at most once, in the order the abilities are listed.
     */
    static List<ItemStack> scrolls(Mob boss) {
        Map<String, Item> byAbility = new LinkedHashMap<>();
        for (var item : ForgeRegistries.ITEMS.getValues()) if (item instanceof JutsuScrollItem scroll) byAbility.putIfAbsent(scroll.abilityId(), item);
        Map<Item, ItemStack> drops = new LinkedHashMap<>();
        for (var lesson : NpcSupplementalJutsus.abilities(boss)) {
            var item = lesson.power().equals("chakra") ? byAbility.get(lesson.ability()) : null;
            if (item != null) drops.putIfAbsent(item, item.m_7968_());
        }
        return List.copyOf(drops.values());
    }
    /**
     * Sasuke contributes only his stored boss weapon; other bosses contribute both hands, skipping
     * empty and Susanoo-manifested items.
     */
    static List<ItemStack> weapons(Mob boss) {
        List<ItemStack> drops = new ArrayList<>();
        if (boss instanceof SasukeEntity sasukeBoss) {
            ItemStack weapon = sasukeBoss.getBossWeapon();
            if (!kinshikiAxe(boss, weapon)) weapon(drops, weapon);
        } else {
            if (!susanooWeapon(boss, boss.m_21205_())) weapon(drops, boss.m_21205_());
            if (!susanooWeapon(boss, boss.m_21206_())) weapon(drops, boss.m_21206_());
        }
        return drops;
    }
    private static boolean kinshikiAxe(Mob boss, ItemStack item) { return boss instanceof VillainBossEntity villain && villain.profile() == VillainBosses.Profile.KINSHIKI && item.m_150930_(GaldeTra.KINSHIKI_BATTLEAXE.get()); }
    /**
     * An item counts as Susanoo when its tag carries either marker key. For Sasuke it also counts
     * when its item type matches either of his current Susanoo items, even without those tags.
     */
    private static boolean susanooWeapon(Mob boss, ItemStack item) {
        if (item.m_41619_()) return false;
        if (item.m_41782_() && (item.m_41783_().m_128471_("galdetra:manifested_susanoo_sword") || item.m_41783_().m_128441_("SusanooWeaponColor"))) return true;
        if (boss instanceof SasukeEntity sasuke) {
            ItemStack first = sasuke.getSusanooSword(), second = sasuke.getSusanooOffhand();
            return !first.m_41619_() && item.m_150930_(first.m_41720_()) || !second.m_41619_() && item.m_150930_(second.m_41720_());
        }
        return false;
    }

    /**
     * The drop is a fresh default stack, so only the SusanooWeaponColor integer carries over from
     * the original; any other tag data and the count are dropped.
     */
    private static void weapon(List<ItemStack> drops, ItemStack weapon) {
        if (weapon.m_41619_()) return;
        ItemStack drop = weapon.m_41720_().m_7968_();
        if (weapon.m_41782_() && weapon.m_41783_().m_128441_("SusanooWeaponColor")) drop.m_41784_().m_128405_("SusanooWeaponColor", weapon.m_41783_().m_128451_("SusanooWeaponColor"));
        drops.add(drop);
    }

    /**
     * LOW priority makes this run after handlers at higher priorities, so drops they add are
     * already present to be filtered and counted.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void drops(LivingDropsEvent event) {
        // Runs only server-side and only for mobs registered as bosses; the husk type is excluded
        // even if it would count as a boss.
        if (event.getEntity().m_9236_().f_46443_ || !(event.getEntity() instanceof Mob boss)) return;
        if (boss instanceof WitherStormHuskEntity) return;
        if (!BossProgression.isBoss(boss.m_6095_())) return;
        // Existing scrolls and Susanoo or Kinshiki axe drops are removed outright, since scrolls
        // are re-added only through the ability-derived list.
        event.getDrops().removeIf(drop -> drop.m_32055_().m_41720_() instanceof JutsuScrollItem || susanooWeapon(boss, drop.m_32055_()) || kinshikiAxe(boss, drop.m_32055_()));
        var weapons = weapons(boss);
        // Any drop sharing an item with a reward weapon is removed, so duplicates collapse and
        // ensure re-adds exactly the required count.
        event.getDrops().removeIf(drop -> weapons.stream().anyMatch(reward -> drop.m_32055_().m_150930_(reward.m_41720_())));

        ensure(event, weapons);
        // For these Otsutsuki bosses every eye-curio drop is removed before the eye rewards are
        // ensured, so only the listed eyes can remain.
        if (boss instanceof MomoshikiEntity || boss instanceof UrashikiEntity || boss instanceof VillainBossEntity villain && (villain.profile() == VillainBosses.Profile.ISSHIKI || villain.profile() == VillainBosses.Profile.TONERI || villain.profile() == VillainBosses.Profile.KINSHIKI)) event.getDrops().removeIf(drop -> drop.m_32055_().m_41720_() instanceof EyeCurioItem);
        ensure(event, eyes(boss));
        ensure(event, scrolls(boss));
        ensure(event, karma(boss));
    }

    // Adds drops until every reward item is present at least as often as required.
    private static void ensure(LivingDropsEvent event, List<ItemStack> required) {
        // Counts are merged per item, so two single stacks of one item require two.
        Map<Item, Integer> needed = new LinkedHashMap<>();
        for (var stack : required) needed.merge(stack.m_41720_(), stack.m_41613_(), Integer::sum);
        for (var entry : needed.entrySet()) {
            // Present counts include stack sizes already in the drops. For example, if 10 are
            // required and three single stacks exist, seven copies are added.
            int present = event.getDrops().stream().filter(drop -> drop.m_32055_().m_150930_(entry.getKey())).mapToInt(drop -> drop.m_32055_().m_41613_()).sum();
            var first = required.stream().filter(stack -> stack.m_150930_(entry.getKey())).findFirst().orElseThrow();
            // Each missing unit adds a copy of the first required stack for that item at the
            // entity's position.
            for (int missing = entry.getValue() - present; missing > 0; --missing) event.getDrops().add(new ItemEntity(event.getEntity().m_9236_(), event.getEntity().m_20185_(), event.getEntity().m_20186_(), event.getEntity().m_20189_(), first.m_41777_()));
        }
    }
}
