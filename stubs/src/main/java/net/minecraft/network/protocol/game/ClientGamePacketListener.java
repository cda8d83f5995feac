// Stand-in for Minecraft 1.20.1: net.minecraft.network.protocol.game.ClientGamePacketListener, as the mod uses it. Not the real class.
package net.minecraft.network.protocol.game;

public interface ClientGamePacketListener extends net.minecraft.network.PacketListener {
    void handleUpdateMobEffect(ClientboundUpdateMobEffectPacket packet);
    void handleRemoveMobEffect(ClientboundRemoveMobEffectPacket packet);
}
