/*
 * Builds the pages of the bingo book shown in the vanilla book screen. create makes a cover, an
 * orders section and then one section per danger rank in a fixed order, appending a clickable link
 * for each section to the cover as it goes. Each rank section gets index pages listing its
 * entries, followed by every entry's pages, with long text wrapped and split into pages of a fixed
 * line count. Links are page-change click events, so each target index is read from the page count
 * just before the target page is added.
 */
package com.galdetra.client;

import com.galdetra.BingoBookCatalog;
import com.galdetra.NpcBossQuests;
import com.galdetra.ShinobiRanks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.inventory.BookViewScreen;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

public final class BingoBookPages implements BookViewScreen.BookAccess {
    /**
     * Wrap width in font pixels, used for both index rows and body text.
     */
    private static final int WIDTH = 114;
    /**
     * Text lines per page, after the back link on the first line.
     */
    private static final int BODY_LINES = 12;

    private final List<FormattedText> pages = new ArrayList<>();

    public static void open() {
        var minecraft = Minecraft.m_91087_();
        minecraft.m_91152_(new BookViewScreen(create(minecraft.f_91062_)));
    }

    public static BingoBookPages create(Font font) {
        var book = new BingoBookPages();
        // The cover is stored in pages and appended to afterwards, so the links shown on it come
        // from those later appends.
        var cover = title(Component.m_237115_("item.galdetra.bingo_book")).m_130946_("\n\n");
        book.pages.add(cover);
        var orders = text("orders_title");
        // Points to the next page to be added, the first orders page.
        cover.m_7220_(link(orders, book.pages.size())).m_130946_("\n");
        book.addPages(font, Component.m_237119_().m_7220_(orders).m_130946_("\n\n")
            .m_7220_(text("orders")), link(text("contents"), 0));
        var roster = BingoBookCatalog.entries();
        for (var rank : List.of(ShinobiRanks.DangerRank.D, ShinobiRanks.DangerRank.C,
            ShinobiRanks.DangerRank.B, ShinobiRanks.DangerRank.A, ShinobiRanks.DangerRank.S,
            ShinobiRanks.DangerRank.NONE)) {
            // Entries without a contract fall into the NONE group whatever their rank; each group
            // is sorted by name ignoring case.
            var group = roster.stream()
                .filter(entry -> (entry.contract() ? entry.rank() : ShinobiRanks.DangerRank.NONE) == rank)
                .sorted(Comparator.comparing(entry -> entry.name().getString(), String.CASE_INSENSITIVE_ORDER))
                .toList();
            // Empty ranks get neither a cover link nor pages.
            if (group.isEmpty()) continue;
            var heading = rank == ShinobiRanks.DangerRank.NONE ? text("special")
                : text("rank", rank.title);
            cover.m_7220_(link(heading, book.pages.size())).m_130946_("\n");
            book.addGroup(font, heading, group);
        }
        // The status line runs the bossquest command when clicked instead of turning a page.
        cover.m_130946_("\n").m_7220_(text("status").m_130938_(style -> style
            .m_131140_(ChatFormatting.DARK_BLUE).m_131162_(true)
            .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/bossquest"))));
        return book;
    }

    /**
     * The first pass lays out and adds every index page, so entry pages follow them and the second
     * pass can add links and bodies with known page indices.
     */
    private void addGroup(Font font, Component heading, List<BingoBookCatalog.Entry> group) {
        var indices = new ArrayList<MutableComponent>();
        var directoryForEntry = new ArrayList<Integer>();
        int firstIndex = pages.size();
        MutableComponent index = null;
        int lines = 0;
        for (var entry : group) {
            int rows = font.m_92923_(entry.name(), WIDTH).size();
            // A new index page starts when the next name would pass 11 lines, one fewer than
            // BODY_LINES; with one-line names, the 12th entry opens a second index page.
            if (index == null || lines + rows > BODY_LINES - 1) {
                index = link(text("contents"), 0).m_130946_("\n").m_7220_(title(heading));
                indices.add(index);
                pages.add(index);
                lines = 0;
            }
            lines += rows;
            directoryForEntry.add(indices.size() - 1);
        }
        for (int i = 0; i < group.size(); i++) {
            var entry = group.get(i);
            int directory = directoryForEntry.get(i);
            // pages.size() is the index of the first page addPages is about to add for this entry.
            indices.get(directory).m_130946_("\n").m_7220_(link(entry.name(), pages.size()));
            var body = title(entry.name()).m_130946_("\n").m_7220_(heading).m_130946_("\n\n")
                .m_7220_(entry.encounter()).m_130946_("\n\n").m_7220_(entry.intel());
            if (NpcBossQuests.canCapture(entry.type())) {
                body.m_130946_("\n\n").m_7220_(text("live_bounty"));
            }
            // Index pages were added in a row from firstIndex, so firstIndex plus directory is
            // this entry's index page.
            addPages(font, body, link(text("index"), firstIndex + directory));
        }
    }

    private void addPages(Font font, Component body, Component back) {
        // Every run of up to 12 wrapped lines becomes one page, so text with no lines adds no
        // page.
        var lines = font.m_92865_().m_92414_(body, WIDTH, Style.f_131099_);
        for (int start = 0; start < lines.size(); start += BODY_LINES) {
            var page = new ArrayList<FormattedText>();
            page.add(back);
            for (var line : lines.subList(start, Math.min(start + BODY_LINES, lines.size()))) {
                page.add(FormattedText.m_130775_("\n"));
                page.add(line);
            }
            pages.add(FormattedText.m_130768_(page));
        }
    }

    private static MutableComponent text(String key, Object... args) {
        return Component.m_237110_("book.galdetra.bingo." + key, args);
    }

    private static MutableComponent title(Component label) {
        // Copies the label so the styling leaves the caller's component unchanged.
        return Component.m_237119_().m_7220_(label.m_6881_()
            .m_130944_(ChatFormatting.DARK_RED, ChatFormatting.BOLD));
    }

    private static MutableComponent link(Component label, int page) {
        // Book click events count pages from 1, so page index 0 becomes "1".
        return Component.m_237119_().m_7220_(label.m_6881_().m_130938_(style -> style
            .m_131162_(true).m_131140_(ChatFormatting.DARK_BLUE)
            .m_131142_(new ClickEvent(ClickEvent.Action.CHANGE_PAGE, Integer.toString(page + 1)))));
    }

    @Override public int m_5732_() {
        return pages.size();
    }

    @Override public FormattedText m_7303_(int index) {
        // Throws for an index outside the built pages.
        return pages.get(index);
    }
}
