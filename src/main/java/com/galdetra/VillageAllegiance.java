/*
 * Tracks which of five village estates a player has pledged to and how much trust they hold there.
 * The data is kept in a compound inside the player's persistent "PlayerPersisted" tag. at maps a
 * position to a village by finding a galdetra estate structure whose bounds cover it. pledge sets
 * Home, earn raises trust for the home village only with a cap of 100, and trusted combines both
 * checks. clonePlayer copies the data onto the replacement player entity.
 */
package com.galdetra;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galdetra")
final class VillageAllegiance {
    private static final String DATA = "galdetra:village_service";
    /**
     * Crossing this trust level in earn adds the border patrol notice to the message.
     */
    static final int PATROL_TRUST = 2;

    /**
     * Each estate string is both the structure path matched in at and the NBT key under which
     * trust for that village is stored.
     */
    enum Village {
        LEAF("hokage_estate", "Hidden Leaf"),
        SAND("kazekage_estate", "Hidden Sand"),
        MIST("mizukage_estate", "Hidden Mist"),
        CLOUD("raikage_estate", "Hidden Cloud"),
        STONE("tsuchikage_estate", "Hidden Stone");
        final String estate;
        final String title;

        Village(String estate, String title) {
            this.estate = estate;
            this.title = title;
        }
    }

    static Village at(ServerLevel level, BlockPos pos) {
        Registry<Structure> registry = level.m_9598_().m_175515_(Registries.f_256944_);
        for (StructureStart start : level.m_215010_().m_220477_(
                new ChunkPos(pos), structure -> {
                    ResourceLocation id = registry.m_7981_(structure);
                    return id != null && id.m_135827_().equals("galdetra")
                            && byEstate(id.m_135815_()) != null;
                })) {
            BoundingBox bounds = start.m_73601_();
            // The test point takes the bounds' minimum Y in place of the position's own height, so
            // only x and z decide. A position high above an estate still counts.
            if (start.m_73603_() && bounds.m_71051_(
                    new BlockPos(pos.m_123341_(), bounds.m_162396_(), pos.m_123343_()))) {
                // The filter above guarantees this structure has a registry id that maps to a
                // village.
                return byEstate(registry.m_7981_(start.m_226861_()).m_135815_());
            }
        }
        return null;
    }

    /**
     * Unknown ids, including a Home that was never set, give null.
     */
    static Village byEstate(String id) {
        for (Village village : Village.values()) {
            if (village.estate.equals(id)) {
                return village;
            }
        }
        return null;
    }

    private static CompoundTag service(Player player) {
        // The returned compound may be a fresh one not attached to the player, so every change
        // must be written back through save.
        return player.getPersistentData().m_128469_("PlayerPersisted").m_128469_(DATA);
    }

    private static void save(Player player, CompoundTag values) {
        // Both nesting levels are written back so a newly created inner or outer compound is
        // actually stored on the player.
        CompoundTag data = player.getPersistentData().m_128469_("PlayerPersisted");
        data.m_128365_(DATA, values);
        player.getPersistentData().m_128365_("PlayerPersisted", data);
    }

    static Village home(Player player) {
        return byEstate(service(player).m_128461_("Home"));
    }

    static int trust(Player player, Village village) {
        // A village with no stored key reads as 0.
        return village == null ? 0 : service(player).m_128451_(village.estate);
    }

    static boolean trusted(Player player, Village village, int required) {
        return village != null && home(player) == village
                && trust(player, village) >= required;
    }

    static void pledge(ServerPlayer player, Entity teacher) {
        // Nothing is sent when the player is not near the teacher.
        if (!NpcSmallMissions.nearTeacher(player, teacher)) return;
        Village village = at(player.m_284548_(), teacher.m_20183_());
        if (village == null) {
            message(player, "Visit a Hidden Village mission desk to declare your allegiance.");
            return;
        }
        // Only Home changes here. Trust stored for other villages is kept, so switching back to a
        // village restores its old trust.
        CompoundTag values = service(player);
        values.m_128359_("Home", village.estate);
        save(player, values);
        message(player, "Your home is the " + village.title + ". Village trust: "
                + trust(player, village) + ". Complete local jobs or defend the village to earn Kage assignments.");
    }

    static void markIssuer(CompoundTag quest, ServerPlayer player, Entity teacher) {
        MissionLocation.rememberIssuer(quest, teacher);
        Village region = at(player.m_284548_(), teacher.m_20183_());
        // The quest is tagged with the estate only when the teacher stands inside one.
        if (region != null) quest.m_128359_("Village", region.estate);
    }

    static void earn(ServerPlayer player, Village village, int points) {
        // Trust is earned only for the player's home village.
        if (village == null || home(player) != village) return;
        CompoundTag values = service(player);
        int before = trust(player, village);
        // The cap is 100. At 95 plus 10 the result is 100. At 100 the value can't change, so the
        // method returns with no message and no save.
        int after = Math.min(100, before + points);
        if (after == before) return;
        values.m_128405_(village.estate, after);
        save(player, values);
        // The notice appears only on the earn that crosses 2, for example going from 1 to 3, and
        // not on later gains.
        String newDuty = before < PATROL_TRUST && after >= PATROL_TRUST
                ? " The Kage offers border patrol assignments." : "";
        message(player, village.title + " trust " + after + "/100." + newDuty);
    }

    static void message(ServerPlayer player, String text) {
        player.m_213846_(Component.m_237113_(text));
    }

    @SubscribeEvent
    public static void clonePlayer(PlayerEvent.Clone event) {
        CompoundTag values = service(event.getOriginal());
        // Empty data is not copied. A copy is saved so the new player entity does not share the
        // original's compound.
        if (!values.m_128456_()) save(event.getEntity(), values.m_6426_());
    }
}
