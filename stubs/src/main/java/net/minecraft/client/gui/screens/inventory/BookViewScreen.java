// Stand-in for Minecraft 1.20.1: net.minecraft.client.gui.screens.inventory.BookViewScreen, as the mod uses it. Not the real class.
// Keeps the book and the page shown; page turns move within the book's pages.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.FormattedText;

public class BookViewScreen extends net.minecraft.client.gui.screens.Screen {
    private final BookAccess book;
    private int currentPage;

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
        return true;
    }
    public int currentPage() { return currentPage; }
    @Override public boolean m_7043_() { return false; }

    public interface BookAccess {
        int m_5732_();
        FormattedText m_7303_(int index);
        default FormattedText m_98310_(int index) { return index >= 0 && index < m_5732_() ? m_7303_(index) : FormattedText.f_130760_; }
    }
}
