/*
 * Changes attack timing in Better Mob Combat methods merged into Mob. Isshiki, a VillainBossEntity
 * with the ISSHIKI profile, gets a fixed cooldown of 12 ticks and no begin-attack delay. For every
 * mob, the combo reset tick count is raised to at least the ticks the next attack needs to start.
 */
package com.galdetra.mixin;

import com.galdetra.VillainBossEntity;
import com.galdetra.VillainBosses;

import me.Thelnfamous1.bettermobcombat.BetterMobCombat;
import me.Thelnfamous1.bettermobcombat.config.BMCServerConfig;
import me.Thelnfamous1.bettermobcombat.logic.MobAttackHelper;

import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Adjusts Better Mob Combat attack timing. Isshiki gets a shorter recovery and
 * no begin-attack delay; for every mob the combo reset is raised to at least
 * the time the next attack needs to start.
 */
@Mixin(value = Mob.class, priority = 1100)
public abstract class MobComboTimingMixin {
    /**
     * True only for a VillainBossEntity whose profile is ISSHIKI; the other overrides call this to
     * pick their value.
     */
    @Unique
    private boolean galdetra$isshiki() {
        return (Object) this instanceof VillainBossEntity boss
            && boss.profile() == VillainBosses.Profile.ISSHIKI;
    }

    /**
     * Replaces only the first argument of the cooldown setter call inside startUpswing.
     */
    @ModifyArg(method = "bettermobcombat$startUpswing(Lnet/bettercombat/api/WeaponAttributes;"
        + "Ljava/util/function/BiConsumer;)V",
        at = @At(value = "INVOKE",
        target = "Lnet/minecraft/world/entity/Mob;"
            + "bettermobcombat$setAttackCooldown(I)V"),
        index = 0, remap = false)
    private int galdetra$isshikiRecovery(int configuredTicks) {
        return this.galdetra$isshiki() ? 12 : configuredTicks;
    }

    /**
     * Replaces the read of the configured begin delay, so Isshiki's delayed upswing starts with
     * zero delay.
     */
    @Redirect(method = "bettermobcombat$setDelayedUpswing(Ljava/lang/Runnable;)V",
        at = @At(value = "FIELD", target =
        "Lme/Thelnfamous1/bettermobcombat/config/BMCServerConfig;"
            + "mob_begin_attack_delay:I"), remap = false)
    private int galdetra$isshikiBeginAttackDelay(BMCServerConfig config) {
        return this.galdetra$isshiki() ? 0 : config.mob_begin_attack_delay;
    }

    /**
     * Targets the second Math.round in startUpswing; the first is left alone.
     */
    @Redirect(method = "bettermobcombat$startUpswing(Lnet/bettercombat/api/WeaponAttributes;"
        + "Ljava/util/function/BiConsumer;)V",
        at = @At(value = "INVOKE", target = "Ljava/lang/Math;round(F)I",
        ordinal = 1), remap = false)
    private int galdetra$allowFollowupAttack(float playerResetTicks) {
        int original = Math.round(playerResetTicks);
        BMCServerConfig config = BetterMobCombat.getServerConfig();
        int swingTicks =
        Math.round(MobAttackHelper.getAttackCooldownTicksCapped((Mob) (Object) this));
        // Negative config values count as zero. For example, a 10-tick swing, 5 extra cooldown and
        // 3 delay give max(20, 15) + 3 + 2 = 25, so an original reset of 12 becomes 25. Isshiki's
        // zero delay is not used here.
        int nextAttack =
            Math.max(20, swingTicks + Math.max(0, config.mob_additional_attack_cooldown))
                + Math.max(0, config.mob_begin_attack_delay)
                + 2;
        return Math.max(original, nextAttack);
    }
}
