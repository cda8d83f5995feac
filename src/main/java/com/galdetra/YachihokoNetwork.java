/*
 * Mirrors a per-player integer budget from server to client. sync stores the value in the server
 * player's persistent data and, when it changed, sends a Budget packet. The client handler writes
 * that value under the same key in the local player's data, where clientBudget reads it. register
 * must run before any sync sends.
 */
package com.galdetra;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class YachihokoNetwork {
    private static final String KEY="galdetra:yachihoko_borrowable";
    private static final SimpleChannel CHANNEL=NetworkRegistry.ChannelBuilder.named(new ResourceLocation("galdetra","yachihoko")).networkProtocolVersion(()->"1").clientAcceptedVersions("1"::equals).serverAcceptedVersions("1"::equals).simpleChannel();
    private record Budget(int amount){}
    /**
     * Budget is message id 0, server to client only, sent as a variable-length int; the client
     * clamps negatives to zero and skips the write while no local player exists.
     */
    public static void register(){CHANNEL.messageBuilder(Budget.class,0,NetworkDirection.PLAY_TO_CLIENT).encoder((m,b)->b.m_130130_(m.amount)).decoder(b->new Budget(b.m_130242_())).consumerMainThread((m,c)->{DistExecutor.unsafeRunWhenOn(Dist.CLIENT,()->()->{LocalPlayer p=Minecraft.m_91087_().f_91074_;if(p!=null)p.getPersistentData().m_128405_(KEY,Math.max(0,m.amount));});c.get().setPacketHandled(true);}).add();}
    /**
     * An unchanged value sends nothing, and the stored value updates even when the player has no
     * connection yet.
     */
    static void sync(ServerPlayer p,int amount){if(p.getPersistentData().m_128451_(KEY)==amount)return;p.getPersistentData().m_128405_(KEY,amount);if(p.f_8906_!=null)CHANNEL.send(PacketDistributor.PLAYER.with(()->p),new Budget(amount));}
    static int clientBudget(LivingEntity p){return p.getPersistentData().m_128451_(KEY);}
    private YachihokoNetwork(){}
}
