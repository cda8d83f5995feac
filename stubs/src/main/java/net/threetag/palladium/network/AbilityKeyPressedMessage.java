// Stand-in for the Palladium mod: net.threetag.palladium.network.AbilityKeyPressedMessage, as the mod uses it. Not the real class.
package net.threetag.palladium.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityReference;

/** The client pressed (or released) an ability's key; the server presses it for the player. */
public class AbilityKeyPressedMessage implements PalladiumNetwork.ServerMessage {
    private final AbilityReference reference;
    private final boolean pressed;

    public AbilityKeyPressedMessage(AbilityReference reference, boolean pressed) {
        this.reference = reference;
        this.pressed = pressed;
    }

    public AbilityKeyPressedMessage(FriendlyByteBuf buf) { this(new AbilityReference(buf.m_130281_(), buf.m_130277_()), buf.readBoolean()); }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130085_(reference.powerId());
        buf.m_130070_(reference.abilityId());
        buf.writeBoolean(pressed);
    }

    public void send() { PalladiumNetwork.sendToServer(this); }

    @Override public void handle(ServerPlayer player) {
        AbilityInstance entry = reference.getEntry(player);
        if (entry != null && entry.getConfiguration().needsKey()) entry.keyPressed(player, pressed);
    }
}
