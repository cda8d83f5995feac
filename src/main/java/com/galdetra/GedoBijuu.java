/*
 * Maps each of nine tailed beasts to a power id in the galdetra namespace, a sealed item and a
 * one-bit mask, and looks beasts up by power id, by entity or by item stack. equipped first checks
 * through JinchurikiPowerProvider that a beast's power is equipped, then searches the player's
 * Curios "soul" slots for its sealed item. It returns an Equipped record only for exactly one
 * matching single-item stack. Equipped.consume empties that slot, may stop the jinchuriki form,
 * refreshes SealedBeastChakra and calls m_38946_ on the player's f_36095_.
 */
package com.galdetra;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandlerModifiable;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

public enum GedoBijuu {
    SHUKAKU("shukaku", "Shukaku", "one_tails_jinchuriki", GaldeTra.SEALED_SHUKAKU, 0),
    MATATABI("matatabi", "Matatabi", "two_tails_jinchuriki", GaldeTra.SEALED_MATATABI, 1),
    ISOBU("isobu", "Isobu", "three_tails_jinchuriki", GaldeTra.SEALED_ISOBU, 2),
    SON_GOKU("son_goku", "Son Goku", "four_tails_jinchuriki", GaldeTra.SEALED_SON_GOKU, 3),
    KOKUO("kokuo", "Kokuo", "five_tails_jinchuriki", GaldeTra.SEALED_KOKUO, 4),
    SAIKEN("saiken", "Saiken", "six_tails_jinchuriki", GaldeTra.SEALED_SAIKEN, 5),
    CHOMEI("chomei", "Chomei", "seven_tails_jinchuriki", GaldeTra.SEALED_CHOMEI, 6),
    GYUKI("gyuki", "Gyuki", "eight_tails_jinchuriki", GaldeTra.SEALED_GYUKI, 7),
    KURAMA("kurama", "Kurama", "nine_tails_jinchuriki", GaldeTra.SEALED_KURAMA, 8);

    /**
     * Collectors.toUnmodifiableMap throws if two constants share a power id, so each id must stay
     * unique or class initialisation fails.
     */
    private static final Map<ResourceLocation, GedoBijuu> BY_POWER = Arrays.stream(values())
            .collect(Collectors.toUnmodifiableMap(beast -> beast.power, Function.identity()));

    final String key;
    final String displayName;
    final ResourceLocation power;
    final int mask;
    /**
     * Kept as a supplier and read on each call, so the item is resolved only when seal or matches
     * runs, not when the enum loads.
     */
    private final Supplier<? extends Item> item;

    GedoBijuu(String key, String displayName, String power, Supplier<? extends Item> item, int bit) {
        this.key = key;
        this.displayName = displayName;
        this.power = new ResourceLocation("galdetra", power);
        this.item = item;
        // Bit indexes 0 to 8 give masks 1 to 256; for example, KURAMA's 8 becomes 1 << 8 = 256.
        // Distinct indexes keep the masks from overlapping.
        this.mask = 1 << bit;
    }

    ItemStack seal() {
        return this.item.get().m_7968_();
    }

    boolean matches(ItemStack stack) {
        return stack.m_150930_(this.item.get()) && !stack.m_41619_();
    }

    static GedoBijuu fromPower(ResourceLocation power) {
        return BY_POWER.get(power);
    }

    static GedoBijuu fromEntity(LivingEntity target) {
        Item sealed = EightTrigramsSealing.sealedItem(target);
        // Builds a one-item stack from the sealed item so that fromStack's matching applies.
        // Returns null when EightTrigramsSealing reports no item.
        return sealed == null ? null : fromStack(new ItemStack(sealed));
    }

    static GedoBijuu fromStack(ItemStack stack) {
        // Returns the first match in declaration order, or null if none matches.
        for (GedoBijuu beast : values()) {
            if (beast.matches(stack)) {
                return beast;
            }
        }
        return null;
    }

    // Returns null when no beast or more than one beast is equipped
    static GedoBijuu equippedBeast(Player player) {
        GedoBijuu found = null;
        for (GedoBijuu beast : values()) {
            if (beast.equipped(player) == null) {
                continue;
            }
            if (found != null) {
                return null;
            }
            found = beast;
        }
        return found;
    }

    Equipped equipped(Player player) {
        // Returns before any inventory scan when the power is not equipped.
        if (!JinchurikiPowerProvider.equipped(player, this.power)) {
            return null;
        }
        return equipped(player, this::matches);
    }

    static Equipped equipped(Player player, Predicate<ItemStack> matches) {
        // Yields null when the player has no Curios inventory or no "soul" slot type.
        ICuriosItemHandler inventory = CuriosApi.getCuriosInventory(player).resolve().orElse(null);
        ICurioStacksHandler soul = inventory == null ? null
                : inventory.getStacksHandler("soul").orElse(null);
        if (soul == null) {
            return null;
        }
        IDynamicStackHandler stacks = soul.getStacks();
        Equipped found = null;
        for (int i = 0; i < stacks.getSlots(); i++) {
            ItemStack stack = stacks.getStackInSlot(i);
            if (!matches.test(stack)) {
                continue;
            }
            // A matching stack with a count other than 1, or a second matching slot, makes the
            // whole lookup return null, so callers get only one unambiguous single seal.
            if (stack.m_41613_() != 1 || found != null) {
                return null;
            }
            found = new Equipped(stacks, i, stack);
        }
        return found;
    }

    record Equipped(IItemHandlerModifiable inventory, int slot, ItemStack stack) {
        boolean same(Equipped other) {
            // Compares inventory and stack by reference, not by contents, so an equal but distinct
            // stack object counts as different.
            return other != null && this.inventory == other.inventory
                    && this.slot == other.slot && this.stack == other.stack;
        }

        void consume(Player player, GedoBijuu beast) {
            // The form is stopped only when the beast's power path equals the player's active
            // BeastRasenganAccess power.
            this.consume(player, beast.power.m_135815_().equals(BeastRasenganAccess.activePower(player)));
        }

        void consume(Player player, boolean stopForm) {
            // The slot is cleared first, so the form stop and the chakra refresh that follow run
            // with the seal already removed.
            this.inventory.setStackInSlot(this.slot, ItemStack.f_41583_);
            if (stopForm) {
                ChakraModeEvents.stopJinchuriki(player);
            }
            SealedBeastChakra.refresh(player);
            player.f_36095_.m_38946_();
        }
    }
}
