/*
 * Logs, under one key in an entity's persistent data, the effect layers added through this
 * tracker, so that they can later be stripped and the prior effect put back. apply saves any
 * untracked prior effect with a timestamp and records each expiry per amplifier using the supplied
 * clock. hasActiveEffect and clear match the live effect, including its chain of hidden effects,
 * against that log.
 */
package com.galdetra;

import java.util.function.ToLongFunction;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.registries.ForgeRegistries;

record TrackedMobEffects(String key, ToLongFunction<LivingEntity> clock) {
    boolean hasActiveEffect(LivingEntity target, MobEffect type) {
        MobEffectInstance current = target.m_21124_(type);
        ResourceLocation id = ForgeRegistries.MOB_EFFECTS.getKey(type);
        if (current == null || id == null) return false;
        var applications = target.getPersistentData().m_128469_(key)
                .m_128469_(id.toString()).m_128469_("Applications");
        return removeApplications(current.m_19555_(new CompoundTag()), applications,
                clock.applyAsLong(target)).removed;
    }

    boolean apply(LivingEntity target, MobEffectInstance effect, Entity source) {
        MobEffectInstance previous = target.m_21124_(effect.m_19544_());
        // Snapshot of the prior effect, compared later to tell whether the add changed anything.
        var original = previous == null ? null : previous.m_19555_(new CompoundTag());
        ResourceLocation id = ForgeRegistries.MOB_EFFECTS.getKey(effect.m_19544_());
        if (id == null) return target.m_147207_(effect, source);
        long now = clock.applyAsLong(target);
        var tracked = target.getPersistentData().m_128469_(key);
        var entry = tracked.m_128469_(id.toString());
        // A fresh entry saving the prior effect as the one to restore is started only when the
        // live effect holds no tracked layer; otherwise the existing Original is kept, so tracked
        // layers are never saved as the original.
        if (original == null || !removeApplications(original,
                entry.m_128469_("Applications"), now).removed) {
            entry = new CompoundTag();
            entry.m_128356_("OriginalAt", now);
            if (original != null) entry.m_128365_("Original", original);
        }

        boolean updated = target.m_147207_(effect, source);
        if (!updated) {
            MobEffectInstance current = target.m_21124_(effect.m_19544_());
            // An add that was refused and left the effect as it was is not logged.
            if (current == null || current.m_19555_(new CompoundTag()).equals(original)) return false;
        }

        var applications = entry.m_128469_("Applications");
        String amplifier = Integer.toString(effect.m_19564_());
        // A negative duration means infinite and is logged as Long.MAX_VALUE; a repeat at the same
        // amplifier keeps the later expiry.
        long expires = effect.m_19557_() < 0 ? Long.MAX_VALUE : now + effect.m_19557_();
        if (applications.m_128441_(amplifier))
            expires = Math.max(expires, applications.m_128454_(amplifier));
        applications.m_128356_(amplifier, expires);
        // getCompound returns a detached empty tag when its key is absent, so each level is
        // written back explicitly.
        entry.m_128365_("Applications", applications);
        tracked.m_128365_(id.toString(), entry);
        target.getPersistentData().m_128365_(key, tracked);
        return updated;
    }

    void clear(LivingEntity target) {
        var tracked = target.getPersistentData().m_128469_(key);
        long now = clock.applyAsLong(target);
        for (String name : tracked.m_128431_()) {
            ResourceLocation id = ResourceLocation.m_135820_(name);
            MobEffect type = id == null ? null : ForgeRegistries.MOB_EFFECTS.getValue(id);
            MobEffectInstance current = type == null ? null : target.m_21124_(type);
            if (current == null) continue;
            var entry = tracked.m_128469_(name);
            var filtered = removeApplications(current.m_19555_(new CompoundTag()),
                    entry.m_128469_("Applications"), now);
            if (!filtered.removed) continue;
            /* Drop the whole effect, then re-add what is left once the
               tracked applications are taken out. */
            target.m_21195_(type);
            // The filtered effect goes back first, then the original, aged by the time since it
            // was saved; an original that has fully run out adds nothing.
            restore(target, filtered.effect);
            if (entry.m_128441_("Original"))
                restore(target, age(entry.m_128469_("Original"),
                        Math.max(0L, now - entry.m_128454_("OriginalAt"))));
        }
        // Dropping the key forgets every record, including entries skipped above because the
        // entity no longer had the effect.
        target.getPersistentData().m_128473_(key);
    }

    private record Filtered(CompoundTag effect, boolean removed) {}

    private static Filtered removeApplications(CompoundTag effect,
                                               CompoundTag applications, long now) {
        var copy = effect.m_6426_();
        var hidden = copy.m_128441_("HiddenEffect")
                ? removeApplications(copy.m_128469_("HiddenEffect"), applications, now)
                : new Filtered(null, false);
        // The amplifier is saved as a byte, and masking makes -56 read back as 200, matching the
        // string that apply writes.
        String amplifier = Integer.toString(copy.m_128445_("Amplifier") & 0xff);
        long expires = applications.m_128454_(amplifier);
        int duration = copy.m_128451_("Duration");
        // A layer matches when its logged expiry agrees with its remaining duration within 2
        // ticks: added at tick 100 for 200 ticks it logs 300, and at tick 150 with 150 ticks left,
        // 300 - 150 - 150 is 0.
        boolean matches = applications.m_128441_(amplifier) && (duration < 0
                ? expires == Long.MAX_VALUE : expires != Long.MAX_VALUE
                && Math.abs(expires - now - duration) <= 2L);
        // A matching layer is replaced by its already filtered hidden effect, so removal works at
        // any depth of the chain.
        if (matches) return new Filtered(hidden.effect, true);
        if (hidden.effect == null) copy.m_128473_("HiddenEffect");
        else copy.m_128365_("HiddenEffect", hidden.effect);
        return new Filtered(copy, hidden.removed);
    }

    private static CompoundTag age(CompoundTag effect, long elapsed) {
        var copy = effect.m_6426_();
        CompoundTag hidden = copy.m_128441_("HiddenEffect")
                ? age(copy.m_128469_("HiddenEffect"), elapsed) : null;

        int duration = copy.m_128451_("Duration");
        // A layer that has run out gives way to its aged hidden effect, which may be null.
        if (duration >= 0 && elapsed >= duration) return hidden;
        if (duration >= 0) copy.m_128405_("Duration", (int) (duration - elapsed));
        if (hidden == null) copy.m_128473_("HiddenEffect");
        else copy.m_128365_("HiddenEffect", hidden);
        return copy;
    }

    private static void restore(LivingEntity target, CompoundTag effect) {
        if (effect == null) return;
        // Loading can fail and return null, in which case nothing is added.
        var restored = MobEffectInstance.m_19560_(effect);
        if (restored != null) target.m_7292_(restored);
    }
}
