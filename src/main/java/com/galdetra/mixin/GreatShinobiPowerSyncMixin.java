/*
 * Replaces SyncPowersMessage's wire format. Writing is fully delegated to
 * GreatShinobiPowerSync.write. Reading screens the first count, where -1 flags a compressed
 * envelope, and GreatShinobiPowerSync.readTail runs after the constructor to fill powers from the
 * rest of the buffer.
 */
package com.galdetra.mixin;

import com.galdetra.GreatShinobiPowerSync;

import io.netty.handler.codec.DecoderException;

import java.util.Map;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.threetag.palladium.network.SyncPowersMessage;
import net.threetag.palladium.power.Power;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = SyncPowersMessage.class, remap = false)
public abstract class GreatShinobiPowerSyncMixin {
    @Shadow
    @Final
    private Map<ResourceLocation, Power> powers;

    /**
     * The flag is set during construction by the count redirect and read at the constructor's
     * TAIL, so it is only meaningful for this message instance.
     */
    @Unique
    private boolean galdetra$compressedEnvelope;

    @Inject(method = "toBytes", at = @At("HEAD"), cancellable = true)
    private void galdetra$compressedDefinitions(FriendlyByteBuf buffer, CallbackInfo ci) {
        GreatShinobiPowerSync.write(this.powers, buffer);
        // Cancelling skips the vanilla write entirely, so the reading side must be able to read
        // write's output.
        ci.cancel();
    }

    @Redirect(method = "<init>(Lnet/minecraft/network/FriendlyByteBuf;)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/network/FriendlyByteBuf;readInt()I", ordinal = 0))
    private int galdetra$definitionCount(FriendlyByteBuf buffer) {
        int count = buffer.readInt();
        // A count of -1 marks the compressed payload read at the end of the constructor
        if (count == -1) galdetra$compressedEnvelope = true;
        else if (count < 0 || count > 4096) throw new DecoderException("Invalid synchronized power count");
        return count;
    }

    @Inject(method = "<init>(Lnet/minecraft/network/FriendlyByteBuf;)V", at = @At("TAIL"))
    private void galdetra$readCompressedDefinitions(FriendlyByteBuf buffer, CallbackInfo ci) {
        // readTail receives the flag, so both the compressed and the plain case end here.
        GreatShinobiPowerSync.readTail(buffer, this.powers, galdetra$compressedEnvelope);
    }
}
