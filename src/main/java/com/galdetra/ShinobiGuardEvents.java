/*
 * Cancels attacks by a ShinobiEntity on targets for which its m_7307_ returns true. Also sends
 * nearby ShinobiEntity instances against a living attacker that hurts a villager, an iron golem or
 * a ShinobiEntity.
 */
package com.galdetra;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid="galdetra")
public final class ShinobiGuardEvents {
        @SubscribeEvent
        public static void protectAllies(LivingAttackEvent event) {
                if (event.getSource().m_7639_() instanceof ShinobiEntity shinobi
                                && shinobi.m_7307_(event.getEntity()))
                        event.setCanceled(true);
        }

        @SubscribeEvent
        public static void defend(LivingHurtEvent event) {
                LivingEntity ally = event.getEntity();
                // Returns early when the level's f_46443_ flag is set, the damage is zero or less,
                // the victim is none of the three guarded types, or the source's m_7639_ is not a
                // LivingEntity.
                if (ally.m_9236_().f_46443_ || event.getAmount() <= 0
                                || !(ally instanceof AbstractVillager || ally instanceof IronGolem || ally instanceof ShinobiEntity)
                                || !(event.getSource().m_7639_() instanceof LivingEntity attacker))
                        return;
                // Every ShinobiEntity found by m_45976_ in the ally's m_20191_ box passed through
                // m_82400_(32) is told to defendAgainst the attacker.
                for (ShinobiEntity shinobi : ally.m_9236_().m_45976_(ShinobiEntity.class, ally.m_20191_().m_82400_(32)))
                        shinobi.defendAgainst(attacker);
        }
}
