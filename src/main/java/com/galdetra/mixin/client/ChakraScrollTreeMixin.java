/*
 * Hands a TreePowerTab's drawing, panning, clicking and tooltips to PowerTreeCanvas whenever a
 * canvas exists for the tab, and exposes its entries through SkillTreeEntries. populate resets the
 * canvas and drawContents creates it. scroll, mouseClicked and drawTooltips only look the canvas
 * up and defer to Palladium when none exists.
 */
package com.galdetra.mixin.client;

import com.galdetra.client.PowerTreeCanvas;
import com.galdetra.client.SkillTreeEntries;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.threetag.palladium.client.screen.power.TreeAbilityWidget;
import net.threetag.palladium.client.screen.power.TreePowerTab;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = TreePowerTab.class, remap = false)
public abstract class ChakraScrollTreeMixin implements SkillTreeEntries {
	@Shadow
	@Final
	private List<TreeAbilityWidget> entries;

	@Override
	public List<TreeAbilityWidget> galdetra$entries() {
		// Returns the tab's live list, not a copy.
		return entries;
	}

	@Inject(method = "populate", at = @At("TAIL"))
	private void galdetra$refreshChart(CallbackInfo ci) {
		// After populate refills the entries, the canvas is reset so the chart reflects them.
		PowerTreeCanvas.reset((TreePowerTab)(Object)this);
	}

	@Inject(method = "drawContents", at = @At("HEAD"), cancellable = true)
	private void galdetra$chart(GuiGraphics g, int mx, int my, int x, int y, float partial, CallbackInfo ci) {
		PowerTreeCanvas chart = PowerTreeCanvas.create((TreePowerTab)(Object)this, entries);
		if (chart != null) { chart.draw(g, mx, my); ci.cancel(); }
	}

	@Inject(method = "scroll", at = @At("HEAD"), cancellable = true)
	private void galdetra$pan(double mouseX, double mouseY, CallbackInfo ci) {
		PowerTreeCanvas chart = PowerTreeCanvas.get((TreePowerTab)(Object)this);
		if (chart != null) { chart.pan(mouseX, mouseY); ci.cancel(); }
	}

	@Inject(method = "mouseClicked", at = @At("HEAD"), cancellable = true)
	private void galdetra$click(double mouseX, double mouseY, int mouseButton, CallbackInfo ci) {
		TreePowerTab tab = (TreePowerTab)(Object)this;
		PowerTreeCanvas chart = PowerTreeCanvas.get(tab);
		if (chart != null) {
			// Converts screen coordinates to the chart's origin: centre a 252 by 196 window, then
			// offset by 9 and 18. Example: a screen width of 452 gives (452-252)/2 = 100, so
			// mouseX 120 becomes 11. Any other button is still consumed.
			if (mouseButton == 0) chart.click(
				mouseX-(tab.getScreen().f_96543_-252)/2-9,
				mouseY-(tab.getScreen().f_96544_-196)/2-18);
			ci.cancel();
		}
	}

	@Inject(method = "drawTooltips", at = @At("HEAD"), cancellable = true)
	private void galdetra$tooltip(GuiGraphics g, int mx, int my, int x, int y, float partial, boolean lockedTab, CallbackInfo ci) {
		PowerTreeCanvas chart = PowerTreeCanvas.get((TreePowerTab)(Object)this);
		if (chart == null) return;
		// Tooltips use the same 9 and 18 offset; a locked tab gets a translucent 234 by 169
		// rectangle instead.
		if (!lockedTab) chart.tooltip(g, mx, my, x+9, y+18);
		else g.m_280509_(0, 0, 234, 169, 0x88231E22);
		ci.cancel();
	}
}
