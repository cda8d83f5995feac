package com.galdetra.wings.client.flight;

/** Drives a wing pose one tick at a time; renders interpolate between the last two ticks. */
public interface Animator {
    /** Settle into the resting pose. */
    void beginIdle();

    /** Start flapping. */
    void beginFlight();

    /** Advance one tick. */
    void update();
}
