// Stand-in for Minecraft 1.20.1: net.minecraft.core.particles.ParticleTypes, as the mod uses it: the vanilla particle types named, as plain instances. Not the real class.
package net.minecraft.core.particles;

/**
 * Every type here is a plain instance that is never registered anywhere, has no codec, and is
 * built with the limiter flag set to false. The game registers each vanilla particle type under
 * its id and gives a few of them true.
 */
public class ParticleTypes {
    private static SimpleParticleType simple() { return new SimpleParticleType(false); }
    private static <T extends ParticleOptions> ParticleType<T> typed() { return new ParticleType<T>(false) {}; }
    public static final ParticleType<BlockParticleOption> f_123794_ = typed(), f_123814_ = typed();
    public static final ParticleType<ItemParticleOption> f_123752_ = typed();
    public static final SimpleParticleType f_123744_ = simple();
    public static final SimpleParticleType f_123745_ = simple();
    public static final SimpleParticleType f_123746_ = simple();
    public static final SimpleParticleType f_123747_ = simple();
    public static final SimpleParticleType f_123748_ = simple();
    public static final SimpleParticleType f_123750_ = simple();
    public static final SimpleParticleType f_123753_ = simple();
    public static final SimpleParticleType f_123755_ = simple();
    public static final SimpleParticleType f_123756_ = simple();
    public static final SimpleParticleType f_123759_ = simple();
    public static final SimpleParticleType f_123760_ = simple();
    public static final SimpleParticleType f_123762_ = simple();
    public static final SimpleParticleType f_123763_ = simple();
    public static final SimpleParticleType f_123765_ = simple();
    public static final SimpleParticleType f_123766_ = simple();
    public static final SimpleParticleType f_123769_ = simple();
    public static final SimpleParticleType f_123771_ = simple();
    public static final SimpleParticleType f_123772_ = simple();
    public static final SimpleParticleType f_123777_ = simple();
    public static final SimpleParticleType f_123783_ = simple();
    public static final SimpleParticleType f_123789_ = simple();
    public static final SimpleParticleType f_123795_ = simple();
    public static final SimpleParticleType f_123796_ = simple();
    public static final SimpleParticleType f_123797_ = simple();
    public static final SimpleParticleType f_123798_ = simple();
    public static final SimpleParticleType f_123799_ = simple();
    public static final SimpleParticleType f_123803_ = simple();
    public static final SimpleParticleType f_123804_ = simple();
    public static final SimpleParticleType f_123808_ = simple();
    public static final SimpleParticleType f_123809_ = simple();
    public static final SimpleParticleType f_123810_ = simple();
    public static final SimpleParticleType f_123812_ = simple();
    public static final SimpleParticleType f_123813_ = simple();
    public static final SimpleParticleType f_123815_ = simple();
    public static final SimpleParticleType f_175821_ = simple();
    public static final SimpleParticleType f_175827_ = simple();
    public static final SimpleParticleType f_175828_ = simple();
    public static final SimpleParticleType f_175830_ = simple();
    public static final SimpleParticleType f_175832_ = simple();
    public static final SimpleParticleType f_175833_ = simple();
    public static final SimpleParticleType f_175834_ = simple();
    public static final SimpleParticleType f_235902_ = simple();
    public static final SimpleParticleType f_123811_ = simple();
}
