/*
 * Maps each of four bosses to a display name, a supplier of its sealed item and a form test. It
 * resolves a boss back from an item stack or from a sealed entity by comparing items by reference.
 */
package com.galdetra;

import java.util.Locale;
import java.util.function.IntPredicate;
import java.util.function.Supplier;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public enum HuskBoss {
    ENDER_DRAGON("Ender Dragon", GaldeTra.SEALED_ENDER_DRAGON, ChakraModeEvents::isJeanForm),
    WITHER("Wither", GaldeTra.SEALED_WITHER, ChakraModeEvents::isWitherForm),
    ELDER_GUARDIAN("Elder Guardian", GaldeTra.SEALED_ELDER_GUARDIAN, ChakraModeEvents::isElderGuardianForm),
    WARDEN("Warden", GaldeTra.SEALED_WARDEN, ChakraModeEvents::isWardenForm);

    /**
     * Lower-cased constant name, such as "elder_guardian", computed with Locale.ROOT so it does
     * not vary with the default locale.
     */
    final String key = name().toLowerCase(Locale.ROOT);
    final String displayName;
    final IntPredicate activeForm;
    private final Supplier<? extends Item> seal;

    HuskBoss(String displayName, Supplier<? extends Item> seal, IntPredicate activeForm) {
        this.displayName = displayName;
        this.seal = seal;
        this.activeForm = activeForm;
    }

    /**
     * Returns null without reading the item when stack.m_41619_() is true; otherwise it passes
     * m_41720_() on to fromItem.
     */
    static HuskBoss fromStack(ItemStack stack) {
        return stack.m_41619_() ? null : fromItem(stack.m_41720_());
    }

    static HuskBoss fromEntity(LivingEntity entity) {
        return fromItem(EightTrigramsSealing.sealedItem(entity));
    }

    // Finds the boss whose sealed item matches, or null if none does.
    private static HuskBoss fromItem(Item item) {
        if (item != null) {
            for (HuskBoss boss : values()) {
                // Compares by reference with the supplied item, so the first boss in declaration
                // order whose supplier yields that same instance wins.
                if (item == boss.seal.get()) return boss;
            }
        }
        return null;
    }
}
