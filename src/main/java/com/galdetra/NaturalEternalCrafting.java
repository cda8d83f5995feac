/*
 * Fills in the Eternal Mangekyo crafting result from its parent eyes. craftAwakened accepts
 * exactly two non-empty eyes from different families and tries the combined recipe first. Failing
 * that, it requires both eyes to come from the same pair, Sasuke/Itachi or Madara/Izuna, and a
 * recipient eye with an assigned power. It then builds the matching Eternal item for the
 * recipient's side and hands it to apply. apply copies the recipient's tag onto the result, marks
 * it naturally awakened, and lets the first other compatible eye pass its power on through
 * InheritedMangekyo.
 */
package com.galdetra;

import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/**
 * Eternal Mangekyo crafting from naturally awakened eyes: the result carries the data
 * of a naturally awakened parent eye and, when that eye already has an assigned power,
 * inherits from the other parent eye.
 */
public final class NaturalEternalCrafting {
    private NaturalEternalCrafting() {
    }

    /**
     * The madara flag selects which parent pair counts: true accepts Madara or Izuna eyes, false
     * accepts Sasuke or Itachi eyes.
     */
    private static boolean compatible(ItemStack eye, boolean madara) {
        return madara
                ? MangekyoEyes.is(eye, GaldeTra.MADARA_MANGEKYO_SHARINGAN.get()) || MangekyoEyes.is(eye, GaldeTra.IZUNA_MANGEKYO_SHARINGAN.get())
                : MangekyoEyes.is(eye, GaldeTra.SASUKE_MANGEKYO_SHARINGAN.get()) || MangekyoEyes.is(eye, GaldeTra.ITACHI_MANGEKYO_SHARINGAN.get());
    }

    /**
     * Naturally awakened eye that already has an assigned power; otherwise the first
     * naturally awakened eye, or empty when there is none.
     */
    private static ItemStack recipient(CraftingContainer input, boolean madara) {
        // Starting from the empty stack means a grid with no qualifying eye returns empty.
        ItemStack natural = ItemStack.f_41583_;
        for (int i = 0; i < input.m_6643_(); i++) {
            ItemStack eye = input.m_8020_(i);
            if (!compatible(eye, madara) || !EyeCurioItem.isNaturallyAwakened(eye)) {
                continue;
            }
            // An eye with an assigned power wins at once, even when a plain natural eye sat in an
            // earlier slot.
            if (RandomMangekyo.assigned(eye) != null) {
                return eye;
            }
            // Only the first natural eye without a power is kept as the fallback.
            if (natural.m_41619_()) {
                natural = eye;
            }
        }
        return natural;
    }

    public static void apply(CraftingContainer input, ItemStack result) {
        // The result item decides which parent pair applies; any result other than the two Eternal
        // items is left untouched.
        boolean madara = MangekyoEyes.is(result, GaldeTra.MADARA_ETERNAL_MANGEKYO_SHARINGAN.get());
        if (!madara && !MangekyoEyes.is(result, GaldeTra.ETERNAL_MANGEKYO_SHARINGAN.get())) {
            return;
        }
        ItemStack eye = recipient(input, madara);
        if (eye.m_41619_()) {
            return;
        }
        copyEyeData(eye, result);
        result.m_41784_().m_128379_("galdetra:naturally_awakened_dojutsu", true);
        if (RandomMangekyo.assigned(eye) != null) {
            for (int i = 0; i < input.m_6643_(); i++) {
                ItemStack donor = input.m_8020_(i);
                // Identity comparison skips only the recipient's own stack, so an equal eye in
                // another slot can still be the donor; only the first match inherits.
                if (donor != eye && !donor.m_41619_() && compatible(donor, madara)) {
                    InheritedMangekyo.inherit(result, donor);
                    return;
                }
            }
        }
    }

    /**
     * Copies the recipient's tag onto the finished Eternal eye, without its damage.
     */
    static void copyEyeData(ItemStack recipient, ItemStack eternal) {
        // With no tag on the recipient, the result's tag is kept; apply then adds the awakened
        // flag to it.
        if (recipient.m_41782_()) {
            eternal.m_41751_(recipient.m_41783_().m_6426_());
            eternal.m_41749_("Damage");
        }
    }

    public static ItemStack craftAwakened(CraftingContainer input) {
        ItemStack first = ItemStack.f_41583_;
        ItemStack second = ItemStack.f_41583_;
        // A third non-empty item ends the craft with an empty result.
        for (int i = 0; i < input.m_6643_(); i++) {
            ItemStack eye = input.m_8020_(i);
            if (eye.m_41619_()) continue;
            if (first.m_41619_()) first = eye;
            else if (second.m_41619_()) second = eye;
            else return ItemStack.f_41583_;
        }
        // Two eyes of the same family, for example two Sasuke eyes, produce nothing.
        if (first.m_41619_() || second.m_41619_() || MangekyoEyes.family(first).equals(MangekyoEyes.family(second))) {
            return ItemStack.f_41583_;
        }
        ItemStack combined = CombinedEternalMangekyo.craft(first, second);
        if (!combined.m_41619_()) {
            return combined;
        }
        boolean madara;
        // For example, Sasuke plus Itachi gives the non-Madara result, and Madara plus Izuna gives
        // the Madara one; a mixed pair is rejected.
        if (compatible(first, false) && compatible(second, false)) madara = false;
        else if (compatible(first, true) && compatible(second, true)) madara = true;
        else return ItemStack.f_41583_;

        ItemStack eye = recipient(input, madara);
        if (RandomMangekyo.assigned(eye) == null) {
            return ItemStack.f_41583_;
        }
        ItemStack base = new ItemStack((madara ? GaldeTra.MADARA_ETERNAL_MANGEKYO_SHARINGAN : GaldeTra.ETERNAL_MANGEKYO_SHARINGAN).get());
        // A negative side means the eye has no side, so the base item is used unchanged.
        int side = MangekyoEyes.side(eye);
        ItemStack result = side < 0 ? base : MangekyoEyes.forSlot(base, side);
        apply(input, result);
        return result;
    }
}
