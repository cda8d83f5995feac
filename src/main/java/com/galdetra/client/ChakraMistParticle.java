/*
 * Spawns and draws a soft chakra mist particle, and on the client feeds it from Toneri's Tenseigan
 * aura. Each living tick of a qualifying boss poses the boss model and calls emitNpcMist for
 * several model parts. emitNpcMist maps a jittered point on the part into world space and spawns
 * mist there, with a velocity turned the same way. The Provider builds ChakraMistParticle
 * instances from those spawns, and each particle's speed sets its size. Spawning, ticking and
 * drawing all check auraEnabled, so setting particles below All stops new mist, removes live mist
 * on its next tick and skips drawing.
 */
package com.galdetra.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;
import com.galdetra.GaldeTra;
import com.galdetra.VillainBossEntity;
import com.galdetra.VillainBosses;

import java.util.function.IntSupplier;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "galdetra", value = Dist.CLIENT)
public final class ChakraMistParticle extends TextureSheetParticle {
  @SubscribeEvent
  public static void toneriAura(LivingEvent.LivingTickEvent event) {
    // Stops unless the entity is a Toneri-profile boss in a client-side level, alive, visible and
    // under the Tenseigan chakra mode effect, and particles are set to All.
    if (!(event.getEntity() instanceof VillainBossEntity boss)
        || boss.profile() != VillainBosses.Profile.TONERI
        || !boss.m_9236_().f_46443_ || !boss.m_6084_() || boss.m_20145_()
        || !boss.m_21023_(GaldeTra.TENSEIGAN_CHAKRA_MODE_EFFECT.get()) || !auraEnabled()) return;
    var minecraft = Minecraft.m_91087_();
    // Only the level the client is showing counts, and the renderer must be a VillainBossRenderer
    // so that its model can be posed.
    if (minecraft.f_91073_ != boss.m_9236_()
        || !(minecraft.m_91290_().m_114382_(boss) instanceof VillainBossRenderer renderer)) return;
    var model = renderer.m_7200_();
    float swing = boss.f_267362_.m_267756_();
    float swingAmount = boss.f_267362_.m_267731_();
    // The renderer's model holds whatever pose it last drew, so it is posed here from this boss's
    // walk cycle, tick count, head turn and pitch before its parts are read; without this the mist
    // would follow a stale pose.
    model.m_6839_(boss, swing, swingAmount, 0.0f);
    model.m_6973_(boss, swing, swingAmount, boss.f_19797_,
        boss.f_20885_ - boss.f_20883_, boss.m_146909_());
    // Seven emissions per tick: the three at 1.0 always fire, two of them on the same part, and
    // the four at 0.75 each fire about three ticks in four. Offsets are in model pixels.
    emitNpcMist(boss, model.f_102810_, 0.0f, -16.0f, 0.0f, 1.0f);
    emitNpcMist(boss, model.f_102810_, 0.0f, -6.0f, 0.0f, 1.0f);
    emitNpcMist(boss, model.f_102808_, 0.0f, 4.0f, 0.0f, 1.0f);
    emitNpcMist(boss, model.f_102813_, 0.0f, -11.0f, 0.0f, 0.75f);
    emitNpcMist(boss, model.f_102814_, 0.0f, -11.0f, 0.0f, 0.75f);
    emitNpcMist(boss, model.f_102811_, 0.0f, -10.0f, 0.0f, 0.75f);
    emitNpcMist(boss, model.f_102812_, 0.0f, -10.0f, 0.0f, 0.75f);
  }

