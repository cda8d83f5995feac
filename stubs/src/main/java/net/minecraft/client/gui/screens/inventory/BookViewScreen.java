// Stand-in for Minecraft 1.20.1: net.minecraft.client.gui.screens.inventory.BookViewScreen, as the mod uses it. Not the real class.
// Keeps the book and the page shown; page turns move within the book's pages. Draws the page indicator and the current
// page's lines (114 wide, at most 14) on a 192-wide book at the top middle, with the page buttons below them.
package net.minecraft.client.gui.screens.inventory;

import java.util.List;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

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

    @Override public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int left = (f_96543_ - 192) / 2;
        Component indicator = Component.m_237110_("book.pageIndicator", currentPage + 1, Math.max(m_98278_(), 1));
        graphics.m_280614_(f_96547_, indicator, left - f_96547_.m_92852_(indicator) + 192 - 44, 18, 0, false);
        List<FormattedCharSequence> lines = f_96547_.m_92923_(book.m_98310_(currentPage), 114);
        for (int i = 0; i < Math.min(128 / f_96547_.f_92710_, lines.size()); i++)
            graphics.m_280649_(f_96547_, lines.get(i), left + 36, 32 + i * f_96547_.f_92710_, 0, false);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    public interface BookAccess {
        int m_5732_();
        FormattedText m_7303_(int index);
        default FormattedText m_98310_(int index) { return index >= 0 && index < m_5732_() ? m_7303_(index) : FormattedText.f_130760_; }
    }
}
