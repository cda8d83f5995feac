/*
 * Runs the boss's two cataclysm-phase attacks: a storm of lightning marks, expanding quakes and
 * drifting tornadoes, and a charged colossal bomb that players can interrupt by hitting its head
 * or weak point. The combat controller calls canStart and begin, then tickAttack once per tick
 * with the elapsed count until it returns true. Attack objects live in three lists that are ticked
 * in order and emptied by clear. Ground heights are cached per column so that rings, quake checks
 * and tornado movement share one lookup. That cache lasts only for one attack.
 */
package com.galdetra;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Vector3f;

final class TenTailsPhaseFourCombat {
    /**
     * Shared dark-red dust used for the body aura, ground rings and bomb charge particles.
     */
    private static final DustParticleOptions RED=new DustParticleOptions(
            new Vector3f(0.72F,0.025F,0.055F),1.6F);
    private final TenTailsFirstFormEntity boss;
    private final List<Lightning> lightning=new ArrayList<>(3);
    private final List<Quake> quakes=new ArrayList<>(2);
    private final List<Tornado> tornadoes=new ArrayList<>(3);
    /**
     * Floor heights keyed by packed column (x, 0, z), filled by floor and dropped in clear.
     */
    private final Map<Long,Double> floors=new HashMap<>();
    /**
     * Floor heights under entities, keyed by the packed block just below their feet and filled by
     * below.
     */
    private final Map<Long,Double> feetFloors=new HashMap<>();
    /**
     * stormOrigin is the boss position taken in begin and is never reset by clear. colossalImpact
     * stays null unless a colossal bomb is pending.
     */
    private Vec3 stormOrigin=Vec3.f_82478_,colossalImpact;
    private com.galdetra.TenTailsColossalWeakPointEntity weakPoint;
    /**
     * Health lost to head hits during the current colossal charge; the charge is interrupted once
     * this reaches 5% of m_21233_.
     */
    private float headDamage;
    /**
     * forwardingWeakPoint is true only while damageWeakPoint forwards a hit to the boss, so that
     * hit counts as a head hit wherever it landed.
     */
    private boolean colossalReleased,forwardingWeakPoint;

    TenTailsPhaseFourCombat(TenTailsFirstFormEntity boss){this.boss=boss;}

    /**
     * Both attacks need the third form in the CATACLYSM phase with no incapacitation,
     * transformation or active grabs. The colossal bomb also needs a non-null m_5448_ within 60
     * blocks horizontally, and any other action is refused.
     */
    boolean canStart(TenTailsCombat.Action action){
        if(!boss.isThirdForm()||boss.getCombatPhase()!=TenTailsCombatPhase.CATACLYSM
                ||boss.isIncapacitated()||boss.isTransforming()
                ||TenTailsGrabs.hasGrabs(boss)){
            return false;
        }
        if(action==TenTailsCombat.Action.COLOSSAL_BOMB)return boss.m_5448_()!=null
                &&horizontal(boss.m_20182_(),boss.m_5448_().m_20182_())<=60.0;
        return action==TenTailsCombat.Action.TENPENCHII;
    }

    /**
     * Phase-three and barrage-bomb state are wiped first so that no earlier projectiles overlap
     * this attack. If the weak point cannot be created or added to the level, the attack is
     * refused and the entity is discarded rather than left orphaned.
     */
    boolean begin(TenTailsCombat.Action action){
        if(!canStart(action))return false;
        clear();boss.combat().phaseThree().clear();TenTailsBarrageBomb.clear(boss);
        stormOrigin=boss.m_20182_();
        if(action==TenTailsCombat.Action.COLOSSAL_BOMB){
            Vec3 desired=boss.m_5448_().m_20182_();
            // The impact sits 0.15 above the ground under the target, so the warning ring and bomb
            // aim at the floor and not at the target's feet.
            colossalImpact=new Vec3(desired.f_82479_,
                    floor(desired.f_82479_,desired.f_82480_,desired.f_82481_)+0.15,desired.f_82481_);
            weakPoint=GaldeTra.TEN_TAILS_COLOSSAL_WEAK_POINT.get().m_20615_(boss.m_9236_());
            if(weakPoint==null)return false;
            weakPoint.configure(boss);
            if(!boss.m_9236_().m_7967_(weakPoint)){
                weakPoint.m_146870_();weakPoint=null;return false;
            }
            TenTailsBarrageBomb.warn(boss,colossalImpact,15.0);
        }
        return true;
    }

