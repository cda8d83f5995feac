// Stand-in for Minecraft 1.20.1: net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket, as the mod uses it. Not the real class.
package net.minecraft.network.protocol.game;

public class ClientboundSetEntityMotionPacket implements net.minecraft.network.protocol.Packet<ClientGamePacketListener> {
    private final int id;
    private final net.minecraft.world.phys.Vec3 motion;
    public ClientboundSetEntityMotionPacket(net.minecraft.world.entity.Entity e) { this.id = e.m_19879_(); this.motion = e.m_20184_(); }
    public net.minecraft.world.phys.Vec3 motion() { return motion; }
}
