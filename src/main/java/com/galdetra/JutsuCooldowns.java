/*
 * Turns a server player's persisted timer data into a compound of HUD id to remaining ticks, and
 * sends it to that player's client over a dedicated channel. A player tick handler builds the
 * snapshot every fifth tick and sends it when it holds timers. One empty snapshot is sent after a
 * non-empty one so the client HUD receives the cleared state, and then sending stops. register()
 * has to run before any send, because it adds the message type to the channel.
 */
package com.galdetra;

import com.galdetra.client.JutsuCooldownHud;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;
import net.threetag.palladium.condition.CooldownType;

/** Server ability timers for the client HUD. */
@Mod.EventBusSubscriber(modid = "galdetra")
public final class JutsuCooldowns {
    /**
     * Keys look like "galdetra:<family>_cooldown_<id>", and only the id part is sent. For
     * example, "galdetra:fire_cooldown_x" is sent as "x".
     */
    private static final String[] FAMILIES = {"jutsu","elemental","core",
            "expanded","hundred","fifty","canon_expansion","release",
            "fire","water","wind","earth","lightning","wood","yin","bijuu"};
    /**
     * Persisted keys, read with a "galdetra:" prefix, mapped to the HUD id each is shown under.
     */
    private static final Map<String,String> SPECIAL = Map.ofEntries(
            Map.entry("body_flicker_cooldown_end","body_flicker"),
            Map.entry("king_of_hell_cooldown_end","king_of_hell"),
            Map.entry("boss_sensing_cooldown","boss_chakra_sensing"),
            Map.entry("debuff_sealing_ready","debuff_sealing"),
            Map.entry("eight_trigrams_ready","eight_trigrams_sealing_style"),
            Map.entry("iron_armour_ready","iron_armour_seal"),
            Map.entry("namikaze_zero_style_ready","namikaze_zero_style_sealing"),
            Map.entry("fugaku_ring_ready","spectral_flame_ring"),
            Map.entry("fugaku_combo_ready","enkoku_ketsudan"),
            Map.entry("ketsudan_ready","ketsudan"),
            Map.entry("bukishokan_ready","bukishokan"),
            Map.entry("orb_shoot_cooldown","shoot_truth_seeking_orb"),
            Map.entry("orb_shoot_cooldown_staff","truth_seeking_orb_staff"),
            Map.entry("orb_shoot_cooldown_shield","truth_seeking_orb_shield"),
        Map.entry("orb_shoot_cooldown_scorched_earth","truth_seeking_orb_scorched_earth"));

    /**
     * DYNAMIC cooldowns count up, so the value shown is the duration minus remaining, or 0 once
     * ready. For example, a duration of 100 with remaining 30 and not ready shows 70. Other types
     * show remaining, clamped at 0.
     */
    public static int displayRemaining(CooldownType type,int remaining,
            int duration,boolean ready){
        return type==CooldownType.DYNAMIC?(ready?0:Math.max(0,duration-remaining
            )):Math.max(0,remaining);}
    /**
     * Records whether the last snapshot sent to each player held timers. Weak keys let an entry go
     * once its player object is no longer referenced.
     */
    private static final Map<ServerPlayer,Boolean> SENT = new WeakHashMap<>();
    /**
     * Client and server accept only protocol "1", so both sides must carry the same value.
     */
    private static final SimpleChannel CHANNEL = NetworkRegistry.ChannelBuilder
            .named(new ResourceLocation("galdetra","jutsu_cooldowns"))
            .networkProtocolVersion(() -> "1")
            .clientAcceptedVersions(v -> "1".equals(v))
            .serverAcceptedVersions(v -> "1".equals(v)).simpleChannel();

    private JutsuCooldowns() {}
    /**
     * Message id 0 carries the compound as written. The consumer runs on the client main thread,
     * passes the timers to JutsuCooldownHud and marks the packet handled.
     */
    public static void register() {
        CHANNEL.messageBuilder(Snapshot.class,0,NetworkDirection.PLAY_TO_CLIENT
        ).encoder((m,b)->b.m_130079_(m.timers)).decoder(b->new Snapshot(b.m_130260_()))
        .consumerMainThread((m,c)->{JutsuCooldownHud.receive(m.timers);
        c.get().setPacketHandled(true);}).add();
    }
    private record Snapshot(CompoundTag timers){}
    /**
     * Stored values are absolute end times. Most are measured against now, the player's level
     * time, while reverse summoning and jutsu copying use the overworld time. For example, an end
     * time of 1200 at now 1000 gives 200 ticks.
     */
    static CompoundTag snapshot(CompoundTag pack,long now,
            long overworld){CompoundTag out=new CompoundTag();
        // Each key is tested against every family prefix, and only the text after the matched
        // prefix becomes the HUD id.
        for(String family:FAMILIES)for(String key:pack.m_128431_())
            if(key.startsWith("galdetra:"+family+"_cooldown_"))
                add(out,key.substring(("galdetra:"+family+"_cooldown_")
                        .length()),pack.m_128454_(key)-now);
        // A missing key reads as 0, which gives a negative remaining that add drops.
        SPECIAL.forEach((k,id)->add(out,id,pack.m_128454_("galdetra:"+k)-now));
        for(String id:MeisuiJutsus.ABILITIES)
            add(out,id,pack.m_128454_("galdetra:meisui_ready_"+id)-now);
        for(var m:RaimeiJutsus.Move.values())
            add(out,m.id,pack.m_128454_("galdetra:raimei_ready_"+m.id)-now);
        for(var m:KokuyoJutsus.Move.values())
            add(out,m.id,pack.m_128454_("galdetra:kokuyo_ready_"+m.id)-now);
        for(var m:ShinobiExpansionJutsu.values())
            add(out,m.id(),pack.m_128454_("galdetra:shinobi_expansion_ready_"
                    +m.id())-now);
        // The three summon ids share one stored timer.
        long summon=pack.m_128454_("galdetra:reverse_summoning_cooldown")-overworld;
        for(String id:new String[]{"toad","snake","slug"})add(out,"reverse_summoning_"+id,summon);
        // This timer sits in the nested "PlayerPersisted" compound, not at the top level.
        add(out,"jutsu_copying",pack.m_128469_("PlayerPersisted")
                .m_128454_("galdetra:jutsu_cooldown_jutsu_copying")-overworld);
        return out;}
    /**
     * Only positive remaining time is kept. When an id is already present, the larger value wins,
     * and the result is capped at Integer.MAX_VALUE. For example, 40 and then 60 for the same id
     * stores 60.
     */
    private static void add(CompoundTag out,String id,long remaining){
        if(remaining>0)out.m_128405_(id,(int)Math.min(Integer.MAX_VALUE,
            Math.max(remaining,out.m_128451_(id))));}
    @SubscribeEvent(priority=EventPriority.LOWEST)
    public static void tick(TickEvent.PlayerTickEvent e){
        // Runs only in the END phase, only for server players, and only on ticks that are a
        // multiple of 5.
        if(e.phase!=TickEvent.Phase.END||!(e.player instanceof
            ServerPlayer p)||p.f_19797_%5!=0)return;
        CompoundTag pack=snapshot(p.getPersistentData(),p.m_9236_().m_46467_(),
            p.f_8924_.m_129783_().m_46467_());
        // Sends when there are timers, or when the pack is empty but the previous send was not.
        // SENT is updated on every run, so repeated empty ticks stop sending.
        if(!pack.m_128456_()||SENT.getOrDefault(p,false))CHANNEL.send(
        PacketDistributor.PLAYER.with(()->p),new Snapshot(pack));SENT.put(p,
            !pack.m_128456_());
}}
