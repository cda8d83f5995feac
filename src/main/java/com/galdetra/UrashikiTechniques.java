/*
 * Defines Urashiki's techniques: which ids exist, what they cost, who may cast them, how each one
 * runs, and how their projectiles tick and land. Casting enters through execute, which either acts
 * at once or spawns a tagged projectile through launch. tickProjectile then removes shots that run
 * out of time or lose their owner's power, and impact applies the hit. A hook hit calls steal,
 * which reads the SAMPLE tag that observe wrote on the victim and stores a STOLEN copy on the
 * caster; urashiki_stolen_release later spends and removes that copy. For the boss, windup draws a
 * preview using the same spread, range and aim as the real shot.
 */
package com.galdetra;

import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.energybar.EnergyBar;

/**
 * Static-only holder; the private constructor blocks instances.
 */
public final class UrashikiTechniques {
    /**
     * HOOK, GYOKKO and STOLEN_BOLT are projectile kind numbers and form the contiguous range
     * 22..24 tested by special; RED and PURPLE are RGB colours passed to the visuals.
     */
    public static final int HOOK = 22, GYOKKO = 23, STOLEN_BOLT = 24, RED = 0xff2645, PURPLE = 0xaa59e5;
    /**
     * HOOK_HALF_WIDTH and GYOKKO_RADIUS size the windup preview lines, and GYOKKO_RADIUS also
     * sizes the block sweep. PRISON_RADIUS is the radius of the palace sphere, used both for the
     * hit check and for its ring.
     */
    static final double HOOK_HALF_WIDTH = .12, GYOKKO_RADIUS = .85; private static final double PRISON_RADIUS = 1.25;
    /**
     * SHOT_LIFETIME is in projectile ticks: tickProjectile discards a shot once its age passes 40,
     * and windup uses 40+1 ticks to estimate range.
     */
    private static final double HOOK_SPEED = 1.7, GYOKKO_SPEED = .8; private static final int SHOT_LIFETIME = 40;
    /**
     * Persistent-data keys: STOLEN holds the copied technique on the caster, and SAMPLE holds the
     * last technique a chakra user cast, together with its game time.
     */
    static final String STOLEN = "galdetra:urashiki_stolen_signature", SAMPLE = "galdetra:urashiki_last_ninjutsu";
    private UrashikiTechniques() {}
    /**
     * PRE is the base-eye kit, EVOLVED is the golden kit, and NPC_ONLY ids are never allowed
     * through a power. execute and windup refer to entries by index, so reordering these lists
     * changes behaviour.
     */
    public static final List<String> PRE = List.of("urashiki_fishing_hook","amenosubaruboshinomikoto",
        "urashiki_stolen_release","urashiki_chakra_barrier","palace_of_the_dragon_king"),
        EVOLVED = List.of("urashiki_gyokko","urashiki_gyokko_wave","urashiki_talon_strike","urashiki_wing_strike"), NPC_ONLY=List.of("urashiki_temporal_rewind","urashiki_dimension_step","urashiki_origami");
    public static boolean special(int k){return k>=HOOK&&k<=STOLEN_BOLT;}
    static boolean handles(String id){return PRE.contains(id)||EVOLVED.contains(id)||NPC_ONLY.contains(id);}
    /**
     * NPC_ONLY ids and unknown ids fall to -1.
     */
    static int cost(String id){return switch(id){case"urashiki_fishing_hook"->35;case"amenosubaruboshinomikoto"->90;case"urashiki_stolen_release"->60;case"urashiki_chakra_barrier"->80;case"palace_of_the_dragon_king"->160;case"urashiki_gyokko"->200;case"urashiki_gyokko_wave"->160;case"urashiki_talon_strike"->80;case"urashiki_wing_strike"->100;default->-1;};}
    /**
     * The golden power gets only EVOLVED ids. The Urashiki Rinnegan, or any power whose path is
     * "blue_rinnegan" in any namespace, gets only PRE ids. Every other power gets nothing.
     */
    static boolean allowed(ResourceLocation power, String id){return power.equals(GoldenRinneganEvents.POWER)?EVOLVED.contains(id):((power.equals(SharinganPowerProvider.URASHIKI_RINNEGAN)||power.m_135815_().equals("blue_rinnegan"))&&PRE.contains(id));}
    /**
     * The checks run in order. A transforming boss gets nothing, and an evolved one gets only
     * EVOLVED ids. The eye colour then splits rewind from dimension step and palace. Stolen
     * release needs a stored STOLEN tag. Anything else passes if it is in PRE or is origami.
     */
    static boolean allowed(UrashikiEntity boss,String id){if(boss.transforming())return false;if(boss.evolved())return EVOLVED.contains(id);if(id.equals("urashiki_temporal_rewind"))return boss.blueEye();if(id.equals("urashiki_dimension_step")||id.equals("palace_of_the_dragon_king"))return!boss.blueEye();if(id.equals("urashiki_stolen_release"))return boss.getPersistentData().m_128441_(STOLEN);return PRE.contains(id)||id.equals("urashiki_origami");}
    /**
     * Lessons come out in PRE, NPC_ONLY, EVOLVED order, filtered through the boss rule above.
     */
    static List<NpcTraining.Lesson> kit(UrashikiEntity boss){return Stream.concat(Stream.concat(PRE.stream(),NPC_ONLY.stream()),EVOLVED.stream()).filter(id->allowed(boss,id)).map(id->new NpcTraining.Lesson("boss_combat",id)).toList();}

