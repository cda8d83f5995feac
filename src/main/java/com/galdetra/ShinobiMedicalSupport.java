/*
 * Lets a MEDICAL shinobi treat nearby patients on its own with delicate_illness_extraction and
 * mystical_palm. tick checks ready and a wait time kept in the medic's persistent data. It then
 * collects patients that validPatient accepts, orders them by health fraction and asks
 * NpcJutsuCasting.requestSupport for extraction first and palm second, stopping at the first
 * request accepted. Called with autonomous false, validPatient skips its test of whether the
 * patient needs treatment.
 */
package com.galdetra;

import java.util.ArrayList;
import java.util.Comparator;

import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

/** Medic-only autonomous Mystical Palm and Extraction.  It never engages unfriendly mobs. */
final class ShinobiMedicalSupport {
    /**
     * Persistent-data key for the clock value before which tick does nothing.
     */
    private static final String NEXT_TREATMENT = "galdetra:medic_next_treatment";

    private ShinobiMedicalSupport() {}

    private static boolean ready(ShinobiEntity medic) {
        return !medic.m_9236_().f_46443_ && medic.specialization() == ShinobiSpecialization.MEDICAL && medic.m_6084_()
                && !medic.m_213877_() && !medic.m_21525_() && !VillageInvasionEvents.isPaused(medic)
                && !SasukeCompanions.staying(medic);
    }

    static boolean validPatient(ShinobiEntity medic, LivingEntity patient, String jutsu, boolean autonomous) {
        if (!ready(medic) || patient == null || !patient.m_6084_() || patient.m_213877_() || patient.m_5833_()
                || patient.m_9236_() != medic.m_9236_()) { return false; }
        if (!jutsu.equals("mystical_palm") && !jutsu.equals("delicate_illness_extraction")) { return false; }
        double range = jutsu.equals("mystical_palm") ? 4.0D : 5.0D;
        // Only a patient other than the medic faces these checks, including range compared as a
        // square: 16 for mystical_palm and 25 for delicate_illness_extraction.
        if (patient != medic && (!medic.m_7307_(patient) || medic.angryAt(patient)
                || KotoamatsukamiEvents.battleOpponents(medic, patient)
                || medic.m_20280_(patient) > range * range || !medic.m_142582_(patient))) { return false; }
        // Because && binds tighter than ||, an autonomous check passes when health is below
        // maximum, or when extraction is asked for a patient that has either effect tested in
        // poisoned.
        return !autonomous || patient.m_21223_() < patient.m_21233_()
                || jutsu.equals("delicate_illness_extraction") && poisoned(patient);
    }

    private static boolean poisoned(LivingEntity patient) {
        return patient.m_21023_(MobEffects.f_19614_) || patient.m_21023_(MobEffects.f_19615_);
    }

    static void tick(ShinobiEntity medic) {
        if (!ready(medic) || NpcJutsuCasting.busy(medic)) { return; }
        long now = medic.m_9236_().m_46467_();
        if (now < medic.getPersistentData().m_128454_(NEXT_TREATMENT)) { return; }
        // The next scan is pushed 20 ahead before searching, so a scan that finds nobody still
        // waits.
        medic.getPersistentData().m_128356_(NEXT_TREATMENT, now + 20L);
        // The candidates are filtered by extraction's rules within a box grown by 5, so palm later
        // works from this same list.
        java.util.List<LivingEntity> patients = new ArrayList<>(medic.m_9236_().m_6443_(LivingEntity.class,
                medic.m_20191_().m_82400_(5.0D), patient -> patient != medic && validPatient(medic, patient,
                "delicate_illness_extraction", true)));
        if (validPatient(medic, medic, "delicate_illness_extraction", true)) { patients.add(medic); }
        // Patients are sorted by lowest health fraction first, with ties broken by m_20280_: 6/20
        // (0.3) comes before 10/20 (0.5).
        patients.sort(Comparator.comparingDouble((LivingEntity patient)
                -> patient.m_21223_() / patient.m_21233_()).thenComparingDouble(medic::m_20280_));
        for (LivingEntity patient : patients) {
            if (poisoned(patient)
                    && NpcJutsuCasting.requestSupport(medic, "delicate_illness_extraction", patient)) {
                // After an accepted extraction the wait becomes now + 49 + 20 = now + 69.
                medic.getPersistentData().m_128356_(NEXT_TREATMENT, now
                        + 49L + 20L);
                return;
            }
        }
        for (LivingEntity patient : patients) {
            if (NpcJutsuCasting.requestSupport(medic, "mystical_palm", patient)) {
                // Palm runs only when no extraction started, and it sets a longer wait of now +
                // 129.
                medic.getPersistentData().m_128356_(NEXT_TREATMENT, now
                        + 49L + 80L);
                return;
            }
        }
    }
}
