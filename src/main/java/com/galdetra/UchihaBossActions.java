/*
 * Runs the Mangekyo techniques of Uchiha boss mobs, keeping one State per boss in a static map.
 * request checks a technique id against the boss's profile, cooldown, chakra and preconditions,
 * then queues it with a 10-tick windup. tick is called once per boss tick: it releases the queued
 * technique, then advances every delayed effect held in that State, such as echoes, replays, slash
 * counts, rings, combos, brands, mind control, weapon volleys, a borrowed weapon and spheres. Two
 * event handlers read the same map, one to cancel attacks during a blink counter and one to record
 * hits for recurrence and ketsudan. clear or clearAll undoes a boss's lingering effects and drops
 * its state.
 */
package com.galdetra;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galdetra")
public final class UchihaBossActions { static final String POWER="uchiha_mangekyo";
/**
 * These ids go to BossCombatTechniques.request after the shared supports, available and busy
 * checks, so this class's cooldown, chakra and state rules don't apply to them.
 */
private static final Set<String> COMMON=Set.of("susanoo_guard","susanoo_slash","yasaka_magatama");
/**
 * Entries are created in request and removed only by clear, so a boss stays in the map until clear
 * or clearAll runs for it.
 */
private static final Map<UchihaBossEntity,State> STATES=new HashMap<>();
/**
 * previous is the target restored when control ends; forced is re-applied every tick; expires is
 * measured in the owning State's ticks.
 */
private record Control(LivingEntity previous,LivingEntity forced,int expires){}
/**
 * Every deadline here is compared with ticks, which counts this boss's tick calls rather than
 * level time. comboStart of -1 means no combo is running, recurAt of 0 means no replay is
 * scheduled, and brands maps each branded entity to its expiry tick.
 */
private static final class State{String pending;int windup,ticks,counterUntil,echoAt,recurAt,markUntil,ketsudanUntil,slashes,ringUntil,comboStart=-1;LivingEntity target,marked,echoTarget,recurTarget,ketsudanTarget,comboTarget;Vec3 echoPosition,ringPosition;float repeat;boolean recording,replaying;ItemStack previousWeapon;int weaponUntil;final Map<LivingEntity,Integer> brands=new HashMap<>();final Map<Mob,Control> controls=new HashMap<>();final List<RaiChakraWeaponEntity> arsenal=new ArrayList<>();int fireAt;final List<OhirumeSphereEntity> spheres=new ArrayList<>();}
/**
 * Styles that share a case share a color, unlisted styles get the default, and any mob that is not
 * an Uchiha boss gets a separate fixed color.
 */
private UchihaBossActions(){} static int susanooColor(Mob mob){return mob instanceof UchihaBossEntity boss?switch(boss.profile().style()){case 1->0xEF873A;case 3->0x48C9DC;case 4->0x75CB57;case 5,27->0xE24B54;case 17->0xE9C654;case 19,29->0xE888BA;case 25->0x5A244A;default->0xAD64E6;}:0x4888E8;}
/**
 * SHISUI may use body_flicker even when its move list lacks it.
 */
static boolean supports(Mob mob,String id){return mob instanceof UchihaBossEntity b&&(b.profile().moves.contains(id)||b.profile()==UchihaBosses.Profile.SHISUI&&id.equals("body_flicker"));}
/**
 * True only during windup, while an id is queued; delayed effects that are still running don't
 * make the boss busy.
 */
static boolean busy(Mob mob){return mob instanceof UchihaBossEntity b&&STATES.containsKey(b)&&STATES.get(b).pending!=null;}
/**
 * Range is compared squared, so a range of 8 accepts a squared distance up to 64. A mob's target
 * must also be alive and in line of sight, else null.
 */
static LivingEntity aimed(LivingEntity owner,double range){if(owner instanceof Mob mob){LivingEntity target=mob.m_5448_();return target!=null&&target.m_6084_()&&owner.m_20280_(target)<=range*range&&owner.m_142582_(target)?target:null;}return CanonExpansionEvents.aimed(owner,range);}
/**
 * Bosses of these families cast through their family's jutsu class in castNative, not through
 * execute.
 */
private static boolean nativeMove(UchihaBossEntity boss){return Set.of("naka","baru","ale").contains(boss.profile().family);}
/**
 * Checks run cheapest first. The cooldown is a game-time stamp in persistent data. Weapon, brand
 * and sphere moves need their props to exist, and dead spheres are pruned before the cap of 3 is
 * counted. Chakra is only checked here; it is spent at release. The target is captured now and
 * stays committed through the windup.
 */
static boolean request(Mob mob,String id){if(!supports(mob,id)||!NpcJutsuCasting.available(mob)||busy(mob))return false;if(COMMON.contains(id))return BossCombatTechniques.request(mob,id);var boss=(UchihaBossEntity)mob;var st=STATES.computeIfAbsent(boss,b->new State());long now=boss.m_9236_().m_46467_();if(boss.getPersistentData().m_128454_("galdetra:uchiha_ready_"+id)>now)return false;if(id.equals("weapon_disarm")&&!markedWeapon(boss.m_5448_(),boss))return false;if((id.equals("weapon_recall")||id.equals("weapon_storm"))&&weapons(boss).isEmpty())return false;if(id.equals("telekinetic_throw")&&!ArtificialMangekyoEvents.markedBy(boss.m_21205_(),boss.m_20148_())&&weapons(boss).isEmpty())return false;if(id.equals("yachihoko_absorption")&&st.brands.keySet().stream().noneMatch(e->NormalChakra.get(e)!=null&&NormalChakra.get(e).get()>0))return false;if(id.equals("engraved_tsukuyomi")&&!st.brands.containsKey(boss.m_5448_()))return false;st.spheres.removeIf(Entity::m_213877_);if(id.startsWith("ohirume_")&&!id.equals("ohirume_creation")&&st.spheres.isEmpty())return false;if(id.equals("ohirume_creation")&&st.spheres.size()>=3)return false;var bar=NormalChakra.get(boss);if(bar==null||bar.get()<cost(id))return false;st.pending=id;st.windup=10;st.target=boss.m_5448_();TaijutsuNetwork.broadcast(boss,103);return true;}
/**
 * Any id not listed, such as kotoamatsukami or ketsudan, costs 100.
 */
private static int cost(String id){return switch(id){case "weapon_mark" -> 20; case "body_flicker", "telekinetic_throw" -> 40; case "weapon_recall" -> 50; case "weapon_disarm" -> 60; case "weapon_storm", "kotoamatsukami_area" -> 150; case "enkoku_ketsudan" -> 200; case "bukishokan", "engraved_tsukuyomi" -> 120; case "kagekaji", "echo", "recurrence", "blink_counter", "mangekyo_mark" -> 80; default -> 100;};}
/**
 * The FullCounter source is held for the whole tick and closed on every return. pending is cleared
 * before release, so a failed release is not retried. A lost line of sight shows a miss and sets
 * no cooldown. Non-native casts check chakra again before paying. A successful cast starts a
 * 200-tick cooldown.
 */
static void tick(Mob mob){try(var origin=FullCounter.source(mob)){if(!(mob instanceof UchihaBossEntity boss))return;State st=STATES.get(boss);if(st==null)return;if(!NpcJutsuCasting.canContinueCast(boss)){clear(boss);return;}st.ticks++;if(st.pending!=null&&--st.windup<=0)release:{String id=st.pending;st.pending=null;if(!NpcJutsuCasting.committedTargetValid(boss,st.target))break release;boolean cast;if(!boss.m_142582_(st.target)){JutsuAim.miss(boss,JutsuAim.point(boss,32.0),susanooColor(boss));break release;}if(nativeMove(boss))cast=castNative(boss,st.target,id);else{var bar=NormalChakra.get(boss);cast=bar!=null&&bar.get()>=cost(id);if(cast){bar.set(bar.get()-cost(id));execute(boss,st,id);}}if(cast){boss.getPersistentData().m_128356_("galdetra:uchiha_ready_"+id,boss.m_9236_().m_46467_()+200L);boss.getPersistentData().m_128359_("galdetra:last_uchiha_technique",id);}}
// The target is pulled back only if its bounding box, shifted to the saved spot, fits there
// without collision. The echo ends either way.
if(st.echoTarget!=null&&st.ticks>=st.echoAt){if(valid(boss,st.echoTarget)&&boss.m_9236_().m_45756_(st.echoTarget,st.echoTarget.m_20191_().m_82383_(st.echoPosition.m_82546_(st.echoTarget.m_20182_()))))st.echoTarget.m_6021_(st.echoPosition.f_82479_,st.echoPosition.f_82480_,st.echoPosition.f_82481_);st.echoTarget=null;}
// recurAt is set by the damage handler once a hit is recorded. replaying is raised only around the
// replayed hurt call.
if(st.recurTarget!=null&&st.recurAt>0&&st.ticks>=st.recurAt){if(valid(boss,st.recurTarget)){st.replaying=true;st.recurTarget.m_6469_(new ReplayDamage(boss,st.repeat),st.repeat);st.replaying=false;}st.recurTarget=null;st.recording=false;st.recurAt=0;}
// Ketsudan deals 6 per counted slash after its 100-tick window, so the maximum of 10 slashes gives
// 60.
if(st.marked!=null&&(st.ticks>=st.markUntil||!valid(boss,st.marked)))st.marked=null;if(st.ketsudanTarget!=null&&st.ticks>=st.ketsudanUntil){if(valid(boss,st.ketsudanTarget)&&st.slashes>0){FugakuVisuals.blades((ServerLevel)boss.m_9236_(),st.ketsudanTarget,st.slashes);damage(boss,st.ketsudanTarget,6*st.slashes);}st.ketsudanTarget=null;st.slashes=0;}
// Every 10 ticks, enemies between 2.1 and 3.9 blocks from the center (radius 3 ± 0.9) take 4 and
// are pushed outward by 0.5. The search reaches the boss-to-center distance plus 3.9, so the whole
// ring lies inside it. A radius-4 burst of 30 ends the ring.
if(st.ringPosition!=null){if(st.ticks>=st.ringUntil){burst(boss,st.ringPosition,4.0,30.0F);st.ringPosition=null;}else if(st.ticks%10==0){FugakuVisuals.emit((ServerLevel)boss.m_9236_(),st.ringPosition,0,3.0,0.0);for(var e:enemies(boss,boss.m_20182_().m_82554_(st.ringPosition)+3.9))if(Math.abs(e.m_20182_().m_82554_(st.ringPosition)-3.0)<0.9){damage(boss,e,4.0F);push(e,e.m_20182_().m_82546_(st.ringPosition).m_82541_().m_82490_(0.5));}}}
// Hits land at ages 0, 10 … 50, six hits of 8. Age 0 falls on the casting tick itself, because
// execute runs earlier in tick. At age 60 a burst of 30 ends the combo.
if(st.comboStart>=0){int age=st.ticks-st.comboStart;if(age<=50&&age%10==0&&valid(boss,st.comboTarget)){FugakuVisuals.blades((ServerLevel)boss.m_9236_(),st.comboTarget,1);damage(boss,st.comboTarget,8.0F);}if(age>=60){if(valid(boss,st.comboTarget))burst(boss,st.comboTarget.m_20182_(),4.0,30.0F);st.comboStart=-1;}}
// While active, a control re-forces its mob's target each tick, or null if the forced target died.
// On expiry or the mob's death it restores the previous target and is removed.
st.brands.entrySet().removeIf(e->e.getValue()<st.ticks||!valid(boss,e.getKey()));st.controls.entrySet().removeIf(e->{var c=e.getValue();if(st.ticks<c.expires&&e.getKey().m_6084_()){e.getKey().m_6710_(c.forced!=null&&c.forced.m_6084_()?c.forced:null);return false;}restore(e.getKey(),c);return true;});
// One weapon fires every 3 ticks, oldest first, while the boss has a target to throw it at.
if(!st.arsenal.isEmpty()&&st.ticks>=st.fireAt&&boss.m_5448_()!=null){var w=st.arsenal.remove(0);if(!w.m_213877_())w.launch(boss.m_5448_().m_146892_());st.fireAt=st.ticks+3;}
// Entering the Susanoo phase drops the saved weapon without re-equipping it.
if(st.previousWeapon!=null&&(st.ticks>=st.weaponUntil||boss.isSusanooPhase())){if(!boss.isSusanooPhase())boss.m_8061_(EquipmentSlot.MAINHAND,st.previousWeapon);st.previousWeapon=null;}st.spheres.removeIf(Entity::m_213877_);}}
/**
 * The boss faces the committed target's eyes first. An id unknown to baru or ale returns false, so no
 * cooldown is set.
 */
private static boolean castNative(UchihaBossEntity boss,LivingEntity target,String id){boss.m_7618_(EntityAnchorArgument.Anchor.EYES,target.m_146892_());return switch(boss.profile().family){case "naka"->MeisuiJutsus.cast(boss,id);case "baru"->Arrays.stream(RaimeiJutsus.Move.values()).filter(m->m.id.equals(id)).findFirst().map(m->RaimeiJutsus.cast(boss,m)).orElse(false);case "ale"->Arrays.stream(KokuyoJutsus.Move.values()).filter(m->m.id.equals(id)).findFirst().map(m->KokuyoJutsus.cast(boss,m)).orElse(false);default->false;};}
/**
 * Uses the target committed in request. An id with no case throws.
 */
private static void execute(UchihaBossEntity boss,State st,String id){AbilityPresentation.performed(boss,new ResourceLocation("galdetra",boss.profile().family+"_mangekyo_sharingan"),id);var target=st.target;switch(id){
 // side is the flat unit direction from boss to target, and (-z·2, 0, x·2) is perpendicular to it:
 // a target due +x gives side (1,0,0) and lands the boss 2 blocks off at (0,0,2). Navigation stops
 // only if the warp succeeded, but the effect is applied anyway.
 case "body_flicker"->{var from=boss.m_20182_();var side=target.m_20182_().m_82546_(from).m_82542_(1,0,1).m_82541_();if(BossCombatTechniques.warp(boss,target.m_20182_().m_82520_(-side.f_82481_*2,0,side.f_82479_*2))){boss.m_21573_().m_26573_();JutsuVisuals.send(boss,JutsuVisuals.Shape.YIN_ECHO,from,boss.m_20182_(),0x75CB57,1,20);}effect(boss,MobEffects.f_19596_,40,1);}
 // blink_counter opens a 40-tick window for the counter handler. Recasting the mark while it is
 // still valid warps behind the marked entity and uses up the mark; otherwise the target is marked
 // for 600 ticks.
 case "blink_counter"->st.counterUntil=st.ticks+40; case "mangekyo_mark"->{if(st.marked!=null&&valid(boss,st.marked)){behind(boss,st.marked);st.marked=null;}else if(!MangekyoAfflictions.isAbsorbing(target)){st.marked=target;st.markUntil=st.ticks+600;visual(boss,JutsuVisuals.Shape.YIN_EYE,target,0xE9C654,30);}}
 case "echo"->{if(!MangekyoAfflictions.isAbsorbing(target)){st.echoTarget=target;st.echoPosition=target.m_20182_();st.echoAt=st.ticks+60;visual(boss,JutsuVisuals.Shape.YIN_ECHO,target,0xE888BA,60);}}
 // The damage handler captures the target's next positive hit.
 case "recurrence"->{if(!MangekyoAfflictions.isAbsorbing(target)){st.recurTarget=target;st.recording=true;st.recurAt=0;visual(boss,JutsuVisuals.Shape.YIN_ECHO,target,0xE888BA,60);}}
 // The area version controls at most 5 enemies within 16 blocks.
 case "kotoamatsukami"->control(boss,st,target); case "kotoamatsukami_area"->{for(var e:enemies(boss,16.0).stream().limit(5).toList())control(boss,st,e);}
 // The ring stays where the target stood at cast time.
 case "spectral_flame_ring"->{st.ringPosition=target.m_20182_();st.ringUntil=st.ticks+100;FugakuVisuals.emit((ServerLevel)boss.m_9236_(),target.m_20182_(),0,3.0,0.0);}
 // Opens a 100-tick window in which the damage handler counts the boss's hits.
 case "ketsudan"->{if(!MangekyoAfflictions.isAbsorbing(target)){st.ketsudanTarget=target;st.slashes=0;st.ketsudanUntil=st.ticks+100;FugakuVisuals.marks((ServerLevel)boss.m_9236_(),target,1);}}
 case "enkoku_ketsudan"->{if(!MangekyoAfflictions.isAbsorbing(target)){st.comboStart=st.ticks;st.comboTarget=target;FugakuVisuals.emit((ServerLevel)boss.m_9236_(),target.m_20182_(),2,4.0,0.0);}}
 // Six weapons are summoned only when no live ones remain, and the first shot waits 10 ticks in
 // both cases.
 case "bukishokan"->{st.arsenal.removeIf(Entity::m_213877_);if(st.arsenal.isEmpty())for(int i=0;i<6;i++){var w=GaldeTra.RAI_CHAKRA_WEAPON.get().m_20615_(boss.m_9236_());if(w!=null){w.configure(boss,i);boss.m_9236_().m_7967_(w);st.arsenal.add(w);}}st.fireAt=st.ticks+10;}
 // The original weapon is saved only once, so a recast never saves the conjured blade as the
 // original. A drop chance of 0 keeps the blade from dropping. Its expiry is set both in the item
 // tag (game time) and in weaponUntil.
 case "kagekaji"->{if(!boss.isSusanooPhase()){if(st.previousWeapon==null)st.previousWeapon=boss.m_21205_().m_41777_();var weapon=KagekajiEvents.item(0).m_7968_();weapon.m_41784_().m_128362_("KagekajiOwner",boss.m_20148_());weapon.m_41784_().m_128356_("KagekajiExpires",boss.m_9236_().m_46467_()+200L);boss.m_8061_(EquipmentSlot.MAINHAND,weapon);boss.m_21409_(EquipmentSlot.MAINHAND,0F);st.weaponUntil=st.ticks+200;}}
 // The persistent flag makes the three marked stacks drop only once per boss, at x offsets -1, 0
 // and +1.
 case "weapon_mark"->{ArtificialMangekyoEvents.mark(boss.m_21205_(),boss.m_20148_());for(var hand:InteractionHand.values())ArtificialMangekyoEvents.mark(target.m_21120_(hand),boss.m_20148_());if(!boss.getPersistentData().m_128471_("galdetra:issued_shin_weapons")){boss.getPersistentData().m_128379_("galdetra:issued_shin_weapons",true);for(int i=0;i<3;i++){var stack=Items.f_42383_.m_7968_();ArtificialMangekyoEvents.mark(stack,boss.m_20148_());boss.m_9236_().m_7967_(new ItemEntity(boss.m_9236_(),boss.m_20185_()+i-1,boss.m_20186_()+.3,boss.m_20189_()+1,stack));}}}
 // Prefers throwing the marked weapon in the boss's hand, which empties that hand, and otherwise
 // throws the first nearby marked item.
 case "telekinetic_throw"->{ItemEntity weapon=null;if(!boss.isSusanooPhase()&&ArtificialMangekyoEvents.markedBy(boss.m_21205_(),boss.m_20148_())){weapon=new ItemEntity(boss.m_9236_(),boss.m_20185_(),boss.m_20188_()-.2,boss.m_20189_(),boss.m_21205_().m_41777_());boss.m_8061_(EquipmentSlot.MAINHAND,ItemStack.f_41583_);boss.m_9236_().m_7967_(weapon);}else if(!weapons(boss).isEmpty())weapon=weapons(boss).get(0);if(weapon!=null)ArtificialMangekyoEvents.launch(boss,weapon,target.m_146892_(),false,6.0F);}
 case "weapon_recall"->{for(var w:weapons(boss))ArtificialMangekyoEvents.launch(boss,w,boss.m_20182_(),true,4.0F);}
 // A FullCounter capture ends the move. Otherwise only the first marked hand is emptied, and its
 // item flies back to the boss.
 case "weapon_disarm"->{if(FullCounter.captureDisarm(boss,target))break; for(var hand:InteractionHand.values())if(ArtificialMangekyoEvents.markedBy(target.m_21120_(hand),boss.m_20148_())){var thrown=new ItemEntity(boss.m_9236_(),target.m_20185_(),target.m_20188_()-.2,target.m_20189_(),target.m_21120_(hand).m_41777_());target.m_21008_(hand,ItemStack.f_41583_);boss.m_9236_().m_7967_(thrown);ArtificialMangekyoEvents.launch(boss,thrown,boss.m_20182_(),true,4.0F);return;}}
 case "weapon_storm"->{for(var w:weapons(boss))ArtificialMangekyoEvents.launch(boss,w,target.m_146892_(),false,8.0F);}
 // If FullCounter captures the hit, counterBrand runs with a scaled duration and no brand is
 // stored.
 case "yachihoko_branding"->{if(MangekyoAfflictions.isAbsorbing(target)||FullCounter.captureImpact(boss,target,(owner,victim,scale)->YachihokoJutsus.counterBrand(owner,victim,Math.round(600F*scale))))break;st.brands.put(target,st.ticks+600);visual(boss,JutsuVisuals.Shape.YACHIHOKO_MARK,target,0xCC2727,100);}
 // 1024 is 32 squared. Each visible branded source gives min(150, its chakra, the boss's free
 // space): a source with 100 when the boss lacks 40 gives 40.
 case "yachihoko_absorption"->{for(var source:st.brands.keySet())if(valid(boss,source)&&boss.m_142582_(source)&&boss.m_20280_(source)<=1024){var fromChakra=NormalChakra.get(source);var toChakra=NormalChakra.get(boss);if(fromChakra!=null&&toChakra!=null){int transfer=Math.min(150,Math.min(fromChakra.get(),toChakra.getMax()-toChakra.get()));if(transfer>0&&!FullCounter.captureImpact(boss,source,(owner,victim,scale)->YachihokoJutsus.transfer(victim,owner,Math.round(transfer*scale)))){fromChakra.set(fromChakra.get()-transfer);toChakra.set(toChakra.get()+transfer);JutsuVisuals.send(boss,JutsuVisuals.Shape.LINE,source.m_146892_(),boss.m_146892_(),0xCC2727,.2,20);}}}}
 case "engraved_tsukuyomi"->{if(st.brands.containsKey(target)){effect(target,MobEffects.f_19610_,80,0);effect(target,MobEffects.f_19597_,80,3);damage(boss,target,16F);visual(boss,JutsuVisuals.Shape.YIN_EYE,target,0xCC2727,80);}}
 // Creation spawns a sphere 2 blocks ahead of the eyes. The other ids map to modes 1–4, reset
 // every sphere to 200 ticks, and send attraction or crush to 1 block above the target's feet.
 case "ohirume_creation"->{var sphere=GaldeTra.OHIRUME_SPHERE.get().m_20615_(boss.m_9236_());if(sphere!=null){sphere.configureBoss(boss,boss.m_146892_().m_82549_(boss.m_20154_().m_82490_(2)));boss.m_9236_().m_7967_(sphere);st.spheres.add(sphere);}}case "ohirume_attraction","ohirume_crush","ohirume_defense","ohirume_detonation"->{int mode=id.equals("ohirume_attraction")?1:id.equals("ohirume_crush")?2:id.equals("ohirume_defense")?3:4;for(var sphere:st.spheres){sphere.mode(mode);sphere.remaining=200;if(mode==1||mode==2)sphere.destination=target.m_20182_().m_82520_(0,1,0);}}default->throw new IllegalArgumentException("Unimplemented Uchiha action: "+id);}}
/**
 * 4096 is 64 squared. remaining drops only when the earlier checks pass. Mode 4 detonates after 8
 * ticks. Other modes move at most 0.4 per tick, and only if the ray misses blocks and the box
 * fits. Non-zero modes pull every 2 ticks and cost the boss 5 chakra every 20 ticks, or the sphere
 * is discarded.
 */
static void tickSphere(OhirumeSphereEntity sphere){UchihaBossEntity boss=sphere.bossCaster;if(boss==null||!boss.m_6084_()||boss.m_213877_()||boss.m_21525_()||--sphere.remaining<=0||boss.m_9236_()!=sphere.m_9236_()||sphere.m_20280_(boss)>4096)sphere.m_146870_();else if(sphere.mode()==4){if(++sphere.modeTicks>=8)OhirumeJutsus.detonate(sphere,boss);}else{Vec3 goal=sphere.mode()==3?boss.m_146892_().m_82549_(boss.m_20154_().m_82490_(2)):sphere.destination;if(goal!=null){Vec3 step=goal.m_82546_(sphere.m_20182_());step=step.m_82541_().m_82490_(Math.min(.4,step.m_82553_()));BlockHitResult block=sphere.m_9236_().m_45547_(new ClipContext(sphere.m_20182_(),sphere.m_20182_().m_82549_(step),ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,sphere));if(block.m_6662_()==HitResult.Type.MISS&&sphere.m_9236_().m_45756_(sphere,sphere.m_20191_().m_82383_(step)))sphere.m_146884_(sphere.m_20182_().m_82549_(step));}if(sphere.f_19797_%2==0&&sphere.mode()!=0)OhirumeJutsus.gravity(sphere,boss);if(sphere.f_19797_%20==0&&sphere.mode()!=0){var bar=NormalChakra.get(boss);if(bar==null||bar.get()<5)sphere.m_146870_();else bar.set(bar.get()-5);}}}
/**
 * Marked item entities within a 32-block box that are alive and visible to the boss.
 */
private static List<ItemEntity> weapons(UchihaBossEntity boss){return boss.m_9236_().m_6443_(ItemEntity.class,boss.m_20191_().m_82400_(32),i->i.m_6084_()&&ArtificialMangekyoEvents.markedBy(i.m_32055_(),boss.m_20148_())&&boss.m_142582_(i));}
private static boolean markedWeapon(LivingEntity target,UchihaBossEntity boss){return Arrays.stream(InteractionHand.values()).anyMatch(hand->ArtificialMangekyoEvents.markedBy(target.m_21120_(hand),boss.m_20148_()));}
/**
 * A recast keeps the earlier stored previous target, so the forced target is never saved as the
 * one to restore. Targets that are not mobs get two harmful effects instead.
 */
private static void control(UchihaBossEntity boss,State st,LivingEntity target){if(MangekyoAfflictions.isAbsorbing(target))return;if(target instanceof Mob mob){var other=enemies(boss,20).stream().filter(e->e!=target).findFirst().orElse(null);var existing=st.controls.get(mob);st.controls.put(mob,new Control(existing==null?mob.m_5448_():existing.previous,other,st.ticks+100));mob.m_6710_(other);}else{effect(target,MobEffects.f_19610_,60,0);effect(target,MobEffects.f_19613_,100,2);}visual(boss,JutsuVisuals.Shape.YIN_EYE,target,0x75CB57,100);}private static void restore(Mob mob,Control c){mob.m_6710_(c.previous!=null&&c.previous.m_6084_()?c.previous:null);}
/**
 * Warps to 2 blocks behind the target's flat facing.
 */
private static void behind(UchihaBossEntity boss,LivingEntity target){BossCombatTechniques.warp(boss,target.m_20182_().m_82546_(target.m_20154_().m_82542_(1,0,1).m_82541_().m_82490_(2)));}
/**
 * 2304 is 48 squared.
 */
private static boolean valid(UchihaBossEntity boss,LivingEntity e){return e!=null&&e.m_6084_()&&!e.m_213877_()&&e.m_9236_()==boss.m_9236_()&&!MangekyoAfflictions.isAbsorbing(e)&&boss.m_20280_(e)<=2304&&WaterReleaseJutsus.enemy(boss,e);}
/**
 * The box search is narrowed to a true radius and line of sight.
 */
private static List<LivingEntity> enemies(UchihaBossEntity boss,double range){return boss.m_9236_().m_6443_(LivingEntity.class,boss.m_20191_().m_82400_(range),e->valid(boss,e)&&boss.m_20280_(e)<=range*range&&boss.m_142582_(e));}
/**
 * burst searches 32 blocks and then keeps enemies whose squared distance to the center is within
 * the radius.
 */
private static void damage(UchihaBossEntity boss,LivingEntity target,float amount){if(valid(boss,target)&&boss.m_142582_(target))target.m_6469_(boss.m_269291_().m_269104_(boss,boss),amount);}private static void burst(UchihaBossEntity boss,Vec3 center,double radius,float damage){FugakuVisuals.emit((ServerLevel)boss.m_9236_(),center,6,radius,0.0);for(var e:enemies(boss,32))if(e.m_20182_().m_82557_(center)<=radius*radius)damage(boss,e,damage);}
/**
 * Harmful effects go through MangekyoAfflictions; push flags the entity so the new velocity takes
 * effect.
 */
private static void effect(LivingEntity target,MobEffect effect,int duration,int amplifier){var instance=new MobEffectInstance(effect,duration,amplifier);if(effect.m_19483_()==MobEffectCategory.HARMFUL)MangekyoAfflictions.applyEffect(target,instance);else target.m_7292_(instance);}private static void push(LivingEntity target,Vec3 velocity){target.m_20256_(target.m_20184_().m_82549_(velocity));target.f_19864_=true;}private static void visual(UchihaBossEntity boss,JutsuVisuals.Shape shape,LivingEntity target,int color,int ticks){JutsuVisuals.send(boss,shape,target.m_20182_(),target.m_146892_(),color,2,ticks);}
/**
 * Only a living attacker that is both the direct and the causing entity triggers it. The first
 * such hit closes the window, is cancelled, and moves the boss behind the attacker.
 */
@SubscribeEvent(priority=EventPriority.HIGH)public static void counter(LivingAttackEvent event){if(event.getEntity() instanceof UchihaBossEntity boss){var st=STATES.get(boss);if(st!=null&&st.counterUntil>st.ticks&&event.getSource().m_7640_() instanceof LivingEntity a&&event.getSource().m_7639_()==a&&valid(boss,a)){st.counterUntil=0;event.setCanceled(true);behind(boss,a);}}}
// Replays a recorded hit while ignoring armor, shields, invulnerability, cooldown and resistance.
private static final class ReplayDamage extends DamageSource{final float amount;ReplayDamage(UchihaBossEntity boss,float amount){super(boss.m_269291_().m_269104_(boss,boss).m_269150_(),boss,boss);this.amount=amount;}@Override public boolean m_269533_(TagKey<DamageType> tag){return tag==DamageTypeTags.f_268490_||tag==DamageTypeTags.f_268437_||tag==DamageTypeTags.f_268630_||tag==DamageTypeTags.f_268413_||tag==DamageTypeTags.f_273918_||super.m_269533_(tag);}}
/**
 * At lowest priority, a ReplayDamage event gets its recorded amount back after earlier handlers.
 * The first positive hit on a recording target is capped at 20 and replayed 60 ticks later.
 * clearEffectsOn skips the target's own state. clear resets the family jutsus even without a
 * State. clearAll copies the keys because clear removes entries.
 */
@SubscribeEvent(priority=EventPriority.LOWEST)public static void damage(LivingDamageEvent event){if(event.getEntity().m_9236_().f_46443_)return;if(event.getSource() instanceof ReplayDamage replay){event.setAmount(replay.amount);return;}if(event.getAmount()<=0F)return;for(var entry:STATES.entrySet()){var st=entry.getValue();if(st.recording&&st.recurTarget==event.getEntity()){st.repeat=Math.min(20F,event.getAmount());st.recurAt=st.ticks+60;st.recording=false;}if(st.ketsudanTarget==event.getEntity()&&event.getSource().m_7639_()==entry.getKey()&&st.ticks<st.ketsudanUntil)st.slashes=Math.min(10,st.slashes+1);}}static boolean clearEffectsOn(LivingEntity target){boolean changed=false;for(var entry:STATES.entrySet()){if(entry.getKey()==target)continue;var st=entry.getValue();if(st.marked==target){st.marked=null;st.markUntil=0;changed=true;}if(st.echoTarget==target){st.echoTarget=null;st.echoPosition=null;st.echoAt=0;changed=true;}if(st.recurTarget==target){st.recurTarget=null;st.recording=false;st.replaying=false;st.repeat=0F;st.recurAt=0;changed=true;}if(st.ketsudanTarget==target){st.ketsudanTarget=null;st.slashes=0;st.ketsudanUntil=0;changed=true;}if(st.comboTarget==target){st.comboTarget=null;st.comboStart=-1;changed=true;}changed|=st.brands.remove(target)!=null;var control=st.controls.remove(target);if(control!=null&&target instanceof Mob mob){restore(mob,control);changed=true;}}return changed;}static void clear(Mob mob){if(mob instanceof UchihaBossEntity boss){var st=STATES.remove(boss);MeisuiJutsus.clear(boss);RaimeiJutsus.clear(boss);KokuyoJutsus.clear(boss);if(st==null)return;st.controls.forEach(UchihaBossActions::restore);st.arsenal.forEach(Entity::m_146870_);List.copyOf(st.spheres).forEach(Entity::m_146870_);if(st.previousWeapon!=null&&!boss.isSusanooPhase())boss.m_8061_(EquipmentSlot.MAINHAND,st.previousWeapon);}}static void clearAll(){for(var boss:List.copyOf(STATES.keySet()))clear(boss);}}
