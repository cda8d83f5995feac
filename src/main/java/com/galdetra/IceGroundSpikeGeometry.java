/*
 * Builds the world-space hit boxes of an ice ground spike from a fixed local model. A shared
 * matrix first sinks the shape by the rise offset and turns it about the vertical axis by 137.5
 * degrees times a value read from the spike. Each piece then gets its own extra transform and is
 * bounded by an axis-aligned box. The spike entity calls boxes every tick with its tick count, so
 * the pieces climb out of the ground over the first five ticks.
 */
package com.galdetra;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.AABB;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Computes the rise offset and the hit boxes of an ice ground spike. */
public final class IceGroundSpikeGeometry {
	/** Half-width of the main body. */
	public static final float WIDTH = 0.50f;
	/** Length of the main body. */
	public static final float LENGTH = 2.75f;

	private IceGroundSpikeGeometry() {}

	public static float rise(float tick) {
		// The phase falls linearly from 1 at tick 0 (or any negative tick) to 0 at tick 5 and
		// later, so the offset climbs from -2.7 to 0; tick 2 gives phase 0.6 and an offset of
		// -1.62.
		float phase = 1.0f - Math.min(1.0f, Math.max(0.0f, tick) / 5.0f);
		return -2.7f * phase;
	}

	public static List<AABB> boxes(IceGroundSpikeEntity spike, float animationTick) {
		Matrix4f matrix = new Matrix4f()
				.translate(0.0f, rise(animationTick), 0.0f)
				.rotateY((float) Math.toRadians(spike.m_19879_() * 137.5f));
		List<AABB> result = new ArrayList<>(6);
		// rotateX by minus a half pi turns local +Z into +Y, so the body reaches 1.1 below and
		// 2.75 above its base, which itself sits 0.45 above the shared origin.
		AABB body = new AABB(-0.50, -0.50, -1.1, 0.50, 0.50, 2.75);
		result.add(transform(body, new Matrix4f(matrix).translate(0.0f, 0.45f, 0.0f)
				.rotateX((float) -Math.PI / 2.0f)).m_82383_(spike.m_20182_()));
		// Five smaller crown spikes arranged around the same vertical axis
		// as the main body.
		for (int crown = 0; crown < 5; crown++) {
			// Crown sizes cycle with crown % 3: 0.65, 0.9, 1.15, 0.65, 0.9.
			float size = 0.65f + (crown % 3) * 0.25f;
			AABB cone = new AABB(-0.18, -0.18, -size * 0.4, 0.18, 0.18, size);
			// Crowns are spaced 72 degrees apart, pushed 0.30 out from the axis and tilted outward
			// by 18, 21, 24, 27 and 30 degrees in turn, before being stood upright like the body.
			Matrix4f local = new Matrix4f(matrix)
					.rotateY((float) Math.toRadians(crown * 72))
					.translate(0.30f, 0.16f, 0.0f)
					.rotateZ((float) Math.toRadians(-18 - crown * 3))
					.rotateX((float) -Math.PI / 2.0f);
			result.add(transform(cone, local).m_82383_(spike.m_20182_()));
		}
		return result;
	}

	/**
	 * Bounds all eight transformed corners, so a rotated box yields an axis-aligned box that can
	 * be larger than the shape itself.
	 */
	private static AABB transform(AABB box, Matrix4f matrix) {
		double minX = Double.POSITIVE_INFINITY, minY = minX, minZ = minX;
		double maxX = Double.NEGATIVE_INFINITY, maxY = maxX, maxZ = maxX;
		// Bits 0, 1 and 2 of i choose the min or max of X, Y and Z, so i from 0 to 7 visits every
		// corner once.
		for (int i = 0; i < 8; i++) {
			Vector3f point = new Vector3f(
					(float) ((i & 1) == 0 ? box.f_82288_ : box.f_82291_),
					(float) ((i & 2) == 0 ? box.f_82289_ : box.f_82292_),
					(float) ((i & 4) == 0 ? box.f_82290_ : box.f_82293_));
			matrix.transformPosition(point);
			minX = Math.min(minX, point.x); maxX = Math.max(maxX, point.x);
			minY = Math.min(minY, point.y); maxY = Math.max(maxY, point.y);
			minZ = Math.min(minZ, point.z); maxZ = Math.max(maxZ, point.z);
		}
		return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
	}
}
