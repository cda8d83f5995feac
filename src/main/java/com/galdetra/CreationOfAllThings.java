/*
 * Decides whether a living entity may use creation_of_all_things: it must be a player that passes
 * m_6084_, is not m_5833_, has not lost the power by command, carries the Six Paths sage effect
 * and owns Six Paths sage mode. Dojutsu slot 0 or 1 must also hold a naturally awakened eye whose
 * active power is Rinnegan.
 */
package com.galdetra;

import java.util.stream.IntStream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Checks whether a player currently meets the requirements of the Creation of All Things power.
 */
public final class CreationOfAllThings {
    public static final ResourceLocation POWER =
            new ResourceLocation("galdetra", "creation_of_all_things");

    private CreationOfAllThings() {
    }

    public static boolean available(LivingEntity entity) {
        return entity instanceof Player player && player.m_6084_() && !player.m_5833_()
                && !CommandPowerRemoval.isRemoved(player, POWER)
                && player.m_21023_(GaldeTra.SIX_PATHS_SAGE_MODE_EFFECT.get())
                && SageModeNetwork.ownsPower(player, SageModeNetwork.Mode.SIX_PATHS)
                && IntStream.range(0, 2).anyMatch(slot ->
                EyeCurioItem.isNaturallyAwakened(DojutsuSockets.stack(player, slot))
                        && SharinganPowerProvider.isRinnegan(DojutsuSockets.activePower(player, slot)));
    }
}
