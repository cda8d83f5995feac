/*
 * Dispatches Six Paths Sage technique ids to handlers that each return whether the cast took
 * effect. An unknown id, or an aim the handler rejects, yields false. Restoration and the two
 * strikes each pick one target and check it first, messaging the caster on failure. They then heal
 * or damage it and send a visual through JutsuVisuals. Perception only reports and always returns
 * true. Amounts are scaled by JutsuMastery from the chakra stat and the technique id, and the orb
 * guard is handed wholly to TruthSeekingOrbEvents.
 */
package com.galdetra;

import java.util.Comparator;
import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Six Paths Sage Mode techniques: Yang restoration, chakra perception,
 * magnet seal, boiling strike and the lent Truth-Seeking Orb guard.
 */
final class SixPathsSageArts {
	private SixPathsSageArts() {}

	/**
	 * Returns the chosen handler's result, and false for any id not listed here.
	 */
	static boolean cast(ServerPlayer caster, String id) {
		return switch (id) {
			case "sage_six_paths_yang_restoration" -> restore(caster, id);
			case "sage_six_paths_limbo_sense" -> perceive(caster, id);
			case "sage_six_paths_magnet_seal" -> strike(caster, id, true);
			case "sage_six_paths_boiling_strike" -> strike(caster, id, false);
			case "sage_orb_guard" -> TruthSeekingOrbEvents.lendOrb(caster);
			default -> false;
		};
	}

	private static boolean restore(ServerPlayer caster, String id) {
		LivingEntity target = YinYangReleaseJutsus.patient(caster, 5.0);
		// The patient found within 5 blocks is rejected only if it is both unwounded and free of
		// the effect cleared below.
		if (target.m_21223_() >= target.m_21233_()
				&& !target.m_21023_(MobEffects.f_19610_)) {
			caster.m_5661_(Component.m_237113_("Aim at a wounded or blinded ally, or restore yourself."), true);
			return false;
		}
		// Clearing the effect before healing lets an unwounded patient carrying that effect still
		// count as a valid cast; the heal then adds the mastery-scaled amount from a base of 14.
		target.m_21195_(MobEffects.f_19610_);
		target.m_5634_(JutsuMastery.strength(caster, "chakra", id, 14.0F));
		Vec3 center = target.m_20191_().m_82399_();
		// The visual scales with the patient's width but never drops below 0.75.
		JutsuVisuals.send(target, JutsuVisuals.Shape.YANG_HEAL, center, center, 0xFFDE79,
				Math.max(0.75, target.m_20205_()), 18);
		return true;
	}

	private static boolean perceive(ServerPlayer caster, String id) {
		double range = JutsuMastery.strength(caster, "chakra", id, 36.0F);
		// Signatures within the mastery-scaled range (base 36) are sorted with MadaraLimboEntity
		// instances first, then those whose m_20145_ is true, then by caster.m_20280_, smallest
		// first. This works because false sorts before true in each negated key.
		List<LivingEntity> targets = ShinobiTacticsSupport.signatures(caster, range,
				Comparator.comparing((LivingEntity entity) -> !(entity instanceof MadaraLimboEntity))
						.thenComparing(entity -> !entity.m_20145_())
						.thenComparingDouble(caster::m_20280_));
		// With an empty list this header is the whole message, and the loop below adds nothing.
		MutableComponent summary = Component.m_237113_(targets.isEmpty()
				? "No chakra signatures in range."
				: "Six Paths perception: ");
		// At most three entries are listed, in sort order, each with a name, a BossSensing
		// direction and a rounded distance, separated by bullets; five hits show only the first
		// three.
		for (int index = 0; index < Math.min(3, targets.size()); index++) {
			LivingEntity target = targets.get(index);
			if (index > 0) summary.m_130946_("  •  ");
			summary.m_7220_(target.m_5446_())
					.m_130946_(" " + BossSensing.direction(caster.m_20183_(),
							target.m_20183_()) + " "
							+ Math.round(caster.m_20270_(target)) + "m");
		}
		caster.m_5661_(summary, true);
		JutsuVisuals.send(caster, JutsuVisuals.Shape.RING, caster.m_20182_(), caster.m_20182_(), 0xF9DC8C, 3.0, 12);
		return true;
	}

	private static boolean strike(ServerPlayer caster, String id, boolean magnetSeal) {
		// The magnet seal reaches 6 blocks with a base of 6 damage, and the boiling strike reaches
		// 5 blocks with a base of 12.
		double range = magnetSeal ? 6.0 : 5.0;
		LivingEntity target = IzunaMangekyoEvents.lookedAtTarget(caster, range);
		// A missing or non-enemy target aborts before any hand animation or damage.
		if (target == null || !ShinobiBattleArts.enemy(caster, target)) {
			caster.m_5661_(Component.m_237113_("Aim at an opponent within striking distance."), true);
			return false;
		}
		JutsuVisuals.handCast(caster, false);
		float damage = JutsuMastery.strength(caster, "chakra", id, magnetSeal ? 6.0F : 12.0F);
		// The FullCounter source stays open only around the hit and its follow-up, and
		// try-with-resources closes it even if these throw.
		try (var ignored = FullCounter.source(caster)) {
			// Follow-up effects run only when the hurt call accepts the hit.
			if (target.m_6469_(caster.m_269291_().m_269104_(caster, caster), damage)) {
				if (magnetSeal) {
					int duration = JutsuMastery.duration(caster, "chakra", id, 60);
					target.m_147207_(new MobEffectInstance(MobEffects.f_19597_, duration, 6), caster);
					// Horizontal motion is zeroed and upward motion is clipped to zero, while
					// downward motion is kept.
					target.m_20334_(0.0, Math.min(0.0, target.m_20184_().f_82480_), 0.0);
				} else {
					// The direction arguments run from the target toward the caster, with strength
					// 1.6.
					target.m_147240_(1.6, caster.m_20185_() - target.m_20185_(), caster.m_20189_() - target.m_20189_());
				}
				target.f_19864_ = true;
			}
		}
		// Visuals play for any valid target, even when the hit itself was refused.
		if (magnetSeal) {
			JutsuVisuals.send(caster, JutsuVisuals.Shape.MAGNETIC_ANCHOR, target.m_20182_(), target.m_20182_(),
					0xB59764, Math.max(0.8, target.m_20205_()), 20);
		} else {
			Vec3 center = target.m_20191_().m_82399_();
			caster.m_284548_().m_8767_(ParticleTypes.f_123796_, center.f_82479_, center.f_82480_, center.f_82481_,
					24, 0.5, 0.4, 0.5, 0.11);
			JutsuVisuals.send(caster, JutsuVisuals.Shape.IMPACT, center, center, 0xFAE5BB, 1.4, 10);
		}
		return true;
	}
}
