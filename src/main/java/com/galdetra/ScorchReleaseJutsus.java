/*
 * Keeps a list of fire orbs for each owner, in a static map keyed by owner UUID, and advances
 * every list once per server tick at the END phase. launch adds one orb that flies straight out,
 * and orbit adds a ring of three orbs that circle the owner until each one fires at an aimed
 * enemy. On each tick step moves an orb, stops it at blocks, picks the nearest enemy it touches
 * and deals contact damage. An orb is dropped when step returns false, an empty list is removed
 * from the map, and the whole map is cleared when the server stops.
 */
package com.galdetra;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * ORBS holds each owner's live orbs, and nextVisual gives every orb a unique, rising visual id for
 * JutsuVisuals.projectile. In Orb, slot -1 marks a launched "scorching_orb" that starts 0.2 below
 * the m_146892_ point. Slots 0 to 2 mark orbiting "extremely_steaming_murder" orbs, whose velocity
 * stays null until they fire. age counts ticks alive, up to 160, and flight counts ticks since the
 * orb got a velocity, up to 36.
 */
@Mod.EventBusSubscriber(modid="galdetra")
public final class ScorchReleaseJutsus{private static final Map<UUID,List<Orb>>ORBS=new HashMap<>();private static int nextVisual=1_700_000_000;private static final double RADIUS=.45,SPEED=.7,RANGE=24;private ScorchReleaseJutsus(){}private static final class Orb{final LivingEntity owner;final ServerLevel level;final String ability;final int slot,visual=nextVisual++;Vec3 position,velocity;int age,flight;Orb(LivingEntity owner,int slot,Vec3 velocity){this.owner=owner;level=(ServerLevel)owner.m_9236_();this.slot=slot;this.velocity=velocity;ability=slot<0?"scorching_orb":"extremely_steaming_murder";position=slot<0?owner.m_146892_().m_82520_(0,-.2,0):orbitPosition(owner,slot,0);}}
/**
 * Any earlier launched orb (slot < 0) is removed first, so an owner has at most one, and orbiting
 * orbs are kept. With no target the direction is m_20154_; with a target it is the unit vector
 * toward the centre of its box. Either way it is scaled to SPEED, 0.7 per tick.
 */
static void launch(LivingEntity owner,LivingEntity target){if(!(owner.m_9236_()instanceof ServerLevel))return;List<Orb>list=ORBS.computeIfAbsent(owner.m_20148_(),u->new ArrayList<>());list.removeIf(o->o.slot<0);Vec3 start=owner.m_146892_().m_82520_(0,-.2,0);Vec3 direction=target==null?owner.m_20154_():target.m_20191_().m_82399_().m_82546_(start).m_82541_();list.add(new Orb(owner,-1,direction.m_82490_(SPEED)));JutsuVisuals.handCast(owner,false);}
/**
 * Calling this again resets the ring: all slot ≥ 0 orbs are replaced by three fresh ones at age 0,
 * and a launched orb is kept.
 */
static void orbit(LivingEntity owner){if(!(owner.m_9236_()instanceof ServerLevel))return;List<Orb>list=ORBS.computeIfAbsent(owner.m_20148_(),u->new ArrayList<>());list.removeIf(o->o.slot>=0);for(int i=0;i<3;i++)list.add(new Orb(owner,i,null));}
/**
 * The angle is age*0.08 plus slot*2π/3, so the three slots sit 120° apart on a circle of radius
 * 1.5 and bob 0.3 around height 1.3. For example, slot 1 at age 0 has a ≈ 2.09, which puts it at x
 * ≈ -0.75, z ≈ 1.30 and y ≈ 1.04. aimed works in two ways. A Mob uses its m_5448_ target only when
 * it is within 24 blocks (the squared distance is compared with 576), passes m_142582_ and is an
 * enemy. Any other owner takes the nearest enemy whose box, grown by 0.4, crosses a 24-block ray
 * along m_20154_.
 */
private static Vec3 orbitPosition(LivingEntity owner,int slot,int age){double a=age*.08+slot*Math.PI*2/3;return owner.m_20182_().m_82520_(Math.cos(a)*1.5,1.3+Math.sin(a*2)*.3,Math.sin(a)*1.5);}private static LivingEntity aimed(LivingEntity owner){if(owner instanceof Mob mob){LivingEntity target=mob.m_5448_();return target!=null&&owner.m_20280_(target)<=RANGE*RANGE&&owner.m_142582_(target)&&CanonExpansionEvents.enemy(owner,target)?target:null;}Vec3 start=owner.m_146892_(),end=start.m_82549_(owner.m_20154_().m_82490_(RANGE));return owner.m_9236_().m_6443_(LivingEntity.class,new AABB(start,end).m_82400_(.6),e->CanonExpansionEvents.enemy(owner,e)&&owner.m_142582_(e)&&e.m_20191_().m_82400_(.4).m_82371_(start,end).isPresent()).stream().min(Comparator.comparingDouble(owner::m_20280_)).orElse(null);}
/**
 * Returns false, with no effects applied, when the target isn't an enemy or m_6469_ rejects the
 * damage. The base strength is 16 for scorching_orb and 18 for anything else. On a hit it adds
 * f_19613_ (100 ticks, amplifier 1), f_19597_ (60 ticks) and 12 particles at 60% of the target's
 * height.
 */
static boolean contact(LivingEntity owner,LivingEntity target,String ability){if(!CanonExpansionEvents.enemy(owner,target))return false;float damage=JutsuMastery.strength(owner,"chakra",ability,ability.equals("scorching_orb")?16:18);if(!target.m_6469_(owner.m_269291_().m_269299_(owner,owner),damage))return false;target.m_7292_(new MobEffectInstance(MobEffects.f_19613_,100,1));target.m_7292_(new MobEffectInstance(MobEffects.f_19597_,60,0));if(target.m_9236_()instanceof ServerLevel s)s.m_8767_(ParticleTypes.f_123796_,target.m_20185_(),target.m_20186_()+target.m_20206_()*.6,target.m_20189_(),12,target.m_20205_()*.3,.4,target.m_20205_()*.3,.035);return true;}
/**
 * Firing happens only at ages 20, 40, 60 and so on, only for the lowest slot still orbiting, and
 * only when no orb is in its first flight tick, so orbs leave one at a time. With no target, the
 * orb keeps orbiting until the next multiple of 20. A flying orb expires after 36 ticks, about 25
 * blocks. An orbiting orb vanishes when a block lies between the m_146892_ point and its next
 * orbit point. The render call comes before the hit checks, so the last segment is drawn. A hit
 * ends the orb whatever contact returns. tickEffects loops over a copy so it can remove failed
 * orbs from the live list.
 */
private static boolean step(Orb orb){LivingEntity owner=orb.owner;if(!owner.m_6084_()||owner.m_213877_()||owner.m_5833_()||owner.m_9236_()!=orb.level||owner.m_6144_()||++orb.age>160)return false;if(orb.velocity==null&&orb.age>=20&&orb.age%20==0){List<Orb>list=ORBS.get(owner.m_20148_());int first=list.stream().filter(o->o.velocity==null).mapToInt(o->o.slot).min().orElse(-1);if(orb.slot==first&&list.stream().noneMatch(o->o.flight==1)){LivingEntity target=aimed(owner);if(target!=null)orb.velocity=target.m_20191_().m_82399_().m_82546_(orb.position).m_82541_().m_82490_(.7);}}Vec3 end=orb.velocity==null?orbitPosition(owner,orb.slot,orb.age):orb.position.m_82549_(orb.velocity);if(orb.velocity!=null&&++orb.flight>36)return false;if(orb.velocity==null&&!clear(owner,owner.m_146892_(),end))return false;BlockHitResult wall=AbilityCollision.sweepBlock(orb.level,owner,orb.position,end,RADIUS);boolean blocked=wall.m_6662_()!=HitResult.Type.MISS;if(blocked)end=wall.m_82450_();Vec3 stop=end;LivingEntity victim=orb.level.m_6443_(LivingEntity.class,new AABB(orb.position,end).m_82400_(RADIUS),e->CanonExpansionEvents.enemy(owner,e)&&clear(owner,orb.position,e.m_20191_().m_82399_())&&AbilityCollision.intersectsCapsule(e.m_20191_(),orb.position,stop,RADIUS)).stream().min(Comparator.comparingDouble(e->AbilityCollision.sphereContact(e.m_20191_(),orb.position,stop,RADIUS).orElse(orb.position).m_82557_(orb.position))).orElse(null);JutsuVisuals.projectile(owner,JutsuVisuals.Shape.SCORCH_ORB,orb.position,end,0xFFAA38,RADIUS,orb.visual);if(victim!=null){contact(owner,victim,orb.ability);return false;}if(blocked)return false;orb.position=end;return true;}private static boolean clear(LivingEntity owner,Vec3 from,Vec3 to){return owner.m_9236_().m_45547_(new ClipContext(from,to,ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,owner)).m_6662_()==HitResult.Type.MISS;}static void tickEffects(LivingEntity owner){List<Orb>list=ORBS.get(owner.m_20148_());if(list==null)return;for(Orb orb:List.copyOf(list))if(!step(orb))list.remove(orb);if(list.isEmpty())ORBS.remove(owner.m_20148_());}static int active(LivingEntity owner){return ORBS.getOrDefault(owner.m_20148_(),List.of()).size();}
/**
 * The map's values are copied because tickEffects can remove entries. Each list is reached through
 * its first orb's owner.
 */
@SubscribeEvent public static void tick(TickEvent.ServerTickEvent event){if(event.phase!=TickEvent.Phase.END)return;for(List<Orb>list:List.copyOf(ORBS.values()))if(!list.isEmpty())tickEffects(list.get(0).owner);}@SubscribeEvent public static void stop(ServerStoppingEvent event){ORBS.clear();}}