    /**
     * Returns true when the attack is over. On a non-server level it finishes at once. The storm
     * timeline is a charge until tick 40, then a quake and the tornadoes at 40, a second quake at
     * 140, lightning waves at 40, 80, 120, 160 and 200, and the end at 240.
     */
    boolean tickAttack(TenTailsCombat.Action action,int elapsed){
        if(!(boss.m_9236_() instanceof ServerLevel))return true;
        if(action==TenTailsCombat.Action.COLOSSAL_BOMB)return tickColossal(elapsed);
        if(action!=TenTailsCombat.Action.TENPENCHII)return true;
        if(elapsed<=40){
            if(elapsed%4==0){
                bodyParticles(24);
                ring(stormOrigin,45.0,RED,32);
                particles(ParticleTypes.f_123796_,boss.modelPoint(0.0,10.0,0.0),14,12.0,0.015);
            }
            if(elapsed==1||elapsed==40)sound(SoundEvents.f_11894_,6.0F,0.35F);
        }
        if(elapsed==40){quakes.add(new Quake(stormOrigin));spawnTornadoes();}
        if(elapsed==140)quakes.add(new Quake(stormOrigin));
        if(elapsed>=40&&elapsed<=210&&(elapsed-40)%40==0)planLightning();
        // Each loop runs over a copy, and the contains check skips entries removed mid-loop, for
        // example by clear. Processing stops as soon as the boss is removed, incapacitated or
        // switched away from TENPENCHII.
        for(Lightning mark:List.copyOf(lightning)){
            if(lightning.contains(mark)&&mark.tick())lightning.remove(mark);
            if(!stormStillActive())return false;
        }
        for(Quake wave:List.copyOf(quakes)){
            if(quakes.contains(wave)&&wave.tick())quakes.remove(wave);
            if(!stormStillActive())return false;
        }
        for(Tornado tornado:List.copyOf(tornadoes)){
            if(tornadoes.contains(tornado)&&tornado.tick())tornadoes.remove(tornado);
            if(!stormStillActive())return false;
        }
        // Tick 240 comes after the last lightning wave (strikes about 31 ticks after 200) and the
        // second quake (70 ticks of growth from 140).
        if(elapsed>=240){clear();return true;}
        return false;
    }

    /**
     * The ring grows 0.65 blocks per tick up to 35, for example 26 at tick 40, and is capped from
     * tick 56 (36.4 becomes 35).
     */
    void transition(int elapsed){
        if(elapsed%4==0){
            bodyParticles(28);ring(boss.m_20182_(),Math.min(35.0,elapsed*0.65),RED,32);
        }
        if(elapsed==1||elapsed==60){
            sound(SoundEvents.f_11894_,6.0F,0.30F);
            sound(SoundEvents.f_11913_,4.0F,0.45F);
            particles(ParticleTypes.f_123813_,boss.modelPoint(0.0,3.0,0.0),6,4.0,0.04);
        }
    }

    /**
     * Charges for 80 ticks, launches once at tick 80, and reports done at tick 92. If the launch
     * returns null, colossalReleased stays false.
     */
    private boolean tickColossal(int elapsed){
        if(colossalImpact==null)return true;
        if(elapsed<=80&&elapsed%4==0){
            // Visual scale runs from 0.5 to 3.8; at tick 40 progress is 0.5, giving 2.15.
            double progress=Math.min(1.0,elapsed/80.0);Vec3 mouth=boss.getMouthPosition();
            JutsuVisuals.refresh(boss,JutsuVisuals.Shape.TAILED_BEAST_BOMB,mouth,mouth,
                    0x610D26,0.5+progress*3.3F,6,boss.m_19879_()^0x3A000000);
            particles(RED,mouth,10,1.0+progress*2.0,0.015);
            bodyParticles(10);
            particles(ParticleTypes.f_123810_,headPosition(),7,3.0,0.005);
            TenTailsBarrageBomb.warn(boss,colossalImpact,15.0);
            ring(colossalImpact,15.0,RED,32);
        }
        if(elapsed==80&&!colossalReleased){
            removeWeakPoint();endChargeVisual();
            colossalReleased=TenTailsBarrageBomb.launchColossal(boss,boss.getMouthPosition(),
                    colossalImpact,15.0,
                    20.0F)!=null;
            sound(SoundEvents.f_12558_,5.0F,0.40F);
        }
        return elapsed>=92;
    }

