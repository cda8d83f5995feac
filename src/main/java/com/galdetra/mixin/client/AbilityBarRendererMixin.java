/*
 * Takes over Palladium's ability-bar drawing for every list that ShinobiAbilityHud.supports
 * accepts: background, indicator and energy bars are drawn by ShinobiAbilityHud, and the overlay
 * is cancelled with nothing drawn in its place. Each of the background and overlay methods is
 * hooked twice, once per signature; the AbilityInstance[] variants lead to the same decision.
 * Around updateCurrentLists, the HEAD hook stores the selected list's holder and page in two
 * static fields. The TAIL hook then hands them to AbilityLoadout.customizePalladiumLists, so the
 * selection survives Palladium's rebuild of the lists.
 */
package com.galdetra.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.galdetra.client.AbilityLoadout;
import com.galdetra.client.ShinobiAbilityHud;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.threetag.palladium.client.screen.AbilityBarRenderer;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.ability.AbilityInstance;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Desc;
import org.spongepowered.asm.mixin.injection.Group;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Accepts both signatures of Palladium's ability-bar renderers; each group
 * must match exactly one of them.
 */
@Mixin(value = AbilityBarRenderer.class, remap = false)
public abstract class AbilityBarRendererMixin {
	/**
	 * Holder of the list selected when updateCurrentLists starts, or null if none; written at HEAD
	 * and read at TAIL of the same call.
	 */
	private static IPowerHolder galdetra$selectedHolder;
	/**
	 * Position of the selected list among the lists of its own holder, counted from 0.
	 */
	private static int galdetra$selectedPage;

	@Inject(
		target = @Desc(value = "renderAbilitiesBackground", args = {Minecraft.class, GuiGraphics.class,
			PoseStack.class, AbilityBarRenderer.Position.class, AbilityBarRenderer.AbilityList.class,
			ResourceLocation.class, boolean.class}),
		at = @At("HEAD"),
		cancellable = true,
		require = 0)
	@Group(name = "galdetra$background", min = 1, max = 1)
	private static void galdetra$scrollAbilities(net.minecraft.client.Minecraft mc, GuiGraphics graphics, PoseStack pose,
	                                               AbilityBarRenderer.Position pos, AbilityBarRenderer.AbilityList list,
	                                               ResourceLocation icon, boolean vertical, CallbackInfo ci) {
		// Unsupported lists fall through to Palladium's own drawing.
		if (ShinobiAbilityHud.supports(list)) {
			ShinobiAbilityHud.abilities(mc, graphics, pos, list, vertical);
			ci.cancel();
		}
	}

	@Inject(
		target = @Desc(value = "renderAbilitiesOverlay", args = {Minecraft.class, GuiGraphics.class,
			PoseStack.class, AbilityBarRenderer.Position.class, AbilityBarRenderer.AbilityList.class,
			ResourceLocation.class, boolean.class}),
		at = @At("HEAD"),
		cancellable = true,
		require = 0)
	@Group(name = "galdetra$overlay", min = 1, max = 1)
	private static void galdetra$scrollOverlay(net.minecraft.client.Minecraft mc, GuiGraphics graphics, PoseStack pose,
	                                             AbilityBarRenderer.Position pos, AbilityBarRenderer.AbilityList list,
	                                             ResourceLocation icon, boolean vertical, CallbackInfo ci) {
		// Supported lists get no overlay at all, because ShinobiAbilityHud draws the whole bar in
		// the background hook.
		if (ShinobiAbilityHud.supports(list)) {
			ci.cancel();
		}
	}


	@Inject(
		target = @Desc(value = "renderAbilitiesBackground", args = {Minecraft.class, GuiGraphics.class,
			PoseStack.class, AbilityBarRenderer.Position.class, AbilityBarRenderer.AbilityList.class,
			AbilityInstance[].class, ResourceLocation.class, boolean.class}),
		at = @At("HEAD"),
		cancellable = true,
		require = 0)
	@Group(name = "galdetra$background", min = 1, max = 1)
	private static void galdetra$backgroundWithAbilities(net.minecraft.client.Minecraft mc, GuiGraphics graphics, PoseStack pose,
	                                               AbilityBarRenderer.Position pos, AbilityBarRenderer.AbilityList list,
	                                               AbilityInstance[] abilities, ResourceLocation icon, boolean vertical,
	                                               CallbackInfo ci) {
		// The abilities array is ignored here, because the list alone decides, exactly as in the
		// other signature.
		galdetra$scrollAbilities(mc, graphics, pose, pos, list, icon, vertical, ci);
	}

