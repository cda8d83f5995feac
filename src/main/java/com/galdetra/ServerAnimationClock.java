/*
 * Turns a server-reported action age and the client render tick into a smooth, never-decreasing
 * animation age. It extrapolates at most 3 ticks past the last server update, and one instance
 * tracks one action at a time.
 */
package com.galdetra;

public final class ServerAnimationClock{public static final double MAX_EXTRAPOLATION_TICKS=3;private boolean initialized;private long identity;private int observedAge;private double observedAtTick,lastRenderTick,sampledAge;
/**
 * Non-finite ticks throw, and negative ages are treated as 0. A new identity, a server age going
 * back or a render tick going back resets the state. For example, age 10 first seen at render tick
 * 100.0 and sampled at 104.5 gives 10 + 3 = 13, because of the cap.
 */
public double sample(long actionIdentity,int serverAge,double clientRenderTick){if(!Double.isFinite(clientRenderTick))throw new IllegalArgumentException("Non-finite client animation tick");serverAge=Math.max(0,serverAge);if(!initialized||actionIdentity!=identity||serverAge<observedAge||clientRenderTick<lastRenderTick){initialized=true;identity=actionIdentity;observedAge=serverAge;observedAtTick=Math.floor(clientRenderTick);sampledAge=serverAge+Math.max(0,clientRenderTick-observedAtTick);}else{if(serverAge!=observedAge){observedAge=serverAge;observedAtTick=Math.floor(clientRenderTick);}double extrapolation=Math.min(MAX_EXTRAPOLATION_TICKS,Math.max(0,clientRenderTick-observedAtTick));sampledAge=Math.max(sampledAge,serverAge+extrapolation);}lastRenderTick=clientRenderTick;return sampledAge;}
/**
 * A period that is not positive, or NaN, throws, and ages before clipOffset give 0. For example,
 * age 25, offset 5 and period 8 give 20 % 8 = 4.
 */
public static double loopPhase(double actionAge,double clipOffset,double period){if(!(period>0))throw new IllegalArgumentException("Animation loop period must be positive");return Math.max(0,actionAge-clipOffset)%period;}
}
