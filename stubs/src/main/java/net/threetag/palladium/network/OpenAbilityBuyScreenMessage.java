// Stand-in for the Palladium mod: the server's answer to RequestAbilityBuyScreenMessage. Not the real class.
package net.threetag.palladium.network;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.threetag.palladium.client.screen.power.AbilityBuyScreen;
import net.threetag.palladium.client.screen.power.PowersScreen;
import net.threetag.palladium.condition.BuyableCondition;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityReference;

/** Opens an ability's buy screen over the client's powers screen: its price and whether the player can pay it. */
public class OpenAbilityBuyScreenMessage {
    private final AbilityReference reference;
    private final BuyableCondition.AbilityBuyData data;
    private final boolean available;

    public OpenAbilityBuyScreenMessage(AbilityReference reference, BuyableCondition.AbilityBuyData data, boolean available) {
        this.reference = reference;
        this.data = data;
        this.available = available;
    }

    public OpenAbilityBuyScreenMessage(FriendlyByteBuf buf) {
        this(new AbilityReference(buf.m_130281_(), buf.m_130277_()), new BuyableCondition.AbilityBuyData(buf.readInt(), buf.m_130238_()), buf.readBoolean());
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130085_(reference.powerId());
        buf.m_130070_(reference.abilityId());
        buf.writeInt(data.amount);
        buf.m_130083_(data.description);
        buf.writeBoolean(available);
    }

    public void handle() {
        Minecraft minecraft = Minecraft.m_91087_();
        AbilityInstance ability = reference.getEntry(minecraft.f_91074_);
        if (minecraft.f_91080_ instanceof PowersScreen screen && ability != null) screen.openOverlayScreen(new AbilityBuyScreen(ability, data, available, screen));
    }
}
