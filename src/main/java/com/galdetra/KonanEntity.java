/*
 * Defines a hostile boss mob that attacks from range through NPC jutsu logic, shows a red boss bar
 * to players who can see it, and can be sent to march on a village. startVillageInvasion sets the
 * invasion center. That center turns on the walk-to-village goal and the golem and villager
 * targeting, and it is saved and restored with the entity's tag. Its spawn rules limit natural
 * spawns to surface positions with a random chance and no living KonanEntity nearby.
 */
package com.galdetra;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.RangedAttackGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

public final class KonanEntity extends Monster implements VillageInvader, RangedAttackMob {
    // Village center to march on while invading; null when not invading.
    private BlockPos invasionCenter;
    /**
     * Having a center is what makes the mob an invader; the call to m_21530_ matches the one in
     * the constructor.
     */
    @Override public BlockPos getInvasionCenter(){return invasionCenter;} @Override public boolean isVillageInvader(){return invasionCenter != null;} @Override public void startVillageInvasion(BlockPos center){ invasionCenter=center.m_7949_(); m_21530_();}
    /**
     * The center is packed into one long; with no center no key is written, so loading leaves
     * invasionCenter null.
     */
    @Override public void m_7380_(CompoundTag tag){ super.m_7380_(tag); if(invasionCenter!=null)tag.m_128356_("InvasionCenter",invasionCenter.m_121878_()); }
    @Override public void m_7378_(CompoundTag tag){ super.m_7378_(tag); invasionCenter=tag.m_128441_("InvasionCenter")?BlockPos.m_122022_(tag.m_128454_("InvasionCenter")):null; }
    /**
     * The bar's name and progress are refreshed in m_8107_, and viewers are added and removed by
     * the two ServerPlayer overrides below.
     */
    private final ServerBossEvent bossEvent=new ServerBossEvent(Component.m_237115_("entity.galdetra.konan"),BossEvent.BossBarColor.RED,BossEvent.BossBarOverlay.PROGRESS);
    private int nextJutsu;
    public KonanEntity(EntityType<? extends KonanEntity> type, Level level){super(type,level);m_21530_();m_21559_(false);f_21364_=30;}
    /**
     * Starts from the base Monster attribute set and overrides seven attributes, including
     * f_22279_ at .34, which KorinEffect also modifies.
     */
    public static AttributeSupplier.Builder createAttributes(){return Monster.m_33035_().m_22268_(Attributes.f_22276_,125).m_22268_(Attributes.f_22279_,.34).m_22268_(Attributes.f_22277_,48).m_22268_(Attributes.f_22281_,6).m_22268_(Attributes.f_22283_,4).m_22268_(Attributes.f_22284_,6).m_22268_(Attributes.f_22278_,.25);}
    /**
     * Lower numbers win when goals compete. The ranged goal moves at 1.1 speed, attacks every 70
     * ticks and reaches 24 blocks, and each attack goes through m_6504_.
     */
    @Override protected void m_8099_(){f_21345_.m_25352_(0,new FloatGoal(this));f_21345_.m_25352_(2,new RangedAttackGoal(this,1.1,70,24));
        // Priority 4 places the village march below the ranged attack (2) but above wandering (5),
        // so combat interrupts the march.
        goalSelector_walkToVillage();
        // The golem and villager target predicates read isVillageInvader on each search, so they
        // only pick targets while a center is set.
        f_21345_.m_25352_(5,new RandomStrollGoal(this,.9));f_21345_.m_25352_(6,new LookAtPlayerGoal(this,Player.class,12));f_21345_.m_25352_(7,new RandomLookAroundGoal(this));f_21346_.m_25352_(1,new HurtByTargetGoal(this));f_21346_.m_25352_(2,new NearestAttackableTargetGoal<>(this,Player.class,true));f_21346_.m_25352_(3,new NearestAttackableTargetGoal<>(this,IronGolem.class,10,true,false,target->isVillageInvader()));f_21346_.m_25352_(4,new NearestAttackableTargetGoal<>(this,Villager.class,10,true,false,target->isVillageInvader()));
        // Also hunts the Leaf characters.
        f_21346_.m_25352_(3,new NearestAttackableTargetGoal<>(this,NarutoEntity.class,true)); f_21346_.m_25352_(3,new NearestAttackableTargetGoal<>(this,KakashiEntity.class,true));
        // Shares priority 3 with the golem and other character goals.
        f_21346_.m_25352_(3,new NearestAttackableTargetGoal<>(this,TsunadeEntity.class,true));
        f_21346_.m_25352_(3,new NearestAttackableTargetGoal<>(this,HinataEntity.class,true));
    }
    // Walks toward the invasion center when there is no target.
    private void goalSelector_walkToVillage(){f_21345_.m_25352_(4,new Goal(){{m_7021_(EnumSet.of(Flag.MOVE));}@Override public boolean m_8036_(){return invasionCenter!=null&&m_5448_()==null&&!invasionCenter.m_203195_(m_20182_(),3);}@Override public void m_8037_(){if(m_21573_().m_26571_()||f_19797_%20==0)m_21573_().m_26519_(invasionCenter.m_123341_()+.5,invasionCenter.m_123342_(),invasionCenter.m_123343_()+.5,1);}@Override public void m_8041_(){m_21573_().m_26573_();}});}
    /**
     * Progress is current over max health, so 62.5 of 125 shows a half-full bar.
     */
    @Override public void m_8107_(){super.m_8107_();if(!m_9236_().f_46443_){bossEvent.m_6456_(m_5446_());bossEvent.m_142711_(m_21223_()/m_21233_());}}
    @Override public void m_6457_(ServerPlayer player){super.m_6457_(player);bossEvent.m_6543_(player);}
    @Override public void m_6452_(ServerPlayer player){super.m_6452_(player);bossEvent.m_6539_(player);}
    /**
     * Ignores target and power and hands the whole attack to NpcSupplementalJutsus.tickCombat.
     */
    @Override public void m_6504_(LivingEntity target,float power){NpcSupplementalJutsus.tickCombat(this);}
    /**
     * A TechniqueCloneEntity whose m_21805_ matches this mob's UUID counts as allied.
     */
    @Override public boolean m_7307_(Entity other){ return (other instanceof TechniqueCloneEntity c && m_20148_().equals(c.m_21805_())) || super.m_7307_(other); }
    /**
     * Spawns for other reasons use only the Monster rule. Natural and chunk-generation spawns also
     * need the heightmap top to equal pos, a 1-in-5 roll, and no living KonanEntity in a box grown
     * by 128 blocks on every side.
     */
    public static boolean checkKonanSpawnRules(EntityType<? extends KonanEntity> type, ServerLevelAccessor l, MobSpawnType reason, BlockPos pos, RandomSource r){if(reason!=MobSpawnType.NATURAL&&reason!=MobSpawnType.CHUNK_GENERATION)return Monster.m_219013_(type,l,reason,pos,r);return l.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,pos).m_123342_()==pos.m_123342_()&&Monster.m_219013_(type,l,reason,pos,r)&&r.m_188503_(5)==0&&l.m_6443_(KonanEntity.class,new AABB(pos).m_82400_(128),LivingEntity::m_6084_).isEmpty();}
}
