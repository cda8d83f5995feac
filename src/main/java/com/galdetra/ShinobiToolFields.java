/*
 * Keeps ground effects from thrown tools (smoke clouds and caltrop traps) in one static list, and
 * applies the one-shot flash and blast-tag bursts right away. Projectiles call smoke, caltrops,
 * flash or blast on impact or when a fuse runs out. The server tick for each level then ages that
 * level's fields and applies their effects. Every effect damages or debuffs only targets that pass
 * enemy() and that a block raycast from the effect point can reach. The list is trimmed when an
 * owner leaves or changes dimension, when a level unloads, and when the server stops.
 */
package com.galdetra;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Ground effects left by thrown shinobi tools (smoke screens and caltrop fields), plus the instant flash and blast-tag bursts. Walls between the effect and a target block it. */
@Mod.EventBusSubscriber(modid = "galdetra")
public final class ShinobiToolFields {
    /**
     * Holds fields from every level, in the order they were added, so the first entry for an owner
     * is always that owner's oldest field. Only the server thread touches it, through events and
     * impact calls.
     */
    private static final List<Field> FIELDS = new ArrayList<>();

    /**
     * A single smoke or caltrop field. The level is copied from the owner when the field is
     * created, so later ticks can match it against the ticking level. hitAt maps each caltrop
     * victim to the field age of its last hit, and age counts the ticks this field has lived.
     */
    private static final class Field { final LivingEntity owner; final ServerLevel level; final Vec3 at; final boolean smoke; final Map<UUID, Integer> hitAt = new HashMap<>(); int age; Field(LivingEntity owner, Vec3 at, boolean smoke){this.owner=owner;this.level=(ServerLevel)owner.m_9236_();this.at=at;this.smoke=smoke;} }

