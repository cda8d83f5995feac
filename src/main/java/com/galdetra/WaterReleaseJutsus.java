/*
 * Runs a server-side set of water techniques as timed effect records. `input` watches each
 * player's ability toggles and calls `cast`, which checks unlock state, cooldown, chakra and
 * terrain, then lets `execute` queue one or more `Cast` records into `PENDING`. Each level tick,
 * `tickEffects` moves `PENDING` into `ACTIVE` and advances every record of that level through
 * `update`, which either flies it as a projectile or runs the area effect for its move until it
 * ends and is disposed. The static lists, the `PRESSED` map, the `countering` flag and the
 * visual-id counter are shared by all handlers. Hurt and projectile-impact events read `ACTIVE`
 * for mirror, leech and barrier reactions, and logout, dimension change and server stop drop the
 * state.
 */
package com.galdetra;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.condition.BuyableCondition;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.energybar.EnergyBar;

@Mod.EventBusSubscriber(modid = "galdetra")
public final class WaterReleaseJutsus {
    enum Move {
        /**
         * The first number of each constant is the base chakra cost given to `JutsuMastery.cost`.
         * The second is the cooldown in ticks added to the current game time.
         * `WATER_SEVERING_WAVE` has cooldown 0 and is also fired on every tick in `input`, so it
         * repeats for as long as its ability stays enabled.
         */
        WATER_BULLET(35, 20), WATER_DRAGON_BULLET(150, 240), WATER_PRISON(100, 160),
        WATER_FORMATION_WALL(120, 240), WATER_SEVERING_WAVE(5, 0), HIDDEN_MIST_JUTSU(120, 240),
        CLEANSING_WAVE(90, 240), UNDERTOW(85, 180), WATER_FANG_BULLET(100, 180), WATER_SHARK_BULLET(100, 160),
        WATER_CLONE(70, 200), WATER_FORMATION_PILLAR(100, 240), WATER_TRUMPET(70, 140), WATER_COLLIDING_WAVE(130, 240),
        WATER_GUN(45, 80), HIDING_IN_WATER(40, 160), FIVE_FEEDING_SHARKS(140, 280), GREAT_SHARK_BULLET(180, 320),
        HEAVENLY_WEEPING(55, 100), GREAT_EXPLODING_WATER_WAVE(170, 320), THOUSAND_WATER_NEEDLES(100, 200),
        WATER_MIRROR(120, 300), STARCH_SYRUP_FIELD(90, 220), BLINDING_BUBBLES(104, 260), DROWNING_BUBBLE(86, 240),
        EXPLOSIVE_BUBBLE(111, 270), INK_BUBBLE_EXPLOSION(138, 290), SOAP_BUBBLE_SLIME(98, 250),
        BUBBLES_BROAD_DEFENCE(102, 260), BUBBLES_DRIFT(82, 240), ACID_PERMEATION(116, 270),
        LEECH_GAP(114, 270), WISDOM_WOLF_DECAY(120, 280), WATER_WHIP(108, 260),
        WILD_WATER_WAVE(110, 270), WATER_HEAVENS(98, 250), STORMY_BLOCKADE(104, 260),
        SNAKES_MOUTH(144, 300), WATER_NEEDLE(85, 180);
        final int cost, cooldown;
        Move(int cost, int cooldown) { this.cost = cost; this.cooldown = cooldown; }
        /**
         * The lowercase id is the ability key read from the power holder, the suffix of the
         * cooldown key, and the key of `MOVES`.
         */
        String id() { return name().toLowerCase(Locale.ROOT); }
        /**
         * `WATER_NEEDLE` is looked up in the "byakugan" power holder. Every other move is looked
         * up under "chakra".
         */
        String power() { return this == WATER_NEEDLE ? "byakugan" : "chakra"; }
    }
    /**
     * Maps each lowercase id back to its move, so `handles` can tell whether an ability id belongs
     * to this class.
     */
    private static final Map<String, Move> MOVES = new HashMap<>();
    static { for (Move m : Move.values()) MOVES.put(m.id(), m); }
    /**
     * A single live technique instance: one projectile, one area, one trap or one barrier,
     * advanced once per tick by `update`.
     */
    private static final class Cast {
        /**
         * `visualBase` reserves 128 client visual ids per cast. `visualSlot` is reset to 0 at the
         * start of each update and counts the shapes drawn in that tick, so the same shape keeps
         * the same id from tick to tick.
         */
        final int visualBase = reserveVisuals(); int visualSlot; LivingEntity owner; LivingEntity counterSource;
        /**
         * The source and scale fields are set only when a projectile is captured and redirected.
         * Each redirect doubles the scale. Both scales at 1 means the cast was never redirected,
         * and only then does `update` recheck the owner's ability.
         */
        float counterScale = 1F; LivingEntity redRinneganSource; float redRinneganScale = 1F;
        /**
         * `origin` anchors area effects. `hits` holds the UUIDs already damaged, so an entity is
         * hit once unless a move clears the set each tick.
         */
        final ServerLevel level; final Move move; Vec3 origin; Vec3 direction; final Set<UUID> hits = new HashSet<>();
        /**
         * A non-null `velocity` marks the cast as a projectile. `delay` holds it idle for that
         * many ticks after queuing. `summons` are discarded in `dispose`.
         */
        final List<Entity> summons = new ArrayList<>(); String sourceAbility; Vec3 pos, velocity; LivingEntity target; int age, duration, delay; float damage;
        double size = .4;
        /**
         * The owner's level is cast to `ServerLevel`, so the owner must be on the server.
         * `direction` is a snapshot of the look vector at creation, and waves and oriented shapes
         * keep using it even after the owner turns.
         */
        Cast(LivingEntity owner, Move move, Vec3 origin, int duration) { this.owner=owner; this.level=(ServerLevel)owner.m_9236_(); this.move=move; this.origin=origin; this.pos=origin; this.direction=owner.m_20154_(); this.duration=duration; }
    }
    /**
     * `PRESSED` stores, per player UUID, the moves whose ability was enabled on the previous tick.
     * `countering` blocks reflected damage from triggering the hurt handler again. `nextVisual` is
     * the next free block of visual ids.
     */
    private static final List<Cast> ACTIVE = new ArrayList<>(), PENDING = new ArrayList<>(); private static final Map<UUID, Set<Move>> PRESSED = new HashMap<>(); private static boolean countering; private static int nextVisual = 1_300_000_000; static boolean handles(String id){return MOVES.containsKey(id);}
    /**
     * Reports whether any unexpired cast, queued or live, is judged incoming to the defender by
     * `NpcSupplementalJutsus.incomingJutsu`. Area casts pass a null velocity to that check.
     */
    static boolean incoming(Mob defender){for(List<Cast> list:List.of(ACTIVE,PENDING))for(Cast c:list)if(c.age<c.duration&&NpcSupplementalJutsus.incomingJutsu(defender,c.owner,c.pos,c.velocity))return true;return false;}
    private WaterReleaseJutsus(){}
    /**
     * Casts on the tick an ability becomes enabled. `pressed.add` returns true only the first
     * time, and the move is removed again once the ability is disabled. The move is marked pressed
     * before `cast` runs, so a failed cast does not retry until the ability is toggled off and on.
     * A dead or spectating player loses all of their casts.
     */
    @SubscribeEvent public static void input(TickEvent.PlayerTickEvent event){if(event.phase!=TickEvent.Phase.END||!(event.player instanceof ServerPlayer p)) return; if(!p.m_6084_()||p.m_5833_()){clear(p);return;} Set<Move> pressed=PRESSED.computeIfAbsent(p.m_20148_(),id->EnumSet.noneOf(Move.class)); for(Move m:Move.values()){IPowerHolder holder=FiftyJutsuEvents.holder(p,m.power());AbilityInstance ability=holder==null?null:holder.getAbilities().get(m.id());boolean down=ability!=null&&ability.isUnlocked()&&ability.isEnabled();if(down&&(m==Move.WATER_SEVERING_WAVE||pressed.add(m)))cast(p,m);if(!down)pressed.remove(m);}}
    /**
     * Cooldown is stored in the entity's persistent data as the game time when the move becomes
     * usable again. Chakra is charged and the cooldown set only after `execute` succeeds, so a
     * failed placement costs nothing. Casts are refused once an owner already has more than 64
     * queued or live. Target search reaches 16 blocks for Water Prison and 24 for the rest, and a
     * non-enemy target is dropped. Terrain checks then fail with an action-bar message.
     */
    static boolean cast(LivingEntity p, Move m){IPowerHolder holder=FiftyJutsuEvents.holder(p,m.power());AbilityInstance ability=holder==null?null:holder.getAbilities().get(m.id());if(!p.m_6084_()||p.m_5833_()||ability==null||!ability.isUnlocked())return false;String key="galdetra:water_cooldown_"+m.id();if(p.getPersistentData().m_128454_(key)>p.m_9236_().m_46467_())return false;EnergyBar bar=NormalChakra.get(p);if(bar==null||bar.get()<JutsuMastery.cost(p,"chakra",m.id(),m.cost))return fail(p,"Not enough chakra ("+JutsuMastery.cost(p,"chakra",m.id(),m.cost)+" required).");if(ACTIVE.stream().filter(c->c.owner==p).count()+PENDING.stream().filter(c->c.owner==p).count()>64)return false;LivingEntity target=CanonExpansionEvents.aimed(p,m==Move.WATER_PRISON?16:24);if(target!=null&&!jutsuEnemy(p,target))target=null;if(m==Move.HIDING_IN_WATER&&!p.m_20069_())return fail(p,"Enter water before merging with it.");if(m==Move.WATER_CLONE&&water(p,p.m_20182_(),4)==null)return fail(p,"Water Clone needs water within 4 blocks.");Vec3 aimedPoint=JutsuAim.feetOrPoint(p,target,24);if(m==Move.FIVE_FEEDING_SHARKS&&(target!=null?!target.m_20069_():water(p,aimedPoint,2)==null))return fail(p,"The five sharks need water around your aim.");if((m==Move.WATER_FANG_BULLET||m==Move.THOUSAND_WATER_NEEDLES)&&water(p,aimedPoint,4)==null)return fail(p,"This technique needs water within 4 blocks of your aim.");if(m==Move.WATER_HEAVENS&&!moisture(p))return fail(p,"Water-Heavens Convergence needs nearby water or vegetation.");if(!execute(p,m,target))return false;bar.set(bar.get()-JutsuMastery.cost(p,"chakra",m.id(),m.cost));p.getPersistentData().m_128356_(key,p.m_9236_().m_46467_()+m.cooldown);SharinganJutsuCopying.performed(p,"chakra",m.id());if(m!=Move.WATER_SEVERING_WAVE)p.m_9236_().m_5594_(null,p.m_20183_(),SoundEvents.f_11917_,SoundSource.PLAYERS,.65f,.8f);return true;}
    /**
     * Only server players see the message. Other casters just get `false`.
     */
    private static boolean fail(LivingEntity p,String text){if(p instanceof ServerPlayer player)player.m_5661_(Component.m_237113_(text),true);return false;}
    /**
     * New casts go to `PENDING`, not `ACTIVE`, so they start on the next `tickEffects` pass. This
     * also makes it possible to queue casts while `ACTIVE` is being iterated.
     */
    private static Cast field(LivingEntity p, Move m, Vec3 pos, int duration){Cast c=new Cast(p,m,pos,duration);PENDING.add(c);return c;}
    /**
     * The bolt lives for 80 ticks after its delay ends. Its direction is normalized and scaled to
     * `speed`, so callers can pass any non-zero aim vector.
     */
    private static void bolt(LivingEntity p,Move m,Vec3 from,Vec3 direction,double speed,float damage,double size,int delay,LivingEntity target){Cast c=field(p,m,from,80+delay);c.velocity=direction.m_82541_().m_82490_(speed);c.damage=damage;c.size=size;c.delay=delay;c.target=NpcJutsuCasting.rangedTarget(p,target);}
    /**
     * Bullet group damage is 5 for the bullet, 12 for the gun, 16 for the shark, 18 for the dragon
     * and great shark, and 22 for Snake's Mouth. Only the three large moves home on the target.
     * Bubble spread offsets the look by `(i-(count-1)/2)*0.08` sideways. For example, 5 blinding
     * bubbles get offsets −0.16, −0.08, 0, 0.08 and 0.16, launched 2 ticks apart. Severing Wave
     * builds a throwaway cast that is never queued and damages along a 40-block ray immediately.
     * Needles ring the water source at radius 0.6, and `i/4` launches 24 needles as six waves of
     * four.
     */
    private static boolean execute(LivingEntity p,Move m,LivingEntity target){Vec3 mouth=p.m_146892_().m_82520_(0,-.12,0),look=p.m_20154_(),side=side(look);switch(m){case WATER_BULLET,WATER_GUN,WATER_DRAGON_BULLET,WATER_SHARK_BULLET,GREAT_SHARK_BULLET,SNAKES_MOUTH->{boolean large=m==Move.WATER_DRAGON_BULLET||m==Move.GREAT_SHARK_BULLET||m==Move.SNAKES_MOUTH;float damage=m==Move.WATER_BULLET?5f:m==Move.WATER_GUN?12f:m==Move.WATER_DRAGON_BULLET?18:m==Move.WATER_SHARK_BULLET?16:m==Move.GREAT_SHARK_BULLET?18:22;Vec3 from=m==Move.WATER_GUN?mouth.m_82549_(side.m_82490_(.3)):mouth;bolt(p,m,from,look,m==Move.WATER_GUN?3.4:large?.7:1.5,damage,large?1.1:.4,0,large?target:null);}case BLINDING_BUBBLES,EXPLOSIVE_BUBBLE,INK_BUBBLE_EXPLOSION,DROWNING_BUBBLE->{int count=m==Move.BLINDING_BUBBLES?5:m==Move.EXPLOSIVE_BUBBLE?6:m==Move.INK_BUBBLE_EXPLOSION?2:1;for(int i=0;i<count;i++)bolt(p,m,mouth,look.m_82549_(side.m_82490_((i-(count-1)*.5)*.08)),.35,m==Move.EXPLOSIVE_BUBBLE?7:m==Move.INK_BUBBLE_EXPLOSION?12:2,.55,i*2,target);}case WATER_SEVERING_WAVE->{Cast c=new Cast(p,m,mouth,1);ray(c,mouth,mouth.m_82549_(look.m_82490_(40)),.12,6,true);}case HIDING_IN_WATER->HidingInWaterJutsu.start(p);case WATER_PRISON->{if(target!=null)return prison(p,target);field(p,m,JutsuAim.point(p,16),20);}case HIDDEN_MIST_JUTSU->field(p,m,p.m_20182_(),300);case WATER_CLONE->{Vec3 pos=p.m_20182_().m_82549_(side.m_82490_(1.5));TechniqueCloneEntity clone=GaldeTra.TECHNIQUE_CLONE.get().m_20615_(p.m_9236_());if(clone==null||!p.m_9236_().m_45772_(new net.minecraft.world.phys.AABB(pos.m_82520_(-.3,0,-.3),pos.m_82520_(.3,1.8,.3)))||!clearLine(p,p.m_146892_(),pos.m_82520_(0,1,0)))return fail(p,"No clear space beside you for the clone.");clone.configure(p,ExpandedJutsu.WATER_CLONE);clone.m_146884_(pos);if(!p.m_9236_().m_7967_(clone))return false;field(p,m,pos,200).summons.add(clone);}case WATER_FANG_BULLET,THOUSAND_WATER_NEEDLES->{int count=m==Move.WATER_FANG_BULLET?4:24;Vec3 source=water(p,JutsuAim.feetOrPoint(p,target,24),4);Vec3 aim=JutsuAim.targetOrPoint(p,target,24);for(int i=0;i<count;i++){double angle=Math.PI*2*i/count;Vec3 from=source.m_82520_(Math.cos(angle)*.6,.3+i%4*.35,Math.sin(angle)*.6);if(clearLine(p,source,from))bolt(p,m,from,aim.m_82546_(from),m==Move.WATER_FANG_BULLET?.55:1.1,m==Move.WATER_FANG_BULLET?8:3,m==Move.WATER_FANG_BULLET?.45:.12,i/4,target);}}
// The five sharks start 1 block around the water point and launch 0, 4, 8, 12 and 16 ticks apart.
// A shark whose start is walled off launches from the water point itself. The whip drops a target
// farther than 10 blocks (squared distance 100) and then lasts only 10 ticks as a swing at the aim
// point.
case FIVE_FEEDING_SHARKS->{Vec3 source=water(p,JutsuAim.feetOrPoint(p,target,24),2);if(source==null)return false;Vec3 aim=JutsuAim.targetOrPoint(p,target,24);for(int i=0;i<5;i++){double angle=Math.PI*2*i/5;Vec3 from=source.m_82520_(Math.cos(angle),0,Math.sin(angle));if(!clearLine(p,source,from))from=source;bolt(p,m,from,aim.m_82546_(from),.4,8,.6,i*4,target);}}case HEAVENLY_WEEPING,WATER_NEEDLE->{int count=m==Move.HEAVENLY_WEEPING?6:5;for(int i=0;i<count;i++)bolt(p,m,mouth,look.m_82549_(side.m_82490_((i-(count-1)*.5)*.025)),2.6,m==Move.WATER_NEEDLE?4:5,.1,0,null);}case WATER_WHIP->{if(target!=null&&p.m_20280_(target)>100)target=null;Cast c=field(p,m,JutsuAim.targetOrPoint(p,target,10),target==null?10:30);c.target=target;}
// With a target the convergence lasts 100 ticks. Without one it is a 20-tick visual that `update`
// ends at age 20.
case WATER_HEAVENS->{Cast c=field(p,m,JutsuAim.feetOrPoint(p,target,24),target==null?20:100);c.target=target;}
// The sticky pool first traces 16 blocks along the look, then down about 6 blocks from the hit
// point to find a floor, and is placed 0.08 above it. The remaining area moves are centred on the
// caster, with per-move lifetimes and 140 ticks for any move not listed.
case STORMY_BLOCKADE->field(p,m,JutsuAim.feetOrPoint(p,target,24),80);case STARCH_SYRUP_FIELD,SOAP_BUBBLE_SLIME->{BlockHitResult hit=clip(p,mouth,mouth.m_82549_(look.m_82490_(16)));Vec3 center=hit.m_82450_();BlockHitResult floor=clip(p,center.m_82520_(0,.2,0),center.m_82520_(0,-6,0));if(floor.m_6662_()==HitResult.Type.MISS)return fail(p,"Aim at ground for the sticky pool.");field(p,m,floor.m_82450_().m_82520_(0,.08,0),140);}default->{Vec3 vec=p.m_20182_();int d=switch(m){case WATER_COLLIDING_WAVE->30;case GREAT_EXPLODING_WATER_WAVE->80;case CLEANSING_WAVE,UNDERTOW->25;case WATER_TRUMPET,WILD_WATER_WAVE,ACID_PERMEATION->40;case WATER_FORMATION_PILLAR->80;case WATER_MIRROR->100;default->140;};field(p,m,vec,d);}}return true;}
    /**
     * Requires a visible enemy within 16 blocks (squared 256). A full counter may capture the
     * attempt and replay it with the counterer as owner. A second prison is refused on the same
     * target, or within 4 blocks (squared 16) of another prison in the same level.
     */
    static boolean prison(LivingEntity owner,LivingEntity target){if(!(owner.m_9236_() instanceof ServerLevel)||target==null||!jutsuEnemy(owner,target)||owner.m_20280_(target)>256||!owner.m_142582_(target))return false;if(FullCounter.captureImpact(owner,target,(counter,victim,scale)->prison(counter,victim)))return true;if(Stream.concat(ACTIVE.stream(),PENDING.stream()).anyMatch(candidate->candidate.level==owner.m_9236_()&&candidate.move==Move.WATER_PRISON&&(candidate.target==target||candidate.origin.m_82557_(target.m_20182_())<16)))return false;Cast c=field(owner,Move.WATER_PRISON,target.m_20182_(),100);c.target=target;JutsuVisuals.waterPrison(target,true);return true;}
    /**
     * Unlike `prison`, this has no range or sight limit and only refuses a duplicate on the same
     * target. Setting `sourceAbility` makes `update` check the rasengan ability instead of Water
     * Prison.
     */
    static boolean rasenganPrison(LivingEntity owner,LivingEntity target){if(!(owner.m_9236_() instanceof ServerLevel)||target==null||target.m_9236_()!=owner.m_9236_()||!jutsuEnemy(owner,target))return false;if(FullCounter.captureImpact(owner,target,(counter,victim,scale)->rasenganPrison(counter,victim)))return true;if(Stream.concat(ACTIVE.stream(),PENDING.stream()).anyMatch(candidate->candidate.move==Move.WATER_PRISON&&candidate.target==target))return false;Cast c=field(owner,Move.WATER_PRISON,target.m_20182_(),100);c.target=target;c.sourceAbility="water_release_rasengan";JutsuVisuals.waterPrison(target,true);return true;}
    /**
     * Entry point for other code. It queues a 300-tick mist without cost or cooldown checks.
     */
    static void mist(LivingEntity owner){if(owner.m_9236_() instanceof ServerLevel)field(owner,Move.HIDDEN_MIST_JUTSU,owner.m_20182_(),300);}
    /**
     * Aims from just below the eyes to the centre of the target's bounding box, with no homing.
     */
    static void bullet(LivingEntity owner,LivingEntity target){if(!(owner.m_9236_() instanceof ServerLevel)||!jutsuEnemy(owner,target))return;bolt(owner,Move.WATER_BULLET,owner.m_146892_().m_82520_(0,-.12,0),target.m_20191_().m_82399_().m_82546_(owner.m_146892_().m_82520_(0,-.12,0)),1.5,5,.4,0,null);}
    /**
     * `dragon` and `shark` home on the target with the large size and 18 damage. `sharkBullet`
     * takes a direction vector, not a point, because `bolt` normalizes it.
     */
    static void dragon(LivingEntity owner,LivingEntity target){if(!(owner.m_9236_() instanceof ServerLevel)||!jutsuEnemy(owner,target))return;bolt(owner,Move.WATER_DRAGON_BULLET,owner.m_146892_(),target.m_20191_().m_82399_().m_82546_(owner.m_146892_()),.7,18,1.1,0,target);}static void shark(LivingEntity owner,LivingEntity target){if(!(owner.m_9236_() instanceof ServerLevel)||!jutsuEnemy(owner,target))return;bolt(owner,Move.GREAT_SHARK_BULLET,owner.m_146892_(),target.m_20191_().m_82399_().m_82546_(owner.m_146892_()),.7,18,1.1,0,target);}static void sharkBullet(LivingEntity owner,Vec3 aim){if(owner.m_9236_() instanceof ServerLevel)bolt(owner,Move.WATER_SHARK_BULLET,owner.m_146892_(),aim,1.5,16,.7,0,null);}
    @SubscribeEvent public static void tick(TickEvent.LevelTickEvent event){if(event.phase==TickEvent.Phase.END&&event.level instanceof ServerLevel l)tickEffects(l);}
    /**
     * Casts in other levels stay in `ACTIVE` untouched. A cast whose update returns false is
     * disposed and removed in the same pass. A redirected projectile is both removed here and
     * re-added through `PENDING`, so it resumes on the next pass. The ability check ends a
     * player's cast as soon as the player no longer has the ability bought or unlocked. A
     * registered bought flag takes precedence over unlock state.
     */
    static void tickEffects(ServerLevel level){ACTIVE.addAll(PENDING);PENDING.clear();ACTIVE.removeIf(c->{if(c.level!=level)return false;boolean alive=update(c);if(!alive)dispose(c);return !alive;});}    private static boolean update(Cast c){c.visualSlot=0;try(FullCounter.Scope fullCounterSource=FullCounter.source(c.owner,c)){if(++c.age>c.duration||!c.owner.m_6084_()||c.owner.m_213877_()||c.owner.m_5833_()||c.owner.m_9236_()!=c.level||!c.level.m_46805_(BlockPos.m_274446_(c.pos)))return false;if(c.counterScale==1&&c.redRinneganScale==1&&c.owner instanceof ServerPlayer p){IPowerHolder holder=FiftyJutsuEvents.holder(p,c.move.power());AbilityInstance ability=holder==null?null:holder.getAbilities().get(c.sourceAbility==null?c.move.id():c.sourceAbility);if(ability==null)return false;if(ability.getPropertyManager().isRegistered(BuyableCondition.BOUGHT)){if(!Boolean.TRUE.equals(ability.getProperty(BuyableCondition.BOUGHT)))return false;}else if(!ability.isUnlocked())return false;}
        // A queued cast does nothing until `age` passes `delay`. Trumpet-style rays follow the
        // owner's current eyes and look, and their reach grows 0.9 per tick up to 10 or 14 blocks.
        // Seven lanes spread `lane*reach*0.055` sideways, so at reach 10 the outer lanes are 1.65
        // blocks off. Clearing `hits` each tick lets an entity be hit again, but only once per
        // tick, and damage applies only on ticks divisible by 10.
        if(c.age<=c.delay)return true;if(c.velocity!=null)return projectile(c);Vec3 owner=c.owner.m_20182_();switch(c.move){case WATER_COLLIDING_WAVE,GREAT_EXPLODING_WATER_WAVE,CLEANSING_WAVE,UNDERTOW->wave(c);case WATER_TRUMPET,WILD_WATER_WAVE,ACID_PERMEATION->{Vec3 from=c.owner.m_146892_().m_82520_(0,-.12,0),look=c.owner.m_20154_();double reach=Math.min(c.move==Move.WATER_TRUMPET?10:14,c.age*.9);c.hits.clear();for(int lane=-3;lane<=3;lane++)ray(c,from,from.m_82549_(look.m_82490_(reach)).m_82549_(side(look).m_82490_(lane*reach*.055)),.35,4,c.age%10==0);}
        // The mirror here is only a visual 1.3 blocks in front of the eyes. Its reflection happens
        // in `counter`.
        case WATER_FORMATION_PILLAR,WATER_FORMATION_WALL,BUBBLES_BROAD_DEFENCE->barrier(c);case WATER_MIRROR->shape(c,JutsuVisuals.Shape.WATER_MIRROR,c.owner.m_146892_().m_82549_(c.owner.m_20154_().m_82490_(1.3)),1.4);
        // Without a target, the sphere shows for 20 ticks. With one, the cast ends on loss of
        // enmity, a level change, or, except for prison, the target moving over 4 blocks from the
        // origin. Each tick a full counter may take over the hold, ending this cast. The
        // convergence spends its first 15 ticks drawing a line to the target. The hold also ends
        // if the target's box would collide at the origin. The prison applies a 1-point hit,
        // attributed to the owner, on ticks where the target passes a state check.
        case WATER_PRISON,DROWNING_BUBBLE,WATER_HEAVENS->{if(c.target==null){shape(c,JutsuVisuals.Shape.WATER_SPHERE,c.origin,1.2);return c.age<20;}if(!jutsuEnemy(c.owner,c.target)||c.target.m_9236_()!=c.level||c.move!=Move.WATER_PRISON&&c.target.m_20238_(c.origin)>16)return false;if(FullCounter.captureImpact(c.owner,c.target,(counter,victim,scale)->prison(counter,victim)))return false;if(c.move==Move.WATER_HEAVENS&&c.age<15){line(c,c.owner.m_146892_(),c.target.m_146892_(),.15);return true;}if(!c.level.m_45756_(c.target,c.target.m_20191_().m_82383_(c.origin.m_82546_(c.target.m_20182_()))))return false;if(c.move==Move.WATER_PRISON){c.target.m_20095_();c.target.f_19789_=0;if(c.target.m_6126_()&&!c.target.m_20071_())c.target.m_6469_(JutsuDamage.typed(new DamageSource(c.target.m_269291_().m_269063_().m_269150_(),c.owner),AbilityVisualProfile.Family.WATER),1);}
        // The target is pinned by teleporting it to the origin and zeroing its motion every tick.
        // The prison refreshes a 3-tick effect at amplifier 255, and the other holds a 6-tick
        // effect at amplifier 5. Non-prison holds draw a sphere at least 1 block wide and deal 3
        // damage every 20 ticks.
        c.target.m_6021_(c.origin.f_82479_,c.origin.f_82480_,c.origin.f_82481_);motion(c.target,Vec3.f_82478_);effect(c.target,MobEffects.f_19597_,c.move==Move.WATER_PRISON?3:6,c.move==Move.WATER_PRISON?255:5);c.target.m_20095_();if(c.move==Move.WATER_PRISON&&c.age%5==0)JutsuVisuals.waterPrison(c.target,true);if(c.move!=Move.WATER_PRISON)shape(c,JutsuVisuals.Shape.WATER_SPHERE,c.origin.m_82520_(0,c.target.m_20206_()/2,0),Math.max(1,c.target.m_20206_()*.65));if(c.move!=Move.WATER_PRISON&&c.age%20==0)hit(c,c.target,3);}
        // The radius grows from 2 by 0.35 per tick up to 20. Every 5 ticks, living entities inside
        // that distance and in sight of the point 1 block above the origin get a 10-tick mist
        // effect, the owner included. Enemies also get a second 10-tick effect.
        case HIDDEN_MIST_JUTSU->{double r=Math.min(20,2+c.age*.35);if(c.age%5==0){c.level.m_8767_(ParticleTypes.f_123796_,c.origin.f_82479_,c.origin.f_82480_+2,c.origin.f_82481_,30,r*.45,2,r*.45,.01);for(LivingEntity e:c.level.m_45976_(LivingEntity.class,new net.minecraft.world.phys.AABB(c.origin,c.origin).m_82377_(r,3.5,r)))if(e.m_20238_(c.origin)<r*r&&clearLine(c.owner,c.origin.m_82520_(0,1,0),e.m_146892_())){effect(e,GaldeTra.HIDDEN_MIST.get(),10,0);if(jutsuEnemy(c.owner,e))effect(e,MobEffects.f_19610_,10,0);}}}
        // The whip ends if its target stops being a visible enemy within 10 blocks. It is drawn as
        // 8 segments with a sine sway of 0.25 across the line. Only at age 8 does it deal 14
        // damage and yank the target toward the owner's feet at 0.9 with a 0.15 lift.
        case WATER_WHIP->{if(c.target!=null&&(!jutsuEnemy(c.owner,c.target)||c.owner.m_20280_(c.target)>100||!c.owner.m_142582_(c.target)))return false;Vec3 mouth=c.owner.m_146892_(),tip=c.target==null?c.origin:c.target.m_20191_().m_82399_(),last=mouth;for(int i=1;i<=8;i++){Vec3 next=mouth.m_165921_(tip,i/8d).m_82549_(side(tip.m_82546_(mouth)).m_82490_(Math.sin(i*.8+c.age*.35)*.25));line(c,last,next,.12);last=next;}if(c.age==8&&c.target!=null){hit(c,c.target,14);motion(c.target,owner.m_82546_(c.target.m_20182_()).m_82541_().m_82490_(.9).m_82520_(0,.15,0));}}
        // Telegraphs for 12 ticks, then drops a 5×5 grid of 8-block rays from 7 blocks above.
        // Clearing `hits` each tick limits each entity to one 6-damage hit per damaging tick, and
        // those come every 10 ticks.
        case STORMY_BLOCKADE->{if(c.age<12){shape(c,JutsuVisuals.Shape.WATER_WAVE,c.origin.m_82520_(0,7,0),3);return true;}c.hits.clear();for(int i=-2;i<=2;i++)for(int j=-2;j<=2;j++){Vec3 top=c.origin.m_82520_(i,7,j);ray(c,top,top.m_82520_(0,-8,0),.5,6,c.age%10==0);}}
        // The pool radius grows 0.2 per tick to 4. Grounded enemies within 1.1 blocks of its
        // height get the effect and keep only a tenth of their horizontal speed.
        case STARCH_SYRUP_FIELD,SOAP_BUBBLE_SLIME->{double r=Math.min(4,c.age*.2);shape(c,JutsuVisuals.Shape.WATER_POOL,c.origin,r);for(LivingEntity e:enemies(c,c.origin,r,1))if(e.m_20096_()&&Math.abs(e.m_20186_()-c.origin.f_82480_)<1.1){effect(e,MobEffects.f_19597_,6,4);motion(e,e.m_20184_().m_82542_(.1,1,.1));}}
        // Drifts the owner along the look at 0.22 per tick, with a 0.04 lift and sinking capped at
        // 0.12 per tick. Fall distance is reset so the landing does no harm.
        case BUBBLES_DRIFT->{Vec3 move=c.owner.m_20154_().m_82490_(.22);motion(c.owner,new Vec3(move.f_82479_,Math.max(-.12,move.f_82480_+.04),move.f_82481_));c.owner.f_19789_=0;effect(c.owner,MobEffects.f_19591_,40,0);shape(c,JutsuVisuals.Shape.WATER_SPHERE,owner.m_82520_(0,1,0),1.4);}
        // The radius grows 0.12 per tick from 1 up to 6. Every 20 ticks, enemies inside take 6
        // damage and a 40-tick effect.
        case WISDOM_WOLF_DECAY->{double r=Math.min(6,1+c.age*.12);shape(c,JutsuVisuals.Shape.VORTEX,c.origin.m_82520_(0,1,0),r);if(c.age%20==0)for(LivingEntity e:enemies(c,c.origin.m_82520_(0,1,0),r,2)){hit(c,e,6);effect(e,MobEffects.f_19614_,40,0);}}
        // Strips one effect from the owner each tick. Every 20 ticks, enemies within 1.8 blocks
        // take 4 damage and a 40-tick effect.
        case LEECH_GAP->{shape(c,JutsuVisuals.Shape.WATER_SPHERE,owner.m_82520_(0,1,0),.8);c.owner.m_21195_(MobEffects.f_19597_);if(c.age%20==0)for(LivingEntity e:enemies(c,owner,1.8,2)){hit(c,e,4);effect(e,MobEffects.f_19614_,40,0);}}
        // Moves with no case, such as Hiding in Water, just live until their duration runs out.
        default->{}}return true;}}
    /**
     * Picks the client shape for a projectile, which also drives the radius and contact tests in
     * `JutsuVisualBounds`.
     */
    private static JutsuVisuals.Shape projectileShape(Cast c){return switch(c.move){case WATER_BULLET,BLINDING_BUBBLES,EXPLOSIVE_BUBBLE,INK_BUBBLE_EXPLOSION,DROWNING_BUBBLE->JutsuVisuals.Shape.WATER_SPHERE;case WATER_GUN,WATER_FANG_BULLET,THOUSAND_WATER_NEEDLES,HEAVENLY_WEEPING,WATER_NEEDLE->JutsuVisuals.Shape.NEEDLE;case WATER_DRAGON_BULLET->JutsuVisuals.Shape.WATER_DRAGON_BULLET;case WATER_SHARK_BULLET,GREAT_SHARK_BULLET,FIVE_FEEDING_SHARKS->JutsuVisuals.Shape.WATER_SHARK;case SNAKES_MOUTH->JutsuVisuals.Shape.DRAGON;default->JutsuVisuals.Shape.ORB;};}
    /**
     * On the first active tick the bolt is lifted clear of the ground and given its launch
     * velocity. Three capture hooks are then tried in order. On capture, the callback hands the
     * bolt to the capturer, remembers the first source, doubles the scale, restarts it for at
     * least 60 ticks aimed back at the original owner, and re-queues it, while this tick returns
     * false. Non-boss bolts with a visible target turn 9% toward it per tick at constant speed.
     * Each absorbed jutsu adds 3 damage (capped at 30) and 0.15 size (capped at 2.4) to the great
     * shark. For example, two absorbed raise 18 and 1.1 to 24 and 1.4.
     */
    private static boolean projectile(Cast c){double initialRadius=JutsuVisualBounds.projectileRadius(projectileShape(c),c.size),clearance=JutsuVisualBounds.projectileClearance(projectileShape(c),c.velocity,c.size);if(c.age==c.delay+1){c.pos=ElementalVisualBounds.liftAboveGround(c.owner,c.pos,Math.max(initialRadius,clearance));c.velocity=NpcJutsuCasting.launchVelocity(c.owner,c.target,c.pos,c.velocity,clearance);}if(MomoshikiRedRinnegan.capture(c.owner,c.pos,JutsuVisualBounds.projectileWall(c.level,c.owner,projectileShape(c),c.pos,c.pos.m_82549_(c.velocity),c.size).m_82450_(),initialRadius,(p,start,direction)->{LivingEntity original=c.owner;if(c.redRinneganSource==null)c.redRinneganSource=original;c.redRinneganScale*=2;c.owner=p;c.origin=start;c.direction=direction;c.pos=start;c.velocity=direction.m_82490_(Math.max(.6,c.velocity.m_82553_()));c.age=0;c.delay=0;c.duration=Math.max(60,c.duration);c.hits.clear();c.target=original;PENDING.add(c);return true;}))return false;if(AdvancedJutsuEvents.absorbFireBolt(c.owner,c.pos,JutsuVisualBounds.projectileWall(c.level,c.owner,projectileShape(c),c.pos,c.pos.m_82549_(c.velocity),c.size).m_82450_(),initialRadius,(p,start,direction)->{LivingEntity original=c.owner;if(c.counterSource==null)c.counterSource=original;c.counterScale*=2;c.owner=p;c.origin=start;c.direction=direction;c.pos=start;c.velocity=direction.m_82490_(Math.max(.6,c.velocity.m_82553_()));c.age=0;c.delay=0;c.duration=Math.max(60,c.duration);c.hits.clear();c.target=original;PENDING.add(c);return true;}))return false;if(FullCounter.capture(c.owner,c.pos,JutsuVisualBounds.projectileWall(c.level,c.owner,projectileShape(c),c.pos,c.pos.m_82549_(c.velocity),c.size).m_82450_(),initialRadius,(p,start,direction)->{LivingEntity original=c.owner;if(c.counterSource==null)c.counterSource=original;c.counterScale*=2;c.owner=p;c.origin=start;c.direction=direction;c.pos=start;c.velocity=direction.m_82490_(Math.max(.6,c.velocity.m_82553_()));c.age=0;c.delay=0;c.duration=Math.max(60,c.duration);c.hits.clear();c.target=original;PENDING.add(c);return true;}))return false;if(c.owner instanceof Mob mob&&BossProgression.isBoss(mob.m_6095_()))c.velocity=NpcJutsuCasting.trackVelocity(c.owner,c.target,c.pos,c.velocity,clearance);else if(c.target!=null&&jutsuEnemy(c.owner,c.target)&&clearLine(c.owner,c.pos,c.target.m_146892_())){Vec3 desired=c.target.m_20191_().m_82399_().m_82546_(c.pos).m_82541_().m_82490_(c.velocity.m_82553_());c.velocity=c.velocity.m_165921_(desired,.09).m_82541_().m_82490_(c.velocity.m_82553_());}Vec3 from=c.pos,to=from.m_82549_(c.velocity);Vec3 end=JutsuVisualBounds.projectileWall(c.level,c.owner,projectileShape(c),from,to,c.size).m_82450_();Vec3 barrier=barrierHit(c.owner,from,end);if(barrier!=null)end=barrier;if(c.move==Move.FIVE_FEEDING_SHARKS&&!c.level.m_6425_(BlockPos.m_274446_(from)).m_205070_(FluidTags.f_13131_))return false;if(c.move==Move.GREAT_SHARK_BULLET){/* Shark mouths consume conventional blast jutsu, then grow larger and stronger. */int absorbed=FireReleaseJutsus.absorb(c.owner,from,end,c.size)+LightningReleaseJutsus.absorb(c.owner,from,end,c.size)+WindReleaseJutsus.absorb(c.owner,from,end,c.size);net.minecraft.world.phys.AABB area=new net.minecraft.world.phys.AABB(from,end).m_82400_(c.size);for(Cast other:ACTIVE){if(other==c||other.velocity==null||other.duration<=other.age||other.level!=c.level||!enemy(c.owner,other.owner)||!area.m_82390_(other.pos)||!clearLine(c.owner,from,other.pos))continue;other.duration=0;absorbed++;}for(Projectile e:c.level.m_6443_(Projectile.class,area,p->hostile(c.owner,p)))if(isChakraProjectile(e)&&!isSolidChakraProjectile(e)&&clearLine(c.owner,from,e.m_20182_())){e.m_146870_();absorbed++;}c.damage=Math.min(30,c.damage+absorbed*3);c.size=Math.min(2.4,c.size+absorbed*.15);}JutsuVisualBounds.projectileRadius(projectileShape(c),c.size);net.minecraft.world.phys.BlockHitResult wall=JutsuVisualBounds.projectileWall(c.level,c.owner,projectileShape(c),from,to,c.size);if(barrier==null)end=wall.m_82450_();Vec3 stop=end;List<LivingEntity>targets=c.level.m_6443_(LivingEntity.class,JutsuVisualBounds.projectileSearch(projectileShape(c),from,end,c.size),e->jutsuEnemy(c.owner,e)&&!c.hits.contains(e.m_20148_())&&JutsuVisualBounds.projectileContact(e.m_20191_(),projectileShape(c),from,stop,c.size).isPresent()&&clearLine(c.owner,from,e.m_20191_().m_82399_()));targets.sort(Comparator.comparingDouble(e2->e2.m_20191_().m_82399_().m_82557_(from)));JutsuVisuals.Shape shape=projectileShape(c);if(!targets.isEmpty())end=JutsuVisualBounds.projectileContact(targets.get(0).m_20191_(),projectileShape(c),from,end,c.size).orElse(end);JutsuVisuals.projectile(c.owner,shape,from,end,color(c),c.size,c.visualBase+127);if(c.move==Move.WATER_DRAGON_BULLET||c.move==Move.SNAKES_MOUTH)line(c,from.m_82546_(c.velocity.m_82490_(2)),end,c.size*.4);for(LivingEntity e:targets){c.hits.add(e.m_20148_());if(c.move==Move.DROWNING_BUBBLE){Cast trap=field(c.owner,c.move,e.m_20182_(),100);trap.target=e;trap.counterSource=c.counterSource;trap.counterScale=c.counterScale;trap.redRinneganSource=c.redRinneganSource;trap.redRinneganScale=c.redRinneganScale;return false;}
        // Targets are handled nearest first. Only the water gun continues past its first target,
        // hitting everyone touched in this step. Hitting a barrier ends the bolt without a burst,
        // while a block hit bursts explosive and ink bubbles. A bolt also ends once it is 40
        // blocks from its origin (squared 1600).
        if(c.move==Move.EXPLOSIVE_BUBBLE||c.move==Move.INK_BUBBLE_EXPLOSION){burst(c,end);return false;}hit(c,e,c.damage);if(c.move==Move.BLINDING_BUBBLES)effect(e,MobEffects.f_19610_,100,0);if(c.move==Move.WATER_NEEDLE)CanonExpansionEvents.drain(e,5);if(c.move!=Move.WATER_GUN)return false;}if(barrier!=null||wall.m_6662_()!=HitResult.Type.MISS){if(barrier==null&&(c.move==Move.EXPLOSIVE_BUBBLE||c.move==Move.INK_BUBBLE_EXPLOSION))burst(c,end);return false;}c.pos=to;return c.pos.m_82557_(c.origin)<1600;}
    /**
     * `burst` damages every enemy in a 2.5-block cylinder, unlike the single-target bolt. `hits`
     * is not checked here.
     */
    private static void burst(Cast c,Vec3 pos){shape(c,JutsuVisuals.Shape.IMPACT,pos,2.5);for(LivingEntity e:enemies(c,pos,2.5,2.5)){hit(c,e,c.damage);if(c.move==Move.INK_BUBBLE_EXPLOSION)effect(e,MobEffects.f_19610_,100,0);}}
    /**
     * The colliding wave advances 0.6 blocks per tick along the horizontal part of `direction` and
     * skips any tick where the path is blocked. Undertow shrinks from 7 by 0.26 per tick down to
     * 0.5, and the others grow 0.4 per tick up to 12 or 6. Cleansing affects the owner and
     * non-enemies only, removing three effects. Other waves hit each enemy once per cast, because
     * `hits` is never cleared, then push it out at 1.2 or, for undertow, pull it in at 0.7.
     */
    private static void wave(Cast c){boolean front=c.move==Move.WATER_COLLIDING_WAVE;double r=c.move==Move.UNDERTOW?Math.max(.5,7-c.age*.26):Math.min(c.move==Move.GREAT_EXPLODING_WATER_WAVE?12:6,c.age*.4);Vec3 center=front?c.origin.m_82549_(c.direction.m_82542_(1,0,1).m_82541_().m_82490_(c.age*.6)):c.origin;if(front&&!clearLine(c.owner,c.origin.m_82520_(0,1,0),center.m_82520_(0,1,0)))return;shape(c,front?JutsuVisuals.Shape.WATER_WAVE:JutsuVisuals.Shape.WATER_RING,center.m_82520_(0,.4,0),front?3:r);Vec3 renderedCenter=center.m_82520_(0,.4,0);net.minecraft.world.phys.AABB area=front?ElementalVisualBounds.waterWaveSearch(renderedCenter,c.direction,3):ElementalVisualBounds.waterRingSearch(renderedCenter,r);for(LivingEntity e:c.level.m_45976_(LivingEntity.class,area)){if(!clearLine(c.owner,center.m_82520_(0,1,0),e.m_20191_().m_82399_()))continue;if(!(front?ElementalVisualBounds.intersectsWaterWave(e.m_20191_(),renderedCenter,c.direction,3):ElementalVisualBounds.intersectsWaterRing(e.m_20191_(),renderedCenter,r)))continue;if(c.move==Move.CLEANSING_WAVE){if(e!=c.owner&&enemy(c.owner,e))continue;e.m_20095_();for(MobEffect effect:List.of(MobEffects.f_19614_,MobEffects.f_19615_,MobEffects.f_19610_))e.m_21195_(effect);continue;}if(!jutsuEnemy(c.owner,e)||!c.hits.add(e.m_20148_()))continue;hit(c,e,c.move==Move.GREAT_EXPLODING_WATER_WAVE?18:(front?12:6));Vec3 push=e.m_20182_().m_82546_(c.origin).m_82542_(1,0,1).m_82541_().m_82490_(c.move==Move.UNDERTOW?-.7:1.2);motion(e,push.m_82520_(0,.18,0));effect(e,MobEffects.f_19597_,60,1);}}
    /**
     * The barrier grows 0.3 per tick up to 5 blocks for the pillar or 3 for the others. Its 12
     * posts stand 30° apart at radius 2 or 2.5, and posts hidden from the centre are not drawn.
     */
    private static void barrier(Cast c){double height=Math.min(c.move==Move.WATER_FORMATION_PILLAR?5:3,c.age*.3),r=c.move==Move.BUBBLES_BROAD_DEFENCE?2.5:2;for(int i=0;i<12;i++){double a=Math.PI*i/6;Vec3 base=c.origin.m_82520_(Math.cos(a)*r,0,Math.sin(a)*r);if(clearLine(c.owner,c.origin.m_82520_(0,1,0),base.m_82520_(0,1,0))){if(c.move==Move.BUBBLES_BROAD_DEFENCE)shape(c,JutsuVisuals.Shape.WATER_SPHERE,base.m_82520_(0,height*.5,0),.8);else line(c,base,base.m_82520_(0,height,0),.45);}}
        // Removes hostile projectiles in the barrier column, padded 0.5 beyond the radius, that
        // are in sight of the centre.
        for(net.minecraft.world.entity.projectile.Projectile p:c.level.m_6443_(net.minecraft.world.entity.projectile.Projectile.class,new net.minecraft.world.phys.AABB(c.origin,c.origin.m_82520_(0,height,0)).m_82377_(r+.5,0,r+.5),candidate->hostile(c.owner,candidate)))if(clearLine(c.owner,c.origin.m_82520_(0,1,0),p.m_20182_()))p.m_146870_();
        // Every 10 ticks, enemies near the barrier are pushed outward at 0.75. `counter` acts on
        // the first live mirror or leech cast of the hurt entity whose attacker is an enemy. The
        // mirror is used up, halves the incoming damage, and returns the unhalved amount capped at
        // 24. For example, 30 incoming leaves 15 on the owner and sends 24 back. `countering`
        // stops the returned hit from re-entering this handler.
        if(c.age%10==0)for(LivingEntity e:enemies(c,c.origin,r+.5,height))motion(e,e.m_20182_().m_82546_(c.origin).m_82542_(1,0,1).m_82541_().m_82490_(.75).m_82520_(0,.1,0));if(c.owner.m_20238_(c.origin)<r*r)c.owner.m_20095_();}    @SubscribeEvent public static void counter(LivingHurtEvent event){if(countering||!(event.getSource().m_7639_() instanceof LivingEntity attacker))return;for(Cast c:ACTIVE)if(c.owner==event.getEntity()&&c.owner.m_9236_()==c.level&&jutsuEnemy(c.owner,attacker)&&c.age<c.duration){if(c.move==Move.WATER_MIRROR&&c.owner.m_142582_(attacker)){c.duration=0;float amount=Math.min(24,event.getAmount());event.setAmount(event.getAmount()*.5f);shape(c,JutsuVisuals.Shape.SHIELD,attacker.m_20191_().m_82399_(),1);countering=true;try{attacker.m_6469_(JutsuDamage.typed(c.owner.m_269291_().m_269104_(c.owner,c.owner),AbilityVisualProfile.Family.WATER),amount);}finally{countering=false;}return;}if(c.move==Move.LEECH_GAP&&attacker.m_20280_(c.owner)<9){countering=true;try{hit(c,attacker,4);}finally{countering=false;}return;}}}
    /**
     * The ray is cut at the first solid block and at any enemy barrier. An entity is damaged only
     * if it touches the segment widened by `width` and can be added to `hits`, which limits it to
     * one hit per clearing of that set.
     */
    private static void ray(Cast c,Vec3 from,Vec3 end,double width,float damage,boolean hurt){end=clip(c.owner,from,end).m_82450_();Vec3 barrier=barrierHit(c.owner,from,end);if(barrier!=null)end=barrier;line(c,from,end,width);if(!hurt)return;Vec3 stop=end;for(LivingEntity e:c.level.m_6443_(LivingEntity.class,new net.minecraft.world.phys.AABB(from,end).m_82400_(width),e->jutsuEnemy(c.owner,e)))if(e.m_20191_().m_82400_(width).m_82371_(from,stop).isPresent()&&clearLine(c.owner,from,e.m_20191_().m_82399_())&&c.hits.add(e.m_20148_())){hit(c,e,damage);if(c.move==Move.ACID_PERMEATION)effect(e,MobEffects.f_19614_,80,0);else if(c.move!=Move.WATER_SEVERING_WAVE)motion(e,end.m_82546_(from).m_82541_().m_82490_(.45));}}

