// Stand-in for the Palladium mod: net.threetag.palladium.network.RequestAbilityBuyScreenMessage, as the mod uses it. Not the real class.
package net.threetag.palladium.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.threetag.palladium.power.ability.AbilityReference;

/** The client asks for the buy screen of an ability; the screen is client UI that draws nothing here, so nothing opens. */
public class RequestAbilityBuyScreenMessage implements PalladiumNetwork.ServerMessage {
    private final AbilityReference reference;

    public RequestAbilityBuyScreenMessage(AbilityReference reference) { this.reference = reference; }

    public RequestAbilityBuyScreenMessage(FriendlyByteBuf buf) { this(new AbilityReference(buf.m_130281_(), buf.m_130277_())); }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130085_(reference.powerId());
        buf.m_130070_(reference.abilityId());
    }

    public void send() { PalladiumNetwork.sendToServer(this); }

    @Override public void handle(ServerPlayer player) {
    }
}
