// Stand-in for Minecraft 1.20.1: net.minecraft.network.protocol.game.ClientboundMoveVehiclePacket, as the mod uses it. Not the real class.
package net.minecraft.network.protocol.game;

public class ClientboundMoveVehiclePacket implements net.minecraft.network.protocol.Packet<ClientGamePacketListener> {
    private final double x, y, z;
    public ClientboundMoveVehiclePacket(net.minecraft.world.entity.Entity e) { this.x = e.m_20185_(); this.y = e.m_20186_(); this.z = e.m_20189_(); }
}
