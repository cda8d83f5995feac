/*
 * Builds one static, looped keyframe animation with both arms raised into a guard and both held
 * items pinned at zero offset. player wraps that shared animation in a fresh player with vanilla
 * first-person mode.
 */
package com.galdetra.client;

import dev.kosmx.playerAnim.api.firstPerson.FirstPersonMode;
import dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer;
import dev.kosmx.playerAnim.core.data.AnimationFormat;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import dev.kosmx.playerAnim.core.util.Ease;

final class CombatGuardPose {
	/**
	 * Built once at class initialisation and shared by every player instance.
	 */
	private static final KeyframeAnimation POSE = create();

	static KeyframeAnimationPlayer player() {
		// A new player per call keeps each player's playback position separate.
		return new KeyframeAnimationPlayer(POSE).setFirstPersonMode(FirstPersonMode.VANILLA);
	}

	static KeyframeAnimation create() {
		KeyframeAnimation.AnimationBuilder b = new KeyframeAnimation.AnimationBuilder(AnimationFormat.UNKNOWN);
		// Every keyframe sits at tick 0, so the looped 20-tick span holds one still pose.
		b.endTick = 20;
		b.stopTick = 21;
		b.isLooped = true;
		arm(b.rightArm, -75F, -30F, 15F);
		// Mirrors the right arm by negating yaw and roll.
		arm(b.leftArm, -75F, 30F, -15F);
		item(b.rightItem);
		item(b.leftItem);
		return b.build();
	}

	private static void item(KeyframeAnimation.StateCollection item) {
		for (KeyframeAnimation.StateCollection.State state : new KeyframeAnimation.StateCollection.State[] { item.x, item.y, item.z, item.pitch, item.yaw, item.roll }) {
			state.setEnabled(true);
			state.addKeyFrame(0, 0F, Ease.LINEAR);
		}
	}

	private static void arm(KeyframeAnimation.StateCollection arm, float pitch, float yaw, float roll) {
		arm.fullyEnablePart(true);
		// Angles are given in degrees and stored in radians, e.g. -75 becomes about -1.309.
		arm.pitch.addKeyFrame(0, (float) Math.toRadians(pitch), Ease.LINEAR);
		arm.yaw.addKeyFrame(0, (float) Math.toRadians(yaw), Ease.LINEAR);
		arm.roll.addKeyFrame(0, (float) Math.toRadians(roll), Ease.LINEAR);
	}
}
