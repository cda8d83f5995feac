/*
 * Lets YachihokoJutsus.borrow cover part of a decrease in the normal chakra energy bar: set and
 * add have their argument raised by whatever amount is borrowed before the bar changes. Borrowing
 * happens only on the server, only for the bar NormalChakra.get returns for the owner, and not
 * while fromNBT is restoring saved values, which the restoring flag marks between its HEAD and
 * RETURN hooks.
 */
package com.galdetra.mixin;

import com.galdetra.NormalChakra;
import com.galdetra.YachihokoJutsus;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.energybar.EnergyBar;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = EnergyBar.class, remap = false)
public abstract class YachihokoEnergyMixin {
    @Shadow @Final private IPowerHolder powerHolder;
    @Shadow private int value;
    /**
     * True only between the start and return of fromNBT.
     */
    @Unique private boolean galdetra$restoring;

    @Inject(method = "fromNBT", at = @At("HEAD"))
    private void galdetra$beginRestore(CompoundTag tag, CallbackInfo ci) {
        galdetra$restoring = true;
    }

    @Inject(method = "fromNBT", at = @At("RETURN"))
    private void galdetra$endRestore(CompoundTag tag, CallbackInfo ci) {
        galdetra$restoring = false;
    }

    @ModifyVariable(method = "set", at = @At("HEAD"), argsOnly = true)
    private int galdetra$borrowForSet(int requested) {
        // Example: value 100 and set(40) asks to borrow 60; if 25 is returned the bar is set to
        // 65. Requests at or above the current value pass unchanged.
        return requested < value ? requested + galdetra$borrow((long) value - requested) : requested;
    }

    @ModifyVariable(method = "add", at = @At("HEAD"), argsOnly = true)
    private int galdetra$borrowForAdd(int amount) {
        // add(-30) asks to borrow 30; negating as a long avoids overflow for Integer.MIN_VALUE.
        return amount < 0 ? amount + galdetra$borrow(-(long) amount) : amount;
    }

    @Unique
    private int galdetra$borrow(long amount) {
        LivingEntity owner = powerHolder.getEntity();
        if (galdetra$restoring || owner.m_9236_().f_46443_
                || NormalChakra.get(owner) != (Object) this) return 0;
        // The amount is clamped to int range before borrowing.
        return YachihokoJutsus.borrow(owner, (int) Math.min(Integer.MAX_VALUE, amount));
    }
}