  /**
   * Turns a pixel offset on a model part into a world-space spawn point and velocity, then spawns
   * one tenseigan mist particle there.
   */
  private static void emitNpcMist(VillainBossEntity boss, ModelPart part, float x, float y,
                                  float z, float amount) {
    var random = boss.m_217043_();
    // amount is a spawn chance: 1.0 always emits, while 0.75 skips whenever the random float is
    // 0.75 or above.
    if (amount < 1.0f && random.m_188501_() >= amount) return;
    var pose = new PoseStack();
    // Rotates by 180 minus body yaw, flips X and Y, then shifts 1.501 blocks, as living entities
    // are set up for drawing, so the part's own transform below lands where the part is drawn.
    pose.m_252781_(Axis.f_252436_.m_252977_(180.0f - boss.f_20883_));
    pose.m_85841_(-1.0f, -1.0f, 1.0f);
    pose.m_252880_(0.0f, -1.501f, 0.0f);
    part.m_104299_(pose);
    // Dividing by 16 turns pixels into blocks, and y is negated so a negative argument points down
    // the part: y = -16 lies one block below an upright part's pivot. Each axis also gets up to
    // ±0.9 pixel (±0.05625 block) of jitter.
    var origin = new Vector3f(
        x / 16.0f + (random.m_188501_() - 0.5f) * 1.8f / 16.0f,
        y / -16.0f + (random.m_188501_() - 0.5f) * 1.8f / 16.0f,
        z / 16.0f + (random.m_188501_() - 0.5f) * 1.8f / 16.0f);
    // In model space the base motion is -0.0375 on Y, which the Y flip turns into a rise of 0.0375
    // block per tick for an upright part. The spread is at most ±0.01125 sideways and ±0.005
    // vertically.
    var delta = new Vector3f(
        (random.m_188501_() - 0.5f) * 0.36f / 16.0f,
        -0.0375f + (random.m_188501_() - 0.5f) * 0.16f / 16.0f,
        (random.m_188501_() - 0.5f) * 0.36f / 16.0f);
    var matrix = pose.m_85850_().m_252922_();
    var world = matrix.transformPosition(new Vector3f(origin));
    // Transforming both origin and origin+delta, then subtracting, cancels the matrix translation
    // and leaves delta turned only by the boss and part rotation. Its length stays near 0.0375,
    // which the constructor reads as a scale of about 1.
    var velocity = matrix.transformPosition(new Vector3f(origin).add(delta)).sub(world);
    // The pose carries no entity position, so the transformed point is added to the boss's
    // coordinates.
    boss.m_9236_().m_7106_(GaldeTra.CHAKRA_MIST.get("tenseigan").get(),
        boss.m_20185_() + world.x, boss.m_20186_() + world.y, boss.m_20189_() + world.z,
        velocity.x, velocity.y, velocity.z);
  }

  /**
   * Render pass for emissive mist: additive blending with the chakraMist shader on the atlas
   * texture.
   */
  private static final ParticleRenderType MIST = new ParticleRenderType() {
    @Override
    public void m_6505_(BufferBuilder buffer, TextureManager textures) {
      // Depth writes stay off so overlapping translucent quads don't hide one another; the end
      // step turns them back on.
      RenderSystem.depthMask(false);
      RenderSystem.setShader(() -> ElementMaterialShaders.chakraMist);
      RenderSystem.setShaderTexture(0, TextureAtlas.f_118260_);
      RenderSystem.enableBlend();
      // SRC_ALPHA, ONE adds the quad's colour to what lies behind it, so the mist brightens the
      // scene.
      RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
      buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85813_);
    }

