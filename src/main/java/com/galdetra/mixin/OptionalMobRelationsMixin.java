package com.galdetra.mixin;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips Better Mob Combat mob relation entries whose namespace belongs to a
 * mod that is not loaded and whose id is not a registered entity type.
 */
@Pseudo
@Mixin(targets = "me.Thelnfamous1.bettermobcombat.config.BMCServerConfigHelper", remap = false)
public abstract class OptionalMobRelationsMixin {
    @Inject(method = "lambda$new$4(ZLjava/lang/String;Ljava/lang/String;)V",
        at = @At("HEAD"), cancellable = true, require = 0)
    private void galdetra$skipAbsentIntegration(boolean log, String key, String relations,
                                                   CallbackInfo ci) {
        ResourceLocation id = ResourceLocation.m_135820_(key);
        // A null id and the minecraft namespace are always kept. An entry is skipped only when its
        // mod is not loaded and its id is not a registered entity type.
        if (id != null
            && !id.m_135827_().equals("minecraft")
            && !ModList.get().isLoaded(id.m_135827_())
            && !ForgeRegistries.ENTITY_TYPES.containsKey(id)) {
            ci.cancel();
        }
    }
}
