/*
 * Runs a boss built on SasukeEntity that turns Susanoo off and instead cycles through three
 * abilities while it has a living target. tickExclusiveAbility() counts down a cooldown and picks
 * Almighty Push at close range, Kamui intangibility at low health on a coin flip, and a fireball
 * otherwise. Fireball and push act at once and end on the next tick; intangibility lasts a fixed
 * number of ticks, during which the damage override refuses most hits. Ending any ability clears
 * its pressed flag and restarts the cooldown. A saved invasion center also switches on targeting
 * of golems and villagers and a goal that walks back to that point.
 */
package com.galdetra;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Obito boss: uses fireballs, Kamui intangibility and Almighty Push instead of Susanoo. */
public class ObitoEntity extends SasukeEntity implements VillageInvader {
    /**
     * Null means the boss is not invading; a non-null value is saved to NBT as a packed long and
     * enables the invader goals.
     */
    private BlockPos invasionCenter;
    private static final int ABILITY_COOLDOWN = 70;
    private static final int INTANGIBILITY_DURATION = 40;

    @Override public BlockPos getInvasionCenter(){return invasionCenter;}
    @Override public boolean isVillageInvader(){return invasionCenter!=null;}
    @Override public void startVillageInvasion(BlockPos center){invasionCenter=center.m_7949_();m_21530_();}
    @Override public void m_7380_(CompoundTag t){super.m_7380_(t);if(invasionCenter!=null)t.m_128356_("InvasionCenter",invasionCenter.m_121878_());}
    /**
     * When the saved data marks the Susanoo phase, the boss weapon is put back in the main hand
     * and the off hand is emptied. A missing InvasionCenter key restores null.
     */
    @Override public void m_7378_(CompoundTag t){super.m_7378_(t);if(t.m_128471_("SusanooPhase")){m_8061_(EquipmentSlot.MAINHAND,getBossWeapon());m_8061_(EquipmentSlot.OFFHAND,ItemStack.f_41583_);m_21409_(EquipmentSlot.MAINHAND,2f);} invasionCenter=t.m_128441_("InvasionCenter")?BlockPos.m_122022_(t.m_128454_("InvasionCenter")):null;}
    @Override protected boolean canUseSusanoo(){return false;}

    private enum ObitoAbility { NONE, FIREBALL, INTANGIBILITY, ALMIGHTY_PUSH }
    private ObitoAbility activeObitoAbility = ObitoAbility.NONE;
    /**
     * The first ability can come after 30 ticks, while each later one waits ABILITY_COOLDOWN (70)
     * ticks after the previous one ends.
     */
    private int obitoAbilityTicks; private int obitoAbilityCooldown = 30;

    public ObitoEntity(EntityType<? extends ObitoEntity> t, Level l){super(t,l,"entity.galdetra.obito","obito_chakra", BossEvent.BossBarColor.BLUE);}
    @Override protected ItemStack getBossWeapon(){return GaldeTra.MADARA_FAN.get().m_7968_();}

    /**
     * Players are always targeted, while golems and villagers are targeted only during an
     * invasion. The movement goal runs only with a center, no target and more than 3 blocks from
     * it, and it re-paths when the path finishes or every 20 ticks.
     */
    @Override protected void m_8099_(){ super.m_8099_(); f_21346_.m_25352_(2,new NearestAttackableTargetGoal<>(this,Player.class,true)); f_21346_.m_25352_(3,new NearestAttackableTargetGoal<>(this,IronGolem.class,10,true,false,target->isVillageInvader())); f_21346_.m_25352_(4,new NearestAttackableTargetGoal<>(this,Villager.class,10,true,false,target->isVillageInvader())); f_21345_.m_25352_(4,new Goal(){{m_7021_(EnumSet.of(Goal.Flag.MOVE));} public boolean m_8036_(){return invasionCenter!=null&&m_5448_()==null&&!invasionCenter.m_203195_(m_20182_(),3);}public void m_8037_(){if(m_21573_().m_26571_()||f_19797_%20==0)m_21573_().m_26519_(invasionCenter.m_123341_()+.5,invasionCenter.m_123342_(),invasionCenter.m_123343_()+.5,1);}public void m_8041_(){m_21573_().m_26573_();}}); }

    @Override protected void tickExclusiveAbility(){
        LivingEntity target = m_5448_();
        // Losing the target cancels any running ability. finishObitoAbility() does nothing when no
        // ability is active, so an idle boss keeps its current cooldown.
        if (target == null || !target.m_6084_()) { finishObitoAbility(); return; }
        if (obitoAbilityCooldown > 0) obitoAbilityCooldown--;
        if (activeObitoAbility == ObitoAbility.NONE && obitoAbilityCooldown <= 0) {
            // Squared distance is compared with 4.5² = 20.25, so a target within 4.5 blocks always
            // triggers the push.
            double d = m_20280_(target);
            if (d <= 4.5D * 4.5D) startObitoAbility(ObitoAbility.ALMIGHTY_PUSH);
            else if (m_21223_() <= m_21233_() * .6f && f_19796_.m_188499_()) startObitoAbility(ObitoAbility.INTANGIBILITY);
            else startObitoAbility(ObitoAbility.FIREBALL);
        }
        // Non-intangibility abilities stay pressed for two ticks: the start tick raises the
        // counter to 1 and the next tick raises it to 2, which ends the ability.
        if (activeObitoAbility == ObitoAbility.INTANGIBILITY) tickIntangibility();
        else if (activeObitoAbility != ObitoAbility.NONE && ++obitoAbilityTicks >= 2) finishObitoAbility();
    }

