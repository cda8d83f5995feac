/*
 * Tracks Rasengan charge per player on the server and mirrors it to clients. Each server player
 * tick picks the first enabled id in IDS; a Charge counts up to that id's formation time, then
 * grants shots that consume spends. SERVER holds the charges by UUID, clients keep the latest
 * Update per player in CLIENT, and progress and remaining read whichever map matches the level's
 * side. register adds the channel's single message type that send uses.
 */
package com.galdetra;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.ability.AbilityInstance;

@Mod.EventBusSubscriber(modid = "galdetra")
public final class RasenganCharge {
    /**
     * Order matters: tickEntity picks the first enabled id, so an earlier entry wins when several
     * are enabled.
     */
    private static final List<String> IDS = List.of("planetary_rasengan", "spiralling_absorption_sphere",
            "rasengan_barrage", "spiralling_strife_spheres", "melee_rasenshuriken",
            "odama_rasengan", "earth_release_rasengan", "fire_release_rasengan", "magnet_rasengan", "rasengan");
    /**
     * Entries are dropped when nothing is selected, on clear, logout, dimension change and server
     * stop.
     */
    private static final Map<UUID, Charge> SERVER = new HashMap<>();
    /**
     * Each entry carries its local arrival time; entries older than 5 s are pruned on every packet
     * and readers ignore ones older than 2 s.
     */
    private static final Map<UUID, View> CLIENT = new HashMap<>();
    /**
     * ticks is formation progress and remaining the shots left; beast records the beast power
     * active at creation so a change restarts the charge.
     */
    private static final class Charge { String id; final String beast; int ticks; int remaining; Charge(String id,String beast){this.id=id;this.beast=beast;} }
    private record View(String id,float progress,int remaining,long received){}
    private record Update(UUID player,String id,float progress,int remaining){}
    private static final SimpleChannel NET = NetworkRegistry.ChannelBuilder.named(new ResourceLocation("galdetra","rasengan_charge")).networkProtocolVersion(()->"1").clientAcceptedVersions("1"::equals).serverAcceptedVersions("1"::equals).simpleChannel();
    /**
     * Message 0 carries player UUID, id of at most 64 chars, progress and shots; on arrival the
     * client prunes stale views, then stores this one.
     */
    public static void register(){NET.messageBuilder(Update.class,0,NetworkDirection.PLAY_TO_CLIENT).encoder((m,b)->{b.m_130077_(m.player);b.m_130072_(m.id,64);b.writeFloat(m.progress);b.m_130130_(m.remaining);}).decoder(b->new Update(b.m_130259_(),b.m_130136_(64),b.readFloat(),b.m_130242_())).consumerMainThread((m,c)->{CLIENT.entrySet().removeIf(e->System.currentTimeMillis()-e.getValue().received>5000);CLIENT.put(m.player,new View(m.id,m.progress,m.remaining,System.currentTimeMillis()));c.get().setPacketHandled(true);}).add();}

