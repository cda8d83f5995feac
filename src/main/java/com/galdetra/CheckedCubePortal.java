/*
 * Substitutes a fixed PortalInfo for whatever the wrapped teleporter would compute. Placement, the
 * teleport sound and the vanilla flag are still delegated to the wrapped teleporter.
 */
package com.galdetra;

import java.util.function.Function;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.portal.PortalInfo;
import net.minecraftforge.common.util.ITeleporter;

/** Wraps another teleporter but always lands at the given portal info. */
public record CheckedCubePortal(ITeleporter original, PortalInfo landing) implements ITeleporter {
    @Override public PortalInfo getPortalInfo(Entity entity, ServerLevel destWorld, Function<ServerLevel, PortalInfo> defaultPortalInfo) {
        // The default portal function is never called, so its result has no bearing on where the
        // entity lands.
        return landing;
    }
    @Override public Entity placeEntity(Entity entity, ServerLevel currentWorld, ServerLevel destWorld, float yaw, Function<Boolean, Entity> repositionEntity) {
        return original.placeEntity(entity, currentWorld, destWorld, yaw, repositionEntity);
    }
    @Override public boolean isVanilla() { return original.isVanilla(); }
    @Override public boolean playTeleportSound(ServerPlayer player, ServerLevel sourceWorld, ServerLevel destWorld) {
        return original.playTeleportSound(player, sourceWorld, destWorld);
    }

    /**
     * Implementers supply a PortalInfo for a given ServerLevel, the same kind of value stored in
     * landing.
     */
    public interface EntryPoint { PortalInfo galdetra$portalEntry(ServerLevel level); }
}
