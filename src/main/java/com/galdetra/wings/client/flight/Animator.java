package com.galdetra.wings.client.flight;

/** Drives a wing pose one tick at a time; renders interpolate between the last two ticks. */
public interface Animator {
    /** Settle into the resting pose. */
    void beginIdle();

    /** Start flapping. */
    void beginFlight();

    /** Advance one tick. */
    void update();

    /** A flap strength that eases toward 0 (idle) or 1 (flight) by a fixed share of the gap each tick. */
    abstract class Eased implements Animator {
        private final float rate;
        protected int time;
        private float flap, prevFlap, target;

        protected Eased(float rate) { this.rate = rate; }

        @Override public void beginIdle() { target = 0; }

        @Override public void beginFlight() { target = 1; }

        @Override public void update() {
            time++;
            prevFlap = flap;
            flap += (target - flap) * rate;
        }

        /** The flap strength between the last two ticks. */
        protected float strength(float partialTicks) { return prevFlap + (flap - prevFlap) * partialTicks; }
    }
}
