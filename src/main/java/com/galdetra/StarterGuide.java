/*
 * Gives each player a written guide book on first login and keeps existing copies up to date.
 * createBook builds the book, and page word-wraps each topic into lines of at most 19 characters
 * and splits them into pages of 13 lines stored as JSON text. On login, every inventory book with
 * the guide's exact title and author gets fresh pages. giveOnce then hands over a new copy unless
 * a flag in the player's persisted data says one was already given. The Clone handler copies that
 * flag onto the new player entity, so it survives respawning.
 */
package com.galdetra;

import java.util.ArrayList;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galdetra")
public final class StarterGuide {
    /**
     * Key of the boolean flag kept in the player's persisted NBT compound.
     */
    static final String RECEIVED = "galdetra:received_starter_guide";

    public static ItemStack createBook() {
        // Written book with generation 0 (original). login recognises existing copies by this
        // exact title and author.
        ItemStack book = new ItemStack(Items.f_42615_);
        CompoundTag tag = book.m_41784_();
        tag.m_128359_("title", "Galdetra Guide");
        tag.m_128359_("author", "Galdetra");
        tag.m_128405_("generation", 0);

        // A single page call may add several book pages when a topic runs past 13 wrapped lines.
        ListTag pages = new ListTag();
        page(pages, "Start Here", """
                Start with random Chakra natures and a chance of bloodlines.
                Hold G to recharge.

                Chakra Body Enhancement is available from the start. Buy its upgrades with XP.

                Kunai: 1 iron ingot above 1 stick.""");
        page(pages, "Keys", """
                U: powers and jutsu
                O: open/close scroll HUD
                G: charge chakra
                Z: Body Flicker
                K: eye powers
                I: Eight Gates

                Change keys in Options > Controls.""");
        page(pages, "Learn & Equip", """
                Empty-hand right-click friendly NPCs to buy jutsu with XP. Scrolls also teach moves.

                Press U to assign moves. Cast with Palladium ability keys.""");
        page(pages, "Get Stronger", """
                Take NPC missions for XP. Spend XP in Palladium power trees for jutsu and body upgrades.

                Craft a book with an ink sac for a Bingo Book. Ask a friendly Kage or senior ninja for a boss contract.""");
        page(pages, "Eye Powers", """
                Curios has two Eyes sockets: first is left, second is right. Equip a natural eye directly; ask Orochimaru to implant a dropped eye.

                Use K to cycle eyes and U to assign their moves.

                Active eyes drain chakra.""");
        page(pages, "Left and Right Eyes", """
                Mangekyo now have distinct Left and Right Eye items. Each fits its matching socket and grants that side's techniques.

                Itachi: left Tsukuyomi, right Amaterasu. Sasuke: left Amaterasu, right Kagutsuchi.

                Combine matching sides to craft Eternal eyes. Old equipped eyes gain their socket's side.""");
        page(pages, "Susanoo", """
                Equip and activate Mangekyo in BOTH Eyes sockets to gain the separate Susanoo power. Matching and Eternal pairs count. Natural Rinnegan also counts at Mangekyo and Rinnegan stages.

                U: select Susanoo to bind its forms. Dojutsu > Susanoo: buy stages.

                Turning off or removing either eye ends Susanoo; purchased stages remain unlocked.""");
        page(pages, "Happy Awakening", """
                Make five distinct NPC friends to awaken a natural Byakugan through happiness. Each friend counts once. Free an Eyes slot when ready.

                Stress awakens Sharingan instead.""");
        page(pages, "Mangekyo Awakening", """
                With natural three-tomoe Sharingan equipped, losing an owned friendly companion guarantees Mangekyo.

                The variant is random. Dropped eyes cannot awaken this way. Use K to activate.""");
        page(pages, "Sage & Gates", """
                Learn Sage Mode from a sage. Bind it in the Chakra loadout.

                Unlock Gates in U for 10 levels each. Select one; press I.

                Gate 8 ends in death!""");
        page(pages, "Beast Powers", """
                Learn sealing from Minato. Seal a beast at 20% HP or less, within 12 blocks.

                Equip its seal in the Curios Soul slot. Press U and open its Jinchuriki power to bind forms and beast jutsu.""");
        page(pages, "Lost Bijuu Seals", """
                Lost or destroyed seal? Use /bijuu recover followed by the beast name. Tab lists names.

                This recalls your remaining seal chakra. Old copies become empty; Gedo deposits stay stored.""");
        page(pages, "Ten-Tails Revival", """
                Store 100% of each beast 1-7 and at least 50% each of beasts 8-9 in your Gedo Mazo.

                Use Rinnegan revival within 24 blocks: 500 chakra, 15 seconds. Damage interrupts it.""");
        page(pages, "Friends & Ranks", """
                Give a flower to a friendly ninja to befriend them, including friendly Sasuke.

                Ask teachers to become a Genin.

                /chunin: exams
                /squad: teams
                /mission: progress""");
        page(pages, "Movement & Style", """
                Hold G at the water surface to walk on it, or move into a wall to walk on it. W/S and A/D move along the wall. Jump, sneak or release G to detach.

                Palladium Accessories has outfits and Eye Position settings.""");
        page(pages, "Need Help?", """
                Cannot cast? Check chakra, cooldowns, keys and required powers. Hold the key through hand signs.

                Read ability tooltips. Carry this book at login to update it.""");
        tag.m_128365_("pages", pages);
        return book;
    }

