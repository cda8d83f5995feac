// Stand-in for Minecraft 1.20.1: net.minecraft.server.network.ServerGamePacketListenerImpl, as the mod uses it:
// a player's connection. Packets sent go to the client when this process's client is the player's (the stand-in loader joins them);
// teleports move the player. Not the real class.
package net.minecraft.server.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl implements net.minecraft.network.protocol.game.ServerGamePacketListener {
    public ServerPlayer f_9743_;
    public ServerGamePacketListenerImpl(ServerPlayer player) { this.f_9743_ = player; player.f_8906_ = this; }
    /** Where the packets sent to a player go: the stand-in loader hands those for its client's player to the client's connection. */
    public static volatile java.util.function.BiConsumer<ServerPlayer, Packet<?>> toClient = (player, packet) -> {};
    public void m_9829_(Packet<?> packet) { toClient.accept(f_9743_, packet); }
    /** handleContainerClose: the client closed the menu's screen, so the server closes the menu (without telling the client back). */
    @Override public void handleContainerClose(net.minecraft.network.protocol.game.ServerboundContainerClosePacket packet) { f_9743_.doCloseContainer(); }
    /** handleChatCommand: the command the client sent runs as the player's. */
    @Override public void handleChatCommand(net.minecraft.network.protocol.game.ServerboundChatCommandPacket packet) { f_9743_.f_8924_.m_129892_().m_230957_(f_9743_.m_20203_(), packet.command()); }
    public void m_9774_(double x, double y, double z, float yRot, float xRot) { m_9780_(x, y, z, yRot, xRot, java.util.Set.of()); }
    public void m_9780_(double x, double y, double z, float yRot, float xRot, java.util.Set<net.minecraft.world.entity.RelativeMovement> relative) { f_9743_.m_7678_(x, y, z, yRot, xRot); } // teleport
    /** handleMovePlayer: the client's new position, then the fall checks for the way moved. */
    public void m_7185_(net.minecraft.network.protocol.game.ServerboundMovePlayerPacket packet) {
        double dx = packet.m_134129_(f_9743_.m_20185_()) - f_9743_.m_20185_(), dy = packet.m_134140_(f_9743_.m_20186_()) - f_9743_.m_20186_(), dz = packet.m_134146_(f_9743_.m_20189_()) - f_9743_.m_20189_();
        f_9743_.m_6034_(f_9743_.m_20185_() + dx, f_9743_.m_20186_() + dy, f_9743_.m_20189_() + dz);
        f_9743_.m_207715_(dx, dy, dz, f_9743_.m_20096_());
    }
    /** handleMoveVehicle: the client's new position of the vehicle the player rides. */
    public void m_5659_(net.minecraft.network.protocol.game.ServerboundMoveVehiclePacket packet) {
        net.minecraft.world.entity.Entity vehicle = f_9743_.m_20201_();
        if (vehicle != f_9743_) vehicle.m_6034_(packet.m_134199_(), packet.m_134202_(), packet.m_134203_());
    }
}
