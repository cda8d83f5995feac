/*
 * Tracks crystallization stacks as the amplifier of a mob effect and turns a full set into a short
 * immobilisation, followed by an immunity window kept in the target's persistent data. Server-side
 * tick and jump handlers pin immobilised entities in place and show a body visual scaled to the
 * stack count. When crystallization expires on its own, the target shatters.
 */
package com.galdetra;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galdetra")
public final class KokuyoCrystallization {
    private static final String IMMUNE = "galdetra:kokuyo_cc_ready";
    private KokuyoCrystallization() {}
    public static int stacks(LivingEntity e) {
        MobEffectInstance i = e.m_21124_(GaldeTra.KOKUYO_CRYSTALLIZATION.get());
        // Stacks are amplifier plus one, so no effect reads as 0 and amplifier 0 as a single
        // stack.
        return i == null ? 0 : i.m_19564_() + 1;
    }

    public static boolean immobilized(LivingEntity e) {
        return e.m_21023_(GaldeTra.KOKUYO_IMMOBILIZED.get());
    }
    static boolean apply(LivingEntity owner, LivingEntity target, int amount, int duration) {
        if (target.m_9236_().f_46443_ || amount <= 0 || !KokuyoJutsus.enemy(owner, target)) return false;

        // New stacks are capped by the config, e.g. 4 existing plus 3 with a cap of 6 gives 6,
        // stored as amplifier 5.
        int count = Math.min(KokuyoConfig.MAX_STACKS.get(), stacks(target) + amount);
        MobEffectInstance stack = new MobEffectInstance(GaldeTra.KOKUYO_CRYSTALLIZATION.get(),
                duration, count - 1, false, false, true);
        if (!target.m_7301_(stack)) return false;
        target.m_147207_(stack, owner);
        // Adding can still be refused after the applicability check passes, so the stack count is
        // read again before anything depends on it.
        if (stacks(target) == 0) return false;  // the effect did not take hold
        long now = target.m_9236_().m_46467_();
        // Locking needs a full stack, no current lock and the stored immunity time to have passed.
        if (count >= KokuyoConfig.MAX_STACKS.get() && !immobilized(target)
                && target.getPersistentData().m_128454_(IMMUNE) <= now) {
            MobEffectInstance cc = new MobEffectInstance(GaldeTra.KOKUYO_IMMOBILIZED.get(),
                    KokuyoConfig.IMMOBILIZE.get(), 0, false, false, true);
            if (target.m_147207_(cc, owner)) {
                // The stored time adds both lengths, so immunity counts from when the lock ends.
                target.getPersistentData().m_128356_(IMMUNE, now + KokuyoConfig.IMMOBILIZE.get()
                        + KokuyoConfig.IMMUNITY.get());
            }
        }
        // True once stacks land, whether or not a lock followed.
        return true;
    }

    static void clear(LivingEntity target) {
        target.m_21195_(GaldeTra.KOKUYO_CRYSTALLIZATION.get());
        target.m_21195_(GaldeTra.KOKUYO_IMMOBILIZED.get());
    }

    @SubscribeEvent public static void tick(LivingEvent.LivingTickEvent event) {
        LivingEntity e = event.getEntity();
        if (e.m_9236_().f_46443_) return;
        if (immobilized(e)) {
            Vec3 m = e.m_20184_();
            // Horizontal motion is zeroed and only downward vertical speed kept, so a locked
            // entity can fall but not rise or slide.
            e.m_20334_(0D, Math.min(0D, m.f_82480_), 0D);
            e.f_19864_ = true;
            if (e instanceof Mob mob) {
                mob.m_21573_().m_26573_();
                mob.m_6862_(false);
            }
        }
        // Runs every fourth tick; the visual's strength is ceil(12 × stacks / cap), so 3 of 6
        // gives 6, and its size is half the height but never under 0.4.
        if (stacks(e) > 0 && e.f_19797_ % 4 == 0) {
            JutsuVisuals.steady(e, JutsuVisuals.Shape.KOKUYO_BODY, e.m_20191_().m_82399_(),
                    e.m_20191_().m_82399_(), (int) Math.ceil(12D * stacks(e) / KokuyoConfig.MAX_STACKS.get()),
                    Math.max(.4D, e.m_20206_() * .5D), e.m_19879_());
        }
    }

    @SubscribeEvent public static void jump(LivingEvent.LivingJumpEvent event) {
        // Zeroing velocity as the jump starts cancels the upward push.
        if (immobilized(event.getEntity())) event.getEntity().m_20256_(Vec3.f_82478_);
    }

    @SubscribeEvent public static void expired(MobEffectEvent.Expired event) {
        if (event.getEntity().m_9236_().f_46443_ || event.getEffectInstance() == null
                || event.getEffectInstance().m_19544_() != GaldeTra.KOKUYO_CRYSTALLIZATION.get()) return;
        // Expiry, not manual removal, shatters the target at its body centre.
        KokuyoJutsus.shatter(event.getEntity(), event.getEntity().m_20191_().m_82399_(), .8D);
    }
}
