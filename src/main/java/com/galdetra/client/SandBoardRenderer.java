/*
 * Builds the sand board hull once from eight cross-section rings and end caps, then draws it each
 * frame with the sand texture. m_7392_ turns the hull to the yaw, tilts it by turn rate, and hands
 * each face to Face.draw, which writes its vertices, normal, shade and texture coordinates.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.galdetra.SandBoardEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** Sand board hulls are built from quads and drawn with the vanilla sand texture. */
public final class SandBoardRenderer extends EntityRenderer<SandBoardEntity> {
	private static final ResourceLocation SAND = new ResourceLocation("minecraft", "textures/block/sand.png");
	private static final List<Face> DECK = deck();

	public SandBoardRenderer(EntityRendererProvider.Context context) {
		super(context);
		this.f_114477_ = 0.66F;
	}

	@Override
	public void m_7392_(SandBoardEntity board, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
		// The push here and the pop below confine yaw and roll to the hull, leaving super.m_7392_
		// the untouched pose.
		pose.m_85836_();
		pose.m_252781_(Axis.f_252436_.m_252977_(-yaw));
		// Roll is the wrapped yaw change since the last tick, clamped to ±8 and scaled by 0.55: a
		// 20 degree turn clamps to 8 and tilts the board 4.4 degrees.
		float roll = Mth.m_14036_(Mth.m_14177_(board.m_146908_() - board.f_19859_), -8.0F, 8.0F);
		pose.m_252781_(Axis.f_252403_.m_252977_(roll * 0.55F));
		VertexConsumer sand = buffers.m_6299_(RenderType.m_110446_(SAND));
		for (Face face : DECK)
			face.draw(pose, sand, light);
		pose.m_85849_();
		super.m_7392_(board, yaw, partialTick, pose, buffers, light);
	}

	private static List<Face> deck() {
		Vec3[][] rings = {ring(-0.97, -0.06, 0.12, 0.23, 0.15), ring(-0.78, -0.04, 0.39, 0.26, 0.08),
			ring(-0.47, -0.02, 0.60, 0.30, 0.035), ring(-0.14, 0.0, 0.66, 0.32, 0.0),
			ring(0.32, 0.015, 0.62, 0.32, 0.015), ring(0.62, 0.03, 0.48, 0.33, 0.07),
			ring(0.84, 0.04, 0.28, 0.36, 0.14), ring(0.97, 0.04, 0.08, 0.39, 0.27)};
		List<Face> faces = new ArrayList<>();
		for (int i = 1; i < rings.length; i++) {
			Vec3[] back = rings[i - 1];
			Vec3[] front = rings[i];
			for (int j = 0; j < back.length; j++) {
				// The modulo closes each band from vertex 7 back to vertex 0, so 7 gaps times 8
				// sides give 56 side quads.
				int next = (j + 1) % back.length;
				faces.add(new Face(back[j], front[j], front[next], back[next]));
			}
		}
		Vec3[] nose = rings[0];
		Vec3[] tail = rings[rings.length - 1];
		// Three quads fill each end octagon; the nose uses the same indices reversed, so its
		// winding and normal face opposite to the tail's.
		for (int[] cap : new int[][]{{1, 0, 7, 2}, {2, 7, 6, 3}, {3, 6, 5, 4}}) {
			faces.add(new Face(tail[cap[0]], tail[cap[1]], tail[cap[2]], tail[cap[3]]));
			faces.add(new Face(nose[cap[3]], nose[cap[2]], nose[cap[1]], nose[cap[0]]));
		}
		return List.copyOf(faces);
	}

	/**
	 * Points run along the top edge left to right, down the right side, along the bottom right to
	 * left, then up the left, with corners bevelled by 0.045 and 0.035.
	 */
	private static Vec3[] ring(double z, double center, double width, double top, double bottom) {
		return new Vec3[]{
			new Vec3(center - width * 0.77, top, z), new Vec3(center + width * 0.77, top, z),
			new Vec3(center + width, top - 0.045, z), new Vec3(center + width * 0.83, bottom + 0.035, z),
			new Vec3(center + width * 0.45, bottom, z), new Vec3(center - width * 0.45, bottom, z),
			new Vec3(center - width * 0.83, bottom + 0.035, z), new Vec3(center - width, top - 0.045, z)
		};
	}

	private record Face(Vec3[] vertices, Vec3 normal) {
		Face(Vec3 a, Vec3 b, Vec3 c, Vec3 d) {
			// The normal is the normalized cross product of edges a→b and a→c, so it follows the
			// vertex winding.
			this(new Vec3[]{a, b, c, d}, b.m_82546_(a).m_82537_(c.m_82546_(a)).m_82541_());
		}

		void draw(PoseStack pose, VertexConsumer out, int light) {
			// Mostly vertical normals take u from x and v from z; other faces take v from -y and u
			// from z when facing mostly along x. Shade is 255 facing up, 200 facing down, else
			// 229.
			boolean horizontal = Math.abs(normal.f_82480_) > 0.6;
			boolean wraps = Math.abs(normal.f_82479_) > Math.abs(normal.f_82481_);
			int shade = normal.f_82480_ > 0.45 ? 255 : normal.f_82480_ < -0.35 ? 200 : 229;
			for (Vec3 vertex : vertices) {
				float u = (float) (!horizontal && wraps ? vertex.f_82481_ : vertex.f_82479_);
				float v = (float) (horizontal ? vertex.f_82481_ : -vertex.f_82480_);
				out.m_252986_(pose.m_85850_().m_252922_(), (float) vertex.f_82479_, (float) vertex.f_82480_, (float) vertex.f_82481_)
					.m_6122_(shade, shade, shade - 6, 255).m_7421_(u, v).m_86008_(OverlayTexture.f_118083_)
					.m_85969_(light).m_252939_(pose.m_85850_().m_252943_(), (float) normal.f_82479_, (float) normal.f_82480_, (float) normal.f_82481_)
					.m_5752_();
			}
		}
	}

	@Override
	public ResourceLocation m_5478_(SandBoardEntity entity) {
		return SAND;
	}
}