    public static boolean handles(String id) { return IDS.contains(id); }
    static int formation(String id) { return HandJutsuDash.formationTicks(id); }
    /**
     * Shots granted on formation: barrage 2, strife spheres 4, every other id 1.
     */
    private static int capacity(String id) { return id.equals("rasengan_barrage") ? 2 : id.equals("spiralling_strife_spheres") ? 4 : 1; }
    /**
     * Kurama variants answer through KuramaRasengan for players; everything else needs the ability
     * unlocked and enabled in the galdetra:chakra holder, and a missing handler, holder or ability
     * counts as disabled.
     */
    private static boolean enabled(LivingEntity p, String id) {
        KuramaRasengan variant = KuramaRasengan.fromId(id);
        if (variant != null && p instanceof Player player) return variant.isEnabled(player);
        IPowerHolder h = PowerManager.getPowerHandler(p).map(x -> x.getPowerHolders().get(new ResourceLocation("galdetra","chakra"))).orElse(null);
        AbilityInstance a = h==null?null:h.getAbilities().get(id); return a!=null&&a.isUnlocked()&&a.isEnabled(); }
    @SubscribeEvent public static void tick(TickEvent.PlayerTickEvent e) { if(e.phase==TickEvent.Phase.END&&e.player instanceof ServerPlayer p)tickEntity(p); }
    static void tickEntity(LivingEntity p) {
        String selected=p.m_6084_()&&!p.m_5833_()?IDS.stream().filter(id->enabled(p,id)).findFirst().orElse(""):"";
        // With nothing selected the charge is dropped and a cleared update is sent, but only if a
        // charge existed.
        if(selected.isEmpty()){if(SERVER.remove(p.m_20148_())!=null)send(p,null);return;}
        String beast=p instanceof Player player?BeastRasenganAccess.activePower(player):null;
        Charge c=SERVER.get(p.m_20148_());
        // A change of id or beast power discards the old charge, unspent shots included, and
        // restarts from zero.
        if(c==null||!c.id.equals(selected)||!Objects.equals(c.beast,beast)){c=new Charge(selected,beast);SERVER.put(p.m_20148_(),c);}
        // Ticks stop at formation; the tick that reaches it grants shots and reports the jutsu
        // once, under the beast power or chakra. With a formation of 20, tick 20 fires this and
        // later ticks skip it.
        if(c.ticks<formation(c.id)&&++c.ticks==formation(c.id)){c.remaining=capacity(c.id);SharinganJutsuCopying.performed(p,c.beast==null?"chakra":c.beast,c.id);}
        // Syncs every fourth tick, plus the first charge tick so clients see the start at once.
        if(p.f_19797_%4==0||c.ticks==1)send(p,c);
        // Every third tick the elemental variants emit particles below eye level, 0.65 ahead and
        // 0.3 sideways; side is the look vector turned a quarter turn in the horizontal plane,
        // then normalised.
        if((c.id.equals("fire_release_rasengan")||c.id.equals("earth_release_rasengan"))&&p.f_19797_%3==0&&p.m_9236_() instanceof ServerLevel level){Vec3 f=p.m_20154_();Vec3 side=new Vec3(-f.f_82481_,0,f.f_82479_).m_82541_();Vec3 at=p.m_146892_().m_82520_(0,-.4,0).m_82549_(f.m_82490_(.65)).m_82549_(side.m_82490_(.3));if(c.id.equals("earth_release_rasengan"))level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_,Blocks.f_50069_.m_49966_()),at.f_82479_,at.f_82480_,at.f_82481_,5,.18,.18,.18,.025);else level.m_8767_(ParticleTypes.f_123744_,at.f_82479_,at.f_82480_,at.f_82481_,3,.13,.13,.13,.015);}
        // While the absorption sphere has shots, every fifth tick an aimed enemy within 8 blocks
        // is pushed toward the player by 0.22 along the normalised gap, only while the gap measure
        // exceeds 4.0.
        if(c.remaining>0&&c.id.equals("spiralling_absorption_sphere")&&p.f_19797_%5==0){LivingEntity target=CanonExpansionEvents.aimed(p,8.0);if(target!=null&&WaterReleaseJutsus.enemy(p,target)&&!TenTailsMadaraEntity.blocksNinjutsu(target,p)&&p.m_142582_(target)){Vec3 pull=p.m_20182_().m_82546_(target.m_20182_());if(pull.m_82556_()>4.0){target.m_20256_(target.m_20184_().m_82549_(pull.m_82541_().m_82490_(.22)));target.f_19864_=true;}}}}
    static void clear(LivingEntity p){if(SERVER.remove(p.m_20148_())!=null)send(p,null);}
    /**
     * Rechecks enabled at use time, so disabling the ability blocks unspent shots.
     */
    static boolean ready(LivingEntity p,String id){Charge c=SERVER.get(p.m_20148_());return c!=null&&c.id.equals(id)&&c.remaining>0&&enabled(p,id);}
    /**
     * An active hand-jutsu dash decides alone; otherwise a ready charge must also be allowed as
     * melee by HandJutsuDash.
     */
    static boolean isRasenganMelee(LivingEntity player){
        String dash = HandJutsuDash.activeAbility(player);
        if (dash != null) return handles(dash);
        Charge charge = SERVER.get(player.m_20148_());
        return charge != null && ready(player, charge.id) && HandJutsuDash.canMelee(player, charge.id);
    }
    /**
     * Returns 0 unless ready; barrage and strife spheres spend every shot at once, others one.
     * Running out resets ticks to 0, so the next tick starts a new formation. The result is a
     * per-id value: rasengan 14, both multi-shot ids and any unlisted id 28.
     */
    static float consume(LivingEntity p,String id){Charge c=SERVER.get(p.m_20148_());if(!ready(p,id))return 0;c.remaining-=id.equals("rasengan_barrage")||id.equals("spiralling_strife_spheres")?c.remaining:1;if(c.remaining==0)c.ticks=0;send(p,c);return switch(id){case "rasengan"->14;case "fire_release_rasengan"->18;case "earth_release_rasengan"->20;case "magnet_rasengan"->8;case "odama_rasengan"->22;case "rasengan_barrage","spiralling_strife_spheres"->28;default->28;};}
    /**
     * Server side gives ticks over formation capped at 1; client side gives the last received
     * progress if it names this id and is at most 2 s old, else 0.
     */
    public static float progress(Player p,String id){if(!p.m_9236_().f_46443_){Charge c=SERVER.get(p.m_20148_());return c!=null&&c.id.equals(id)?Math.min(1,c.ticks/(float)formation(id)):0;}View v=CLIENT.get(p.m_20148_());return v!=null&&v.id.equals(id)&&System.currentTimeMillis()-v.received<=2000?v.progress:0;}
    public static int remaining(LivingEntity p){if(!p.m_9236_().f_46443_){Charge c=SERVER.get(p.m_20148_());return c==null?0:c.remaining;}View v=CLIENT.get(p.m_20148_());return v!=null&&System.currentTimeMillis()-v.received<=2000?v.remaining:0;}
    /**
     * A null charge sends an empty id with zero progress and shots; packets go to the player and
     * everyone tracking them.
     */
    private static void send(LivingEntity p,Charge c){NET.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(()->p),new Update(p.m_20148_(),c==null?"":c.id,c==null?0:Math.min(1,c.ticks/(float)formation(c.id)),c==null?0:c.remaining));}
    /**
     * Removes without a packet.
     */
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e){SERVER.remove(e.getEntity().m_20148_());}
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e){SERVER.remove(e.getEntity().m_20148_());if(e.getEntity() instanceof ServerPlayer p)send(p,null);}
    @SubscribeEvent public static void stop(ServerStoppingEvent e){SERVER.clear();CLIENT.clear();}
}
