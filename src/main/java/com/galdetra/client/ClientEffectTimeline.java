/*
 * Keeps a client tick count that stops while paused and derives an interpolated effect time that
 * never goes backwards, together with lifetime and fade rules for effects.
 */
package com.galdetra.client;

public final class ClientEffectTimeline {
    public static final int STREAM_GRACE_TICKS = 6;
    private long ticks;
    private double lastTime;

    public void advance(boolean paused) { if (!paused) ticks++; }
    public long ticks() { return ticks; }

    public double time(float partialTick, boolean paused) {
        if (paused) return lastTime;
        // Non-finite partial ticks count as 0; with ticks 10 and a partial tick of 0.7 the time is
        // 10.7.
        double interpolation = Float.isFinite(partialTick) ? Math.max(0F, Math.min(1F, partialTick)) : 0D;
        lastTime = Math.max(lastTime, ticks + interpolation);
        return lastTime;
    }

    public void reset() { ticks = 0; lastTime = 0D; }

    public static int lifetime(int authoredTicks, boolean continuousStream) {
        int authored = Math.max(1, authoredTicks);
        // Short pieces of a continuous stream, 4 ticks or less, live 6 ticks so that they overlap;
        // authored counts below 1 become 1.
        return continuousStream && authored <= 4 ? STREAM_GRACE_TICKS : authored;
    }

    public boolean expired(long bornTick, int authoredTicks, boolean continuousStream) {
        return ticks - bornTick >= lifetime(authoredTicks, continuousStream);
    }

    public static float fade(double age, int authoredTicks, boolean continuousStream) {
        if (continuousStream && authoredTicks <= 4) return 1F;
        int authored = Math.max(1, authoredTicks);
        // Fades linearly over the last min(4, authored) ticks; authored 10 at age 8 gives 0.5.
        return (float) Math.max(0D, Math.min(1D, (authored - age) / Math.min(4D, authored)));
    }
}
