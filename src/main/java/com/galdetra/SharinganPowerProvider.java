/*
 * Works out which eye powers a living entity holds right now and hands them to Palladium's power
 * collector. equippedStack picks the first qualifying stack in the Curios "eyes" slot, and
 * equipped maps it to a power id. legacyStagePower then picks a stage from the entity's active
 * effects, unless DojutsuSockets reports independent sockets, in which case the per-socket powers
 * are used. activePowers adds Momoshiki and Rinne Sharingan extras on top. providePowers attaches
 * a condition to each power that re-runs these checks, so a power is kept only while it is still
 * active.
 */
package com.galdetra;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.threetag.palladium.power.IPowerHandler;
import net.threetag.palladium.power.PowerCollector;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.provider.PowerProvider;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

public final class SharinganPowerProvider extends PowerProvider {
	/**
	 * Registry entries are queued here by the static block; they only take effect once
	 * register(bus) attaches the register to the mod event bus.
	 */
	private static final DeferredRegister<PowerProvider> PROVIDERS =
			DeferredRegister.create(PowerProvider.REGISTRY.getRegistryKey(), "galdetra");

	static { PROVIDERS.register("active_sharingan", SharinganPowerProvider::new); }

	static final ResourceLocation BYAKUGAN = new ResourceLocation("galdetra", "byakugan");
	static final ResourceLocation TENSEIGAN = new ResourceLocation("galdetra", "tenseigan");
	static final ResourceLocation GOLDEN_RINNEGAN = new ResourceLocation("galdetra", "golden_rinnegan");
	static final ResourceLocation URASHIKI_RINNEGAN = new ResourceLocation("galdetra", "urashiki_rinnegan");
	static final ResourceLocation BLUE_RINNEGAN = new ResourceLocation("galdetra", "blue_rinnegan");
	static final ResourceLocation GREEN_RINNEGAN = new ResourceLocation("galdetra", "green_rinnegan");
	static final ResourceLocation RED_RINNEGAN = new ResourceLocation("galdetra", "red_rinnegan");
	static final ResourceLocation BASE = new ResourceLocation("galdetra", "sharingan");

	public static void register(IEventBus bus) { PROVIDERS.register(bus); }

	public static boolean isMomoshikiEye(ResourceLocation id) {
		return GOLDEN_RINNEGAN.equals(id) || RED_RINNEGAN.equals(id);
	}

	static boolean isColoredRinnegan(ResourceLocation id) {
		return isMomoshikiEye(id) || BLUE_RINNEGAN.equals(id) || URASHIKI_RINNEGAN.equals(id) || GREEN_RINNEGAN.equals(id);
	}

	/**
	 * Returns null when no qualifying eye is worn; any galdetra path "three_tomoe_sharingan"
	 * collapses to BASE, so galdetra:three_tomoe_sharingan becomes galdetra:sharingan.
	 */
	static ResourceLocation equipped(LivingEntity entity) {
		ItemStack stack = equippedStack(entity);
		if (stack.m_41619_()) return null;
		ResourceLocation id = MangekyoEyes.family(stack);
		// equippedStack only returns stacks whose family is non-null and in the galdetra
		// namespace, so id needs no null check here.
		return id.m_135815_().equals("three_tomoe_sharingan") ? BASE : id;
	}

	static boolean canToggleRinnegan(LivingEntity entity) {
		return naturallyAwakened(entity);
	}

	static boolean naturallyAwakened(LivingEntity entity) {
		return EyeCurioItem.isNaturallyAwakened(equippedStack(entity));
	}

	/**
	 * Scans eye slots in order and returns the first stack that fits its slot, is not inactive and
	 * has a galdetra family of an accepted kind, so slot order decides which eye wins. Returns the
	 * empty stack, never null, when there is no Curios inventory, no "eyes" handler or no match.
	 */
	static ItemStack equippedStack(LivingEntity entity) {
		return CuriosApi.getCuriosInventory(entity).resolve()
				.map(inventory -> {
					ICurioStacksHandler eyes = inventory.getStacksHandler("eyes").orElse(null);
					if (eyes == null) return ItemStack.f_41583_;
					for (int slot = 0; slot < eyes.getStacks().getSlots(); slot++) {
						ItemStack stack = eyes.getStacks().getStackInSlot(slot);
						if (!MangekyoEyes.fits(stack, slot) || MangekyoEyes.inactive(entity, stack)) continue;
						ResourceLocation id = MangekyoEyes.family(stack);
						if (id == null || !id.m_135827_().equals("galdetra")) continue;
						if (stack.m_150930_(GaldeTra.KOKUGAN.get()) || EyeCurioItem.isByakugan(stack)
								|| id.equals(BYAKUGAN) || id.equals(TENSEIGAN) || isColoredRinnegan(id)
								|| id.m_135815_().equals("three_tomoe_sharingan")
								|| id.m_135815_().endsWith("mangekyo_sharingan") || isRinnegan(id))
							return stack;
					}
					return ItemStack.f_41583_;
				})
				.orElse(ItemStack.f_41583_);
	}

