// Stand-in for Minecraft 1.20.1: net.minecraft.client.multiplayer.ClientPacketListener, as the mod uses it. Not the real class.
// Packets the client sends are handed to the sink the stand-in loader sets (by default they are kept in a list); the packets the
// server sends the client's player act on the client's level here.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundRemoveMobEffectPacket;
import net.minecraft.network.protocol.game.ClientboundUpdateMobEffectPacket;
import net.minecraft.world.entity.LivingEntity;

public class ClientPacketListener implements net.minecraft.network.protocol.game.ClientGamePacketListener {
    public final List<Packet<?>> sent = new ArrayList<>();
    public Consumer<Packet<?>> sink = sent::add;
    public void m_104955_(Packet<?> packet) { sink.accept(packet); }
    /** sendCommand: the command line (without its '/') goes to the server, to run as the player's. */
    public void sendCommand(String command) { m_104955_(new net.minecraft.network.protocol.game.ServerboundChatCommandPacket(command)); }

    /** handleUpdateMobEffect: the client's copy of the entity takes the effect as the server has it. */
    @Override public void handleUpdateMobEffect(ClientboundUpdateMobEffectPacket packet) {
        if (Minecraft.m_91087_().f_91073_.m_6815_(packet.getEntityId()) instanceof LivingEntity living) living.m_147215_(packet.getEffect(), null);
    }
    /** handleRemoveMobEffect: the client's copy of the entity loses the effect. */
    @Override public void handleRemoveMobEffect(ClientboundRemoveMobEffectPacket packet) {
        if (Minecraft.m_91087_().f_91073_.m_6815_(packet.getEntityId()) instanceof LivingEntity living) living.m_6234_(packet.getEffect());
    }
}
