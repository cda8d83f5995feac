/*
 * Runs server-side snake techniques and a gate summon for a caster. Both snake attacks first pass
 * canReach and then call snakeModels, which spawns three snake visuals, one per lane. The binding
 * attack reuses any live binding snakes that already match the caster, target and lane, so calling
 * it again refreshes them instead of stacking new ones. summonRashomon checks the spawn position
 * through canSummonRashomon, then creates the gate entity, turns it and plays a sound.
 */
package com.galdetra;

import java.util.List;

import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

public final class OrochimaruJutsus {
    private OrochimaruJutsus() {
    }

    /**
     * A target counts as reachable only if it is non-null, an enemy per CanonJutsuEvents, not
     * blocked by TenTailsMadaraEntity.blocksNinjutsu, has an m_20280_ value of at most 144 (12
     * squared) and passes m_142582_. The null test comes first, so the later calls never receive
     * null.
     */
    public static boolean canReach(LivingEntity caster, LivingEntity target) {
        return target != null
                && CanonJutsuEvents.enemy(caster, target)
                && !TenTailsMadaraEntity.blocksNinjutsu(target, caster)
                && caster.m_20280_(target) <= 144.0
                && caster.m_142582_(target);
    }

    public static void hiddenShadowSnakeHands(LivingEntity caster, LivingEntity target) {
        // Returns quietly when the caster is not on a ServerLevel, because snakeModels casts the
        // caster's level to ServerLevel without checking.
        if (!(caster.m_9236_() instanceof ServerLevel) || !canReach(caster, target)) {
            return;
        }
        snakeModels(caster, target, false);
        // The effect is added only when m_6469_ returns true, so a hit that does not land adds
        // nothing.
        if (target.m_6469_(caster.m_269291_().m_269104_(caster, caster), 10.0F)) {
            target.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 60));
        }
    }

    public static boolean bindSnakes(LivingEntity caster, LivingEntity target, int age) {
        if (!(caster.m_9236_() instanceof ServerLevel level) || !canReach(caster, target)) {
            return false;
        }
        target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 6, 4));
        // Horizontal motion is zeroed, and vertical motion is kept only if it points down.
        // Math.min turns an upward 0.4 into 0.0 but keeps a fall of -0.3, so a bound target can
        // drop but not rise.
        target.m_20334_(0.0, Math.min(0.0, target.m_20184_().f_82480_), 0.0);
        target.f_19864_ = true;
        // For a ServerPlayer the new motion is also sent straight to its connection as a
        // ClientboundSetEntityMotionPacket.
        if (target instanceof ServerPlayer player) {
            player.f_8906_.m_9829_(new ClientboundSetEntityMotionPacket(target));
        }
        snakeModels(caster, target, true);
        return true;
    }

    private static void snakeModels(LivingEntity caster, LivingEntity target, boolean binding) {
        ServerLevel level = (ServerLevel) caster.m_9236_();
        // Only the binding variant looks for existing snakes: live binding snakes inside the
        // target's box grown by 2.0. The non-binding path uses an empty list, so it always spawns
        // fresh visuals.
        List<SnakeTechniqueEntity> existing = binding ? level.m_6443_(
                SnakeTechniqueEntity.class, target.m_20191_().m_82400_(2.0),
                snake -> snake.m_6084_() && snake.isBinding()) : List.of();
        for (int lane = 0; lane < 3; lane++) {
            // Copies lane into an effectively final local, because the lambda below cannot capture
            // the changing loop variable.
            int index = lane;
            SnakeTechniqueEntity visual = existing.stream()
                    .filter(snake -> snake.matches(caster, target, index))
                    .findFirst()
                    .orElse(null);
            // A snake that already matches caster, target and this lane is refreshed and skipped,
            // so each call adds at most one snake per lane.
            if (visual != null) {
                visual.refresh();
                continue;
            }
            visual = GaldeTra.SNAKE_TECHNIQUE.get().m_20615_(level);
            // A null from the entity type's factory skips only this lane; it does not abort the
            // other lanes.
            if (visual == null) {
                continue;
            }
            visual.configure(caster, target, lane, binding);
            level.m_7967_(visual);
        }
    }

    public static boolean canSummonRashomon(LivingEntity caster) {
        return GiantSummonSize.validPosition(caster, AbilitySummoning.position(caster));
    }

    /**
     * canSummonRashomon computes AbilitySummoning.position, and the create call below computes it
     * again, so both calls are expected to give the same spot.
     */
    public static boolean summonRashomon(LivingEntity caster) {
        if (!canSummonRashomon(caster)) {
            return false;
        }

        RashomonGateEntity gate = AbilitySummoning.create(caster, GaldeTra.RASHOMON_GATE_ENTITY.get(),
                AbilitySummoning.position(caster));
        if (gate == null) {
            return false;
        }
        // The rotation comes from the caster's m_6350_ direction, and the next call passes the
        // gate its own m_20182_ result.
        gate.m_146922_(caster.m_6350_().m_122435_());
        gate.m_146884_(gate.m_20182_());
        caster.m_9236_().m_5594_(null, gate.m_20183_(), SoundEvents.f_12009_,
                SoundSource.PLAYERS, 1.2F, 0.6F);
        return true;
    }

}