    /**
     * Finds where a segment first crosses an enemy barrier's circle, solving in the XZ plane only;
     * vertical segments return null. `k>0` counts only segments starting outside a circle.
     * Example: from x=−5 to x=5 through a radius-2 circle gives a=100, k=21, b=−100 and d=1600, so
     * t=(100−40)/200=0.3, the point at x=−2. The crossing must fall within the barrier's current
     * height and be in sight of its centre. `best` starts at 2 and keeps the nearest hit.
     */
    static Vec3 barrierHit(LivingEntity attacker,Vec3 from,Vec3 to){Vec3 delta=to.m_82546_(from);Vec3 nearest=null;double best=2,a=delta.f_82479_*delta.f_82479_+delta.f_82481_*delta.f_82481_;if(a<1.0E-8)return null;for(Cast c:ACTIVE){if(c.level!=attacker.m_9236_()||!c.owner.m_6084_()||c.owner.m_9236_()!=c.level||c.age>=c.duration||!enemy(c.owner,attacker)||!EnumSet.of(Move.WATER_FORMATION_WALL,Move.WATER_FORMATION_PILLAR,Move.BUBBLES_BROAD_DEFENCE).contains(c.move))continue;double r=c.move==Move.BUBBLES_BROAD_DEFENCE?2.5:2,dx=from.f_82479_-c.origin.f_82479_,dz=from.f_82481_-c.origin.f_82481_,k=dx*dx+dz*dz-r*r,b=2*(dx*delta.f_82479_+dz*delta.f_82481_),d=b*b-4*a*k;if(k<=0||d<0)continue;double t=(-b-Math.sqrt(d))/(2*a);if(t<0||t>1||t>=best)continue;Vec3 point=from.m_82549_(delta.m_82490_(t));double height=Math.min(c.move==Move.WATER_FORMATION_PILLAR?5:3,c.age*.3);if(point.f_82480_<c.origin.f_82480_||point.f_82480_>c.origin.f_82480_+height||!clearLine(c.owner,c.origin.m_82520_(0,1,0),point))continue;best=t;nearest=point;}return nearest;}

