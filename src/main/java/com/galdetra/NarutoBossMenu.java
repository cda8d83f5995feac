/*
 * Builds and drives a six-row chest screen where a player picks a boss mission from a teacher
 * entity, and filters quest-boss loot. The boss list is assembled from fixed types plus the Uchiha
 * and villain sets, and is re-read on every page build and click, so the teacher's state decides
 * what is offered at that moment. Each page build fills slots 0–44 with boss icons and row six
 * with controls. A click maps its slot back to a boss index, or to a control that calls
 * NpcBossQuests or flips the page. All item movement is blocked. A separate drop listener removes
 * sealed tailed beasts from mobs tagged with a quest owner.
 */
package com.galdetra;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "galdetra")
public final class NarutoBossMenu extends ChestMenu {
    /**
     * Boss icons fill the first five rows (slots 0–44); the sixth row (45–53) holds the controls.
     */
    static final int BOSSES_PER_PAGE = 45;
    /**
     * The player whose inventory built the menu; the validity check rejects anyone else.
     */
    private final Player owner;
    private final Entity teacher;
    /**
     * Zero-based page number; refreshPage clamps it into range before drawing.
     */
    private int page;

    private static List<EntityType<? extends Mob>> humanoidBosses() {
        // List order is slot order: these fixed entries come first, then the Uchiha and villain
        // types, then the last four added below.
        ArrayList<EntityType<? extends Mob>> all = new ArrayList<>(List.of(
                GaldeTra.ZABUZA.get(), GaldeTra.HAKU.get(), GaldeTra.HIDAN.get(), GaldeTra.SASORI.get(),
                GaldeTra.KONAN.get(), GaldeTra.KAKUZU.get(), GaldeTra.DEIDARA.get(),
                GaldeTra.OROCHIMARU.get(), GaldeTra.KISAME.get(), GaldeTra.SASUKE.get(),
                GaldeTra.ITACHI.get(), GaldeTra.PAIN.get(), GaldeTra.TOBI.get(),
                GaldeTra.MANGEKYO_MADARA.get(), GaldeTra.OBITO.get(), GaldeTra.MADARA.get(),
                GaldeTra.TEN_TAILS_MADARA.get(), GaldeTra.RINNEGAN_SASUKE.get()
        ));
        all.addAll(UchihaBosses.types());
        all.addAll(VillainBosses.types());
        all.add(GaldeTra.KAGUYA.get());
        all.add(GaldeTra.MOMOSHIKI.get());
        all.add(GaldeTra.URASHIKI.get());
        all.add(GaldeTra.HAJIME.get());
        return List.copyOf(all);
    }

    private static List<EntityType<? extends Mob>> tailedBeasts() {
        return List.of(GaldeTra.SHUKAKU.get(), GaldeTra.MATATABI.get(), GaldeTra.ISOBU.get(),
                GaldeTra.SON_GOKU.get(), GaldeTra.KOKUO.get(), GaldeTra.SAIKEN.get(),
                GaldeTra.CHOMEI.get(), GaldeTra.GYUKI.get(), GaldeTra.KURAMA.get());
    }

    static List<EntityType<? extends Mob>> bosses() {
        // Tailed beasts are appended after every humanoid, so they land on the final slots or
        // pages.
        ArrayList<EntityType<? extends Mob>> all = new ArrayList<>(humanoidBosses());
        all.addAll(tailedBeasts());
        return List.copyOf(all);
    }

    static List<EntityType<? extends Mob>> bosses(Entity teacher) {
        // When the teacher cannot issue quests this is empty, and the menu shows one page with
        // only the controls.
        return NpcBossQuests.canIssue(teacher) ? bosses() : List.of();
    }

    static int pageCount(int bossCount) {
        // Ceiling division with a floor of one page: 0 bosses gives 1, 45 gives 1, 46 gives 2.
        return bossCount <= 0 ? 1 : 1 + (bossCount - 1) / BOSSES_PER_PAGE;
    }

