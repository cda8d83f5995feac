/*
 * Finds the placed Kage estate structures and the block to use as an estate's location. A
 * structure counts as an estate when its registry key is in the galdetra namespace and its path is
 * one of five estate names. position scans a structure start's pieces for the pool piece built
 * from the matching template and returns a point at its centre. atCandidate runs that check over a
 * set of configured structures at one chunk. When findUnexplored is set, it only accepts starts
 * that can be referenced, and it adds a reference to the start it returns.
 */
package com.galdetra;

import com.mojang.datafixers.util.Pair;
import com.galdetra.mixin.SinglePoolElementAccessor;

import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.SectionPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureCheckResult;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/** Identifies placed Kage estates and the position of their estate piece. */
public final class KageEstateLocations {
    /**
     * Structure paths under the galdetra namespace. Each also names the estate piece's
     * template.
     */
    private static final Set<String> ESTATES = Set.of(
            "hokage_estate", "kazekage_estate", "mizukage_estate",
            "raikage_estate", "tsuchikage_estate");

    private KageEstateLocations() {}

    public static boolean isEstate(Holder<Structure> structure) {
        // A holder with no registry key yields false rather than throwing.
        return structure.m_203543_().map(key -> key.m_135782_().m_135827_().equals("galdetra")
                && ESTATES.contains(key.m_135782_().m_135815_())).orElse(false);
    }

    /**
     * Empty for a null or invalid start, or for a structure that isn't an estate.
     */
    public static Optional<BlockPos> position(StructureStart start, Holder<Structure> structure) {
        if (start == null || !start.m_73603_() || !isEstate(structure)) return Optional.empty();
        // The key is present here because isEstate needed it to return true.
        String piece = structure.m_203543_().orElseThrow().m_135782_().m_135815_();
        ResourceLocation template = new ResourceLocation("galdetra", "village/" + piece);
        ResourceLocation root = new ResourceLocation("galdetra", piece);
        for (StructurePiece candidate : start.m_73602_()) {
            if (!(candidate instanceof PoolElementStructurePiece element)
                    || !(element.m_209918_() instanceof SinglePoolElementAccessor accessor)) continue;
            // Only a template given as a resource location can match; any other form of template
            // gives an empty value and is skipped.
            Optional<ResourceLocation> selected = accessor.galdetra$template().left();
            // Both the village-prefixed path and the bare structure path are accepted.
            if (selected.filter(id -> id.equals(template) || id.equals(root)).isEmpty()) continue;
            BoundingBox box = candidate.m_73547_();
            // Centre of the piece's box in x and z (integer division, so x from 10 to 25 gives
            // 17), one block above the box's bottom. The first matching piece wins.
            return Optional.of(new BlockPos((box.m_162395_() + box.m_162399_()) / 2,
                    box.m_162396_() + 1,
                    (box.m_162398_() + box.m_162401_()) / 2));
        }
        return Optional.empty();
    }

    /**
     * Returns null when no configured structure yields an estate start with a matching piece at
     * this chunk. Which structure wins, if several match, follows the set's iteration order.
     */
    public static Pair<BlockPos, Holder<Structure>> atCandidate(Set<Holder<Structure>> configured,
            LevelReader reader, StructureManager manager, boolean findUnexplored, ChunkPos center) {
        for (Holder<Structure> structure : configured) {
            // A quick presence check skips loading the chunk for structures known to have no start
            // there.
            if (manager.m_220473_(center, structure.m_203334_(), findUnexplored)
                    == StructureCheckResult.START_NOT_PRESENT) continue;
            ChunkAccess chunk = reader.m_46819_(center.f_45578_, center.f_45579_, ChunkStatus.f_62315_);
            StructureStart start = manager.m_220512_(SectionPos.m_175562_(chunk), structure.m_203334_(), chunk);
            Optional<BlockPos> found = position(start, structure);
            if (found.isEmpty()) continue;
            // For unexplored searches, a start that cannot be referenced is skipped. Otherwise a
            // reference is added before it is returned.
            if (findUnexplored) {
                if (!start.m_73606_()) continue;
                manager.m_220484_(start);
            }
            return Pair.of(found.get(), structure);
        }
        return null;
    }
}
