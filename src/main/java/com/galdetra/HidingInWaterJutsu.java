/*
 * Hides a living entity from mobs while it stays in water under its effect. start applies the
 * effect and clears the targets of mobs around the caster. After that, the tick handler removes
 * the effect once isConcealed fails and makes mobs drop concealed targets. The change-target
 * handler refuses new concealed targets, and the breathe handler lets a concealed entity breathe.
 */
package com.galdetra;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingBreatheEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galdetra")
public final class HidingInWaterJutsu {
    /**
     * 160 ticks is eight seconds at 20 ticks per second.
     */
    public static final int DURATION_TICKS = 160;
    public static final int FORMATION_TICKS = 28;

    private HidingInWaterJutsu() {
    }

    static void start(LivingEntity player) {
        // The effect uses amplifier 0, is not ambient, shows no particles and shows its icon.
        player.m_7292_(new MobEffectInstance(GaldeTra.HIDING_IN_WATER.get(), DURATION_TICKS, 0, false, false, true));
        ((ServerLevel) player.m_9236_()).m_5594_(null, player.m_20183_(),
                SoundEvents.f_12277_, SoundSource.PLAYERS, 0.65F, 0.8F);
        ((ServerLevel) player.m_9236_()).m_8767_(ParticleTypes.f_123769_,
                player.m_20185_(), player.m_20186_() + 0.2, player.m_20189_(), 24, 0.65, 0.15, 0.65, 0.08);
        // Mobs inside the caster's box grown by 48 lose a concealed target at once, without
        // waiting for their own tick.
        for (Mob mob : player.m_9236_().m_45976_(Mob.class, player.m_20191_().m_82400_(48.0))) {
            clearTarget(mob);
        }
    }

    public static boolean isConcealed(LivingEntity entity) {
        // Null is accepted here, so a mob's missing target simply counts as not concealed.
        return entity != null && entity.m_6084_() && !entity.m_5833_() && entity.m_20069_()
                && entity.m_21023_(GaldeTra.HIDING_IN_WATER.get());
    }

    static void stop(LivingEntity player) {
        player.m_21195_(GaldeTra.HIDING_IN_WATER.get());
    }

    @SubscribeEvent
    public static void tick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.m_9236_().f_46443_) return;
        // Once a condition such as being in water fails, the remaining effect is removed on the
        // next tick.
        if (entity.m_21023_(GaldeTra.HIDING_IN_WATER.get()) && !isConcealed(entity)) stop(entity);
        if (entity instanceof Mob mob) clearTarget(mob);
    }

    private static void clearTarget(Mob mob) {
        // Both the goal target and the brain's f_26372_ memory are checked, since a mob can hold
        // its target in either.
        if (isConcealed(mob.m_5448_())) {
            mob.m_6710_(null); mob.m_21561_(false); mob.m_21573_().m_26573_();
        }
        Brain<?> brain = mob.m_6274_();
        if (brain.m_21874_(MemoryModuleType.f_26372_)
                && isConcealed(brain.m_21952_(MemoryModuleType.f_26372_).orElse(null))) {
            brain.m_21936_(MemoryModuleType.f_26372_); mob.m_21573_().m_26573_();
        }
    }

    /**
     * LOWEST priority makes this run after other listeners, so a concealed target they chose is
     * still undone.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void changeTarget(LivingChangeTargetEvent event) {
        if (isConcealed(event.getNewTarget())) event.setNewTarget(null);
    }

    @SubscribeEvent
    public static void breathe(LivingBreatheEvent event) {
        if (isConcealed(event.getEntity())) event.setCanBreathe(true);
    }

    /**
     * These handlers remove the effect across death, login, logout and dimension change, and the
     * death handler acts only on players.
     */
    @SubscribeEvent public static void death(LivingDeathEvent event) { if (event.getEntity() instanceof Player p) stop(p); }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { stop(event.getEntity()); }
    @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent event) { stop(event.getEntity()); }
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) { stop(event.getEntity()); }
}
