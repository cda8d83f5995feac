/*
 * Treats the neural disruption effect as a stack counter, with amplifier plus one as the stack
 * count, and paralyses a target that reaches the configured maximum. apply runs only on the server
 * and only against enemies. It raises the stack count up to the cap, and at the cap it applies
 * paralysis and stores in persistent data the tick before which paralysis can't return. The event
 * handlers enforce paralysis every tick, cancel attacks and jumps, slow melee from disrupted mobs,
 * draw visuals, and remove both effects when a player changes dimension or logs out.
 */
package com.galdetra;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Stackable neural disruption and the paralysis it triggers at maximum stacks. */
@Mod.EventBusSubscriber(modid = "galdetra")
public final class NeuralDisruption {
    /**
     * Stores a game time; a missing key reads as 0, so the first paralysis is always allowed.
     */
    private static final String IMMUNE = "galdetra:neural_paralysis_ready";
    private NeuralDisruption() {}

    public static int stacks(LivingEntity e) {
        MobEffectInstance i = e.m_21124_(GaldeTra.NEURAL_DISRUPTION.get());
        // For example, amplifier 2 means 3 stacks, and no effect means 0.
        return i == null ? 0 : i.m_19564_() + 1;
    }

    public static boolean paralyzed(LivingEntity e) {
        return e.m_21023_(GaldeTra.NEURAL_PARALYSIS.get());
    }

    static boolean apply(LivingEntity owner, LivingEntity target, int amount) {
        // Returns false on the client, for a non-positive amount, or when the target is not the
        // owner's enemy.
        if (target.m_9236_().f_46443_ || amount <= 0 || !RaimeiJutsus.enemy(owner, target)) return false;
        // For example, with 3 stacks, an amount of 2 and a cap of 5, next is 5 and the effect is
        // reapplied at amplifier 4.
        int next = Math.min(RaimeiConfig.MAX_STACKS.get(), stacks(target) + amount);
        var inst = new MobEffectInstance(GaldeTra.NEURAL_DISRUPTION.get(), RaimeiConfig.NEURAL_DURATION.get(), next - 1, false, false, true);
        // A target that refuses the effect gets nothing and the call reports false.
        if (!target.m_7301_(inst)) return false;
        MangekyoAfflictions.applyEffect(target, inst, owner);
        long ready = target.m_9236_().m_46467_();
        // Paralysis needs the cap to be reached, no paralysis already running, and the stored
        // immunity time to have passed.
        if (stacks(target) >= RaimeiConfig.MAX_STACKS.get() && !paralyzed(target)
                && target.getPersistentData().m_128454_(IMMUNE) <= ready) {
            var par = new MobEffectInstance(GaldeTra.NEURAL_PARALYSIS.get(), RaimeiConfig.PARALYSIS.get(), 0, false, false, true);
            if (MangekyoAfflictions.applyEffect(target, par, owner)) {
                // For example, at time 1000 with 60 ticks of paralysis and 100 of immunity,
                // paralysis can trigger again from tick 1160.
                target.getPersistentData().m_128356_(IMMUNE, ready + RaimeiConfig.PARALYSIS.get() + RaimeiConfig.IMMUNITY.get());
                RaimeiJutsus.pulse(target, target.m_20191_().m_82399_(), 1.2);
            }
        }
        // The paralysis outcome doesn't change the result; true only means the target could take
        // the disruption.
        return true;
    }

    @SubscribeEvent
    public static void tick(LivingEvent.LivingTickEvent event) {
        LivingEntity e = event.getEntity();
        if (e.m_9236_().f_46443_) return;
        if (paralyzed(e)) {
            Vec3 v = e.m_20184_();
            // Keeps only downward vertical speed, so a paralysed entity still falls but can't move
            // sideways or rise; the flag set next sends the new velocity to clients.
            e.m_20334_(0, Math.min(0, v.f_82480_), 0);
            e.f_19864_ = true;
            // Mobs also stop pathing, so navigation can't push them on the next tick.
            if (e instanceof Mob mob) { mob.m_21573_().m_26573_(); mob.m_6862_(false); }
        }
        int count = stacks(e);
        // Draws visuals every fourth tick, sized by the stack count.
        if (count > 0 && e.f_19797_ % 4 == 0) {
            AABB b = e.m_20191_();
            JutsuVisuals.steady(e, JutsuVisuals.Shape.RAIMEI_BODY, b.m_82399_(), b.m_82399_(), count,
                Math.max(0.4, e.m_20206_() * 0.5), e.m_19879_());
        }
    }

    // Disrupted mobs get a melee cooldown that grows with their stack count.
    private static final String MELEE_READY = "galdetra:neural_melee_ready";

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void attack(LivingAttackEvent event) {
        // Highest priority lets this cancel the attack before other handlers react; a paralysed
        // attacker can't deal damage at all.
        if (event.getEntity().m_9236_().f_46443_ || !(event.getSource().m_7639_() instanceof LivingEntity attacker)) return;
        if (paralyzed(attacker)) { event.setCanceled(true); return; }
        // Only a mob hitting directly is throttled; a projectile's direct source is the
        // projectile, not the mob.
        if (attacker instanceof Mob && event.getSource().m_7640_() == attacker && stacks(attacker) > 0) {
            long now = attacker.m_9236_().m_46467_(); CompoundTag tag = attacker.getPersistentData();
            long ready = tag.m_128454_(MELEE_READY);
            if (ready > now) {
                event.setCanceled(true); return;
            } else {
                // For example, 3 stacks at 0.1 each gives a stun of 0.3 and a cooldown of ceil(20
                // / 0.7) = 29 ticks; at the 0.9 cap the cooldown is about 200 ticks.
                double stun = Math.min(0.9, stacks(attacker) * RaimeiConfig.ATTACK.get());
                tag.m_128356_(MELEE_READY, now + (int) Math.ceil(20D / (1D - stun)));
            }
        }
    }

    @SubscribeEvent
    public static void playerAttack(AttackEntityEvent event) {
        // Blocks a paralysed player's attacks on entities before the attack is processed.
        if (paralyzed(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void jump(LivingEvent.LivingJumpEvent event) {
        if (paralyzed(event.getEntity())) event.getEntity().m_20256_(Vec3.f_82478_);
    }

    @SubscribeEvent
    public static void expired(MobEffectEvent.Expired event) {
        // Pulses when disruption runs out, unlike paralysis, which expires silently.
        if (!event.getEntity().m_9236_().f_46443_ && event.getEffectInstance() != null
                && event.getEffectInstance().m_19544_() == GaldeTra.NEURAL_DISRUPTION.get()) {
            RaimeiJutsus.pulse(event.getEntity(), event.getEntity().m_20191_().m_82399_(), 0.55);
        }
    }

    /**
     * Both effects are cleared so they don't follow a player across dimensions or over a relog.
     */
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) { clear(event.getEntity()); }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { clear(event.getEntity()); }
    private static void clear(Player p) { p.m_21195_(GaldeTra.NEURAL_DISRUPTION.get()); p.m_21195_(GaldeTra.NEURAL_PARALYSIS.get()); }
}
