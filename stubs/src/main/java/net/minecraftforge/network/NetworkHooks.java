// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.network.NetworkHooks, as the mod uses it. Not the real class.
package net.minecraftforge.network;

import java.util.UUID;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.entity.Entity;

public class NetworkHooks {
    /** What a client needs to make a mod entity: its id, UUID, type and position. Nothing sends it in-process. */
    public record SpawnEntity(int entityId, UUID uuid, net.minecraft.world.entity.EntityType<?> type, double x, double y, double z)
            implements Packet<ClientGamePacketListener> {}

    /** Entity.getAddEntityPacket for mod entities. */
    public static Packet<ClientGamePacketListener> getEntitySpawningPacket(Entity entity) {
        return new SpawnEntity(entity.m_19879_(), entity.m_20148_(), entity.m_6095_(), entity.m_20185_(), entity.m_20186_(), entity.m_20189_());
    }
}
