/*
 * Hooks the client's glow check so an entity also gets an outline whenever ByakuganAllviewClient
 * asks for one.
 */
package com.galdetra.mixin.client;

import com.galdetra.client.ByakuganAllviewClient;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Outlines what the Byakugan allview sees and the runners the Green Rinnegan's sense reports.
 */
@Mixin(Minecraft.class)
public abstract class ByakuganHighlightMixin {
    /**
     * A cancellable HEAD injection. A true answer returns at once and skips the vanilla check;
     * otherwise vanilla decides, so glow is only added, never removed.
     */
    @Inject(method = "shouldEntityAppearGlowing", at = @At("HEAD"), cancellable = true)
    private void galdetra$highlight(Entity entity, CallbackInfoReturnable<Boolean> callback) {
        if (ByakuganAllviewClient.shouldHighlight(entity)) callback.setReturnValue(true);
    }
}
