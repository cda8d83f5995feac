/*
 * Wraps the template list the jigsaw placer gets when it expands a piece's children. Each time,
 * the pieces placed so far for this structure are scanned. If any of them is an estate, estate
 * elements are removed from the shuffled candidates before the placer picks from them. An element
 * counts as an estate only if it exposes its template id through SinglePoolElementAccessor, that
 * id is in the galdetra namespace, and its path is one of the five listed names, with an optional
 * leading "village/" stripped first.
 */
package com.galdetra.mixin;

import java.util.List;
import java.util.Set;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Allows at most one Kage estate per jigsaw structure: once an estate piece
 * has been placed, estates are dropped from further candidate lists.
 */
@Mixin(targets = "net.minecraft.world.level.levelgen.structure.pools.JigsawPlacement$Placer")
public abstract class KageEstatePlacementMixin {
    /**
     * The placer's running list of placed pieces, read only to find an estate already placed.
     */
    @Shadow
    @Final
    private List<? super PoolElementStructurePiece> f_210319_;

    /**
     * Matched against the template path after one leading "village/" is removed, so
     * "village/hokage_estate" and "hokage_estate" both count.
     */
    @Unique
    private static final Set<String> galdetra$estates = Set.of(
        "hokage_estate", "kazekage_estate", "mizukage_estate",
        "raikage_estate", "tsuchikage_estate");

    @Redirect(method = "tryPlacingChildren",
        at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/levelgen/structure/pools/StructureTemplatePool;getShuffledTemplates(Lnet/minecraft/util/RandomSource;)Ljava/util/List;"))
    private List<StructurePoolElement> galdetra$oneEstate(
        StructureTemplatePool pool, RandomSource random) {
        List<StructurePoolElement> candidates =
            pool.m_227362_(random);
        // Rescanned on every child expansion, so an estate placed earlier in the same structure
        // affects every later candidate list.
        boolean placed = this.f_210319_.stream().anyMatch(piece ->
            piece instanceof PoolElementStructurePiece existing
                && galdetra$isEstate(existing.m_209918_()));
        if (placed) {
            candidates.removeIf(
                KageEstatePlacementMixin::galdetra$isEstate);
        }
        return candidates;
    }

    @Unique
    private static boolean galdetra$isEstate(
        StructurePoolElement element) {
        // Only the left side of the template Either is inspected; a right-side value or any other
        // element type is not an estate.
        if (element instanceof SinglePoolElementAccessor access) {
            return access.galdetra$template().left()
                .filter(id -> id.m_135827_().equals("galdetra")
                    && galdetra$estates.contains(
                        id.m_135815_().replaceFirst("^village/", "")))
                .isPresent();
        }
        return false;
    }
}
