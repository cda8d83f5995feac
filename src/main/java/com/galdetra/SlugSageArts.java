/*
 * Dispatches Slug Sage technique ids to five handlers that damage, heal, protect or cleanse, each
 * returning whether the cast took effect; unknown ids return false. The single-target support arts
 * find their patient through YinYangReleaseJutsus.patient at a range set per art. The network
 * heals every wounded ally near the caster, and the caster too. The acid spray sweeps a stream
 * along the caster's gaze and hurts each enemy the stream crosses. Strength and durations come
 * from JutsuMastery using the chakra stat, and acid damage is dealt inside a FullCounter source
 * scope.
 */
package com.galdetra;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Slug Sage Mode techniques: acid spray, healing network, Katsuyu attachment, protective mantle and detoxification. */
final class SlugSageArts {
	private SlugSageArts() {}

	/**
	 * These are the effects that extractVenom strips; each one actually removed adds 80 ticks to
	 * the base recovery time.
	 */
	private static final List<MobEffect> TOXINS = List.of(
			MobEffects.f_19614_, MobEffects.f_19615_, MobEffects.f_19612_, MobEffects.f_19604_);

	static boolean cast(ServerPlayer caster, String id) {
		return switch (id) {
			case "sage_slug_acid_spray" -> acidSpray(caster, id);
			case "sage_slug_healing_network" -> healingNetwork(caster);
			case "sage_katsuyu_attachment" -> attachKatsuyu(caster);
			case "sage_slug_protective_mantle" -> shelter(caster, id);
			case "sage_slug_detoxification" -> extractVenom(caster, id);
			default -> false;
		};
	}

	private static boolean acidSpray(ServerPlayer caster, String id) {
		// The stream starts 0.12 below eye level and runs up to 12 blocks along the look vector,
		// ending early where the block sweep stops.
		Vec3 eyes = caster.m_146892_().m_82520_(0.0, -0.12, 0.0);
		double stream = 12.0;
		var swept = AbilityCollision.sweepBlock(caster.m_9236_(), caster, eyes,
				eyes.m_82549_(caster.m_20154_().m_82490_(stream)), 0.08);
		Vec3 end = swept.m_82450_();
		// Width grows with stream length: a full 12-block stream is 0.18 + 12 × 0.16 = 2.1 wide,
		// and a 2-block stream is 0.5.
		double width = 0.18 + eyes.m_82554_(end) * 0.16;
		JutsuVisuals.send(caster, JutsuVisuals.Shape.ACID_STREAM, eyes, end, 0xB9ED8A, width, 10);
		float damage = JutsuMastery.strength(caster, "chakra", id, 7.0F);
		int poison = JutsuMastery.duration(caster, "chakra", id, 80);
		try (var ignored = FullCounter.source(caster)) {
			// Only targets inside the drawn acid cylinder are hit.
			for (LivingEntity target : caster.m_9236_().m_6443_(LivingEntity.class,
					new AABB(eyes, end).m_82400_(width + 0.12),
					entity -> ShinobiBattleArts.enemy(caster, entity)
							&& caster.m_142582_(entity)
							&& ElementalVisualBounds.intersectsAcidStream(entity.m_20191_(), eyes, end, width,
									caster.m_9236_().m_46467_()))) {
				// The effect, with a mastery-scaled duration from a base of 80 ticks, is added
				// only when the hurt call accepts the hit.
				if (target.m_6469_(caster.m_269291_().m_269104_(caster, caster), damage)) {
					target.m_147207_(new MobEffectInstance(MobEffects.f_19614_, poison), caster);
				}
			}
		}
		return true;
	}

	private static boolean attachKatsuyu(ServerPlayer caster) {
		LivingEntity target = YinYangReleaseJutsus.patient(caster, 12.0);
		// Both the caster and any patient at full health are rejected, so only a wounded other
		// entity can receive the attachment.
		if (target == caster || target.m_21223_() >= target.m_21233_()) {
			caster.m_5661_(Component.m_237113_("Aim at a wounded ally within twelve blocks."), true);
			return false;
		}
		return KatsuyuEntity.attachHealer(caster, target);
	}

	private static boolean healingNetwork(ServerPlayer caster) {
		// The caster joins the list before filtering, so a wounded caster alone is enough for
		// success. Calling add and removeIf requires allies to return a modifiable list.
		List<LivingEntity> patients = CanonExpansionEvents.allies(caster, 12.0);
		patients.add(caster);
		// Entities for which m_5833_ is true are dropped along with those at full health.
		patients.removeIf(entity -> entity.m_5833_() || entity.m_21223_() >= entity.m_21233_());
		if (patients.isEmpty()) {
			caster.m_5661_(Component.m_237113_("No one in your healing network needs treatment."), true);
			return false;
		}
		for (LivingEntity patient : patients) {
			// Each patient regains 15% of its own maximum; an entity with a maximum of 20 gains 3.
			patient.m_5634_(patient.m_21233_() * 0.15f);
			if (patient != caster) {
				// Linking lines are drawn only to other patients, while every patient, the caster
				// included, gets the heal visual.
				JutsuVisuals.send(caster, JutsuVisuals.Shape.LINE, caster.m_20191_().m_82399_(),
						patient.m_20191_().m_82399_(), 0x83D6C1, 0.065, 12);
			}
			YangReleaseSupport.visual(patient, JutsuVisuals.Shape.YANG_HEAL);
		}
		return true;
	}

	private static boolean shelter(ServerPlayer caster, String id) {
		// The mantle has no rejection path: it always applies both effects to whichever patient is
		// found and returns true.
		LivingEntity target = YinYangReleaseJutsus.patient(caster, 10.0);
		int duration = JutsuMastery.duration(caster, "chakra", id, 120);
		// Both effects share one mastery-scaled duration (base 120 ticks); the first gets
		// amplifier 1 and the second the default.
		target.m_147207_(new MobEffectInstance(MobEffects.f_19606_, duration, 1), caster);
		target.m_147207_(new MobEffectInstance(MobEffects.f_19617_, duration), caster);
		JutsuVisuals.send(caster, JutsuVisuals.Shape.COCOON, target.m_20182_(), target.m_146892_(), 0xC6E8DA,
				Math.max(0.7, target.m_20205_()), 20);
		return true;
	}

	private static boolean extractVenom(ServerPlayer caster, String id) {
		LivingEntity target = YinYangReleaseJutsus.patient(caster, 10.0);
		int removed = 0;
		// The count includes only the listed effects that were present and removed.
		for (MobEffect effect : TOXINS) if (target.m_21195_(effect)) removed++;
		if (removed == 0) {
			caster.m_5661_(Component.m_237113_("There are no toxins to extract from this patient."), true);
			return false;
		}
		// The base recovery scales with the count, so two removed toxins give 160 ticks before
		// mastery scaling.
		int recovery = JutsuMastery.duration(caster, "chakra", id, 80 * removed);
		target.m_147207_(new MobEffectInstance(MobEffects.f_19605_, recovery), caster);
		YangReleaseSupport.visual(target, JutsuVisuals.Shape.YANG_EXTRACTION);
		return true;
	}
}