    @Override
    public void m_6294_(Tesselator tessellator) {
      // The batch has to be drawn before depth and blend are restored, or the quads would draw
      // with default state.
      tessellator.m_85914_();
      RenderSystem.depthMask(true);
      RenderSystem.defaultBlendFunc();
      RenderSystem.disableBlend();
    }
  };

  /**
   * Same pass for non-emissive mist, but with the chakraDarkMist shader and ordinary alpha
   * blending, so it tints the scene instead of adding light.
   */
  private static final ParticleRenderType DARK_MIST = new ParticleRenderType() {
    @Override
    public void m_6505_(BufferBuilder buffer, TextureManager textures) {
      RenderSystem.depthMask(false);
      RenderSystem.setShader(() -> ElementMaterialShaders.chakraDarkMist);
      RenderSystem.setShaderTexture(0, TextureAtlas.f_118260_);
      RenderSystem.enableBlend();
      RenderSystem.defaultBlendFunc();
      buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85813_);
    }

    @Override
    public void m_6294_(Tesselator tessellator) {
      tessellator.m_85914_();
      RenderSystem.depthMask(true);
      RenderSystem.defaultBlendFunc();
      RenderSystem.disableBlend();
    }
  };

  private final SpriteSet sprites;
  /**
   * Base quad size, fixed at spawn; each tick scales it by age.
   */
  private final float size;
  /**
   * Random angle in [0, 2π) that offsets spin and wobble so that particles don't move in step.
   */
  private final float phase;
  /**
   * True selects full-bright light, the MIST pass and an alpha peak of 0.19; false selects world
   * light, DARK_MIST and a peak of 0.9.
   */
  private final boolean emissive;

  private ChakraMistParticle(ClientLevel level, double x, double y, double z,
                             double dx, double dy, double dz, SpriteSet sprites, int color,
                             boolean emissive) {
    super(level, x, y, z);
    this.sprites = sprites;
    this.emissive = emissive;
    this.f_107215_ = dx;
    this.f_107216_ = dy;
    this.f_107217_ = dz;
    // Speed sets scale as |velocity| / 0.0375, clamped to 0.25..12. The aura's 0.0375 rise gives
    // about 1, a motionless spawn gives 0.25, and any speed of 0.45 or more gives 12.
    float scale = (float) Math.max(0.25,
        Math.min(12.0, Math.sqrt(dx * dx + dy * dy + dz * dz) / 0.0375));
    this.size = (0.62f + this.f_107223_.m_188501_() * 0.28f) * scale;
    this.f_107663_ = this.size;
    this.phase = this.f_107223_.m_188501_() * 3.1415927f * 2.0f;
    // Lifetime is 18 to 30 ticks, since nextInt(13) yields 0..12.
    this.f_107225_ = 18 + this.f_107223_.m_188503_(13);
    // Friction of 0.97 keeps 97% of the velocity each tick, and with physics off the mist passes
    // through blocks.
    this.f_172258_ = 0.97f;
    this.f_107219_ = false;
    // Unpacks 0xRRGGBB into channel floats; any alpha byte is ignored.
    m_107253_(
        ((color >> 16) & 255) / 255.0f,
        ((color >> 8) & 255) / 255.0f,
        (color & 255) / 255.0f);
    // Starts fully transparent, and tick fades it in.
    this.f_107230_ = 0.0f;
    m_108335_(sprites);
  }

  private static boolean auraEnabled() {
    return Minecraft.m_91087_().f_91066_.m_231929_().m_231551_() == ParticleStatus.ALL;
  }

  @Override
  public void m_5989_() {
    // Once particles drop below All, live mist removes itself instead of waiting out its lifetime.
    if (!auraEnabled()) {
      m_107274_();
      return;
    }
    // Saves the current roll as the previous roll before it changes, so drawing can interpolate
    // the spin between ticks.
    this.f_107204_ = this.f_107231_;
    super.m_5989_();
    // super.tick removes the particle when its age runs out; after that nothing more is updated.
    if (this.f_107220_) return;
    float progress = this.f_107224_ / (float) this.f_107225_;
    // Alpha follows a sine arch: 0 at birth, peak at mid-life, 0 again at the end. For example, at
    // age 12 of 24 an emissive particle shows 0.19.
    this.f_107230_ = (emissive ? 0.19f : 0.9f) * (float) Math.sin(Math.PI * progress);
    // The quad grows from 0.45 to 1.6 times size over its life.
    this.f_107663_ = this.size * (0.45f + progress * 1.15f);
    this.f_107231_ = this.phase + this.f_107224_ * 0.012f;
    // Adds a sine to X and a cosine to Z velocity at slightly different rates, scaled by size, so
    // larger puffs sway farther.
    this.f_107215_ += Math.sin(this.phase + this.f_107224_ * 0.25) * this.size * 0.0025;
    this.f_107217_ += Math.cos(this.phase + this.f_107224_ * 0.23) * this.size * 0.0025;
  }

  @Override
  public void m_5744_(VertexConsumer vertices, Camera camera, float partial) {
    if (auraEnabled()) super.m_5744_(vertices, camera, partial);
  }

  @Override
  public int m_6355_(float partial) { return emissive ? 0x00F000F0 : super.m_6355_(partial); }

  @Override
  public ParticleRenderType m_7556_() { return emissive ? MIST : DARK_MIST; }

  /**
   * One per registered mist type. The colour supplier is read on each spawn, so a changing colour
   * source shows up in new particles.
   */
  public static final class Provider implements ParticleProvider<SimpleParticleType> {
    private final SpriteSet sprites;
    private final IntSupplier color;
    private final boolean emissive;

    /**
     * The constructors without the flag make emissive mist.
     */
    public Provider(SpriteSet sprites, int color) { this(sprites, color, true); }

    public Provider(SpriteSet sprites, int color, boolean emissive) {
      this(sprites, () -> color, emissive);
    }

    public Provider(SpriteSet sprites, IntSupplier color) { this(sprites, color, true); }

    private Provider(SpriteSet sprites, IntSupplier color, boolean emissive) {
      this.sprites = sprites;
      this.color = color;
      this.emissive = emissive;
    }

    @Override
    public Particle m_6966_(SimpleParticleType type, ClientLevel level, double x, double y,
                            double z, double dx, double dy, double dz) {
      // Returning null spawns nothing while particles are below All.
      if (!auraEnabled()) return null;
      return new ChakraMistParticle(level, x, y, z, dx, dy, dz, sprites,
          color.getAsInt(), emissive);
    }
  }
}