    /**
     * Wraps the heading, a blank line and the body word by word. A word joins the current line
     * unless the line is non-empty and the new length, counting the space, would pass 19. For
     * example, "Hold G to" (9 characters) plus " recharge." reaches exactly 19, so it stays on one
     * line. A single word longer than 19 characters sits alone on its line, unbroken.
     */
    private static void page(ListTag pages, String heading, String body) {
        ArrayList<String> lines = new ArrayList<>();
        // The -1 limit keeps empty pieces, including trailing ones, so each blank line survives as
        // an empty line.
        for (String paragraph : (heading + "\n\n" + body).split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                if (line.length() != 0 && line.length() + 1 + word.length() > 19) {
                    lines.add(line.toString());
                    line.setLength(0);
                }
                if (line.length() != 0) { line.append(' '); }
                line.append(word);
            }
            lines.add(line.toString());
        }
        for (int start = 0; start < lines.size(); start += 13) {
            String text = String.join("\n", lines.subList(start, Math.min(start + 13, lines.size())));
            // Each page becomes a literal text component, serialized to JSON and stored as a
            // string tag.
            pages.add(StringTag.m_129297_(Component.Serializer.m_130703_(Component.m_237113_(text))));
        }
    }

    static void giveOnce(ServerPlayer player) {
        CompoundTag persisted = player.getPersistentData()
                .m_128469_(net.minecraft.world.entity.player.Player.PERSISTED_NBT_TAG);
        // giveOnce looks only at this flag, not at whether a copy already sits in the inventory.
        if (persisted.m_128471_(RECEIVED)) { return; }
        ItemStack book = createBook();
        // If the inventory cannot take the book, it is dropped at the player. If the drop produces
        // no entity, the method returns before setting the flag, so the next login tries again.
        if (!player.m_150109_().m_36054_(book)) {
            ItemEntity dropped = player.m_36176_(book, false);
            if (dropped == null) { return; }
            // The dropped book is tied to the player's UUID, can be picked up at once and lasts
            // longer than a normal drop.
            dropped.m_266426_(player.m_20148_());
            dropped.m_32061_();
            dropped.m_32064_();
        }
        // getCompound returns a new, detached compound when the key is absent, so the compound is
        // written back after the flag is set.
        persisted.m_128379_(RECEIVED, true);
        player.getPersistentData().m_128365_(net.minecraft.world.entity.player.Player.PERSISTED_NBT_TAG, persisted);
        // Marks the inventory changed and broadcasts the open menu's changes, so the new book
        // shows up straight away.
        player.m_150109_().m_6596_();
        player.f_36096_.m_38946_();
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) { return; }
        // Scans every slot. Each written book whose title and author exactly match gets the pages
        // of a freshly built book, so text changes reach old copies.
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            CompoundTag tag = stack.m_41783_();
            if (!stack.m_150930_(Items.f_42615_) || tag == null || !"Galdetra Guide".equals(tag.m_128461_("title"))
                    || !"Galdetra".equals(tag.m_128461_("author"))) { continue; }
            tag.m_128365_("pages", createBook().m_41783_().m_128437_("pages", 8).m_6426_());
            // Removing "resolved" lets the book's text be resolved again for the new pages.
            tag.m_128473_("resolved");
            player.m_150109_().m_6596_();
        }
        giveOnce(player);
        player.f_36096_.m_38946_();
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        // Copies the flag only when the old entity had it set. The new entity's persisted compound
        // is fetched, flagged and written back, for the same detached-compound reason as in
        // giveOnce.
        if (!event.getOriginal().getPersistentData()
                .m_128469_(net.minecraft.world.entity.player.Player.PERSISTED_NBT_TAG).m_128471_(RECEIVED)) { return; }
        CompoundTag persisted = event.getEntity().getPersistentData()
                .m_128469_(net.minecraft.world.entity.player.Player.PERSISTED_NBT_TAG);
        persisted.m_128379_(RECEIVED, true);
        event.getEntity().getPersistentData()
                .m_128365_(net.minecraft.world.entity.player.Player.PERSISTED_NBT_TAG, persisted);
    }
}
