/*
 * Builds collision geometry for tail sweep attacks and tests it against axis-aligned boxes. Mesh
 * data for two models is read once from bundled JSON into Source, each cube kept as eight corner
 * points. frame samples the sweep between two times, poses every tail with the time-driven yaw,
 * pitch and scale functions, and appends the moved cubes to a Frame. Frame.intersects then runs a
 * separating-axis test for each posed cube against the target box.
 */
package com.galdetra;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class TailSweepGeometry {
	public static final int TICKS = 16;
	private static final double EPSILON = 1.0e-6;

	private TailSweepGeometry() {
	}

	/**
	 * Ramps from 0 to 1 over the first 0.20 of time and back to 0 over the last 0.25, clamped to
	 * [0,1]; e.g. time 0.1 gives 0.5, 0.5 gives 1, 0.9 gives 0.4, and any time outside [0,1] gives
	 * 0.
	 */
	public static float extension(float time) {
		return Math.max(0.0F, Math.min(1.0F, Math.min(time / 0.20F, (1.0F - time) / 0.25F)));
	}

	/**
	 * Spaces the ten tails 36 degrees apart and sweeps each through 110 degrees centred on its
	 * base; tail 0 goes from -55 at time 0 to 55 at time 1.
	 */
	public static float tenYaw(int tail, float time) {
		return tail * 36.0F + time * 110.0F - 55.0F;
	}

	/**
	 * Pitch wobbles by plus or minus 9 degrees, one full cycle per unit of time, offset by 0.60
	 * radians per tail.
	 */
	public static float tenPitch(int tail, float time) {
		return (float) Math.sin(time * Math.PI * 2.0 + tail * 0.60) * 9.0F;
	}

	/**
	 * load keeps referenceExtent at or above length, which is positive, so the divisor is never
	 * zero; e.g. extent 4 and reach 8 give scale 2.
	 */
	public static float tenScale(float visibleTailLength, float reach) {
		return reach / visibleTailLength;
	}

	public static float gyukiYaw(int tail, float time) {
		return tail * 45.0F + time * 100.0F - 50.0F;
	}

	/**
	 * Tail 2 sits 0.15 up, tail 6 sits 0.15 down, and tails 0 and 4 sit at about 0.
	 */
	public static float gyukiHeight(int tail) {
		return (float) Math.sin(tail * Math.PI / 4.0) * 0.15F;
	}

	/**
	 * Each joint lags the previous one by 0.65 radians, so a wave of plus or minus 12 degrees runs
	 * along the tentacle.
	 */
	public static float gyukiJointYaw(int tail, int joint, float time) {
		return (float) Math.sin(time * Math.PI * 2.0 - joint * 0.65 + tail * 0.30) * 12.0F;
	}

	public static float gyukiJointPitch(int joint, float time) {
		return (float) Math.sin(time * Math.PI - joint * 0.60) * 8.0F;
	}

	/**
	 * Trims 0.15 off the reach, never going below 0, and divides by the model's whole length plus
	 * its widest radius; e.g. reach 5.15, length 4 and distal 1 give 1.0.
	 */
	public static float gyukiScale(float referenceLength, float distalScale, float reach) {
		return Math.max(0.0F, reach - 0.15F) / (referenceLength + distalScale);
	}

	private static float radians(float degrees) {
		return degrees * 0.017453292F;
	}

	/**
	 * Meshes load when Source is first used, so a bad resource fails at that first use as a class
	 * initialisation error.
	 */
	private static final class Source {
		static final Model TEN = load("ten_tails_tail_sweep.mesh.json", "tails", 10);
		static final Model GYUKI = load("gyuki_tentacle.mesh.json", "segments", 5);
	}

	/**
	 * length is the segment length from JSON; referenceExtent starts at length and only grows, so
	 * it is never below it.
	 */
	private record Mesh(float length, float referenceExtent, List<Vec3[]> boxes) {
	}

	/**
	 * totalLength sums all mesh lengths; distalScale is the largest x-y distance of any vertex in
	 * the whole model.
	 */
	private record Model(List<Mesh> meshes, float totalLength, float distalScale) {
	}

	/**
	 * Any failure (missing resource, wrong entry count, bad numbers, malformed JSON) is rethrown
	 * as IllegalStateException naming the resource.
	 */
	private static Model load(String path, String group, int meshCount) {
		String resource = "/assets/galdetra/meshes/entity/" + path;
		try (InputStream stream = TailSweepGeometry.class.getResourceAsStream(resource)) {
			if (stream == null) throw new IllegalArgumentException("Missing tail collision source " + resource);
			JsonArray collection = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8))
					.getAsJsonObject().getAsJsonArray(group);
			if (collection.size() != meshCount) throw new IllegalArgumentException("Incomplete tail collision source " + resource);
			List<Mesh> meshes = new ArrayList<>();
			float total = 0.0F;
			float distalScale = 0.0F;
			for (JsonElement element : collection) {
				JsonObject object = element.getAsJsonObject();
				float length = object.get("length").getAsFloat();
				float extent = length;
				JsonArray quads = object.getAsJsonArray("quads");
				// Each group of six quads describes one cube, so a count not divisible by six is
				// rejected.
				if (!Float.isFinite(length) || length <= 0.0F || quads.size() % 6 != 0)
					throw new IllegalArgumentException("Invalid tail cube geometry");
				List<Vec3[]> boxes = new ArrayList<>();
				for (int i = 0; i < quads.size(); i += 6) {
					Vec3[] box = new Vec3[8];
					// Only the first two quads of each six are read; their four corners fill slots
					// 0 to 3 and 4 to 7, and BodyBox takes its edges from slots 0, 1, 3 and 5.
					for (int face = 0; face < 2; face++) for (int corner = 0; corner < 4; corner++) {
						JsonArray point = quads.get(i + face).getAsJsonArray().get(corner).getAsJsonArray();
						float x = point.get(0).getAsFloat(), y = point.get(1).getAsFloat(), z = point.get(2).getAsFloat();
						if (!Float.isFinite(x) || !Float.isFinite(y) || !Float.isFinite(z))
							throw new IllegalArgumentException("Non-finite tail vertex");
						box[face * 4 + corner] = new Vec3(x, y, z);
						extent = Math.max(extent, (float) box[face * 4 + corner].m_82553_());
						distalScale = Math.max(distalScale, (float) Math.hypot(x, y));
					}
					boxes.add(box);
				}
				meshes.add(new Mesh(length, extent, List.copyOf(boxes)));
				total += length;
			}
			return new Model(List.copyOf(meshes), total, distalScale);
		} catch (Exception exception) {
			throw new IllegalStateException("Cannot load shared tail collision geometry " + resource, exception);
		}
	}

	public static Frame frame(boolean tenTails, Vec3 origin, float reach, float startTime, float endTime) {
		List<BodyBox> boxes = new ArrayList<>();
		// Samples eight times per tick of the span; e.g. a span of 1/16 gives 8 samples and 9 time
		// points, and an empty span still yields 1 sample, i.e. the start time twice.
		int samples = Math.max(1, (int) Math.ceil(Math.abs(endTime - startTime) * TICKS * 8.0F));
		for (int sample = 0; sample <= samples; sample++) {
			float time = startTime + (endTime - startTime) * sample / samples;
			float length = extension(time);
			// Times where the tail is fully retracted add no cubes.
			if (length <= 0.0F) continue;
			if (tenTails) {
				for (int tail = 0; tail < Source.TEN.meshes.size(); tail++) {
					Mesh mesh = Source.TEN.meshes.get(tail);
					// Scales each tail so its reference extent matches reach, then stretches only
					// z by the extension so the tail grows along its length.
					float xz = tenScale(mesh.referenceExtent, reach);
					Matrix4f matrix = new Matrix4f()
							.rotateY(radians(tenYaw(tail, time)))
							.rotateX(radians(tenPitch(tail, time)))
							.scale(xz, xz, xz * length);
					append(boxes, mesh, matrix, origin);
				}
			} else {
				// One scale serves all eight tentacles, taken from the whole chained model.
				float scale = gyukiScale(Source.GYUKI.totalLength, Source.GYUKI.distalScale, reach);
				for (int tail = 0; tail < 8; tail++) {
					Matrix4f matrix = new Matrix4f()
							.rotateY(radians(gyukiYaw(tail, time)))
							.translate(0.0F, gyukiHeight(tail), 0.0F)
							.scale(scale, scale, scale * length);
					for (int segment = 0; segment < Source.GYUKI.meshes.size(); segment++) {
						Mesh mesh = Source.GYUKI.meshes.get(segment);
						// The matrix is changed in place, so each joint's bend carries into every
						// later segment; the move of 0.96 of a segment's length starts the next
						// segment slightly inside the previous one.
						matrix.rotateY(radians(gyukiJointYaw(tail, segment, time)))
								.rotateX(radians(gyukiJointPitch(segment, time)));
						append(boxes, mesh, matrix, origin);
						matrix.translate(0.0F, 0.0F, mesh.length * 0.96F);
					}
				}
			}
		}
		return new Frame(List.copyOf(boxes));
	}

	/**
	 * Moves each cube's eight corners through the pose matrix and offsets them by origin into
	 * world space.
	 */
	private static void append(List<BodyBox> target, Mesh mesh, Matrix4f matrix, Vec3 origin) {
		for (Vec3[] box : mesh.boxes) {
			Vec3[] output = new Vec3[8];
			for (int vertex = 0; vertex < 8; vertex++) {
				Vector3f source = new Vector3f((float) box[vertex].f_82479_, (float) box[vertex].f_82480_, (float) box[vertex].f_82481_);
				Vector3f transformed = matrix.transformPosition(source);
				output[vertex] = origin.m_82520_(transformed.x, transformed.y, transformed.z);
			}
			target.add(new BodyBox(output));
		}
	}

	/**
	 * Holds the cubes of every sampled pose; cubePoses counts them across all samples.
	 */
	public static final class Frame {
		private final List<BodyBox> boxes;

		private Frame(List<BodyBox> boxes) {
			this.boxes = boxes;
		}

		public boolean intersects(AABB box) {
			for (BodyBox body : boxes) if (body.intersects(box)) return true;
			return false;
		}

		public int cubePoses() {
			return boxes.size();
		}
	}

	private static final class BodyBox {
		final Vec3[] vertices;
		final AABB bounds;
		final List<Vec3> axes;

		/**
		 * bounds is a loose box grown by EPSILON for a quick reject; axes holds the three face
		 * normals as edge cross products plus the nine cross products of each edge with the world
		 * axes.
		 */
		BodyBox(Vec3[] vertices) {
			this.vertices = vertices;
			AABB box = new AABB(vertices[0], vertices[0]);
			for (Vec3 vertex : vertices) box = box.m_82367_(new AABB(vertex, vertex));
			this.bounds = box.m_82400_(EPSILON);
			Vec3 x = vertices[1].m_82546_(vertices[0]);
			Vec3 y = vertices[3].m_82546_(vertices[0]);
			Vec3 z = vertices[5].m_82546_(vertices[0]);
			this.axes = new ArrayList<>();
			axes.add(x.m_82537_(y));
			axes.add(x.m_82537_(z));
			axes.add(y.m_82537_(z));
			for (Vec3 edge : List.of(x, y, z)) {
				axes.add(edge.m_82537_(new Vec3(1.0, 0.0, 0.0)));
				axes.add(edge.m_82537_(new Vec3(0.0, 1.0, 0.0)));
				axes.add(edge.m_82537_(new Vec3(0.0, 0.0, 1.0)));
			}
		}

		// Separating-axis test between this oriented box and the axis-aligned target.
		boolean intersects(AABB target) {
			// The world axes are not in axes; this overlap check on the grown bounds covers them
			// instead.
			if (!bounds.m_82381_(target)) return false;
			Vec3 center = target.m_82399_();
			double hx = target.m_82362_() / 2.0, hy = target.m_82376_() / 2.0, hz = target.m_82385_() / 2.0;
			for (Vec3 axis : axes) {
				// Skips near-zero axes, such as an edge crossed with a world axis it runs parallel
				// to.
				if (axis.m_82556_() < 1.0e-16) continue;
				double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
				for (Vec3 point : vertices) {
					double value = point.m_82526_(axis);
					min = Math.min(min, value);
					max = Math.max(max, value);
				}
				double mine = center.m_82526_(axis);
				double radius = Math.abs(axis.f_82479_) * hx + Math.abs(axis.f_82480_) * hy + Math.abs(axis.f_82481_) * hz;
				// The box's span is centre plus or minus the half-extents weighted by the axis
				// components; e.g. axis (1,0,0), centre x 0 and half-width 0.5 give [-0.5,0.5],
				// and cube corners starting at 0.6 separate.
				if (max < mine - radius - EPSILON || min > mine + radius + EPSILON) return false;
			}
			return true;
		}
	}
}
