// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.event.entity.living.MobEffectEvent, as the mod uses it. Not the real class.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

public abstract class MobEffectEvent extends LivingEvent {
    protected final MobEffectInstance effectInstance;

    public MobEffectEvent(LivingEntity living, MobEffectInstance effectInstance) { super(living); this.effectInstance = effectInstance; }
    public MobEffectInstance getEffectInstance() { return effectInstance; }

    /** Before an effect is removed by removeEffect / milk; cancelling keeps it. */
    @net.minecraftforge.eventbus.api.Cancelable
    public static class Remove extends MobEffectEvent {
        private final MobEffect effect;
        public Remove(LivingEntity living, MobEffect effect) { super(living, living.m_21124_(effect)); this.effect = effect; }
        public Remove(LivingEntity living, MobEffectInstance effectInstance) { super(living, effectInstance); this.effect = effectInstance.m_19544_(); }
        public MobEffect getEffect() { return effect; }
    }
    /** Whether an effect may be added; DENY refuses it, ALLOW forces it. */
    @net.minecraftforge.eventbus.api.Event.HasResult
    public static class Applicable extends MobEffectEvent {
        public Applicable(LivingEntity living, MobEffectInstance effectInstance) { super(living, effectInstance); }
    }
    public static class Added extends MobEffectEvent {
        private final MobEffectInstance oldEffectInstance;
        public Added(LivingEntity living, MobEffectInstance oldEffectInstance, MobEffectInstance newEffectInstance) {
            super(living, newEffectInstance);
            this.oldEffectInstance = oldEffectInstance;
        }
        public MobEffectInstance getOldEffectInstance() { return oldEffectInstance; }
    }
    /** When an effect runs out. */
    public static class Expired extends MobEffectEvent {
        public Expired(LivingEntity living, MobEffectInstance effectInstance) { super(living, effectInstance); }
    }
}
