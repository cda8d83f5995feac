// Stand-in for Minecraft 1.20.1: net.minecraft.client.gui.screens.inventory.BookViewScreen, as the mod uses it. Not the real class.
package net.minecraft.client.gui.screens.inventory;

public class BookViewScreen extends net.minecraft.client.gui.screens.Screen {
    public interface BookAccess {
    }
}