    /**
     * The head hit zone is centred 2.31 blocks above the mouth.
     */
    Vec3 headPosition(){
        return boss.getMouthPosition().m_82520_(0.0,2.31F,0.0);
    }

    /**
     * Counts damage toward the interrupt only while a colossal charge is unreleased, before tick
     * 80, and only when health was actually lost. The attacker must be a LivingEntity that passes
     * m_6779_.
     */
    void onBossDamaged(DamageSource source,float actualHealthLost){
        if(boss.getCombatAction()!=TenTailsCombat.Action.COLOSSAL_BOMB||colossalReleased
                ||boss.getCombatActionTicks()>=80||!(actualHealthLost>0.0F))return;
        Entity attacker=source.m_7639_();
        if(!(attacker instanceof LivingEntity living)||!boss.m_6779_(living))return;
        // The hit point is the attacker's m_146892_ point for direct hits, the position of an
        // indirect source entity such as a projectile, or otherwise the source's m_7270_ point,
        // which may be null.
        Vec3 hit=source.m_7640_()==attacker?living.m_146892_()
                :source.m_7640_()!=null?source.m_7640_().m_20182_():source.m_7270_();
        Vec3 head=headPosition();
        // The head box allows 4 blocks vertically and 8 horizontally around headPosition.
        boolean inHead=hit!=null&&Math.abs(hit.f_82480_-head.f_82480_)<=4.0
                &&horizontal(hit,head)<=8.0;
        if(!forwardingWeakPoint&&!inHead)return;
        headDamage+=actualHealthLost;
        // The weak point's health mirrors what is left of the 5% threshold, never below 0.01. With
        // m_21233_ at 1000 and 30 already dealt, it is set to 20.
        if(weakPoint!=null)weakPoint.m_21153_((float)Math.max(0.01,
                boss.m_21233_()*0.05-headDamage));
        // The 0.001 slack lets float rounding still reach the threshold.
        if(headDamage+0.001>=boss.m_21233_()*0.05){
            particles(ParticleTypes.f_123813_,boss.getMouthPosition(),3,2.0,0.02);
            sound(SoundEvents.f_11914_,3.0F,0.45F);
            boss.combat().interruptColossal();
        }
    }

    /**
     * Rejects hits outside an unreleased colossal charge, from non-living or m_6779_-failing
     * sources, and non-finite or non-positive amounts. The finally block resets the flag even if
     * the forwarded call throws.
     */
    boolean damageWeakPoint(DamageSource source,float amount){
        if(boss.getCombatAction()!=TenTailsCombat.Action.COLOSSAL_BOMB||colossalReleased
                ||!(source.m_7639_()instanceof LivingEntity attacker)
                ||!boss.m_6779_(attacker)||!Float.isFinite(amount)||amount<=0.0F)return false;
        forwardingWeakPoint=true;
        try{return boss.m_6469_(source,amount);}
        finally{forwardingWeakPoint=false;}
    }

    private void removeWeakPoint(){
        if(weakPoint!=null){weakPoint.m_146870_();weakPoint=null;}
    }

    /**
     * Refreshes the bomb visual under the same id with a tiny size and a duration of 1 so it fades
     * out. It runs only when the level's f_46443_ flag is false.
     */
    private void endChargeVisual(){
        if(colossalImpact!=null&&!boss.m_9236_().f_46443_){
            Vec3 mouth=boss.getMouthPosition();
            JutsuVisuals.refresh(boss,JutsuVisuals.Shape.TAILED_BEAST_BOMB,mouth,mouth,
                    0x610D26,0.05,1,boss.m_19879_()^0x3A000000);
        }
    }

