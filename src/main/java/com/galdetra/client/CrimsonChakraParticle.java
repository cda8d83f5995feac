/*
 * Client particle with behaviour chosen by the kind its provider carries. Kind 1 is small and
 * short-lived, other kinds not equal to 2 get a random size, and kind 2 reuses the velocity
 * arguments as data to stick to an entity. Every tick fades alpha and rescales size over the
 * lifetime, and a fixed light value is used.
 */
package com.galdetra.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.world.entity.Entity;

public final class CrimsonChakraParticle extends TextureSheetParticle {
	private final int kind;
	private final Entity attached;
	/**
	 * Offsets from the entity are fixed at spawn, so an attached particle keeps its relative
	 * position as the entity moves.
	 */
	private final double ox, oy, oz;
	private final float size;

	private CrimsonChakraParticle(ClientLevel level, double x, double y, double z,
			double dx, double dy, double dz, SpriteSet sprites, int kind) {
		super(level, x, y, z);
		this.kind = kind;
		// Kind 2 follows an entity: dy carries the entity id and dx the particle size.
		this.attached = kind == 2 && dy >= 0 ? level.m_6815_((int) dy) : null;
		this.ox = this.attached == null ? 0 : x - this.attached.m_20185_();
		this.oy = this.attached == null ? 0 : y - this.attached.m_20186_();
		this.oz = this.attached == null ? 0 : z - this.attached.m_20189_();
		this.f_107215_ = kind == 2 ? 0 : dx;
		this.f_107216_ = kind == 2 ? 0 : dy;
		this.f_107217_ = kind == 2 ? 0 : dz;
		// Sizes by kind: kind 1 is 0.075, kind 2 uses dx, and any other kind gets a random size
		// from 0.16 up to 0.26.
		this.size = kind == 2 ? (float) dx : kind == 1 ? 0.075F : 0.16F + this.f_107223_.m_188501_() * 0.10F;
		this.f_107663_ = this.size;
		// Lifetimes are 14 ticks for kind 2, 12 for kind 1 and 16 for all others.
		this.f_107225_ = kind == 2 ? 14 : kind == 1 ? 12 : 16;
		this.f_107219_ = false;
		this.f_172258_ = 0.94F;
		this.m_107253_(1.0F, kind == 1 ? 0.12F : 0.025F, kind == 1 ? 0.22F : 0.08F);
		// Kind 2 overrides the colour set on the line above.
		if (kind == 2) this.m_107253_(1.0F, 0.60F, 0.65F);
		this.m_108335_(sprites);
	}

	@Override
	public void m_5989_() {
		super.m_5989_();
		if (this.attached != null) {
			// The particle is removed as soon as its entity fails either check, instead of
			// lingering at the last position.
			if (!this.attached.m_6084_() || this.attached.m_213877_()) { this.m_107274_(); return; }
			this.m_107264_(this.attached.m_20185_() + ox, this.attached.m_20186_() + oy,
					this.attached.m_20189_() + oz);
		}
		// Example for kind 2 at age 7 of 14: life is 0.5, so alpha is 0.5 × (0.6 + 0.4 × 1) = 0.5,
		// and size peaks at 1.2× the base. Other kinds shrink from 100% to 70% of their base size.
		float life = Math.max(0.0F, 1.0F - this.f_107224_ / (float) this.f_107225_);
		this.f_107230_ = this.kind == 2 ? life * (0.6F + 0.4F
				* (float) Math.sin(Math.PI * this.f_107224_ / this.f_107225_)) : life;
		this.f_107663_ = this.size * (this.kind == 2 ? 1.0F + 0.2F
				* (float) Math.sin(Math.PI * this.f_107224_ / this.f_107225_) : 0.70F + 0.30F * life);
	}

	@Override protected int m_6355_(float partial) {
		// Returns one constant packed light value whatever the light at the particle's position.
		return 15728880;
	}

	@Override
	public ParticleRenderType m_7556_() {
		return ParticleRenderType.f_107431_;
	}

	public static final class Provider implements ParticleProvider <SimpleParticleType> {
		private final SpriteSet sprites;
		private final int kind;

		/**
		 * Carrying kind lets one particle class serve several registered particle types.
		 */
		public Provider(SpriteSet sprites, int kind) {
			this.sprites = sprites;
			this.kind = kind;
		}

		@Override
		public Particle m_6966_(SimpleParticleType type, ClientLevel level,
				double x, double y, double z, double dx, double dy, double dz) {
			return new CrimsonChakraParticle(level, x, y, z, dx, dy, dz, sprites, kind);
		}
	}
}
