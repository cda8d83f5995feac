// Stand-in for Minecraft 1.20.1: net.minecraft.client.particle.Particle, as the mod uses it. Not the real class.
// Keeps position, motion, colour, age and lifetime and ticks them; drawing does nothing.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.RandomSource;

/**
 * Unlike Minecraft's Particle, this stub's tick has no block collision and no ground slowdown, and
 * the light colour is always full bright (0xF000F0) rather than read from the level.
 */
public abstract class Particle {
    protected final ClientLevel f_107208_;
    protected double f_107209_, f_107210_, f_107211_;
    protected double f_107212_, f_107213_, f_107214_;
    protected double f_107215_, f_107216_, f_107217_;
    protected boolean f_107218_;
    protected boolean f_107219_ = true;
    protected boolean f_107220_;
    protected final RandomSource f_107223_ = RandomSource.m_216327_();
    protected int f_107224_;
    protected int f_107225_;
    protected float f_107226_;
    protected float f_107227_ = 1F, f_107228_ = 1F, f_107229_ = 1F, f_107230_ = 1F;
    protected float f_107231_, f_107204_;
    protected float f_172258_ = 0.98F;

    protected Particle(ClientLevel level, double x, double y, double z) {
        this.f_107208_ = level;
        m_107264_(x, y, z);
        this.f_107209_ = x; this.f_107210_ = y; this.f_107211_ = z;
        this.f_107225_ = (int) (4.0F / (f_107223_.m_188501_() * 0.9F + 0.1F));
    }

    /**
     * The velocity is stored exactly as given; Minecraft's constructor adds random spread to it.
     */
    public Particle(ClientLevel level, double x, double y, double z, double dx, double dy, double dz) {
        this(level, x, y, z);
        this.f_107215_ = dx; this.f_107216_ = dy; this.f_107217_ = dz;
    }

    public void m_5989_() {
        f_107209_ = f_107212_; f_107210_ = f_107213_; f_107211_ = f_107214_;
        if (f_107224_++ >= f_107225_) { m_107274_(); return; }
        f_107216_ -= 0.04D * f_107226_;
        m_6257_(f_107215_, f_107216_, f_107217_);
        f_107215_ *= f_172258_; f_107216_ *= f_172258_; f_107217_ *= f_172258_;
    }

    public void m_6257_(double dx, double dy, double dz) { m_107264_(f_107212_ + dx, f_107213_ + dy, f_107214_ + dz); }
    public void m_107264_(double x, double y, double z) { f_107212_ = x; f_107213_ = y; f_107214_ = z; }
    public void m_107253_(float r, float g, float b) { f_107227_ = r; f_107228_ = g; f_107229_ = b; }
    protected void m_107271_(float alpha) { f_107230_ = alpha; }
    public Particle m_6569_(float scale) { return this; }
    public Particle m_107268_(float multiplier) {
        f_107215_ *= multiplier; f_107216_ = (f_107216_ - 0.1D) * multiplier + 0.1D; f_107217_ *= multiplier;
        return this;
    }
    public void m_107257_(int lifetime) { f_107225_ = lifetime; }
    public int m_107273_() { return f_107225_; }
    public void m_107274_() { f_107220_ = true; }
    public boolean m_107276_() { return !f_107220_; }
    protected int m_6355_(float partial) { return 0xF000F0; }
    public void m_5744_(VertexConsumer out, Camera camera, float partial) { }
    public abstract ParticleRenderType m_7556_();
}
