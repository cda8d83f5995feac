// Stand-in for the Palladium mod: net.threetag.palladium.network.SyncPowersMessage, as the mod uses it. Not the real class.
package net.threetag.palladium.network;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.threetag.palladium.power.Power;

/** The server's power definitions for a client: a count, then each id and power. */
public class SyncPowersMessage {
    private final Map<ResourceLocation, Power> powers;

    public SyncPowersMessage(Map<ResourceLocation, Power> powers) { this.powers = powers; }

    public SyncPowersMessage(FriendlyByteBuf buf) {
        this.powers = new LinkedHashMap<>();
        int count = buf.readInt();
        for (int i = 0; i < count; i++) {
            ResourceLocation id = buf.m_130281_();
            powers.put(id, Power.fromBuffer(id, buf));
        }
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.writeInt(powers.size());
        powers.forEach((id, power) -> {
            buf.m_130085_(id);
            power.toBuffer(buf);
        });
    }

    public Map<ResourceLocation, Power> getPowers() { return powers; }
}
