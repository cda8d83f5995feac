// Stand-in for Minecraft 1.20.1: net.minecraft.world.inventory.MenuType, as the mod uses it. Not the real class.
package net.minecraft.world.inventory;

public class MenuType<T extends AbstractContainerMenu> {
    public static final MenuType<ChestMenu> f_39959_ = new MenuType<>(); // GENERIC_9x3
    public static final MenuType<ChestMenu> f_39962_ = new MenuType<>(); // GENERIC_9x6
}
