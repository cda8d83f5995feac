/*
 * Particle provider that never creates a particle itself. Every path returns null and instead
 * emits crimson flame, crimson trail and mark particles, reading the velocity arguments as mode,
 * size and phase. mode picks the shape: flame cylinders or domes (0, 1, 2, 7), mark rings (3),
 * blade fans (4), one blade with a beam (5) or an outward sphere burst (6); other modes emit
 * nothing.
 */
package com.galdetra.client;

import com.galdetra.GaldeTra;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.world.phys.Vec3;

public final class FugakuEffectParticles implements ParticleProvider<SimpleParticleType> {
    private static void flame(ClientLevel l, Vec3 p, Vec3 v) { l.m_7106_(GaldeTra.CRIMSON_FLAME.get(), p.f_82479_, p.f_82480_, p.f_82481_, v.f_82479_, v.f_82480_, v.f_82481_); }
    private static void glow(ClientLevel l, Vec3 p) { l.m_7106_(GaldeTra.CRIMSON_TRAIL.get(), p.f_82479_, p.f_82480_, p.f_82481_, 0, 0, 0); }
    /**
     * Emits n + 1 evenly spaced glows from a to b inclusive.
     */
    private static void line(ClientLevel l, Vec3 a, Vec3 b, int n) { for (int i = 0; i <= n; i++) glow(l, a.m_165921_(b, (double) i / n)); }
    /**
     * Successive indices step by a fixed angle with a wobbling height, giving spread-out unit
     * directions.
     */
    private static Vec3 direction(int i) { double a = i * 2.399963229728653; double y = Math.sin(i * 1.7) * .65; return new Vec3(Math.cos(a), y, Math.sin(a)).m_82541_(); }

    private static void blade(ClientLevel l, Vec3 tip, Vec3 d) {
        // When d is vertical the cross product vanishes, so the x axis stands in.
        var side = d.m_82537_(new Vec3(0, 1, 0)).m_82541_(); if (side.m_82556_() < 1.0E-8) side = new Vec3(1, 0, 0);
        side = side.m_82490_(.16); var shoulder = tip.m_82549_(d.m_82490_(.3)); var end = tip.m_82549_(d.m_82490_(1.7));
        // Two edges run to end and a spine from tip, then a crossguard 0.48 wide crosses the
        // shoulder and a short handle sits behind tip.
        line(l, shoulder.m_82549_(side), end, 8); line(l, shoulder.m_82546_(side), end, 8); line(l, tip, end, 12);
        line(l, shoulder.m_82549_(side.m_82490_(1.5)), shoulder.m_82546_(side.m_82490_(1.5)), 6); line(l, tip.m_82546_(d.m_82490_(.23)), shoulder, 4);
    }

    @Override public Particle m_6966_(SimpleParticleType type, ClientLevel l, double x, double y, double z, double mode, double size, double phase) {
        // Non-finite size or phase emits nothing; radius is clamped to 0.05–6.
        if (!Double.isFinite(size) || !Double.isFinite(phase)) return null; var c = new Vec3(x, y, z); int m = (int) mode; double radius = Math.max(.05, Math.min(6, size));
        if (m == 0 || m == 1 || m == 2 || m == 7) {
            boolean sphere = m == 2 || m == 7; double h = sphere ? radius : 3;
            for (int ring = 0; ring < 6; ring++) for (int i = 0; i < 36; i++) {
                double t = ring / 5D; double rotation = i * Math.PI * 2 / 36 + phase * .075 + t * 2; double r = sphere ? radius * Math.cos(t * Math.PI / 2) : radius;
                // Sphere modes trace a quarter arc, so rings shrink as they rise; scale grows
                // height with phase, e.g. phase 4 gives 0.5, putting a cylinder's top ring at 1.5.
                double y2 = sphere ? h * Math.sin(t * Math.PI / 2) : h * t; double scale = Math.min(1, Math.max(.15, phase / 8));
                double wave = 1 + .025 * Math.sin(i * 2.1 + phase * .45 + ring); var p = c.m_82520_(Math.cos(rotation) * r * wave, y2 * scale, Math.sin(rotation) * r * wave);
                // Modes 1 and 7 add an inward radial pull to the tangential swirl and upward
                // drift.
                double lean = m == 1 || m == 7 ? -.18 : 0;
                flame(l, p, new Vec3(-Math.sin(rotation) * .11 + Math.cos(rotation) * lean, .08, Math.cos(rotation) * .11 + Math.sin(rotation) * lean));
                if (ring == 0 && i % 4 == 0) glow(l, p.m_82520_(0, .035, 0));
            }
            // Six marks at 60 degree steps, 0.85 radius out and half the radius up.
            if (sphere && m == 2) for (int i = 0; i < 6; i++) { double angle = i * Math.PI / 3 + phase * .02; var p = c.m_82520_(Math.cos(angle) * radius * .85, radius * .5, Math.sin(angle) * radius * .85); l.m_7106_(GaldeTra.FUGAKU_MARK.get(), p.f_82479_, p.f_82480_, p.f_82481_, .4, -1, 0); }
            if (m == 7 && radius < .6) for (int i = 0; i < 20; i++) glow(l, c.m_82549_(direction(i).m_82490_(radius * .3)));
        } else if (m == 3) {
            // Mark count is size clamped to 1–10, staggered over three heights.
            int count = Math.max(1, Math.min(10, (int) size));
            for (int i = 0; i < count; i++) {
                double angle = i * Math.PI * 2 / count; var p = c.m_82520_(Math.cos(angle) * .4, i % 3 * .13, Math.sin(angle) * .4);
                l.m_7106_(GaldeTra.FUGAKU_MARK.get(), p.f_82479_, p.f_82480_, p.f_82481_, .23, phase, 0);
            }
        } else if (m == 4) {
            // Each blade sits phase, clamped to 1–5, out along its direction.
            for (int i = 0; i < Math.min(10, (int) size); i++) { var d = direction(i); blade(l, c.m_82549_(d.m_82490_(Math.max(1, Math.min(5, phase)))), d); }
        } else if (m == 5) {
            var d = direction((int) phase); var start = c.m_82549_(d.m_82490_(radius)); blade(l, c.m_82546_(d.m_82490_(.8)), d); line(l, start, c.m_82546_(d.m_82490_(radius)), 36);
            var side = d.m_82537_(new Vec3(0, 1, 0)).m_82541_().m_82490_(.06); line(l, start.m_82549_(side), c.m_82546_(d.m_82490_(radius)).m_82549_(side), 28);
        } else if (m == 6) {
            for (int i = 0; i < 180; i++) {
                // 180 points spread evenly over a unit sphere by height bands and a fixed angle
                // step.
                double y2 = 1 - 2D * (i + .5) / 180, r = Math.sqrt(1 - y2 * y2), a2 = i * 2.399963229728653; var d = new Vec3(Math.cos(a2) * r, y2, Math.sin(a2) * r);
                flame(l, c.m_82549_(d.m_82490_(.15)), d.m_82490_(radius * .15)); glow(l, c.m_82549_(d.m_82490_(radius * .65)));
            }
        } return null;
    }
}
