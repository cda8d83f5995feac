/*
 * Lets a player feed food to a friendly NPC that is below full health, healing it on the server
 * and playing particles and a sound. Sake and ramen heal through FoodRecoveryEffect.totalHealing,
 * and any other food heals twice its food value, never less than 2. Tsunade given sake is left
 * untouched here for other handlers.
 */
package com.galdetra;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galdetra", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class NpcFeedingEvents {
    private NpcFeedingEvents() {}
    @SubscribeEvent
    public static void onNpcFed(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getTarget() instanceof LivingEntity npc)
            || !ShindoNpcRelations.isFriendlyNpc(npc)
            || npc.m_21223_() >= npc.m_21233_()) {
            return;
        }
        ItemStack stack = event.getItemStack();
        if (npc instanceof TsunadeEntity && stack.m_150930_(GaldeTra.SAKE.get())) return;
        FoodProperties food = stack.getFoodProperties(event.getEntity());
        if (food == null) return;
        if (!npc.m_9236_().f_46443_) {
            // Ordinary food with a value of 4 heals 8, and a value of 0 still heals 2. Sake and
            // ramen pass 200 and 120 to totalHealing instead.
            if (stack.m_150930_(GaldeTra.SAKE.get())) npc.m_5634_(FoodRecoveryEffect.totalHealing(npc, 200));
            else if (stack.m_150930_(ShinobiFieldGear.ICHIRAKU_RAMEN.get())) npc.m_5634_(FoodRecoveryEffect.totalHealing(npc, 120));
            else npc.m_5634_(Math.max(2.0F, food.m_38744_() * 2.0F));
            if (!event.getEntity().m_150110_().f_35937_) stack.m_41774_(1);
            if (npc.m_9236_() instanceof ServerLevel level) {
                level.m_8767_(ParticleTypes.f_123750_, npc.m_20185_(), npc.m_20186_() + npc.m_20206_() * 0.8,
                    npc.m_20189_(), 7, 0.35, 0.35, 0.35, 0.02);
                level.m_5594_(null, npc.m_20183_(), SoundEvents.f_11912_, SoundSource.NEUTRAL,
                    0.8F, 0.9F + npc.m_217043_().m_188501_() * 0.2F);
            }
        }
        // Cancelling on both sides stops the normal interaction, so a single click is used up
        // entirely by the feeding.
        event.setCancellationResult(InteractionResult.m_19078_(npc.m_9236_().f_46443_));
        event.setCanceled(true);
    }
}
