/*
 * Casts the yin-yang sealing moves on the server and runs their lasting effects. execute handles
 * one move and returns true when cast, false after a failure or null when it does not handle the
 * move. Absorption and sealing chains register a Channel in a shared static list, which
 * tickChannels advances for each caster until a drop condition hits. Seal and suppression timers
 * are game-time deadlines in persistent data, enforced by the entity tick.
 */
package com.galdetra;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.power.energybar.EnergyBar;

@Mod.EventBusSubscriber(modid="galdetra") public final class YinYangReleaseJutsus {
    static final String SEALED="galdetra:five_elements_sealed_until", SUPPRESSED="galdetra:evil_seal_suppressed_until";
    private static final String LAST="galdetra:five_elements_last_chakra";
    /**
     * anchor is the target's position at cast time and only the sealing chains use it; expires is
     * an absolute game time.
     */
    private record Channel(LivingEntity caster, LivingEntity target, HundredJutsu move, Vec3 anchor, long expires){}
    /**
     * Shared by all casters; entries leave only through tickChannels, clear or server stop.
     */
    private static final List<Channel> CHANNELS=new ArrayList<>(); private YinYangReleaseJutsus(){}
    public static boolean suppressed(LivingEntity e){return e.getPersistentData().m_128454_(SUPPRESSED)>e.m_9236_().m_46467_();} public static boolean sealed(LivingEntity e){return e.getPersistentData().m_128454_(SEALED)>e.m_9236_().m_46467_();}

    static Boolean execute(LivingEntity p, HundredJutsu j, LivingEntity target){long now=p.m_9236_().m_46467_();
        // With no target, the four targeted moves only fly a projectile visual from chest height
        // toward the aimed point and still count as cast.
        if(target==null && EnumSet.of(HundredJutsu.FIVE_ELEMENTS_SEAL,HundredJutsu.CHAKRA_ABSORPTION,HundredJutsu.ADAMANTINE_SEALING_CHAINS,HundredJutsu.CONTRACT_SEAL).contains(j)) {JutsuVisuals.Shape projectile=switch(j){case FIVE_ELEMENTS_SEAL->JutsuVisuals.Shape.ONMYO_SEAL;case CHAKRA_ABSORPTION->JutsuVisuals.Shape.ONMYO_ABSORB;case ADAMANTINE_SEALING_CHAINS->JutsuVisuals.Shape.ONMYO_CHAIN_BIND;default->JutsuVisuals.Shape.ONMYO_CONTRACT;};Vec3 end=JutsuAim.point(p,j.range);JutsuVisuals.send(p,projectile,p.m_20182_().m_82520_(0,1,0),end,0xFFD16B,.65,12);p.m_6674_(InteractionHand.MAIN_HAND);return true;} switch(j){
        // The target's chakra when sealed becomes the baseline that the entity tick compares later
        // regeneration against.
        case FIVE_ELEMENTS_SEAL -> { if(NormalChakra.get(target)==null)return fail(p,"The target has no chakra network to seal."); target.getPersistentData().m_128356_(SEALED,now+JutsuMastery.duration(p,"chakra",j.id(),j.duration)); target.getPersistentData().m_128405_(LAST,NormalChakra.get(target).get()); mark(target,JutsuVisuals.Shape.ONMYO_SEAL);}
        // Sealing chains skip the chakra check. Dropping the caster's existing channel of the same
        // move keeps at most one per caster and move, so recasting retargets instead of stacking.
        case CHAKRA_ABSORPTION,ADAMANTINE_SEALING_CHAINS -> {EnergyBar donor=NormalChakra.get(target);EnergyBar receiver=NormalChakra.get(p); if(j==HundredJutsu.CHAKRA_ABSORPTION&&(donor==null||donor.get()<=0||receiver==null||(p instanceof ServerPlayer&&receiver.get()>=receiver.getMax())))return fail(p,"Absorption needs a target with chakra and room in your reserve."); CHANNELS.removeIf(c->c.caster==p&&c.move==j);CHANNELS.add(new Channel(p,target,j,target.m_20182_(),now+JutsuMastery.duration(p,"chakra",j.id(),j.duration)));}
        // patient falls back to the caster, so with no ally in the aim line the caster unseals
        // themself.
        case FIVE_ELEMENTS_UNSEAL -> {LivingEntity patient=patient(p,5); if(!sealed(patient))return fail(p,"Aim at an ally bearing a Five Elements Seal, or unseal yourself."); patient.getPersistentData().m_128473_(SEALED);patient.getPersistentData().m_128473_(LAST);mark(patient,JutsuVisuals.Shape.ONMYO_UNSEAL);}
        // Players lose the curse mark through CursedSealHeaven.stop and other entities by removing
        // the effect; suppression then lasts 200 ticks.
        case EVIL_SEALING_METHOD -> {LivingEntity patient=patient(p,5); if(!patient.m_21023_(GaldeTra.CURSED_SEAL_HEAVEN.get()))return fail(p,"The patient has no active curse mark to suppress."); if(patient instanceof ServerPlayer s)CursedSealHeaven.stop(s);else patient.m_21195_(GaldeTra.CURSED_SEAL_HEAVEN.get());patient.getPersistentData().m_128356_(SUPPRESSED,now+200);mark(patient,JutsuVisuals.Shape.ONMYO_SUPPRESSION);}
        // Enemies stay only where the direction to them dotted with the look vector is at least
        // 0.55, about 57 degrees either side of the aim. Knockback is the flattened direction away
        // from the caster scaled to 1.2 plus a 0.2 lift. With no hits, the visual ends at the
        // first block on the look ray.
        case ADAMANTINE_ATTACKING_CHAINS -> {List<LivingEntity>xs=CanonExpansionEvents.enemies(p,p.m_20182_(),j.range,true);xs.removeIf(e->e.m_146892_().m_82546_(p.m_146892_()).m_82541_().m_82526_(p.m_20154_())<.55);for(var e:xs){e.m_6469_(JutsuDamage.typed(p.m_269291_().m_269104_(p,p),AbilityVisualProfile.Family.YIN_YANG),JutsuMastery.strength(p,"chakra",j.id(),j.damage));e.m_20256_(e.m_20182_().m_82546_(p.m_20182_()).m_82542_(1,0,1).m_82541_().m_82490_(1.2).m_82520_(0,.2,0));e.f_19864_=true;chain(p,e,JutsuVisuals.Shape.ONMYO_CHAIN_STRIKE);}if(xs.isEmpty())JutsuVisuals.send(p,JutsuVisuals.Shape.ONMYO_CHAIN_STRIKE,p.m_20182_().m_82520_(0,1,0),p.m_9236_().m_45547_(new ClipContext(p.m_146892_(),p.m_146892_().m_82549_(p.m_20154_().m_82490_(j.range)),ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,p)).m_82450_(),0xFFD16B,1,12);}
        // Gathers summons within 32 blocks whose owner is the target, plus the target itself if it
        // is an owned summon. Each loses its owner and tame flag, its attack target and its path.
        case CONTRACT_SEAL -> {var xs=p.m_9236_().m_6443_(TamableAnimal.class,target.m_20191_().m_82400_(32),c->summon(c)&&c.m_6084_()&&target.m_20148_().equals(c.m_21805_()));if(target instanceof TamableAnimal t&&summon(t)&&t.m_21805_()!=null)xs.add(t);if(xs.isEmpty())return fail(p,"The target has no nearby controlled toad, snake, or slug summon.");for(var c:xs){c.m_21816_(null);c.m_7105_(false);c.m_6710_(null);c.m_21573_().m_26573_();mark(c,JutsuVisuals.Shape.ONMYO_CONTRACT);}mark(target,JutsuVisuals.Shape.ONMYO_CONTRACT);}
        default -> {return null;}
        }
        p.m_6674_(InteractionHand.MAIN_HAND); return true;
    }
    private static boolean summon(TamableAnimal e){return e instanceof SummonedToadEntity||e instanceof SummonedSnakeEntity||e instanceof KatsuyuEntity;}
    /**
     * Picks the ally nearest the caster whose slightly enlarged box crosses the eye-to-aim segment
     * of length r, ignoring spectators.
     */
    static LivingEntity patient(LivingEntity p,double r){var start=p.m_146892_();var end=JutsuAim.point(p,r);return CanonExpansionEvents.allies(p,r).stream().filter(e->!e.m_5833_()&&e.m_20191_().m_82400_(.25).m_82371_(start,end).isPresent()).min(Comparator.comparingDouble(p::m_20280_)).orElse(p);}
    private static boolean fail(LivingEntity p,String m){if(p instanceof ServerPlayer s)s.m_5661_(Component.m_237113_(m),true);return false;}
    static void mark(LivingEntity patient,JutsuVisuals.Shape shape){JutsuVisuals.send(patient,shape,patient.m_20191_().m_82399_(),patient.m_20191_().m_82399_(),0xFFD16B,.65,12);} private static void chain(LivingEntity p,LivingEntity t,JutsuVisuals.Shape shape){JutsuVisuals.send(p,shape,p.m_20182_().m_82520_(0,1,0),t.m_20191_().m_82399_(),0xFFD16B,Math.max(.5,t.m_20205_()),12);}
    /**
     * Moves the smallest of budget, donor chakra and receiver room: budget 10, donor 7 and room 50
     * move 7, and a full receiver moves 0.
     */
    static int transfer(LivingEntity from,LivingEntity to,int budget){var donor=NormalChakra.get(from);var receiver=NormalChakra.get(to); if(donor==null||receiver==null)return 0;int amount=Math.max(0,Math.min(budget,Math.min(donor.get(),receiver.getMax()-receiver.get())));donor.set(donor.get()-amount);receiver.set(receiver.get()+amount);return amount;}
    // Returning true drops the channel: caster or target no longer valid, expired, out of range or out of sight.
    static void tickChannels(LivingEntity p){long now=p.m_9236_().m_46467_();CHANNELS.removeIf(c->{if(c.caster!=p)return false;LivingEntity t=c.target;if(!p.m_6084_()||p.m_213877_()||p.m_5833_()||p instanceof Mob mob&&(mob.m_21525_()||VillageInvasionEvents.isPaused(mob))||!t.m_6084_()||p.m_9236_()!=t.m_9236_()||now>=c.expires||!HundredJutsuEvents.available(p,c.move)||!CanonExpansionEvents.enemy(p,t)||p.m_20280_(t)>Math.pow(c.move.range,2)||!p.m_142582_(t))return true;if(c.move==HundredJutsu.ADAMANTINE_SEALING_CHAINS){CanonExpansionEvents.hold(p,t,c.anchor);if(p.f_19797_%20==0){var bar=NormalChakra.get(t);if(bar!=null)bar.set(Math.max(0,bar.get()-20));}if(p.f_19797_%8==0)chain(p,t,JutsuVisuals.Shape.ONMYO_CHAIN_BIND);return false;} if(p.f_19797_%10==0&&transfer(t,p,10)==0)return true;if(p.f_19797_%4==0)JutsuVisuals.send(p,JutsuVisuals.Shape.ONMYO_ABSORB,t.m_20191_().m_82399_(),p.m_146892_().m_82520_(0,-.4,0),0x83E9FF,.5,6);return false;});}
    /**
     * Channels tick only for player and villain-boss casters. Every 20 ticks a sealed entity keeps
     * half of any chakra gained: baseline 100 and current 140 becomes 120. A drop just lowers the
     * baseline; once the seal lapses or the entity dies, both keys are cleared.
     */
    @SubscribeEvent public static void tick(LivingEvent.LivingTickEvent event){LivingEntity e=event.getEntity();if(e.m_9236_().f_46443_)return;if(e instanceof ServerPlayer||e instanceof VillainBossEntity)tickChannels(e);if(sealed(e)&&e.m_6084_()){if(e.f_19797_%20==0){var chakra=NormalChakra.get(e);if(chakra!=null){int last=e.getPersistentData().m_128451_(LAST), current=chakra.get();if(current>last)chakra.set(last+(current-last)/2);e.getPersistentData().m_128405_(LAST,chakra.get());}}if(e.f_19797_%8==0)mark(e,JutsuVisuals.Shape.ONMYO_SEAL);}else{e.getPersistentData().m_128473_(SEALED);e.getPersistentData().m_128473_(LAST);}if(suppressed(e)&&e.f_19797_%8==0)mark(e,JutsuVisuals.Shape.ONMYO_SUPPRESSION);}
    /**
     * A departing entity ends every channel it casts or is targeted by; the static list would
     * outlive the server, so stopping empties it.
     */
    static void clear(LivingEntity entity){CHANNELS.removeIf(c->c.caster==entity||c.target==entity);}@SubscribeEvent public static void left(EntityLeaveLevelEvent event){if(!event.getLevel().m_5776_()&&event.getEntity() instanceof LivingEntity entity)clear(entity);}@SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event){clear(event.getEntity());}@SubscribeEvent public static void stop(ServerStoppingEvent e){CHANNELS.clear();}
}
