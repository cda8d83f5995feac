// Stand-in for Minecraft 1.20.1: net.minecraft.client.gui.screens.inventory.BookViewScreen, as the mod uses it. Not the real class.
// Keeps the book and the page shown; page turns move within the book's pages. Draws the page indicator and the current
// page's lines (114 wide, at most 14) on a 192-wide book at the top middle, with the page buttons below them: line i (0 first)
// from x = (width - 192) / 2 + 36, y = 32 + 9i, each character Font.ADVANCE (6) wide. A left click on a character of a link there
// acts: CHANGE_PAGE turns to that page (1 first), RUN_COMMAND sends the command (as Screen does). A written book's pages are its
// stack's `pages` tag, each a text component's JSON.
package net.minecraft.client.gui.screens.inventory;

import java.util.List;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

public class BookViewScreen extends net.minecraft.client.gui.screens.Screen {
    private final BookAccess book;
    private int currentPage;
    private PageButton forwardButton;
    private PageButton backButton;

    public BookViewScreen(BookAccess book) {
        super(net.minecraft.network.chat.Component.m_237119_());
        this.book = book;
    }
    public BookAccess book() { return book; }
    public int m_98278_() { return book.m_5732_(); }
    public boolean m_98275_(int page) {
        int clamped = Math.max(0, Math.min(page, m_98278_() - 1));
        if (clamped == currentPage) return false;
        currentPage = clamped;
        updateButtonVisibility();
        return true;
    }
    public int currentPage() { return currentPage; }
    @Override public boolean m_7043_() { return false; }

    @Override protected void m_7856_() {
        int left = (f_96543_ - 192) / 2;
        forwardButton = m_142416_(new PageButton(left + 116, 159, true, b -> m_98275_(currentPage + 1), true));
        backButton = m_142416_(new PageButton(left + 43, 159, false, b -> m_98275_(currentPage - 1), true));
        updateButtonVisibility();
    }

    private void updateButtonVisibility() {
        if (forwardButton == null) return;
        forwardButton.f_93624_ = currentPage < m_98278_() - 1;
        backButton.f_93624_ = currentPage > 0;
    }

    @Override public boolean m_6375_(double x, double y, int button) {
        Style style = button == 0 ? styleAt(x, y) : null;
        return style != null && handleComponentClicked(style) || super.m_6375_(x, y, button);
    }
    @Override public boolean handleComponentClicked(Style style) {
        ClickEvent click = style.getClickEvent();
        if (click == null || click.m_130622_() != ClickEvent.Action.CHANGE_PAGE) return super.handleComponentClicked(style);
        try { return m_98275_(Integer.parseInt(click.m_130623_()) - 1); } catch (NumberFormatException e) { return false; }
    }
    /** The style of the current page's character drawn at x, y (null off the text). */
    private Style styleAt(double x, double y) {
        List<FormattedCharSequence> lines = shownLines();
        int row = (int) Math.floor((y - 32) / f_96547_.f_92710_), column = (int) Math.floor((x - (f_96543_ - 192) / 2 - 36) / Font.ADVANCE);
        if (row < 0 || row >= lines.size() || column < 0) return null;
        Style[] found = {null};
        lines.get(row).m_13731_((index, style, codepoint) -> { if (index == column) found[0] = style; return index < column; });
        return found[0];
    }

    @Override public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int left = (f_96543_ - 192) / 2;
        Component indicator = Component.m_237110_("book.pageIndicator", currentPage + 1, Math.max(m_98278_(), 1));
        graphics.m_280614_(f_96547_, indicator, left - f_96547_.m_92852_(indicator) + 192 - 44, 18, 0, false);
        List<FormattedCharSequence> lines = shownLines();
        for (int i = 0; i < lines.size(); i++) graphics.m_280649_(f_96547_, lines.get(i), left + 36, 32 + i * f_96547_.f_92710_, 0, false);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }
    /** The current page's lines that the book shows: wrapped to 114, at most 14 (128 pixels). */
    private List<FormattedCharSequence> shownLines() {
        List<FormattedCharSequence> lines = f_96547_.m_92923_(book.m_98310_(currentPage), 114);
        return lines.subList(0, Math.min(128 / f_96547_.f_92710_, lines.size()));
    }

    public interface BookAccess {
        int m_5732_();
        FormattedText m_7303_(int index);
        default FormattedText m_98310_(int index) { return index >= 0 && index < m_5732_() ? m_7303_(index) : FormattedText.f_130760_; }
    }

    /** A written book's pages: its `pages` tag, each page a text component's JSON (a page that is not shows as plain text). */
    public static class WrittenBookAccess implements BookAccess {
        private final ListTag pages;
        public WrittenBookAccess(ItemStack stack) { pages = stack.m_41783_() == null ? new ListTag() : stack.m_41783_().m_128437_("pages", 8); }
        @Override public int m_5732_() { return pages.size(); }
        @Override public FormattedText m_7303_(int index) {
            try { return Component.Serializer.m_130701_(pages.m_128778_(index)); }
            catch (RuntimeException e) { return FormattedText.m_130775_(pages.m_128778_(index)); }
        }
    }
}
