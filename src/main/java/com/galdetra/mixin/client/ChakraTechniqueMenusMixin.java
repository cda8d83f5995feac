/*
 * Exposes PowersScreen's tabs through SkillTreeTabs and draws the window with ChakraScrollStyle
 * when the selected tree tab has a canvas. For the galdetra:chakra power, it adds one
 * ChakraTechniqueTab per group in place of Palladium's single tab. The split hooks a lambda inside
 * init and shares its AtomicInteger, so tabs added afterwards keep consecutive indexes.
 */
package com.galdetra.mixin.client;

import com.galdetra.client.ChakraScrollStyle;
import com.galdetra.client.ChakraTechniqueTab;
import com.galdetra.client.PowerTreeCanvas;
import com.galdetra.client.SkillTreeTabs;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.threetag.palladium.client.screen.power.PowerTab;
import net.threetag.palladium.client.screen.power.PowersScreen;
import net.threetag.palladium.client.screen.power.TreePowerTab;
import net.threetag.palladium.power.IPowerHolder;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = PowersScreen.class, remap = false)
public abstract class ChakraTechniqueMenusMixin implements SkillTreeTabs {
	@Shadow
	@Final
	private List<PowerTab> tabs;
	@Shadow
	public PowerTab selectedTab;

	@Override
	public List<PowerTab> galdetra$tabs() {
		return tabs;
	}

	@Inject(method = "renderWindow", at = @At("HEAD"), cancellable = true)
	private void galdetra$scrollWindow(GuiGraphics g, int x, int y, CallbackInfo ci) {
		// Both a tree tab and an existing canvas are required; otherwise Palladium draws the
		// window.
		if (!(selectedTab instanceof TreePowerTab tree) || PowerTreeCanvas.get(tree) == null) return;
		ChakraScrollStyle.window(g, x, y, tabs, selectedTab);
		ci.cancel();
	}

	/**
	 * For the galdetra chakra power, the single tab is replaced by one tab per
	 * ChakraTechniqueTab.Group.
	 */
	@Inject(method = "lambda$init$5", at = @At("HEAD"), cancellable = true)
	private void galdetra$splitChakraMenus(AtomicInteger index, IPowerHolder holder, CallbackInfo ci) {
		// Every other power runs the lambda unchanged.
		if (!holder.getPower().getId().equals(new ResourceLocation("galdetra", "chakra"))) return;
		for (ChakraTechniqueTab.Group group : ChakraTechniqueTab.Group.values()) {
			ChakraTechniqueTab tab = ChakraTechniqueTab.create(
				Minecraft.m_91087_(), (PowersScreen)(Object)this, index.getAndIncrement(), holder, group);
			if (tab != null) tabs.add(tab);
		}
		// The call is cancelled even if no group produced a tab, in which case the chakra power
		// has no tab.
		ci.cancel();
	}
}