    /**
     * Rebuilds the projectile's previous position from its velocity. A server-side impact is
     * cancelled and the projectile discarded if its path crosses an enemy barrier.
     */
    @SubscribeEvent public static void intercept(ProjectileImpactEvent event){Projectile projectile=event.getProjectile();if(projectile.m_9236_().f_46443_||!(projectile.m_19749_() instanceof LivingEntity attacker))return;Vec3 end=event.getRayTraceResult().m_82450_(),from=projectile.m_20182_().m_82546_(projectile.m_20184_());if(barrierHit(attacker,from,end)!=null){projectile.m_146870_();event.setCanceled(true);}}
    /**
     * `hit` rechecks enmity and scales damage through `strength`. Non-acid moves also pass the
     * target to `LavaReleaseJutsus.soak`. `enemy` defers entirely to `FireReleaseJutsus.enemy`.
     */
    private static void hit(Cast c,LivingEntity e,float damage){if(!jutsuEnemy(c.owner,e))return;e.m_6469_(JutsuDamage.typed(c.owner.m_269291_().m_269104_(c.owner,c.owner),AbilityVisualProfile.Family.WATER),strength(c,damage));if(!acid(c.move)){e.m_20095_();LavaReleaseJutsus.soak(e);}}static boolean enemy(LivingEntity o,LivingEntity e){return FireReleaseJutsus.enemy(o,e);}
    /**
     * An enemy that `TenTailsMadaraEntity.blocksNinjutsu` reports as blocking cannot be affected.
     */
    private static boolean jutsuEnemy(LivingEntity owner,LivingEntity entity){return enemy(owner,entity)&&!TenTailsMadaraEntity.blocksNinjutsu(entity,owner);}
    /**
     * A projectile counts as hostile when the caster does not own it and it is ownerless or owned
     * by an enemy. `isChakraProjectile` decides what the great shark and other callers treat as
     * chakra projectiles. It first excludes certain canon kinds, then checks fission spit and the
     * kind list, the expanded technique list, and finally a fixed set of entity classes.
     */
    private static boolean hostile(LivingEntity o,Projectile p){return p.m_19749_()!=o&&(p.m_19749_()==null||p.m_19749_() instanceof LivingEntity e&&enemy(o,e));}    static boolean isChakraProjectile(Projectile p){if(p instanceof CanonJutsuProjectileEntity jutsu&&(KokuganTechniques.special(jutsu.getKind())||jutsu.getKind()==30))return false;return p instanceof CanonJutsuProjectileEntity canon?canon.isFissionSpit()||(canon.getKind()!=3&&canon.getKind()!=9&&canon.getKind()!=8&&canon.getKind()!=10&&canon.getKind()!=0&&canon.getKind()!=13):p instanceof ExpandedJutsuProjectile expanded?switch(expanded.technique()){case PAPER_CHAKRAM,PHOENIX_NAIL_CRIMSON,EARTH_MAUSOLEUM_DUMPLING,WOOD_CUTTING->false;default->true;}:p instanceof AnimeFireballEntity||p instanceof WaterBulletEntity||p instanceof WaterDragonEntity||p instanceof RasenshurikenEntity||p instanceof IceShardEntity||p instanceof SusanooShurikenEntity||p instanceof RaiChakraBombEntity;}
    /**
     * The great shark skips these even when they count as chakra projectiles.
     */
    static boolean isSolidChakraProjectile(Projectile p){return p instanceof EarthDragonBulletEntity||p instanceof EarthDragonChargeEntity||p instanceof WoodDragonEntity||p instanceof CanonJutsuProjectileEntity canon&&(canon.getKind()==15||canon.getKind()==30)||p instanceof ExpandedJutsuProjectile expanded&&(expanded.technique()==ExpandedJutsu.EARTH_MAUSOLEUM_DUMPLING||expanded.technique()==ExpandedJutsu.WOOD_CUTTING);}
    /**
     * `enemies` keeps enemies touching the cylinder that are in sight of a point 0.2 above its
     * centre. Shapes are refreshed only on even ages with a 4-tick life, which bridges the skipped
     * tick. `side` falls back to +X when looking straight up or down. `water` returns the first
     * visible, loaded water block found in the scan order, not the nearest. `moisture` aims 0.9
     * back toward the eyes so the block itself does not block the check. `clear` disposes only the
     * given entity's casts. `strength` uses the first Red Rinnegan source's mastery times its
     * scale, or otherwise the full-counter rules.
     */
    private static List<LivingEntity> enemies(Cast c,Vec3 center,double radius,double height){return c.level.m_6443_(LivingEntity.class,new net.minecraft.world.phys.AABB(center,center).m_82377_(radius,height,radius),e->jutsuEnemy(c.owner,e)&&ElementalVisualBounds.intersectsCylinder(e.m_20191_(),center,radius,height)&&clearLine(c.owner,center.m_82520_(0,.2,0),e.m_20191_().m_82399_()));}private static void effect(LivingEntity e,MobEffect effect,int ticks,int amplifier){e.m_7292_(new MobEffectInstance(effect,ticks,amplifier,false,false,true));}private static void motion(LivingEntity e,Vec3 velocity){e.m_20256_(velocity);e.f_19864_=true;}private static boolean acid(Move m){return m==Move.ACID_PERMEATION||m==Move.LEECH_GAP||m==Move.WISDOM_WOLF_DECAY;}private static int color(Cast c){return c.redRinneganScale>1?0xFF3028:c.counterScale>1?0xB45CFF:acid(c.move)?0xB5DCCA:c.move==Move.INK_BUBBLE_EXPLOSION?0x292C49:0x60CFFF;}private static void shape(Cast c,JutsuVisuals.Shape shape,Vec3 at,double size){if(c.age%2!=0)return;if(shape==JutsuVisuals.Shape.WATER_WAVE)JutsuVisuals.refreshOriented(c.owner,shape,at,c.direction,color(c),size,4,c.visualBase+c.visualSlot++);else JutsuVisuals.refresh(c.owner,shape,at,at,color(c),size,4,c.visualBase+c.visualSlot++);}private static void line(Cast c,Vec3 from,Vec3 to,double width){JutsuVisuals.send(c.owner,JutsuVisuals.Shape.LINE,from,to,color(c),width,2);}private static Vec3 side(Vec3 v){Vec3 s=v.m_82537_(new Vec3(0,1,0));return s.m_82556_()<.001?new Vec3(1,0,0):s.m_82541_();}private static BlockHitResult clip(LivingEntity p,Vec3 a,Vec3 b){return p.m_9236_().m_45547_(new ClipContext(a,b,ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,p));}private static boolean clearLine(LivingEntity p,Vec3 a,Vec3 b){return clip(p,a,b).m_6662_()==HitResult.Type.MISS;}private static Vec3 water(LivingEntity p,Vec3 at,int radius){BlockPos center=BlockPos.m_274446_(at);for(BlockPos pos:BlockPos.m_121940_(center.m_7918_(-radius,-radius,-radius),center.m_7918_(radius,radius,radius)))if(p.m_9236_().m_46805_(pos)&&p.m_9236_().m_6425_(pos).m_205070_(FluidTags.f_13131_)&&clearLine(p,at.m_82520_(0,.2,0),Vec3.m_82512_(pos)))return Vec3.m_82512_(pos);return null;}private static boolean moisture(LivingEntity p){if(water(p,p.m_20182_(),6)!=null)return true;for(BlockPos pos:BlockPos.m_121940_(p.m_20183_().m_7918_(-6,-3,-6),p.m_20183_().m_7918_(6,4,6)))if(p.m_9236_().m_46805_(pos)&&p.m_9236_().m_8055_(pos).m_204336_(BlockTags.f_13035_)&&clearLine(p,p.m_146892_(),Vec3.m_82512_(pos).m_82549_(p.m_146892_().m_82546_(Vec3.m_82512_(pos)).m_82541_().m_82490_(.9))))return true;return false;}private static void dispose(Cast c){for(Entity e:c.summons)e.m_146870_();if(c.move==Move.WATER_PRISON&&c.target!=null)JutsuVisuals.waterPrison(c.target,false);}private static int reserveVisuals(){int base=nextVisual;nextVisual+=128;return base;}static void clear(LivingEntity p){ACTIVE.removeIf(c->{if(c.owner!=p)return false;dispose(c);return true;});PENDING.removeIf(c->{if(c.owner!=p)return false;dispose(c);return true;});PRESSED.remove(p.m_20148_());}@SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e){clear(e.getEntity());}@SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e){clear(e.getEntity());}@SubscribeEvent public static void stop(ServerStoppingEvent e){ACTIVE.forEach(WaterReleaseJutsus::dispose);PENDING.forEach(WaterReleaseJutsus::dispose);ACTIVE.clear();PENDING.clear();PRESSED.clear();}private static float strength(Cast c,float base){return c.redRinneganSource!=null?JutsuMastery.strength(c.redRinneganSource,"chakra",c.move.id(),base)*c.redRinneganScale:FullCounter.strength(c.owner,c.counterSource,c.counterScale,c.move.id(),base);}
}
