// Stand-in for the Palladium mod: net.threetag.palladium.network.RequestAbilityBuyScreenMessage, as the mod uses it. Not the real class.
package net.threetag.palladium.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.threetag.palladium.condition.BuyableCondition;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityReference;

/** The client asks for the buy screen of an ability; for one not yet bought the server opens it there with the price and whether the player can pay. */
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
        AbilityInstance entry = reference.getEntry(player);
        BuyableCondition condition = entry == null ? null : entry.getConfiguration().findBuyCondition();
        if (condition != null && !Boolean.TRUE.equals(entry.getProperty(BuyableCondition.BOUGHT)))
            PalladiumNetwork.sendToPlayer(player, new OpenAbilityBuyScreenMessage(reference, condition.createData(), condition.isAvailable(player)));
    }
}
