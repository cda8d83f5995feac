// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.client.extensions.common.IClientMobEffectExtensions, as the mod uses it. Not the real class.
package net.minecraftforge.client.extensions.common;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.EffectRenderingInventoryScreen;
import net.minecraft.world.effect.MobEffectInstance;

/**
 * This stub has no static of methods, which Forge's interface provides for looking up the
 * extensions of a MobEffect or MobEffectInstance.
 */
public interface IClientMobEffectExtensions {
    IClientMobEffectExtensions DEFAULT = new IClientMobEffectExtensions() { };

    default boolean isVisibleInInventory(MobEffectInstance instance) { return true; }
    default boolean isVisibleInGui(MobEffectInstance instance) { return true; }
    default boolean renderInventoryIcon(MobEffectInstance instance, EffectRenderingInventoryScreen<?> screen, GuiGraphics graphics, int x, int y, int blitOffset) { return false; }
    default boolean renderInventoryText(MobEffectInstance instance, EffectRenderingInventoryScreen<?> screen, GuiGraphics graphics, int x, int y, int blitOffset) { return false; }
    default boolean renderGuiIcon(MobEffectInstance instance, Gui gui, GuiGraphics graphics, int x, int y, float z, float alpha) { return false; }
}
