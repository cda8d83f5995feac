/*
 * Names the four combat phases. load turns a saved name back into a phase and falls back to
 * AWAKENING for any name it does not recognise.
 */
package com.galdetra;

/**
 * Persisted combat progression, stored by name.
 */
public enum TenTailsCombatPhase {
    AWAKENING,
    FISSION,
    CHAKRA_DEVOURER,
    CATACLYSM;

    static TenTailsCombatPhase load(String value) {
        try {
            return TenTailsCombatPhase.valueOf(value);
        } catch (IllegalArgumentException ignored) {
            return AWAKENING;
        }
    }
}
