// Stand-in for Minecraft 1.20.1: net.minecraft.network.protocol.game.ServerboundMovePlayerPacket, as the mod uses it. Not the real class.
package net.minecraft.network.protocol.game;

/**
 * Pos drops its onGround argument, unlike the game's packet, which stores and reports it.
 */
public abstract class ServerboundMovePlayerPacket implements net.minecraft.network.protocol.Packet<ServerGamePacketListener> {
    protected final double x, y, z;
    protected final boolean hasPos;
    protected ServerboundMovePlayerPacket(double x, double y, double z, boolean hasPos) { this.x = x; this.y = y; this.z = z; this.hasPos = hasPos; }
    public double m_134129_(double fallback) { return hasPos ? x : fallback; }
    public double m_134140_(double fallback) { return hasPos ? y : fallback; }
    public double m_134146_(double fallback) { return hasPos ? z : fallback; }
    public boolean m_179683_() { return hasPos; }
    public static class Pos extends ServerboundMovePlayerPacket {
        public Pos(double x, double y, double z, boolean onGround) { super(x, y, z, true); }
    }
}
