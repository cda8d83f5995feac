// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.common.util.ITeleporter, as the mod uses it. Not the real class.
package net.minecraftforge.common.util;

import java.util.function.Function;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.portal.PortalInfo;

/** How Entity.changeDimension places an entity in the destination level. */
public interface ITeleporter {
    /** Places the entity; repositionEntity(true) does the vanilla placement and returns the entity in the new level. */
    default Entity placeEntity(Entity entity, ServerLevel currentWorld, ServerLevel destWorld, float yaw, Function<Boolean, Entity> repositionEntity) {
        return repositionEntity.apply(true);
    }
    /** Where the entity lands; by default what vanilla portals would give. */
    default PortalInfo getPortalInfo(Entity entity, ServerLevel destWorld, Function<ServerLevel, PortalInfo> defaultPortalInfo) {
        return defaultPortalInfo.apply(destWorld);
    }
    /** True for the vanilla nether/end portal teleporter only. */
    default boolean isVanilla() { return false; }
    default boolean playTeleportSound(ServerPlayer player, ServerLevel sourceWorld, ServerLevel destWorld) { return true; }
}
