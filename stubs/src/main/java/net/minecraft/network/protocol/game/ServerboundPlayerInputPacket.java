// Stand-in for Minecraft 1.20.1: net.minecraft.network.protocol.game.ServerboundPlayerInputPacket, as the mod uses it. Not the real class.
package net.minecraft.network.protocol.game;

public class ServerboundPlayerInputPacket implements net.minecraft.network.protocol.Packet<ServerGamePacketListener> {
    private final float xxa, zza;
    private final boolean jumping, shiftKeyDown;
    public ServerboundPlayerInputPacket(float xxa, float zza, boolean jumping, boolean shiftKeyDown) { this.xxa = xxa; this.zza = zza; this.jumping = jumping; this.shiftKeyDown = shiftKeyDown; }
}
