/*
 * Runs a server-side healing reserve for entities under the creation-rebirth effect: every 10
 * ticks up to 4 health is drawn from a float kept in persistent data. The reserve is discarded
 * once the effect ends or the entity dies. The healing visual shows while that effect or a timed
 * rejuvenation is running.
 */
package com.galdetra;

import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid="galdetra") public final class YangReleaseSupport { static final String RESERVE="galdetra:yang_healing_reserve";
    private YangReleaseSupport(){} public static void visual(LivingEntity patient, JutsuVisuals.Shape shape){JutsuVisuals.send(patient,shape,patient.m_20191_().m_82399_(),patient.m_20191_().m_82399_(),0x69F5AD,Math.max(.5,patient.m_20205_()),12);}
    /**
     * The reserve loses only the health actually gained; for example, reserve 10 with 2.5 missing
     * heals 2.5 and leaves 7.5, and reserve 10 with 8 missing heals the 4 cap.
     */
    @SubscribeEvent public static void tick(LivingEvent.LivingTickEvent event){LivingEntity p=event.getEntity(); if(p.m_9236_().f_46443_)return; boolean active=p.m_21023_(GaldeTra.CREATION_REBIRTH_ACTIVE.get()); if(!p.m_6084_()||!active)p.getPersistentData().m_128473_(RESERVE); if(active&&p.f_19797_%10==0){float reserve=p.getPersistentData().m_128457_(RESERVE),amount=Math.min(4F,Math.min(reserve,p.m_21233_()-p.m_21223_())); if(amount>0){float before=p.m_21223_(); p.m_5634_(amount); p.getPersistentData().m_128350_(RESERVE,reserve-(p.m_21223_()-before));}}
        if(p.f_19797_%8==0&&(active||(p.m_21023_(MobEffects.f_19605_)&&p.getPersistentData().m_128454_("galdetra:yang_rejuvenation_until")>p.m_9236_().m_46467_()))) visual(p,JutsuVisuals.Shape.YANG_HEAL);} }