    private ShinobiToolFields() {}
    /**
     * A target counts as an enemy only when WaterReleaseJutsus.enemy agrees, and it is not a
     * player who passes the same check that lets consume() skip using up the item.
     */
    static boolean enemy(LivingEntity owner, LivingEntity target) { return WaterReleaseJutsus.enemy(owner,target)&&(!(target instanceof Player p)||!p.m_7500_()); }
    /**
     * Allows a new throw only while the owner has fewer than 24 of its own tool projectiles inside
     * its box grown by 96 blocks, so the 25th live tool is refused.
     */
    static boolean canLaunch(Player owner) { return owner.m_9236_().m_6443_(ShinobiToolProjectile.class,owner.m_20191_().m_82400_(96),p->p.m_19749_()==owner).size()<24; }
    static int fields(LivingEntity owner) { return (int)FIELDS.stream().filter(f->f.owner==owner).count(); }
    /**
     * True only when the collider raycast from one point to the other hits no block; fluids are
     * ignored.
     */
    static boolean clear(LivingEntity owner, Vec3 from, Vec3 to) { return owner.m_9236_().m_45547_(new ClipContext(from,to,ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,owner)).m_6662_()==HitResult.Type.MISS; }
    static void smoke(LivingEntity owner, Vec3 at) { add(owner,at.m_82520_(0,0.2,0),true); }
    /**
     * Casts a ray from 0.1 above the impact to 5 below it and puts the trap 0.025 above the first
     * block it hits. With no floor within that span, no field is created.
     */
    static void caltrops(LivingEntity owner, Vec3 at) { BlockHitResult floor=owner.m_9236_().m_45547_(new ClipContext(at.m_82520_(0,.1,0),at.m_82520_(0,-5,0),ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,owner)); if(floor.m_6662_()!=HitResult.Type.MISS) add(owner,floor.m_82450_().m_82520_(0,.025,0),false); }
    // An owner keeps at most four fields; the oldest one makes room for a new one.
    private static void add(LivingEntity owner, Vec3 at, boolean smoke) { if(!(owner.m_9236_() instanceof ServerLevel)) return; if(fields(owner)>=4) FIELDS.stream().filter(f->f.owner==owner).findFirst().ifPresent(FIELDS::remove); if(FIELDS.size()<128) FIELDS.add(new Field(owner,at,smoke)); }
    /**
     * The dot product between the victim's look vector and the unit vector from its eye-height
     * point to the flash must be above 0.15, which is roughly within 81 degrees of looking
     * straight at it. Only then does the 60-tick effect apply. Targets facing away are skipped
     * even inside the 6-block sphere.
     */
    static void flash(LivingEntity owner, Vec3 at) { if(!(owner.m_9236_() instanceof ServerLevel level)) return; level.m_8767_(ParticleTypes.f_123747_,at.f_82479_,at.f_82480_,at.f_82481_,1,0,0,0,0); level.m_5594_(null,BlockPos.m_274446_(at),SoundEvents.f_11928_,SoundSource.PLAYERS,1,1.7F); for(LivingEntity victim:level.m_6443_(LivingEntity.class,new AABB(at,at).m_82400_(6),e->enemy(owner,e)&&AbilityCollision.intersectsSphere(e.m_20191_(),at,6)&&clear(owner,at.m_82520_(0,.05,0),e.m_146892_()))) { Vec3 toIt=at.m_82546_(victim.m_146892_()).m_82541_(); if(victim.m_20154_().m_82526_(toIt)>.15) victim.m_7292_(new MobEffectInstance(MobEffects.f_19610_,60,0)); } }
    /**
     * Damage falls off linearly with the distance from the victim's box to the centre. At 0 blocks
     * it is 18, at 2 blocks 18×(1−0.275)=13.05, and at the 4-block edge 8.1. A knockback of 0.6
     * horizontally and 0.2 up is given only when the damage call returns true.
     */
    static void blast(LivingEntity owner, Vec3 at, Entity projectile) { if(!(owner.m_9236_() instanceof ServerLevel level)) return; JutsuVisuals.send(owner,JutsuVisuals.Shape.CLAY_BLAST,at,at,0xFFD795,4,12); level.m_8767_(ParticleTypes.f_123812_,at.f_82479_,at.f_82480_,at.f_82481_,1,0,0,0,0); level.m_5594_(null,BlockPos.m_274446_(at),SoundEvents.f_11913_,SoundSource.PLAYERS,1.2F,1.1F); for(LivingEntity victim:level.m_6443_(LivingEntity.class,new AABB(at,at).m_82400_(4),e->enemy(owner,e)&&AbilityCollision.intersectsSphere(e.m_20191_(),at,4)&&clear(owner,at,e.m_20191_().m_82399_()))) { double distance=Math.sqrt(victim.m_20191_().m_272282_(at)); float damage=(float)(18*(1-.55*distance/4)); if(victim.m_6469_(owner.m_269291_().m_269036_(projectile,owner),damage)) { Vec3 push=victim.m_20182_().m_82546_(at).m_82542_(1,0,1).m_82541_().m_82490_(.6); victim.m_5997_(push.f_82479_,.2,push.f_82481_); victim.f_19864_=true; } } }

