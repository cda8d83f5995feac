/*
 * Replaces drawIcon for nodes of a ChakraTechniqueTab with a framed icon whose colours depend on
 * abilityInstance.isUnlocked(); nodes in other tabs draw as usual.
 */
package com.galdetra.mixin.client;

import com.galdetra.client.ChakraTechniqueTab;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.threetag.palladium.client.screen.power.TreeAbilityWidget;
import net.threetag.palladium.client.screen.power.TreePowerTab;
import net.threetag.palladium.power.ability.AbilityInstance;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = TreeAbilityWidget.class, remap = false)
public abstract class ChakraScrollNodeMixin {
	@Shadow
	@Final
	private TreePowerTab tab;
	@Shadow
	@Final
	public AbilityInstance abilityInstance;

	@Shadow
	public abstract void drawDisplayIcon(Minecraft mc, GuiGraphics g, int x, int y);

	/** Draws chakra technique nodes in a framed style, coloured by unlock state. */
	@Inject(method = "drawIcon", at = @At("HEAD"), cancellable = true)
	private void galdetra$inkFrame(Minecraft mc, GuiGraphics g, int x, int y, CallbackInfo ci) {
		if (!(tab instanceof ChakraTechniqueTab)) return;
		// The layers are centred on (x, y): a 26-wide square, then a 24-wide one coloured by
		// unlock state, a 20-wide inner area, and a 14 by 2 strip at the bottom edge.
		g.m_280509_(x - 13, y - 13, x + 13, y + 13, 0xFF231E22);
		g.m_280509_(x - 12, y - 12, x + 12, y + 12, abilityInstance.isUnlocked() ? 0xFFFFBA64 : 0xFF806044);
		g.m_280024_(x - 10, y - 10, x + 10, y + 10, 0xFF373039, 0xFF231E22);
		g.m_280509_(x - 7, y + 11, x + 7, y + 13, abilityInstance.isUnlocked() ? 0xFF953E35 : 0xFF806044);
		// The icon's corner is at (x-8, y-8), inside the 20-wide inner area.
		drawDisplayIcon(mc, g, x - 8, y - 8);
		ci.cancel();
	}
}