    /**
     * stormOrigin and forwardingWeakPoint are left as they are.
     */
    void clear(){
        endChargeVisual();removeWeakPoint();
        lightning.clear();quakes.clear();tornadoes.clear();floors.clear();feetFloors.clear();
        colossalImpact=null;headDamage=0.0F;colossalReleased=false;
    }
    /**
     * Nothing is persisted; load only resets, so an attack in progress is not resumed after a
     * reload.
     */
    CompoundTag save(){return new CompoundTag();}
    void load(CompoundTag tag){clear();}
    int lightningCount(){return lightning.size();}
    int tornadoCount(){return tornadoes.size();}
    List<Vec3> tornadoPositions(){return tornadoes.stream().map(t->t.center).toList();}
    int quakeCount(){return quakes.size();}
    float headDamage(){return headDamage;}
    Vec3 colossalImpact(){return colossalImpact;}

    /**
     * Gathers living entities within range horizontally and 24 blocks vertically of stormOrigin,
     * skipping the boss and players for whom m_7500_ or m_5833_ is true. They are sorted with
     * players first, then the m_5448_ entity, then by ascending boss::m_20280_.
     */
    private List<LivingEntity> targets(double range){
        ArrayList<LivingEntity> targets=new ArrayList<>(boss.m_9236_().m_6443_(LivingEntity.class,
                new AABB(stormOrigin,stormOrigin).m_82377_(range,24.0,range),
                e->e!=boss&&e.m_6084_()&&!e.m_213877_()&&boss.m_6779_(e)
                        &&(!(e instanceof Player p)||(!p.m_7500_()&&!p.m_5833_()))
                        &&horizontal(e.m_20182_(),stormOrigin)<=range));
        targets.sort(Comparator.<LivingEntity>comparingInt(e->e instanceof Player?0:1)
                .thenComparingInt(e->e==boss.m_5448_()?0:1)
                .thenComparingDouble(boss::m_20280_));
        return targets;
    }

    private void planLightning(){
        List<LivingEntity> targets=targets(45.0);
        int players=(int)targets.stream().filter(Player.class::isInstance).count();
        // One to three marks per wave, one per player: 0 players gives 1, 5 players gives 3. The
        // size check also counts marks still pending from earlier waves.
        int count=Math.min(3,Math.max(1,players));
        for(LivingEntity target:targets){
            if(lightning.size()>=count)break;
            Vec3 at=target.m_20182_();
            Vec3 center=new Vec3(at.f_82479_,floor(at.f_82479_,at.f_82480_,at.f_82481_),at.f_82481_);
            // Marks need a column that passes m_46805_ and must be at least 7 blocks horizontally
            // from every existing mark, so targets standing close together share one strike.
            if(boss.m_9236_().m_46805_(BlockPos.m_274446_(center))
                    &&!lightning.stream().anyMatch(mark->horizontal(mark.center,center)<7.0)){
                lightning.add(new Lightning(center,lightning.size()));
            }
        }
    }

    private void spawnTornadoes(){
        int participants=(int)targets(45.0).stream().filter(Player.class::isInstance).count();
        // Tornadoes are spread evenly on an 18-block circle offset by 0.4 radians. With 2 players
        // they sit at 0.4 and 0.4+π. Each drifts 0.055 blocks per tick in a direction 0.7 radians
        // ahead of its spawn angle, so about 8.8 blocks over its 160-tick life.
        int count=Math.min(3,participants>1?participants:1);
        for(int i=0;i<count;i++){
            double angle=Math.PI*2.0*i/count+0.4;
            Vec3 at=stormOrigin.m_82520_(Math.cos(angle)*18.0,0.0,Math.sin(angle)*18.0);
            at=new Vec3(at.f_82479_,floor(at.f_82479_,stormOrigin.f_82480_,at.f_82481_),at.f_82481_);
            if(boss.m_9236_().m_46805_(BlockPos.m_274446_(at))){
                Vec3 direction=new Vec3(Math.cos(angle+0.7),0.0,
                        Math.sin(angle+0.7)).m_82490_(0.055);
                tornadoes.add(new Tornado(at,direction,i));
            }
        }
    }