    static int bossIndex(int page, int slot, int bossCount) {
        if (page < 0 || page >= pageCount(bossCount) || slot < 0 || slot >= BOSSES_PER_PAGE) {
            return -1;
        }
        // Computed as long so page * 45 cannot overflow int. Example with 50 bosses: page 1 slot 3
        // gives 48, a valid index; page 1 slot 10 gives 55, which is past the end and returns -1.
        long index = (long) page * BOSSES_PER_PAGE + slot;
        return index < bossCount ? (int) index : -1;
    }

    static void open(ServerPlayer player, Entity teacher) {
        // The same two checks are repeated on every click, so a menu that stays open loses its
        // function once either check fails.
        if (!NpcBossQuests.canIssue(teacher) || !NpcBossQuests.canMeet(player, teacher)) return;
        player.m_5893_(new SimpleMenuProvider((id, inventory, ignored) -> new NarutoBossMenu(id, inventory, teacher),
                Component.m_237110_("menu.galdetra.bosses.title", teacher.m_5446_())));
    }

    NarutoBossMenu(int id, Inventory inventory, Entity teacher) {
        // Backed by a fresh 54-slot container of six rows; its contents are only display icons
        // rebuilt by refreshPage.
        super(MenuType.f_39962_, id, inventory, new SimpleContainer(54), 6);
        owner = inventory.f_35978_;
        this.teacher = teacher;
        refreshPage();
    }

    private void refreshPage() {
        // Every slot is first reset to a nameless filler, so icons and page arrows from the
        // previous page never linger.
        for (int i = 0; i < 54; i++) {
            m_38853_(i).m_5852_(icon(Items.f_42183_.m_7968_(), Component.m_237119_(), null));
        }
        var bosses = bosses(teacher);
        // Example: if the list shrinks to 10 bosses while page is 2, pageCount is 1 and page is
        // clamped to 0.
        page = Math.max(0, Math.min(page, pageCount(bosses.size()) - 1));
        for (int slot = 0; slot < BOSSES_PER_PAGE; slot++) {
            int i = bossIndex(page, slot, bosses.size());
            // Indices rise with the slot number, so the first -1 means no boss remains on this
            // page.
            if (i < 0) break;
            var type = bosses.get(i);
            String id = ForgeRegistries.ENTITY_TYPES.getKey(type).m_135815_();
            UchihaBosses.Profile profile = UchihaBosses.profile(id);
            VillainBosses.Profile villain = VillainBosses.profile(id);
            // The icon is the Uchiha scroll if the id has an Uchiha profile, otherwise the villain
            // scroll, otherwise the type's spawn egg.
            Item rewardItem = profile != null
                    ? UchihaBosses.SCROLLS.get(profile).get()
                    : villain != null ? VillainBosses.SCROLLS.get(villain).get() : SpawnEggItem.m_43213_(type);
            // A fixed fallback item is used when the type has no spawn egg.
            var stack = new ItemStack(rewardItem == null ? Items.f_42393_ : rewardItem);
            m_38853_(slot).m_5852_(
                    icon(stack, type.m_20676_(),
                            Component.m_237110_("menu.galdetra.bosses.reward",
                                    NpcBossQuests.rewardForBoss(type.m_20675_()))));
            // Danger and rank-match lines are added only when the owner is a server player, since
            // they need that player's mission strength.
            if (owner instanceof ServerPlayer server) {
                var rank = BossDangerRanks.rank(type);
                int points = BossDangerRanks.missionStrength(server);
                MutableComponent danger = Component.m_237110_("menu.galdetra.bosses.danger",
                        rank.title, ShinobiRanks.forStrength(points).title)
                        .m_130938_(style -> style.m_178520_(rank.color));
                MutableComponent match = Component.m_237115_(
                        BossDangerRanks.canTakeMission(type, points)
                                ? "menu.galdetra.bosses.rank_match"
                                : "menu.galdetra.bosses.rank_mismatch");
                // Tag type 8 selects the string list that icon just stored, so the lore reads
                // reward, then danger, then match.
                ListTag lore = stack.m_41698_("display").m_128437_("Lore", 8);
                lore.add(StringTag.m_129297_(Component.Serializer.m_130703_(danger)));
                lore.add(StringTag.m_129297_(Component.Serializer.m_130703_(match)));
            }
        }
        // Slots 50 and 52 stay filler. The previous and next arrows appear only when that page
        // exists.
        m_38853_(45).m_5852_(icon(Items.f_42516_.m_7968_(), Component.m_237115_("menu.galdetra.bosses.status"), null));
        if (page > 0) m_38853_(46).m_5852_(icon(Items.f_42412_.m_7968_(), Component.m_237115_("menu.galdetra.bosses.previous_page"), null));
        m_38853_(47).m_5852_(icon(Items.f_42616_.m_7968_(), Component.m_237115_("menu.galdetra.bosses.claim"), null));
        m_38853_(48).m_5852_(icon(Items.f_42517_.m_7968_(), Component.m_237110_("menu.galdetra.bosses.page", page + 1, pageCount(bosses.size())), null));
        m_38853_(49).m_5852_(icon(Items.f_42127_.m_7968_(), Component.m_237115_("menu.galdetra.bosses.cancel"), null));
        if (page + 1 < pageCount(bosses.size())) m_38853_(51).m_5852_(icon(Items.f_42412_.m_7968_(), Component.m_237115_("menu.galdetra.bosses.next_page"), null));
        m_38853_(53).m_5852_(icon(Items.f_42412_.m_7968_(), Component.m_237115_("menu.galdetra.bosses.close"), null));
    }

