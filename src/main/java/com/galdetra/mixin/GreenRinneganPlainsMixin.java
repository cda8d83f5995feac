/*
 * Changes how the level tied to SasukeRinneganEvents.GREEN_RINNEGAN_PLAINS behaves. During chunk
 * ticking, the f_46134_ game rule reads as false there. isFlat reports whether that level's
 * generator is a FlatLevelSource. Every other level keeps vanilla behaviour.
 */
package com.galdetra.mixin;

import com.galdetra.SasukeRinneganEvents;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.levelgen.FlatLevelSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ServerLevel.class)
public abstract class GreenRinneganPlainsMixin {
    /**
     * The redirect replaces every getBoolean call in tickChunk, so other keys and levels must fall
     * through to the real m_46207_ lookup.
     */
    @Redirect(method = "tickChunk", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/GameRules;getBoolean(Lnet/minecraft/world/level/GameRules$Key;)Z"))
    private boolean galdetra$checkThunderstormSpawning(GameRules rules, GameRules.Key<GameRules.BooleanValue> key) {
        ServerLevel level = (ServerLevel) (Object) this;
        if (key == GameRules.f_46134_ && level.m_46472_().equals(SasukeRinneganEvents.GREEN_RINNEGAN_PLAINS)) {
            return false;
        }
        return rules.m_46207_(key);
    }

    @Inject(method = "isFlat", at = @At("HEAD"), cancellable = true)
    private void galdetra$useRealmHorizon(CallbackInfoReturnable<Boolean> result) {
        ServerLevel level = (ServerLevel) (Object) this;
        if (level.m_46472_().equals(SasukeRinneganEvents.GREEN_RINNEGAN_PLAINS)) {
            // Other levels are not cancelled and get vanilla's isFlat result.
            result.setReturnValue(level.m_7726_().m_8481_() instanceof FlatLevelSource);
        }
    }
}
