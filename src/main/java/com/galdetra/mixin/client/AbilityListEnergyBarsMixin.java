package com.galdetra.mixin.client;

import com.galdetra.NormalChakra;
import com.galdetra.SenjutsuProgression;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;

import net.threetag.palladium.client.screen.AbilityBarRenderer;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.energybar.EnergyBar;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = AbilityBarRenderer.AbilityList.class, remap = false)
public abstract class AbilityListEnergyBarsMixin {
	/**
	 * Replaces the constructor's map.values() so galdetra powers show shared chakra, then
	 * visible nature energy, ahead of their own bars. The LinkedHashSet keeps that order and drops
	 * a bar added twice.
	 */
	@Redirect(method = "<init>", at = @At(value = "INVOKE", target = "Ljava/util/Map;values()Ljava/util/Collection;"))
	private java.util.Collection<EnergyBar> galdetra$includeSharedReserves(Map<String, EnergyBar> map, IPowerHolder holder) {
		java.util.Collection<EnergyBar> local = map.values();
		// Powers outside the galdetra id space keep the original values.
		if (!"galdetra".equals(holder.getPower().getId().m_135827_())) return local;
		EnergyBar chakra = NormalChakra.get(holder.getEntity());
		EnergyBar nature = SenjutsuProgression.visibleNatureEnergy(holder.getEntity());
		LinkedHashSet<EnergyBar> bars = new LinkedHashSet<>();
		if (chakra != null) bars.add(chakra);
		if (nature != null) bars.add(nature);
		bars.addAll(local);
		if (nature == null && holder.getPower().getId().equals(SenjutsuProgression.POWER)) {
			// Without visible nature energy, the power's own nature energy bar is hidden too.
			bars.remove(map.get("nature_energy"));
		}
		return bars;
	}
}
