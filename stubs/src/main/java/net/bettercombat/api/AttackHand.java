// Stand-in for Better Combat 1.8 (Forge 1.20.1): net.bettercombat.api.AttackHand, as the mod uses it. Not the real class.
package net.bettercombat.api;

import net.minecraft.world.item.ItemStack;

public record AttackHand(WeaponAttributes.Attack attack, ComboState combo, boolean isOffHand, WeaponAttributes attributes, ItemStack itemStack) {
    public record ComboState(int current, int total) {}
}
