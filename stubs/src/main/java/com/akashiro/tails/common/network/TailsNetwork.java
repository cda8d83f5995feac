// Stand-in for Tails (Forge 1.20.1): com.akashiro.tails.common.network.TailsNetwork, as the mod uses it. Not the real class.
package com.akashiro.tails.common.network;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

public final class TailsNetwork {
    private static final String VERSION = "1";
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(new ResourceLocation("tails", "main"),
            () -> VERSION, VERSION::equals, VERSION::equals);

    static {
        CHANNEL.registerMessage(0, PlayerDataPacket.class, PlayerDataPacket::encode, PlayerDataPacket::decode, PlayerDataPacket::handle);
    }

    private TailsNetwork() {}
}