    /**
     * Telegraphs for 30 ticks, then strikes on the 31st tick for 8 damage within 3 blocks
     * horizontally with a clear line of sight. It is dropped without striking if its column fails
     * m_46805_.
     */
    private final class Lightning{
        final Vec3 center;final int slot;int age;
        Lightning(Vec3 center,int slot){this.center=center;this.slot=slot;}
        boolean tick(){
            if(!boss.m_9236_().m_46805_(BlockPos.m_274446_(center)))return true;
            if(age++<30){
                if(age%4==0){
                    ring(center,3.0,ParticleTypes.f_175830_,20);
                    particles(ParticleTypes.f_175830_,center.m_82520_(0,0.3,0),4,0.4,0.01);
                }
                return false;
            }
            JutsuVisuals.send(boss,JutsuVisuals.Shape.LIGHTNING,center.m_82520_(0,26,0),
                    center.m_82520_(0,0.2,0),0xDAE5FF,1.30,12);
            particles(ParticleTypes.f_175830_,center.m_82520_(0,0.5,0),28,2.0,0.08);
            boss.m_9236_().m_6263_(null,center.f_82479_,center.f_82480_,center.f_82481_,
                    SoundEvents.f_12090_,SoundSource.HOSTILE,2.0F,0.65F);
            for(LivingEntity target:near(center,3.0,12.0)){
                if(horizontal(target.m_20182_(),center)<=3.0&&clear(center.m_82520_(0,0.8,0),target))
                    hurt(target,AbilityVisualProfile.Family.LIGHTNING,8.0F,center,0.60,0.10);
            }
            return true;
        }
    }

    /**
     * A ring grows 0.5 blocks per tick from 0 to 35, lasting 70 ticks. Each entity is checked at
     * most once, when the ring's band this tick overlaps its width.
     */
    private final class Quake{
        final Vec3 center;final Set<UUID> crossed=new HashSet<>();
        double radius;int age;
        Quake(Vec3 center){this.center=center;}
        boolean tick(){
            double previous=radius;radius=Math.min(35.0,radius+0.5);
            for(LivingEntity target:near(center,radius+2.0,16.0)){
                if(crossed.contains(target.m_20148_()))continue;
                double distance=horizontal(target.m_20182_(),center);
                double half=target.m_20205_()*0.5;
                // Example: with previous at 9.5, radius at 10 and a 0.6-wide target at distance
                // 9.9, the span 9.6 to 10.2 overlaps, so the target is checked.
                if(distance+half<previous||distance-half>radius)continue;
                // The entity is marked before the grounded test, so one that is more than 0.6
                // above the floor as the wave passes avoids it for good.
                crossed.add(target.m_20148_());
                double floor=below(target);
                if(target.m_20186_()-floor>0.6||target.m_20186_()+target.m_20206_()<floor)continue;
                if(clear(center.m_82520_(0,0.7,0),target))
                    hurt(target,AbilityVisualProfile.Family.EARTH,10.0F,center,1.80,0.25);
            }
            if(++age%4==0){
                ring(center,radius,ParticleTypes.f_123796_,32);
                ring(center,radius+0.25,RED,24);
                // Eight points on the ring emit block debris taken from the block just under the
                // floor, when that block fails the m_60795_ check.
                for(int i=0;i<8;i++){
                    double angle=Math.PI*2.0*i/8.0;
                    double x=center.f_82479_+Math.cos(angle)*radius;
                    double z=center.f_82481_+Math.sin(angle)*radius;
                    double y=floor(x,center.f_82480_,z);
                    BlockState state=boss.m_9236_().m_8055_(BlockPos.m_274561_(x,y-0.1,z));
                    if(!state.m_60795_()){
                        particles(new BlockParticleOption(ParticleTypes.f_123794_,state),
                                new Vec3(x,y+0.1,z),2,0.1,0.025);
                    }
                }
            }
            return radius>=35.0;
        }
    }

