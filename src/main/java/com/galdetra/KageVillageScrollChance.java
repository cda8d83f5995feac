/*
 * Loot condition that passes half of all rolls anywhere, and nine in ten when the loot origin lies
 * inside a village containing a galdetra kage estate building. test draws one random float and
 * settles the low and high bands at once. Only for the middle band does it look up village
 * structure starts in the origin's chunk and hand each one to containsEstateHouse. The Serializer
 * reads and writes no fields, so every JSON use yields the same stateless condition.
 */
package com.galdetra;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.galdetra.mixin.SinglePoolElementAccessor;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.StructureTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraft.world.level.storage.loot.predicates.LootItemConditionType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.RegisterEvent;

/**
 * Listens on the mod bus; register puts TYPE under the id galdetra:kage_village_scroll_chance
 * so loot tables can name it.
 */
@Mod.EventBusSubscriber(modid = "galdetra", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class KageVillageScrollChance implements LootItemCondition {
    /**
     * Rolls below this pass outright. Together with KAGE_CHANCE, the band from 0.5 up to 0.9 is
     * the only one that depends on location.
     */
    static final float ORDINARY_CHANCE = 0.5F;
    static final float KAGE_CHANCE = 0.9F;
    /**
     * Template paths that mark an estate building, compared after any leading village/ is removed.
     */
    private static final Set<String> ESTATES = Set.of("hokage_estate", "kazekage_estate",
            "mizukage_estate", "raikage_estate", "tsuchikage_estate");
    /**
     * One shared instance: register puts it in the registry and m_7940_ returns it, so both must
     * refer to this same field.
     */
    private static final LootItemConditionType TYPE =
            new LootItemConditionType(new Serializer());

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        // Forge fires RegisterEvent once per registry; the helper runs only for the registry this
        // key names.
        event.register(Registries.f_256976_, helper -> helper.register(
                new ResourceLocation("galdetra", "kage_village_scroll_chance"), TYPE));
    }

    @Override
    public LootItemConditionType m_7940_() {
        return TYPE;
    }

    @Override
    public Set<LootContextParam<?>> m_6231_() {
        // Declares the origin parameter that test reads.
        return Set.of(LootContextParams.f_81460_);
    }

    @Override
    public boolean test(LootContext context) {
        // Example: a roll of 0.3 passes, 0.95 fails, and 0.7 passes only inside an estate village.
        // The total chance is therefore 0.5 elsewhere and 0.9 there.
        float roll = context.m_230907_().m_188501_();
        if (roll < ORDINARY_CHANCE) return true;
        if (roll >= KAGE_CHANCE) return false;

        Vec3 origin = context.m_78953_(LootContextParams.f_81460_);
        // Without an origin the middle band fails, which leaves the plain 0.5 chance.
        if (origin == null) return false;

        BlockPos pos = BlockPos.m_274446_(origin);
        ServerLevel level = context.m_78952_();
        // The filter below looks up each structure by its numeric id in this registry; a structure
        // with no holder there counts as not a village.
        Registry<Structure> structures = level.m_9598_().m_175515_(Registries.f_256944_);
        // Only village structure starts in this chunk are considered.
        for (StructureStart start : level.m_215010_().m_220477_(new ChunkPos(pos),
                structure -> structures.m_203300_(structures.m_7447_(structure))
                        .map(holder -> holder.m_203656_(StructureTags.f_215889_))
                        .orElse(false))) {
            // One matching start is enough.
            if (containsEstateHouse(start, pos)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Passes only if pos lies in the bounding box of at least one piece and some piece of the same
     * start is an estate template. These need not be the same piece, so a point in any building of
     * an estate village counts.
     */
    static boolean containsEstateHouse(StructureStart start, BlockPos pos) {
        // An invalid start is rejected before its pieces are read.
        if (!start.m_73603_()) return false;

        boolean inStartBounds = false;
        boolean estateBuilding = false;
        for (StructurePiece piece : start.m_73602_()) {
            inStartBounds |= piece.m_73547_().m_71051_(pos);
            // Only single pool elements expose a template, and a template held on the right side
            // of the Either gives an empty left and never counts. Example:
            // galdetra:village/hokage_estate strips to hokage_estate and matches. The same path
            // under another namespace does not match, and neither does village/x/hokage_estate.
            if (piece instanceof PoolElementStructurePiece poolPiece
                    && poolPiece.m_209918_() instanceof SinglePoolElementAccessor singlePiece) {
                // Only templates given by id in the galdetra namespace count.
                estateBuilding |= singlePiece.galdetra$template()
                        .left()
                        .filter(id -> id.m_135827_().equals("galdetra") && ESTATES
                                .contains(id.m_135815_().replaceFirst("^village/", "")))
                        .isPresent();
            }
        }
        return inStartBounds && estateBuilding;
    }

    /**
     * Holds no configuration: writing emits nothing and each read builds a fresh condition that
     * behaves like any other.
     */
    public static final class Serializer implements net.minecraft.world.level.storage.loot.Serializer<KageVillageScrollChance> {
        @Override
        public void m_6170_(JsonObject json, KageVillageScrollChance condition, JsonSerializationContext context) {
        }

        @Override
        public KageVillageScrollChance m_7561_(JsonObject json, JsonDeserializationContext context) {
            return new KageVillageScrollChance();
        }
    }
}