    /**
     * Runs only when the f_46443_ flag is false and the power is NormalChakra. It overwrites one
     * SAMPLE tag with the id and time, which steal later reads back.
     */
    static void observe(LivingEntity caster,ResourceLocation power,String id){if(!caster.m_9236_().f_46443_&&power.equals(NormalChakra.POWER)){CompoundTag sample=new CompoundTag();sample.m_128359_("id",id);sample.m_128356_("time",caster.m_9236_().m_46467_());caster.getPersistentData().m_128365_(SAMPLE,sample);}}
    /**
     * Convenience form with no committed aim, so shots follow the live target.
     */
    static boolean execute(LivingEntity owner,String id,LivingEntity target){return execute(owner,id,target,owner.m_146892_(),null);}
    /**
     * Returns false without acting unless the level is a ServerLevel and the owner passes its
     * m_6084_ check.
     */
    static boolean execute(LivingEntity owner,String id,LivingEntity target,Vec3 origin,Vec3 committedAim){if(!(owner.m_9236_() instanceof ServerLevel)||!owner.m_6084_())return false;
        // With no target, aims at JutsuAim's point up to 32 away; otherwise aims at a point taken
        // from the target's bounds.
        Vec3 aim = target == null ? JutsuAim.point(owner, 32) : target.m_20191_().m_82399_();
        // Shots keep the committed sight line instead of following the target.
        if (committedAim != null && (id.equals(PRE.get(0)) || id.equals(PRE.get(1)) || id.equals(EVOLVED.get(0)))) aim = committedAim;
        // Each case returns whether the technique actually took effect.
        switch(id){
            // The fishing hook fires one shot and the stars fire five. Offsets are
            // ((i-(n-1)/2))*0.085 with integer halving: for n=5 this gives -0.17, -0.085, 0, 0.085
            // and 0.17. The hand animation plays if at least one shot spawned.
            case "urashiki_fishing_hook", "amenosubaruboshinomikoto"->{int n=id.equals(PRE.get(0))?1:5;boolean launched=false;for(int i=0;i<n;i++)launched|=launch(owner,origin,aim,HOOK,((double)i-(n-1)/2)*.085,HOOK_SPEED,id);if(launched)JutsuVisuals.handCast(owner,false,HumanoidArm.RIGHT);return launched;}
            // The copied id picks a route. Shadow (non-clone), genjutsu or illusion ids borrow a
            // Yin technique. Earth-like ids borrow the mausoleum dumpling. Everything else fires a
            // bolt whose kind comes from stolenKind. The tag is removed only after a successful
            // cast, so a failed release keeps it.
            case "urashiki_stolen_release"->{if(!owner.getPersistentData().m_128441_(STOLEN))return false;CompoundTag signature=owner.getPersistentData().m_128469_(STOLEN);String copied=signature.m_128461_("id");boolean launched;if((copied.startsWith("shadow_")&&!copied.contains("clone"))||copied.contains("genjutsu")||YinReleaseJutsus.illusion(copied))launched=YinReleaseJutsus.castBorrowed(owner,copied.contains("shadow")?"shadow_imitation":"false_surroundings");else if(EarthReleaseJutsus.handles(copied)||copied.contains("earth")||copied.contains("stone")||copied.contains("sand")||copied.contains("mud"))launched=EarthReleaseJutsus.castBorrowed(owner,EarthReleaseJutsus.Move.EARTH_MAUSOLEUM_DUMPLING);else launched=launch(owner,owner.m_146892_(),aim,stolenKind(copied),0,1.3,id);if(launched){owner.getPersistentData().m_128473_(STOLEN);JutsuVisuals.handCast(owner,false,HumanoidArm.LEFT);}return launched;}
            // Always succeeds: an effect lasting 60 ticks at amplifier 2, plus a barrier visual of
            // the same length.
            case "urashiki_chakra_barrier"->{owner.m_7292_(new MobEffectInstance(MobEffects.f_19606_,60,2));visual(owner,JutsuVisuals.Shape.PRETA_BARRIER,owner.m_20182_(),owner.m_146892_(),PURPLE,1.3,60);return true;}
            // Fails unless there is an enemy target that passes the 256 squared-distance check and
            // the m_142582_ sight check.
            case "palace_of_the_dragon_king"->{if(target==null||!WaterReleaseJutsus.enemy(owner,target)||owner.m_20280_(target)>256||!owner.m_142582_(target))return false;
                // The target must still be inside the sphere at the committed aim point.
                if(committedAim!=null&&!AbilityCollision.intersectsSphere(target.m_20191_(),committedAim,PRISON_RADIUS))return false;
                // The prison applies only if the 1-point hit is accepted. It then adds 80 ticks of
                // neural paralysis and an amplifier-4 effect.
                if(!target.m_6469_(owner.m_269291_().m_269104_(owner,owner),1))return false;target.m_7292_(new MobEffectInstance(GaldeTra.NEURAL_PARALYSIS.get(),80));target.m_7292_(new MobEffectInstance(MobEffects.f_19599_,80,4));visual(owner,JutsuVisuals.Shape.COCOON,target.m_20182_(),target.m_146892_(),0x7b6b94,1.2,80);return true;}
            case "urashiki_temporal_rewind"->{return owner instanceof UrashikiEntity boss&&boss.rewind();}
            // The destination is 3 blocks back along the target's facing, flattened to horizontal.
            // The vortex is drawn only if BossCombatTechniques.warp succeeds.
            case "urashiki_dimension_step"->{if(!(owner instanceof UrashikiEntity boss)||target==null)return false;Vec3 old=owner.m_20182_(),to=target.m_20182_().m_82546_(target.m_20154_().m_82542_(1,0,1).m_82541_().m_82490_(3));if(!BossCombatTechniques.warp(boss,to))return false;visual(owner,JutsuVisuals.Shape.VORTEX,old,owner.m_20182_(),0x800020,1.3,14);return true;}
            case "urashiki_origami"->{if(owner instanceof UrashikiEntity boss){boss.armOrigami();visual(owner,JutsuVisuals.Shape.ORIGAMI_REPLACEMENT,owner.m_20182_(),owner.m_146892_(),0xefede7,.6,12);return true;}return false;}
            case "urashiki_gyokko"->{JutsuVisuals.handCast(owner,false,HumanoidArm.RIGHT);return launch(owner,origin,aim,GYOKKO,0,GYOKKO_SPEED,id);}
            // Enemies within 8 count only if the unit vector toward their centre has a dot product
            // above 0.2 with the owner's facing, a cone about 78 degrees to each side. Each gets
            // 20 damage with 1.5 knockback.
            case "urashiki_gyokko_wave"->{JutsuVisuals.handCast(owner,false,HumanoidArm.RIGHT);visual(owner,JutsuVisuals.Shape.GRAVITY_PUSH,owner.m_20182_(),aim,PURPLE,8,18);for(LivingEntity e:enemies(owner,8))if(e.m_20191_().m_82399_().m_82546_(owner.m_146892_()).m_82541_().m_82526_(owner.m_20154_())>.2)damage(owner,e,owner.m_269291_().m_269104_(owner,owner),20,1.5);return true;}
            // Wing strike (EVOLVED index 3) stays put: radius 5, 18 damage, force 1.5, signal 103.
            // Talon strike first moves 4 blocks along the aim, but only if the ray is a MISS, the
            // destination is loaded and the moved box has free space. It then hits radius 3 for 26
            // damage, force 0.7, signal 104. f_19789_ is zeroed after the move.
            case "urashiki_talon_strike","urashiki_wing_strike"->{boolean thrust=id.equals(EVOLVED.get(3));Vec3 dir=aim.m_82546_(owner.m_146892_()).m_82541_();if(!thrust){Vec3 dst=owner.m_20182_().m_82549_(dir.m_82490_(4));if(owner.m_9236_().m_45547_(new ClipContext(owner.m_146892_(),owner.m_146892_().m_82549_(dir.m_82490_(4)),ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,owner)).m_6662_()==HitResult.Type.MISS&&owner.m_9236_().m_46805_(BlockPos.m_274446_(dst))&&owner.m_9236_().m_45756_(owner,owner.m_20191_().m_82369_(dst.m_82546_(owner.m_20182_())))){if(owner instanceof ServerPlayer p)p.m_8999_(p.m_284548_(),dst.f_82479_,dst.f_82480_,dst.f_82481_,p.m_146908_(),p.m_146909_());else owner.m_6021_(dst.f_82479_,dst.f_82480_,dst.f_82481_);owner.f_19789_=0;}}TaijutsuNetwork.broadcast(owner,thrust?103:104);visual(owner,JutsuVisuals.Shape.SLASH,owner.m_146892_(),aim,PURPLE,thrust?5:3,14);for(LivingEntity e:enemies(owner,thrust?5:3))damage(owner,e,thrust?18:26,thrust?1.5:.7);return true;}
            default->{return false;}
        }}

