// Stand-in for Tails (Forge 1.20.1): com.akashiro.tails.common.network.PlayerDataPacket, as the mod uses it. Not the real class.
// A player's parts (or their removal), applied to the receiving side's proxy.
package com.akashiro.tails.common.network;

import com.akashiro.tails.Tails;
import com.akashiro.tails.common.data.PartInfo;
import com.akashiro.tails.common.data.PartsData;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkEvent;

public class PlayerDataPacket {
    public final UUID uuid;
    public final PartsData data;
    public final boolean remove;

    public PlayerDataPacket(UUID uuid, PartsData data, boolean remove) { this.uuid = uuid; this.data = data; this.remove = remove; }

    public static void encode(PlayerDataPacket packet, FriendlyByteBuf buf) {
        buf.m_130077_(packet.uuid);
        buf.writeBoolean(packet.remove);
        if (packet.remove) return;
        for (PartsData.PartType type : PartsData.PartType.values()) {
            PartInfo info = packet.data.getPartInfo(type);
            buf.writeBoolean(info != null);
            if (info == null) continue;
            buf.writeBoolean(info.hasPart);
            buf.writeInt(info.typeID);
            buf.writeInt(info.subID);
            buf.writeInt(info.tints.length);
            for (int tint : info.tints) buf.writeInt(tint);
            buf.writeFloat(info.scale);
            buf.writeBoolean(info.textureLoc != null);
            if (info.textureLoc != null) buf.m_130085_(info.textureLoc);
            buf.writeInt(info.textureID);
            buf.writeBoolean(info.needsTextureCompile);
        }
    }

    public static PlayerDataPacket decode(FriendlyByteBuf buf) {
        UUID uuid = buf.m_130259_();
        if (buf.readBoolean()) return new PlayerDataPacket(uuid, null, true);
        PartsData data = new PartsData();
        for (PartsData.PartType type : PartsData.PartType.values()) {
            if (!buf.readBoolean()) continue;
            boolean hasPart = buf.readBoolean();
            int typeID = buf.readInt(), subID = buf.readInt();
            int[] tints = new int[buf.readInt()];
            for (int i = 0; i < tints.length; i++) tints[i] = buf.readInt();
            float scale = buf.readFloat();
            ResourceLocation texture = buf.readBoolean() ? buf.m_130281_() : null;
            PartInfo info = new PartInfo(hasPart, typeID, subID, tints, type, scale, texture);
            info.textureID = buf.readInt();
            info.needsTextureCompile = buf.readBoolean();
            data.setPartInfo(type, info);
        }
        return new PlayerDataPacket(uuid, data, false);
    }

    public static void handle(PlayerDataPacket packet, Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> {
            if (packet.remove) Tails.PROXY.removePartsData(packet.uuid);
            else Tails.PROXY.addPartsData(packet.uuid, packet.data);
        });
        context.get().setPacketHandled(true);
    }
}