    private static ItemStack icon(ItemStack stack, Component title, Component lore) {
        // The custom name is made non-italic. When lore is given it replaces the whole Lore list
        // with a single line.
        stack.m_41714_(title.m_6881_().m_130938_(style -> style.m_131155_(false)));
        if (lore != null) {
            ListTag lines = new ListTag();
            lines.add(StringTag.m_129297_(Component.Serializer.m_130703_(lore)));
            stack.m_41698_("display").m_128365_("Lore", lines);
        }
        return stack;
    }

    @Override
    public boolean m_6875_(Player player) {
        // Valid only for the owning server player, and only while the teacher can issue quests and
        // the player can meet it.
        return player == owner && player instanceof ServerPlayer server
                && NpcBossQuests.canIssue(teacher) && NpcBossQuests.canMeet(server, teacher);
    }

    @Override
    public ItemStack m_7648_(Player player, int slot) {
        // Shift-clicks move nothing.
        return ItemStack.f_41583_;
    }

    @Override
    public void m_150399_(int slot, int button, ClickType click, Player player) {
        // Validity is checked again on each click, so a stale menu closes instead of acting.
        if (!m_6875_(player)) {
            player.m_6915_();
            return;
        }
        // Only plain left-click pickups act. Other clicks fall through to the resync, and since
        // the superclass handler is never called, no item moves.
        if (player instanceof ServerPlayer server && click == ClickType.PICKUP && button == 0) {
            var data = NpcBossQuests.get(server.m_284548_());
            var bosses = bosses(teacher);
            // Boss slots are tried first. Control slots 45 and above always give -1 here and reach
            // the branches below.
            int index = bossIndex(page, slot, bosses.size());
            if (index >= 0) {
                NpcBossQuests.request(server, teacher, bosses.get(index));
            } else if (slot == 45) {
                data.status(server);
            } else if (slot == 46 && page > 0) {
                page--;
                refreshPage();
            } else if (slot == 47) {
                NpcBossQuests.request(server, teacher, null);
            } else if (slot == 49) {
                data.cancel(server);
            } else if (slot == 51 && page + 1 < pageCount(bosses.size())) {
                page++;
                refreshPage();
            } else if (slot == 53) {
                // Returns before the resync because the screen is being closed.
                player.m_6915_();
                return;
            }
        }
        // Resends the full menu contents to the client, overwriting any client-side pickup it
        // predicted.
        m_182423_();
    }

    // Bosses spawned for a quest never drop sealed tailed beasts.
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void missionLoot(LivingDropsEvent event) {
        // Lowest priority runs this after listeners at higher priorities, so tailed-beast items
        // they add to the drops are removed too.
        if (event.getEntity().getPersistentData().m_128403_("galdetra:quest_owner")) {
            event.getDrops().removeIf(drop -> drop.m_32055_().m_41720_() instanceof SealedTailedBeastItem);
        }
    }
}