    /**
     * Draws only on age 1, and each preview lasts until finish. For the shot ids, range is 0.8
     * plus the speed summed over 41 ticks shrinking by 0.99 each tick: about 58.2 for hooks and
     * 27.8 for gyokko. Each line is cut at the first block hit, and gyokko sweeps its 0.85 radius.
     * The palace draws a ring at the aim, and every other id draws a small ring at the eye.
     */
    static void windup(UrashikiEntity boss,String id,int age,Vec3 eye,Vec3 aim,int finish){if(age!=1)return;JutsuVisuals.handCast(boss,false,HumanoidArm.RIGHT);int color=boss.evolved()?PURPLE:RED;if(id.equals(PRE.get(4))){Vec3 p=aim.m_82520_(0,.08,0);visual(boss,JutsuVisuals.Shape.RING,p,p,0xb992db,PRISON_RADIUS,finish);}else if(id.equals(PRE.get(0))||id.equals(PRE.get(1))||id.equals(EVOLVED.get(0))){int n=id.equals(PRE.get(1))?5:1;boolean gyokko=id.equals(EVOLVED.get(0));double radius=gyokko?GYOKKO_RADIUS:HOOK_HALF_WIDTH;double dist=.8+(gyokko?GYOKKO_SPEED:HOOK_SPEED)*(1-Math.pow(.99,SHOT_LIFETIME+1))/.01;for(int i=0;i<n;i++){Vec3 d=shotDirection(eye,aim,((double)i-(n-1)/2)*.085),end=eye.m_82549_(d.m_82490_(dist));BlockHitResult block=gyokko?AbilityCollision.sweepBlock(boss.m_9236_(),boss,eye,end,radius):boss.m_9236_().m_45547_(new ClipContext(eye,end,ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,boss));visual(boss,JutsuVisuals.Shape.LINE,eye,block.m_82450_(),color,radius,finish);}}else visual(boss,JutsuVisuals.Shape.RING,eye,eye,color,.4,finish);}
    /**
     * The inflated box is a quick prefilter. The sphere test around the owner keeps the true
     * radius, and only enemies in sight pass.
     */
    private static List<LivingEntity> enemies(LivingEntity owner,double r){return owner.m_9236_().m_6443_(LivingEntity.class,owner.m_20191_().m_82400_(r),e->WaterReleaseJutsus.enemy(owner,e)&&owner.m_142582_(e)&&AbilityCollision.intersectsSphere(e.m_20191_(),owner.m_20182_(),r));}
    private static void damage(LivingEntity owner,LivingEntity e,float amount,double force){damage(owner,e,owner.m_269291_().m_269333_(owner),amount,force);}
    /**
     * Knockback is applied only when the hit is accepted. The negated offset pushes the victim
     * away from the owner.
     */
    private static void damage(LivingEntity owner,LivingEntity e,DamageSource source,float amount,double force){if(e.m_6469_(source,amount)){Vec3 d=e.m_20182_().m_82546_(owner.m_20182_()).m_82541_();e.m_147240_(force,-d.f_82479_,-d.f_82481_);e.f_19864_=true;}}
    /**
     * The order decides ties: an id matching several tests takes the first kind in the chain fire
     * 4, water 1, lightning 6, wind 5, otherwise STOLEN_BOLT.
     */
    private static void visual(LivingEntity owner,JutsuVisuals.Shape shape,Vec3 a,Vec3 b,int color,double radius,int ticks){JutsuVisuals.send(owner,shape,a,b,color,radius,ticks);}    private static int stolenKind(String id){return FireReleaseJutsus.handles(id)||id.equals("intelligent_hard_work")||id.contains("fire")||id.contains("flame")||id.contains("heat")?4:WaterReleaseJutsus.handles(id)||id.contains("water")?1:LightningReleaseJutsus.handles(id)||id.contains("lightning")||id.contains("chidori")||id.equals("false_darkness")?6:WindReleaseJutsus.handles(id)||id.equals("open_destruction")||id.contains("wind")||id.contains("pressure")?5:STOLEN_BOLT;}
    /**
     * Tilts the forward direction sideways along the horizontal perpendicular (-z,0,x) and
     * renormalizes. For forward (1,0,0) and offset 0.17 this gives the normalized (1,0,0.17).
     * Pitch stays close to the original.
     */
    private static Vec3 shotDirection(Vec3 origin,Vec3 aim,double offset){Vec3 forward=aim.m_82546_(origin).m_82541_();return forward.m_82549_(new Vec3(-forward.f_82481_,0,forward.f_82479_).m_82490_(offset)).m_82541_();}
    /**
     * No shot is made when a block lies within the 0.8 muzzle distance, so shots never spawn
     * inside a wall. Mastery credit goes to the golden power for evolved ids. Otherwise it goes to
     * the Urashiki Rinnegan if active, else to galdetra:blue_rinnegan.
     */
    private static boolean launch(LivingEntity owner,Vec3 origin,Vec3 aim,int kind,double spread,double speed,String id){Vec3 dir=shotDirection(origin,aim,spread),muzzle=origin.m_82549_(dir.m_82490_(.8));if(owner.m_9236_().m_45547_(new ClipContext(origin,muzzle,ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,owner)).m_6662_()!=HitResult.Type.MISS)return false;CanonJutsuProjectileEntity p=GaldeTra.CANON_JUTSU_PROJECTILE.get().m_20615_(owner.m_9236_());if(p==null)return false;p.m_5602_(owner);p.setKind(kind);p.m_146884_(muzzle);p.m_6686_(dir.f_82479_,dir.f_82480_,dir.f_82481_,(float)speed,0);p.getPersistentData().m_128359_("galdetra:urashiki_attack",id);if(owner instanceof UrashikiEntity&&(kind==HOOK||kind==GYOKKO))NpcJutsuCasting.lockTrajectory(p);if(owner instanceof ServerPlayer player){ResourceLocation power=EVOLVED.contains(id)?GoldenRinneganEvents.POWER:SharinganPowerProvider.activePowers(player).contains(SharinganPowerProvider.URASHIKI_RINNEGAN)?SharinganPowerProvider.URASHIKI_RINNEGAN:new ResourceLocation("galdetra","blue_rinnegan");JutsuMastery.tagProjectile(p,owner,power.toString(),id);}return owner.m_9236_().m_7967_(p);}
    /**
     * Server only. Removes the shot if its owner is not a living entity passing m_6084_, if its
     * age exceeds SHOT_LIFETIME, or if it is a hook owned by an evolved boss. A player's hook also
     * needs either Rinnegan power active on every tick, and draws the fishing rod while it flies.
     */
    static void tickProjectile(CanonJutsuProjectileEntity projectile){if(projectile.m_9236_().f_46443_)return;Entity entityOwner=projectile.m_19749_();if(!(entityOwner instanceof LivingEntity owner)||!owner.m_6084_()||projectile.f_19797_>SHOT_LIFETIME||owner instanceof UrashikiEntity boss&&boss.evolved()&&projectile.getKind()==HOOK){projectile.m_146870_();return;}if(projectile.getKind()==HOOK&&owner instanceof ServerPlayer player){Set<ResourceLocation> powers=SharinganPowerProvider.activePowers(player);if(!powers.contains(SharinganPowerProvider.URASHIKI_RINNEGAN)&&powers.stream().noneMatch(p->p.m_135815_().equals("blue_rinnegan"))){projectile.m_146870_();return;}JutsuVisuals.rightHand(player,JutsuVisuals.Shape.URASHIKI_FISHING_ROD,player.m_146892_(),RED,1);}}
    /**
     * Damage is applied inside a FullCounter scope tied to the owner. A hook deals 4 to an enemy
     * and reels only if that hit is accepted and chakra was actually taken. Gyokko bursts in a
     * radius-3 sphere, deals 28 to each enemy whose ray from the centre is clear of blocks, with
     * force 1.4. A stolen bolt deals 12 with force 0.4.
     */
    static void impact(CanonJutsuProjectileEntity projectile,HitResult hit){if(!(projectile.m_19749_() instanceof LivingEntity owner)){projectile.m_146870_();return;}try(FullCounter.Scope ignored=FullCounter.source(owner)){if(projectile.getKind()==HOOK&&hit instanceof EntityHitResult reeled&&reeled.m_82443_() instanceof LivingEntity victim&&WaterReleaseJutsus.enemy(owner,victim)){if(victim.m_6469_(owner.m_269291_().m_269390_(projectile,owner),4)&&steal(owner,victim)>0)reel(owner,victim);}else if(projectile.getKind()==GYOKKO){Vec3 center=hit.m_82450_();visual(owner,JutsuVisuals.Shape.MOMOSHIKI_RELEASE,center,center,PURPLE,3,16);for(LivingEntity e:owner.m_9236_().m_6443_(LivingEntity.class,new AABB(center,center).m_82400_(3),enemy->WaterReleaseJutsus.enemy(owner,enemy)&&AbilityCollision.intersectsSphere(enemy.m_20191_(),center,3)))if(owner.m_9236_().m_45547_(new ClipContext(center,e.m_146892_(),ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,owner)).m_6662_()==HitResult.Type.MISS)damage(owner,e,owner.m_269291_().m_269390_(projectile,owner),28,1.4);}else if(projectile.getKind()==STOLEN_BOLT&&hit instanceof EntityHitResult e&&e.m_82443_() instanceof LivingEntity victim&&WaterReleaseJutsus.enemy(owner,victim))damage(owner,victim,owner.m_269291_().m_269390_(projectile,owner),12,.4);}
        // Every impact removes the projectile. Reel pulls horizontally by min(3, distance-2) times
        // (1 minus the attribute value). At 7 blocks with a value of 0 that is 3; at 4 blocks with
        // 0.5 it is 1; within 2 blocks nothing moves. Players get a position sync afterwards.
        projectile.m_146870_();}    private static void reel(LivingEntity owner,LivingEntity victim){if(!victim.m_6084_()||victim.m_20159_()||!owner.m_142582_(victim))return;Vec3 toward=owner.m_20182_().m_82546_(victim.m_20182_()).m_82542_(1,0,1);double toughness=victim.m_21133_(Attributes.f_22278_),distance=Math.min(3,toward.m_82553_()-2)*(1-toughness);if(distance<=0)return;victim.m_6478_(MoverType.SELF,toward.m_82541_().m_82490_(distance));if(victim instanceof ServerPlayer player)player.f_8906_.m_9774_(player.m_20185_(),player.m_20186_(),player.m_20189_(),player.m_146908_(),player.m_146909_());}
    /**
     * The amount taken is capped by 90, by the victim's chakra and by the owner's free room. With
     * 50 available and 20 free, it takes 20. The copy keeps the victim's last id only if that
     * sample is at most 200 ticks old, and it replaces any earlier STOLEN tag. Players see the
     * ability's display name, falling back to "Chakra Bolt".
     */
    static int steal(LivingEntity owner,LivingEntity victim){EnergyBar from=NormalChakra.get(victim),to=NormalChakra.get(owner);if(from==null||to==null)return 0;int amount=Math.max(0,Math.min(90,Math.min(from.get(),to.getMax()-to.get())));if(amount<=0)return 0;from.set(from.get()-amount);to.set(to.get()+amount);victim.m_7292_(new MobEffectInstance(GaldeTra.NEURAL_PARALYSIS.get(),16));CompoundTag sample=victim.getPersistentData().m_128469_(SAMPLE),copy=new CompoundTag();if(victim.m_9236_().m_46467_()-sample.m_128454_("time")<=200)copy.m_128359_("id",sample.m_128461_("id"));owner.getPersistentData().m_128365_(STOLEN,copy);if(owner instanceof ServerPlayer p){Component name=PowerManager.getPowerHandler(victim).map(h->h.getPowerHolders().get(NormalChakra.POWER)).map(c->c.getAbilities().get(copy.m_128461_("id"))).map(a->a.getConfiguration().getDisplayName()).orElse(Component.m_237113_("Chakra Bolt"));p.m_5661_(Component.m_237113_("Caught ").m_7220_(name).m_130946_(" (+"+amount+" chakra)"),true);}visual(owner,JutsuVisuals.Shape.HUMAN_SOUL,victim.m_146892_(),owner.m_146892_(),RED,.45,12);return amount;}
}