    private void startObitoAbility(ObitoAbility ability){
        // Clearing all flags first keeps at most one ability pressed. INTANGIBILITY has no cast
        // step here; its effect comes from tickIntangibility() and the damage override.
        releaseObitoAbilities();
        activeObitoAbility = ability; obitoAbilityTicks = 0; setAbilityPressed(abilityId(ability), true);
        switch (ability) {
            case FIREBALL -> castFireball();
            case ALMIGHTY_PUSH -> castAlmightyPush();
            default -> { }
        }
    }

    /**
     * Counting the start tick, the ability lasts INTANGIBILITY_DURATION (40) ticks. The boss halts
     * navigation each tick and shows particles every third tick.
     */
    private void tickIntangibility(){
        obitoAbilityTicks++;
        if (!m_9236_().f_46443_) SharinganEvents.sealAmaterasu(this);
        m_21573_().m_26573_();
        if (m_9236_() instanceof ServerLevel level && f_19797_%3==0) level.m_8767_(ParticleTypes.f_123789_, m_20185_(), m_20186_()+m_20206_()*.5, m_20189_(), 12, .35, .8, .35, .08);
        if (obitoAbilityTicks >= INTANGIBILITY_DURATION) finishObitoAbility();
    }

    private void castFireball(){
        LivingEntity target = m_5448_(); if(target==null)return;
        // The launch direction is the unit vector from this boss's eye position to the target's,
        // fired at speed 1.7 with zero spread.
        m_21563_().m_24960_(target, 90, 90); Vec3 dir=target.m_146892_().m_82546_(m_146892_()).m_82541_();
        AnimeFireballEntity fb=new AnimeFireballEntity(GaldeTra.ANIME_FIREBALL.get(),m_9236_()); fb.m_5602_(this); fb.m_6034_(m_20185_(), m_20188_()-.10,m_20189_()); fb.m_6686_(dir.f_82479_,dir.f_82480_,dir.f_82481_,1.7f,0f); m_9236_().m_7967_(fb); m_9236_().m_5594_(null,m_20183_(),SoundEvents.f_11705_,SoundSource.HOSTILE,1.2f,.85f);
    }
    private void castAlmightyPush(){
        if(!(m_9236_() instanceof ServerLevel l))return; m_20095_(); SharinganEvents.sealAmaterasu(this); Vec3 c=m_20182_().m_82520_(0,m_20206_()*.5,0);
        // Entities come from a box grown by 10 and are then kept only if their box center lies
        // within 10 blocks of the boss's mid-height point. Each gets a horizontal push of 2.3 plus
        // 0.75 upward. An entity directly above or below, with squared horizontal length under
        // 1.0E-4, is pushed along +Z so normalizing never divides by zero.
        for(Entity e:l.m_6249_(this,m_20191_().m_82400_(10),en->en.m_6084_()&&!en.m_5833_())){ Vec3 d=e.m_20191_().m_82399_().m_82546_(c); if(d.m_82553_()>10)continue; Vec3 h=new Vec3(d.f_82479_,0,d.f_82481_); if(h.m_82556_()<1.0E-4)h=new Vec3(0,0,1); e.m_20256_(h.m_82541_().m_82490_(2.3).m_82520_(0,.75,0)); e.f_19864_=true; }
        l.m_8767_(ParticleTypes.f_123789_,c.f_82479_,c.f_82480_,c.f_82481_,70,3.5,1,3.5,.25); l.m_5594_(null,m_20183_(),SoundEvents.f_11913_,SoundSource.HOSTILE,1.5f,.65f);
    }
    /**
     * While intangible, every hit is refused except sources carrying the f_268738_ damage-type
     * tag.
     */
    @Override public boolean m_6469_(DamageSource source, float amount){ return activeObitoAbility == ObitoAbility.INTANGIBILITY && !source.m_269533_(DamageTypeTags.f_268738_) ? false : super.m_6469_(source, amount); }
    /**
     * The cooldown restarts only when an ability was actually active.
     */
    private void finishObitoAbility(){ if(activeObitoAbility==ObitoAbility.NONE)return; releaseObitoAbilities(); activeObitoAbility=ObitoAbility.NONE; obitoAbilityTicks=0; obitoAbilityCooldown=ABILITY_COOLDOWN; }
    private void releaseObitoAbilities(){ setAbilityPressed("fireball",false); setAbilityPressed("kamui_intangibility",false); setAbilityPressed("almighty_push",false); }
    /**
     * NONE maps to an empty id, but startObitoAbility() is only ever called with the three real
     * abilities.
     */
    private static String abilityId(ObitoAbility ability){ return switch(ability){ case FIREBALL->"fireball"; case INTANGIBILITY->"kamui_intangibility"; case ALMIGHTY_PUSH->"almighty_push"; case NONE->""; }; }
}