	/**
	 * Null-safe, and only plain rinnegan and sasuke_rinnegan count; the coloured variants are
	 * handled by isColoredRinnegan.
	 */
	static boolean isRinnegan(ResourceLocation id) {
		return id != null && id.m_135827_().equals("galdetra")
				&& (id.m_135815_().equals("rinnegan") || id.m_135815_().equals("sasuke_rinnegan"));
	}

	/**
	 * The two branches never call each other in a loop: the independent path goes to
	 * DojutsuSockets through activePowers, and the legacy path is filtered by command removal.
	 */
	static ResourceLocation activePower(LivingEntity entity) {
		if (DojutsuSockets.independent(entity)) return activePowers(entity).stream().findFirst().orElse(null);
		ResourceLocation stage = legacyStagePower(entity);
		return stage != null && !CommandPowerRemoval.isRemoved(entity, stage) ? stage : null;
	}

	/**
	 * Dead or spectating entities have no stage. Without natural awakening, a mangekyo eye falls
	 * back to BASE when MANGEKYO_ACTIVE is absent, while BASE and rinnegan eyes are always
	 * returned. With awakening, effects choose the stage; for example, a mangekyo eye with only
	 * SHARINGAN_ACTIVE yields BASE, and with no effect yields null.
	 */
	static ResourceLocation legacyStagePower(LivingEntity entity) {
		if (!entity.m_6084_() || entity.m_5833_()) return null;
		ResourceLocation eye = equipped(entity);
		if (eye == null) return null;
		if (eye.equals(BYAKUGAN)) return entity.m_21023_(GaldeTra.BYAKUGAN_ACTIVE.get()) ? eye : null;
		if (!naturallyAwakened(entity)) return eye.equals(BASE) || isRinnegan(eye) ? eye
				: entity.m_21023_(GaldeTra.MANGEKYO_ACTIVE.get()) ? eye : BASE;
		if (isRinnegan(eye)) {
			if (!canToggleRinnegan(entity) || entity.m_21023_(GaldeTra.RINNEGAN_ACTIVE.get())) return eye;
			if (entity.m_21023_(GaldeTra.MANGEKYO_ACTIVE.get())) return EyeCurioItem.rinneganMangekyo(equippedStack(entity));
			return entity.m_21023_(GaldeTra.SHARINGAN_ACTIVE.get()) ? BASE : null;
		}
		if (entity.m_21023_(GaldeTra.MANGEKYO_ACTIVE.get()))
			return eye.equals(BASE) ? null : eye;
		return entity.m_21023_(GaldeTra.SHARINGAN_ACTIVE.get()) ? BASE : null;
	}

	/**
	 * The LinkedHashSet keeps socket 0 before socket 1 and drops duplicates, so BYAKUGAN from a
	 * socket and from Momoshiki karma appears once. The result may be empty but is never null.
	 */
	public static Set<ResourceLocation> activePowers(LivingEntity entity) {
		LinkedHashSet<ResourceLocation> result = new LinkedHashSet<>();
		if (DojutsuSockets.independent(entity)) {
			for (int slot = 0; slot < 2; slot++) result.addAll(DojutsuSockets.activePowers(entity, slot));
		} else {
			ResourceLocation power = activePower(entity);
			if (power != null) result.add(power);
		}
		if (KaguyaKarma.momoshikiAwakened(entity)) {
			if (!CommandPowerRemoval.isRemoved(entity, RED_RINNEGAN)) result.add(RED_RINNEGAN);
			if (!CommandPowerRemoval.isRemoved(entity, BYAKUGAN)) result.add(BYAKUGAN);
		}
		if (entity instanceof Player player && RinneSharinganEvents.available(player)) result.add(RinneSharinganProgression.POWER);
		return result;
	}

	@Override
	public void providePowers(LivingEntity entity, IPowerHandler powers, PowerCollector collector) {
		// Each condition lambda is evaluated later against the wearer; for socket and stage powers
		// it re-runs activePowers and checks the id, so a power disappears as soon as its stage or
		// effect ends.
		if (MixedMangekyoPower.available(entity))
			collector.addPower(PowerManager.getInstance(entity.m_9236_()).getPower(MixedMangekyoPower.ID),
					() -> (wearer, power) -> MixedMangekyoPower.available(wearer));
		if (CreationOfAllThings.available(entity))
			collector.addPower(PowerManager.getInstance(entity.m_9236_()).getPower(CreationOfAllThings.POWER),
					() -> (wearer, power) -> CreationOfAllThings.available(wearer));
		for (ResourceLocation id : activePowers(entity))
			collector.addPower(PowerManager.getInstance(entity.m_9236_()).getPower(id),
					() -> (wearer, power) -> activePowers(wearer).contains(power.getId()));
	}
}
