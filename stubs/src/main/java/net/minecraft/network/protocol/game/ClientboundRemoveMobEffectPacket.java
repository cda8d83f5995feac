// Stand-in for Minecraft 1.20.1: net.minecraft.network.protocol.game.ClientboundRemoveMobEffectPacket, as the mod uses it. Not the real class.
package net.minecraft.network.protocol.game;

/**
 * Exists only in memory: it has no byte-buffer read or write, unlike the game's packet.
 */
public class ClientboundRemoveMobEffectPacket implements net.minecraft.network.protocol.Packet<ClientGamePacketListener> {
    private final int entityId;
    private final net.minecraft.world.effect.MobEffect effect;
    public ClientboundRemoveMobEffectPacket(int entityId, net.minecraft.world.effect.MobEffect effect) { this.entityId = entityId; this.effect = effect; }
    public int getEntityId() { return entityId; }
    public net.minecraft.world.effect.MobEffect getEffect() { return effect; }
    @Override public void m_5797_(ClientGamePacketListener listener) { listener.handleRemoveMobEffect(this); }
}
