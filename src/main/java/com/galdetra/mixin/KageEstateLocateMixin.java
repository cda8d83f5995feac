/*
 * Takes over the chunk generator's structure lookup when the search is only for Kage estates. When
 * the target set is non-empty and KageEstateLocations classes every target as an estate, its
 * atCandidate answer becomes the result for this chunk position, including a null answer. Mixed or
 * non-estate searches continue through the normal lookup.
 */
package com.galdetra.mixin;

import com.mojang.datafixers.util.Pair;
import com.galdetra.KageEstateLocations;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * When every searched structure is a Kage estate, the location lookup is
 * answered by KageEstateLocations instead.
 */
@Mixin(ChunkGenerator.class)
public abstract class KageEstateLocateMixin {
    /**
     * Static injection because the target method is static; setting a return value cancels the
     * normal search for this placement and chunk.
     */
    @Inject(method = "getStructureGeneratingAt", at = @At("HEAD"),
        cancellable = true)
    private static void galdetra$locateActualEstate(
        Set<Holder<Structure>> targets, LevelReader level,
        StructureManager manager, boolean skipReferenced,
        StructurePlacement placement, ChunkPos chunkPos,
        CallbackInfoReturnable<Pair<BlockPos, Holder<Structure>>> result) {
        // The emptiness check is needed because allMatch on an empty stream is true, so an empty
        // target set would otherwise be diverted.
        if (!targets.isEmpty()
            && targets.stream().allMatch(KageEstateLocations::isEstate)) {
            result.setReturnValue(KageEstateLocations.atCandidate(
                targets, level, manager, skipReferenced, chunkPos));
        }
    }
}
