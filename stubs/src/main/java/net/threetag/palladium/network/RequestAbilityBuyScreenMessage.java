// Stand-in for the Palladium mod: net.threetag.palladium.network.RequestAbilityBuyScreenMessage, as the mod uses it. Not the real class.
package net.threetag.palladium.network;

public class RequestAbilityBuyScreenMessage {
}
