/*
 * Adds Mount Myoboku climate points after the surface biome points are built, and Ryuchi Cave
 * points after the underground biome points. Each helper gets the same output consumer, so its
 * entries follow the entries the builder already produced.
 */
package com.galdetra.mixin;

import com.mojang.datafixers.util.Pair;
import com.galdetra.MountMyobokuBiome;
import com.galdetra.RyuchiCaveBiome;

import java.util.function.Consumer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.biome.OverworldBiomeBuilder;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Adds the Mount Myoboku and Ryuchi Cave climates to the overworld biome parameters. */
@Mixin(OverworldBiomeBuilder.class)
public abstract class OverworldBiomeBuilderMixin {
    /**
     * TAIL runs after the builder's own additions, so these points are appended last.
     */
    @Inject(method = "addBiomes", at = @At("TAIL"))
    private void galdetra$mountMyoboku(
        Consumer<Pair<Climate.ParameterPoint, ResourceKey<Biome>>> output, CallbackInfo ci) {
        MountMyobokuBiome.addClimate(output);
    }

    /**
     * Separate hook because underground biomes are built by a different method than surface ones.
     */
    @Inject(method = "addUndergroundBiomes", at = @At("TAIL"))
    private void galdetra$addRyuchiCave(
        Consumer<Pair<Climate.ParameterPoint, ResourceKey<Biome>>> output, CallbackInfo ci) {
        RyuchiCaveBiome.addClimate(output);
    }
}
