// Stand-in for Minecraft 1.20.1: net.minecraft.network.protocol.game.ServerboundMoveVehiclePacket, as the mod uses it. Not the real class.
package net.minecraft.network.protocol.game;

public class ServerboundMoveVehiclePacket implements net.minecraft.network.protocol.Packet<ServerGamePacketListener> {
    private final double x, y, z;
    public ServerboundMoveVehiclePacket(net.minecraft.world.entity.Entity e) { this.x = e.m_20185_(); this.y = e.m_20186_(); this.z = e.m_20189_(); }
    public double m_134199_() { return x; }
    public double m_134202_() { return y; }
    public double m_134203_() { return z; }
}