    /**
     * Runs once per server level at the end of its tick; client levels are ignored.
     */
    @SubscribeEvent public static void tick(TickEvent.LevelTickEvent event) { if(event.phase!=TickEvent.Phase.END||!(event.level instanceof ServerLevel level)) return; tickFields(level); }
    /**
     * removeIf doubles as the tick loop: returning true drops a field, and fields of other levels
     * return false untouched. Age increases before the limit test, so smoke runs ages 1–120 and
     * caltrops 1–200. Smoke draws visuals at ages 1, 9, 17 and so on, and refreshes a 30-tick
     * effect every 4 ticks inside a cylinder 3 wide and 2.8 tall. Caltrops hurt only victims near
     * floor height that are moving. A victim's default hit age of −20 permits a first hit at any
     * age; after a hit at age 15 the next allowed one is age 35. Once 32 victims are stored, only
     * those already in the map can be hit again.
     */
    static void tickFields(ServerLevel level) { FIELDS.removeIf(field->{ if(field.level!=level) return false; if(!field.owner.m_6084_()||field.owner.m_213877_()||field.owner.m_9236_()!=level||++field.age>(field.smoke?120:200)) return true; if(field.smoke) { if(field.age%8==1) { JutsuVisuals.send(field.owner,JutsuVisuals.Shape.INK_CLOUD,field.at,field.at.m_82520_(0,2,0),0x6D717A,3,10); level.m_8767_(ParticleTypes.f_123755_,field.at.f_82479_,field.at.f_82480_+1,field.at.f_82481_,18,1.3,.8,1.3,.01);} if(field.age%4==0) for(LivingEntity victim:level.m_6443_(LivingEntity.class,new AABB(field.at,field.at.m_82520_(0,2.8,0)).m_82377_(3,0,3),e->enemy(field.owner,e)&&ElementalVisualBounds.intersectsCylinder(e.m_20191_(),field.at,3,2.8)&&clear(field.owner,field.at.m_82520_(0,.3,0),e.m_146892_()))) victim.m_7292_(new MobEffectInstance(MobEffects.f_19610_,30,0)); } else { if(field.age%10==1) for(int i=0;i<12;i++) { double angle=i*Math.PI/6.0; Vec3 start=field.at.m_82520_(Math.cos(angle)*2.2,0,Math.sin(angle)*2.2); JutsuVisuals.send(field.owner,JutsuVisuals.Shape.NEEDLE,start,start.m_82520_(.06,.18,.04),0x81858A,0.20,12); } for(LivingEntity victim:level.m_6443_(LivingEntity.class,new AABB(field.at,field.at).m_82377_(3,.6,3),e->enemy(field.owner,e)&&Math.abs(e.m_20186_()-field.at.f_82480_)<.45&&e.m_20184_().m_165925_()>.002&&AbilityCollision.intersectsSphere(e.m_20191_(),field.at,3)&&clear(field.owner,field.at.m_82520_(0,.2,0),e.m_20191_().m_82399_()))) if(field.hitAt.getOrDefault(victim.m_20148_(),-20)+20<=field.age&&(field.hitAt.size()<32||field.hitAt.containsKey(victim.m_20148_()))&&victim.m_6469_(field.owner.m_269291_().m_269104_(field.owner,field.owner),2)) { field.hitAt.put(victim.m_20148_(),field.age); victim.m_7292_(new MobEffectInstance(MobEffects.f_19597_,40,1)); } } return false; }); }

    /**
     * On the server, a hurt event with positive damage on an entity whose checked item is the
     * field bandage triggers the call on that entity; zero-damage hits leave it alone.
     */
    @SubscribeEvent public static void interrupted(LivingHurtEvent event) { if(!event.getEntity().m_9236_().f_46443_&&event.getAmount()>0&&event.getEntity().m_6117_()&&event.getEntity().m_21211_().m_150930_(ShinobiFieldGear.FIELD_BANDAGE.get())) event.getEntity().m_5810_(); }
    /**
     * Drops every field of this owner and discards its tool projectiles found within 96 blocks, so
     * pending tags do not detonate after the owner is gone.
     */
    static void cleanup(LivingEntity owner) { FIELDS.removeIf(f->f.owner==owner); owner.m_9236_().m_6443_(ShinobiToolProjectile.class,owner.m_20191_().m_82400_(96),p->p.m_19749_()==owner).forEach(Entity::m_146870_); }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { cleanup(event.getEntity()); }
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) { cleanup(event.getEntity()); }
    /**
     * Keeps the list from holding fields whose level has been unloaded.
     */
    @SubscribeEvent public static void unload(LevelEvent.Unload event) { FIELDS.removeIf(f->f.level==event.getLevel()); }
    @SubscribeEvent public static void stop(ServerStoppingEvent event) { FIELDS.clear(); }
}