	@Inject(
		target = @Desc(value = "renderAbilitiesOverlay", args = {Minecraft.class, GuiGraphics.class,
			PoseStack.class, AbilityBarRenderer.Position.class, AbilityInstance[].class, ResourceLocation.class,
			boolean.class}),
		at = @At("HEAD"),
		cancellable = true,
		require = 0)
	@Group(name = "galdetra$overlay", min = 1, max = 1)
	private static void galdetra$overlayWithAbilities(net.minecraft.client.Minecraft mc, GuiGraphics graphics, PoseStack pose,
	                                            AbilityBarRenderer.Position pos, AbilityInstance[] abilities,
	                                            ResourceLocation icon, boolean vertical, CallbackInfo ci) {
		// This signature passes no list, so the overlay is cancelled when any supported list has a
		// power holder that is the same object as the holder of any non-null ability in the array.
		for (AbilityBarRenderer.AbilityList list : AbilityBarRenderer.ABILITY_LISTS) {
			if (!ShinobiAbilityHud.supports(list)) continue;
			for (AbilityInstance ability : abilities) {
				if (ability != null && list.getPowerHolder() == ability.getHolder()) {
					ci.cancel();
					// One match is enough to cancel, so the search stops.
					return;
				}
			}
		}
	}

	@Inject(method = "renderIndicator", at = @At("HEAD"), cancellable = true)
	private static void galdetra$scrollIndicator(AbilityBarRenderer.AbilityList list, net.minecraft.client.Minecraft mc,
	                                                GuiGraphics graphics, PoseStack pose, AbilityBarRenderer.Position pos,
	                                                ResourceLocation icon, boolean vertical, CallbackInfo ci) {
		// The indicator for supported lists is drawn by ShinobiAbilityHud instead of Palladium.
		if (ShinobiAbilityHud.supports(list)) {
			ShinobiAbilityHud.indicator(mc, graphics, pos, list, vertical);
			ci.cancel();
		}
	}

	@Inject(method = "renderEnergyBars", at = @At("HEAD"), cancellable = true)
	private static void galdetra$scrollEnergy(GuiGraphics graphics, AbilityBarRenderer.AbilityList list,
	                                             ResourceLocation icon, CallbackInfo ci) {
		// Energy bars of supported lists are drawn by ShinobiAbilityHud instead.
		if (ShinobiAbilityHud.supports(list)) {
			ShinobiAbilityHud.energy(graphics, list);
			ci.cancel();
		}
	}

	// Remembers the selected holder and its page among that holder's lists before they are rebuilt.
	@Inject(method = "updateCurrentLists", at = @At("HEAD"))
	private static void galdetra$captureSelection(org.spongepowered.asm.mixin.injection.callback.CallbackInfo callback) {
		AbilityBarRenderer.AbilityList list = AbilityBarRenderer.getSelectedList();
		galdetra$selectedHolder = list == null ? null : list.getPowerHolder();
		// Reset on every call so that a page from an earlier rebuild is never carried over.
		galdetra$selectedPage = 0;
		// With no selection, the stored holder is null and the page is 0.
		if (list == null) return;
		int selected = AbilityBarRenderer.SELECTED;
		// Counts matching holders before index SELECTED, stopping at the list size. Example: lists
		// [A, B, A, A] with SELECTED 3 check indices 0 to 2, find A at 0 and 2, and give page 2.
		for (int index = 0; index < selected && index < AbilityBarRenderer.ABILITY_LISTS.size(); index++) {
			if (AbilityBarRenderer.ABILITY_LISTS.get(index).getPowerHolder() == galdetra$selectedHolder) {
				galdetra$selectedPage++;
			}
		}
	}

	@Inject(method = "updateCurrentLists", at = @At("TAIL"))
	private static void galdetra$customizeCompleteBarList(org.spongepowered.asm.mixin.injection.callback.CallbackInfo callback) {
		// Runs after Palladium has rebuilt ABILITY_LISTS, using the state captured at HEAD.
		AbilityLoadout.customizePalladiumLists(galdetra$selectedHolder, galdetra$selectedPage);
	}
}
