// Stand-in for Minecraft 1.20.1: net.minecraft.network.protocol.game.ClientboundUpdateMobEffectPacket, as the mod uses it. Not the real class.
package net.minecraft.network.protocol.game;

public class ClientboundUpdateMobEffectPacket implements net.minecraft.network.protocol.Packet<ClientGamePacketListener> {
    private final int entityId;
    private final net.minecraft.world.effect.MobEffectInstance effect;
    public ClientboundUpdateMobEffectPacket(int entityId, net.minecraft.world.effect.MobEffectInstance effect) { this.entityId = entityId; this.effect = effect; }
    public int getEntityId() { return entityId; }
    /** What the client's copy gets: a copy of the instance (effect, duration, amplifier, ambient, visible, icon). */
    public net.minecraft.world.effect.MobEffectInstance getEffect() { return new net.minecraft.world.effect.MobEffectInstance(effect); }
    @Override public void m_5797_(ClientGamePacketListener listener) { listener.handleUpdateMobEffect(this); }
}
