package com.galdetra;

import java.util.Arrays;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * Records which Mangekyo power an Eternal eye inherited from its donor eye.
 */
public final class InheritedMangekyo {
	private static final String TAG = "galdetra:eternal_donor";

	/** Donated power and side; a negative side permits every ability. */
	public record Donor(ResourceLocation power, int side) {
		/**
		 * A side of -1, or any negative side, skips the MangekyoEyes check.
		 */
		boolean permits(String ability) {
			return side < 0 || MangekyoEyes.belongsTo(power, ability, side);
		}
	}

	private InheritedMangekyo() {}

	/** Stores the donor eye's power and side on the resulting eye. */
	static void inherit(ItemStack result, ItemStack donor) {
		RandomMangekyo.EyePower binding = RandomMangekyo.assigned(donor);
		// Requires the donor to have either an assigned binding or a non-null family. Otherwise
		// power.toString() below has nothing to read.
		ResourceLocation power = binding != null ? binding.power() : MangekyoEyes.family(donor);
		CompoundTag tag = new CompoundTag();
		tag.m_128359_("power", power.toString());
		tag.m_128405_("side", binding != null ? binding.side() : MangekyoEyes.side(donor));
		result.m_41784_().m_128365_(TAG, tag);
	}

	/**
	 * Reads the stored donor of an Eternal eye. Eyes without a stored donor
	 * fall back to the partner design of their previous roll.
	 */
	public static Donor donor(ItemStack stack) {
		// Only assigned eyes whose family path contains "eternal" can have a donor.
		if (RandomMangekyo.assigned(stack) == null) return null;
		ResourceLocation family = MangekyoEyes.family(stack);
		if (family == null || !family.m_135815_().contains("eternal")) return null;
		if (stack.m_41783_().m_128441_(TAG)) {
			CompoundTag tag = stack.m_41783_().m_128469_(TAG);
			ResourceLocation power = ResourceLocation.m_135820_(tag.m_128461_("power"));
			int side = tag.m_128451_("side");
			// A stored power is accepted only as galdetra:<family>_mangekyo_sharingan for a
			// non-eternal family, with a side from -1 to 1.
			boolean valid = power != null
					&& Arrays.stream(MangekyoEyes.FAMILIES).filter(f -> !f.contains("eternal"))
							.anyMatch(f -> power.m_135815_().equals(f + "_mangekyo_sharingan")
									&& power.m_135827_().equals("galdetra"))
					&& side >= -1 && side <= 1;
			// An invalid stored tag yields null and never falls back to the previous roll.
			return valid ? new Donor(power, side) : null;
		}
		RandomMangekyo.Roll last = RandomMangekyo.previousRoll(stack);
		if (last == null) return null;
		// The pairs are symmetric; any other design has no partner.
		String partner = switch (last.design()) {
			case "sasuke" -> "itachi";
			case "itachi" -> "sasuke";
			case "madara" -> "izuna";
			case "izuna" -> "madara";
			default -> null;
		};
		// The partner's power is read for side 0, but the Donor gets side -1 and so permits every
		// ability.
		return partner == null ? null : new Donor(RandomMangekyo.eyePower(partner, 0).power(), -1);
	}
}
