/*
 * Sends a single custom particle that carries an effect code, a size and a phase. The constants
 * are the effect codes, and marks and blades place effects on a victim's body.
 */
package com.galdetra;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class FugakuVisuals {
    public static final int RING = 0, SPIRAL = 1, DOME = 2, MARKS = 3, BLADES = 4,
            SLASH = 5, BURST = 6, CONTRACT = 7;
    private FugakuVisuals() {}

    // The particle's speed arguments carry the effect id, size and phase to the client
    public static void emit(ServerLevel level, Vec3 at, int effect, double size, double phase) {
        level.m_8767_(GaldeTra.FUGAKU_EFFECT.get(), at.f_82479_, at.f_82480_, at.f_82481_, 0,
                effect, size, phase, 1.0);
    }

    static void marks(ServerLevel level, LivingEntity victim, int count) {
        // Placed at 65% of victim height; count is sent as size and victim.m_19879_() as phase.
        emit(level, victim.m_20182_().m_82520_(0, victim.m_20206_() * 0.65, 0),
                MARKS, count, victim.m_19879_());
    }

    static void blades(ServerLevel level, LivingEntity victim, int count) {
        // Placed at half height with a fixed phase of 2.5.
        emit(level, victim.m_20182_().m_82520_(0, victim.m_20206_() * 0.5, 0),
                BLADES, count, 2.5);
    }
}