    /**
     * Moves every tick and follows the floor. It ends after 160 ticks or when the next column
     * fails m_46805_. Every fourth tick it pulls and damages targets within 7 blocks that have a
     * clear line.
     */
    private final class Tornado{
        Vec3 center;final Vec3 velocity;final int slot;int age;
        Tornado(Vec3 center,Vec3 velocity,int slot){this.center=center;this.velocity=velocity;this.slot=slot;}
        boolean tick(){
            Vec3 next=center.m_82549_(velocity);
            if(++age>160||!boss.m_9236_().m_46805_(BlockPos.m_274446_(next)))return true;
            center=new Vec3(next.f_82479_,floor(next.f_82479_,center.f_82480_,next.f_82481_),next.f_82481_);
            if(age%4!=0)return false;
            Vec3 display=center.m_82520_(0.0,6.0,0.0);
            JutsuVisuals.refresh(boss,JutsuVisuals.Shape.CATACLYSM_TORNADO,display,display,
                    0x7B707B,6.0,6,(boss.m_19879_()^0x3B000000)+slot);
            particles(ParticleTypes.f_123796_,center.m_82520_(0.0,7.0,0.0),8,3.5,0.04);
            for(LivingEntity target:near(center,7.0,12.0)){
                if(!stormStillActive())return true;
                double distance=horizontal(target.m_20182_(),center);
                if(distance>7.0||!clear(center.m_82520_(0.0,1.0,0.0),target))continue;
                DamageSource source=boss.m_269291_().m_269333_(boss);
                boolean guarded=target instanceof Player p&&CombatGuard.active(p)&&CombatGuard.frontal(p,source);
                double resistance=Mth.m_14008_(target.m_21133_(Attributes.f_22278_),0.0,1.0);
                // A frontal guard cuts the pull to a quarter, and the clamped attribute value
                // reduces it further; at 0.5 resistance an unguarded pull is 0.065.
                double strength=(guarded?0.25:1.0)*(1.0-resistance);
                Vec3 pull=center.m_82546_(target.m_20182_()).m_82542_(1.0,0.0,1.0).m_82541_()
                        .m_82490_(0.13*strength);
                // Targets within 2.6 blocks are also lifted and, every 20 ticks, take 2 wind
                // damage.
                target.m_5997_(pull.f_82479_,distance<2.6?0.08*strength:0.0,pull.f_82481_);
                target.f_19864_=true;
                if(age%20==0&&distance<2.6)hurt(target,AbilityVisualProfile.Family.WIND,2.0F,center,0.0,0.0);
            }
            return false;
        }
    }

    /**
     * Box query only; callers apply their own horizontal distance checks.
     */
    private List<LivingEntity> near(Vec3 center,double horizontal,double height){
        return boss.m_9236_().m_6443_(LivingEntity.class,new AABB(center,center)
                .m_82377_(horizontal,height,horizontal),
                e->e!=boss&&e.m_6084_()&&boss.m_6779_(e)
                        &&(!(e instanceof Player p)||(!p.m_7500_()&&!p.m_5833_())));
    }

    /**
     * Does nothing once the storm is no longer active. Guard state is read before damage is
     * applied, and knockback runs only if m_6469_ accepted the hit. A guarding player gets a
     * quarter of both pushes, and the vertical push is also reduced by the clamped attribute
     * value.
     */
    private void hurt(LivingEntity target,AbilityVisualProfile.Family family,float amount,Vec3 center,
                      double horizontal,double vertical){
        if(!stormStillActive())return;
        DamageSource source=JutsuDamage.typed(boss.m_269291_().m_269333_(boss),family);
        boolean guarded=target instanceof Player p&&CombatGuard.active(p)&&CombatGuard.frontal(p,source);
        if(!target.m_6469_(source,amount))return;
        double resistance=Mth.m_14008_(target.m_21133_(Attributes.f_22278_),0.0,1.0),
                scale=guarded?0.25:1.0;
        if(horizontal>0.0)target.m_147240_(horizontal*scale,center.f_82479_-target.m_20185_(),
                center.f_82481_-target.m_20189_());
        if(vertical>0.0)target.m_5997_(0.0,vertical*scale*(1.0-resistance),0.0);
        target.f_19864_=true;
    }

    /**
     * Checked between entity hits as well, so a storm that is interrupted mid-tick stops dealing
     * damage at once.
     */
    private boolean stormStillActive(){
        return !boss.m_213877_()&&!boss.isIncapacitated()
                &&boss.getCombatAction()==TenTailsCombat.Action.TENPENCHII;
    }

