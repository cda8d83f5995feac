package com.galdetra.mixin.client;

import com.galdetra.client.PowerEffectIcons;

import java.util.function.Consumer;

import net.minecraft.world.effect.MobEffect;
import net.minecraftforge.client.extensions.common.IClientMobEffectExtensions;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Gives every effect class under the com.galdetra package the mod's own
 * client effect extensions.
 */
@Mixin(MobEffect.class)
public abstract class PowerEffectIconMixin {

    /**
     * initializeClient is Forge's method, hence no remapping. The mod's extensions are passed
     * after any the effect supplied itself.
     */
    @Inject(method = "initializeClient", at = @At("TAIL"), remap = false)
    private void galdetra$powerIcon(Consumer<IClientMobEffectExtensions> consumer, CallbackInfo callback) {
        // Matches on the runtime class name, so subclasses defined in com.galdetra qualify. The
        // trailing dot keeps out packages that merely start with the same letters.
        if (this.getClass().getName().startsWith("com.galdetra.")) {
            consumer.accept(PowerEffectIcons.INSTANCE);
        }
    }
}
