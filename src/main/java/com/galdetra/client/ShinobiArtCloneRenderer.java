/*
 * Renders art clones, meaning ShinobiArtCloneEntity instances with non-zero art(), through the
 * shadow clone renderer with every vertex alpha scaled: art 1 keeps 0.58 of it and any other
 * non-zero value keeps 0.38. Other clones go straight to the parent unchanged. Registration binds
 * this renderer to the ART_CLONE entity type.
 */
package com.galdetra.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.galdetra.ShadowCloneEntity;
import com.galdetra.ShinobiArtCloneEntity;
import com.galdetra.ShinobiBattleArts;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Shadow clone renderer that draws art clones (art() != 0) translucent with
 * reduced opacity; other clones render as usual.
 */
public final class ShinobiArtCloneRenderer extends ShadowCloneRenderer {
	
	public ShinobiArtCloneRenderer(EntityRendererProvider.Context context) {
		super(context);
	}
	
	@Override
	protected RenderType m_7225_(ShadowCloneEntity clone, boolean solid,
			boolean transparent, boolean glowing) {
		// Only the solid case switches to m_110473_ on the clone's texture; every other
		// combination is left to the parent.
		return clone instanceof ShinobiArtCloneEntity art && art.art() != 0 && solid
				? RenderType.m_110473_(m_5478_(clone))
				: super.m_7225_(clone, solid, transparent, glowing);
	}

	@Override
	public void m_7392_(ShadowCloneEntity clone, float yaw, float partialTick,
			PoseStack matrix, MultiBufferSource source, int light) {
		if (!(clone instanceof ShinobiArtCloneEntity art) || art.art() == 0) {
			super.m_7392_(clone, yaw, partialTick, matrix, source, light);
			return;
		}
		float opacity = art.art() == 1 ? 0.58F : 0.38F;
		// The buffer source is replaced by a lambda that wraps each requested consumer in Faded,
		// so everything the parent draws through it is faded. For example, alpha 255 becomes 148
		// at 0.58 and 97 at 0.38.
		super.m_7392_(clone, yaw, partialTick, matrix,
				type -> new Faded(source.m_6299_(type), opacity), light);
	}

	/** Forwards vertices while scaling their alpha by the given opacity. */
	private record Faded(VertexConsumer out, float opacity) implements VertexConsumer {
		/**
		 * Each chained call returns this wrapper rather than the inner consumer, so later calls in
		 * a chain still pass through the alpha scaling.
		 */
		@Override
		public VertexConsumer m_5483_(double x, double y, double z) {
			this.out.m_5483_(x, y, z);
			return this;
		}

		@Override
		public VertexConsumer m_6122_(int r, int g, int b, int a) {
			this.out.m_6122_(r, g, b, Math.round(a * opacity));
			return this;
		}

		@Override
		public VertexConsumer m_7421_(float u, float v) {
			this.out.m_7421_(u, v);
			return this;
		}

		@Override
		public VertexConsumer m_7122_(int u, int v) {
			this.out.m_7122_(u, v);
			return this;
		}

		@Override
		public VertexConsumer m_7120_(int u, int v) {
			this.out.m_7120_(u, v);
			return this;
		}

		@Override
		public VertexConsumer m_5601_(float x, float y, float z) {
			this.out.m_5601_(x, y, z);
			return this;
		}

		@Override
		public void m_5752_() {
			this.out.m_5752_();
		}

		@Override
		public void m_7404_(int r, int g, int b, int a) {
			// m_7404_ scales alpha the same way as m_6122_, so both colour paths are faded.
			this.out.m_7404_(r, g, b, Math.round(a * opacity));
		}

		@Override
		public void m_141991_() {
			this.out.m_141991_();
		}
	}

	@Mod.EventBusSubscriber(modid = "galdetra",
			bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
	public static final class Registration {
		@SubscribeEvent
		public static void register(EntityRenderersEvent.RegisterRenderers event) {
			// The raw EntityType cast lets the ART_CLONE type accept a renderer declared for
			// ShadowCloneEntity.
			event.registerEntityRenderer((EntityType) ShinobiBattleArts.ART_CLONE.get(),
					ShinobiArtCloneRenderer::new);
		}
	}
}