    /**
     * True when a ray from the point to the target's m_146892_ point hits no block collider;
     * fluids are ignored.
     */
    private boolean clear(Vec3 from,LivingEntity target){
        return boss.m_9236_().m_45547_(new ClipContext(from,target.m_146892_(),
                ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,boss)).m_6662_()==HitResult.Type.MISS;
    }

    // Ground height per column, scanning down from just above the reference height; cached per column.
    private double floor(double x,double reference,double z){
        // The key drops the reference height, so the first reference cached for a column is used
        // for every later lookup until clear.
        long key=BlockPos.m_121882_(Mth.m_14107_(x),0,Mth.m_14107_(z));
        return floors.computeIfAbsent(key,ignored->{
            BlockPos.MutableBlockPos cursor=new BlockPos.MutableBlockPos(
                    Mth.m_14107_(x),Mth.m_14107_(reference)+3,Mth.m_14107_(z));
            // Scans 16 blocks down from 3 above the reference (for 64.2, from 67 down to 52) and
            // returns the top of the first non-empty collision shape. If a block fails m_46805_ or
            // nothing is found, it returns the reference.
            for(int i=0;i<16;i++){
                if(!boss.m_9236_().m_46805_(cursor))return reference;
                VoxelShape shape=boss.m_9236_().m_8055_(cursor).m_60812_(boss.m_9236_(),cursor);
                if(!shape.m_83281_())return cursor.m_123342_()+shape.m_83297_(Direction.Axis.Y);
                cursor.m_122184_(0,-1,0);
            }
            return reference;
        });
    }

    private double below(LivingEntity target){
        BlockPos feet=BlockPos.m_274561_(target.m_20185_(),target.m_20186_()-0.01,target.m_20189_());
        // Scans at most 8 blocks down from the block under the feet. An unresolved scan returns 8
        // below the entity and so fails the quake's grounded test.
        return feetFloors.computeIfAbsent(feet.m_121878_(),ignored->{
            BlockPos.MutableBlockPos cursor=feet.m_122032_();
            for(int i=0;i<8;i++){
                if(!boss.m_9236_().m_46805_(cursor))return target.m_20186_()-8.0;
                VoxelShape shape=boss.m_9236_().m_8055_(cursor).m_60812_(boss.m_9236_(),cursor);
                if(!shape.m_83281_())return cursor.m_123342_()+shape.m_83297_(Direction.Axis.Y);
                cursor.m_122184_(0,-1,0);
            }
            return target.m_20186_()-8.0;
        });
    }

    private void ring(Vec3 center,double radius,ParticleOptions particle,int points){
        for(int i=0;i<points;i++){
            double angle=Math.PI*2.0*i/points;
            double x=center.f_82479_+Math.cos(angle)*radius;
            double z=center.f_82481_+Math.sin(angle)*radius;
            // Each ring point sits 0.18 above its own column's floor, so rings follow uneven
            // ground.
            particles(particle,new Vec3(x,floor(x,center.f_82480_,z)+0.18,z),1,0.04,0.0);
        }
    }

    /**
     * Length of the difference through m_165924_, used throughout as the horizontal distance.
     */
    private static double horizontal(Vec3 first,Vec3 second){
        return first.m_82546_(second).m_165924_();
    }

    private void bodyParticles(int count){
        particles(RED,boss.modelPoint(0.0,6.0,0.0),count,10.5,0.025);
        particles(RED,boss.getMouthPosition(),count/3,2.0,0.015);
    }

    private void particles(ParticleOptions type,Vec3 at,int count,double spread,double speed){
        if(!(boss.m_9236_() instanceof ServerLevel level))return;
        for(ServerPlayer player:level.m_6907_()){
            // Sent to each player within 160 blocks of the boss (25600 is 160 squared) with the
            // force flag set. Vertical spread is 30% of the horizontal spread.
            if(player.m_20280_(boss)<=25600.0){
                level.m_8624_(player,type,true,at.f_82479_,at.f_82480_,at.f_82481_,count,
                        spread,spread*0.30,spread,speed);
            }
        }
    }

    private void sound(SoundEvent sound,float volume,float pitch){
        // Played at the boss's block position in the HOSTILE category.
        boss.m_9236_().m_5594_(null,boss.m_20183_(),sound,SoundSource.HOSTILE,volume,pitch);
    }
}
