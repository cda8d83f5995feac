/*
 * A hostile mob run as a small state machine, STALK, WINDUP, RUSH and RETREAT, that acts only
 * while it stands in shadow. A custom goal calls stalkTick each tick while a player is the target,
 * and stalkTick moves between phases using distance, sight and light checks. m_8119_ enforces the
 * light rule every server tick: out of shadow it forces RETREAT, tries relocateToShadow at most
 * every 20 ticks, and after 40 exposed ticks calls m_146870_. The attack override accepts a hit
 * only during RUSH, and retreat resets cooldowns and moves away; only attackCooldown is saved.
 */
package com.galdetra;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** A hostile mob that stalks players from the shadows and strikes only when both stand in darkness. */
public final class BlackZetsuEntity extends Monster {
  enum Phase {
    STALK, WINDUP, RUSH, RETREAT
  }

  /**
   * Shared by m_8119_, the goal, the attack override and retreat; phaseTicks counts down 12 for
   * WINDUP, 30 for RUSH and 60 for RETREAT.
   */
  private Phase phase = Phase.STALK;
  private int phaseTicks;
  /**
   * Starts at 100, so a fresh mob waits that many ticks before it can begin a windup.
   */
  private int attackCooldown = 100;
  /**
   * Consecutive ticks spent out of shadow; cleared as soon as it is back in shadow.
   */
  private int exposedTicks;
  /**
   * Throttles relocation attempts and blocks a watched retreat until it reaches zero.
   */
  private int shadowSearchCooldown;

  public BlackZetsuEntity(EntityType<? extends BlackZetsuEntity> type, Level level) {
    super(type, level);
    this.f_21364_ = 12;
  }

  public static AttributeSupplier.Builder createAttributes() {
    return Monster.m_33035_().m_22268_(Attributes.f_22276_, 80.0).m_22268_(Attributes.f_22281_, 8.0)
        .m_22268_(Attributes.f_22284_, 4.0).m_22268_(Attributes.f_22279_, 0.28)
        .m_22268_(Attributes.f_22277_, 40.0);
  }

  /** True in daytime at a position open to the sky where it is not raining. */
  public static boolean sunlight(Level level, BlockPos pos) {
    return level.m_46461_() && level.m_45527_(pos) && !level.m_46758_(pos);
  }

  static boolean shadow(Level level, BlockPos pos) {
    // Only block light is measured, so an open spot at night with block light of 7 or less still
    // counts as shadow.
    return !sunlight(level, pos) && level.m_45517_(LightLayer.BLOCK, pos) <= 7;
  }

  public static boolean checkSpawnRules(EntityType<BlackZetsuEntity> type, ServerLevelAccessor level,
      MobSpawnType reason, BlockPos pos, net.minecraft.util.RandomSource random) {
    // Two named biomes are excluded outright, then the position must be in shadow and pass the
    // usual monster spawn rules.
    return !level.m_204166_(pos).m_203565_(Biomes.f_48215_)
        && !level.m_204166_(pos).m_203565_(Biomes.f_220594_)
        && shadow(level.m_6018_(), pos) && Monster.m_219013_(type, level, reason, pos, random);
  }

  @Override
  protected void m_8099_() {
    this.f_21345_.m_25352_(0, new FloatGoal(this));
    // The goal claims MOVE and LOOK, starts whenever the target is a Player, and asks to be ticked
    // every tick so stalkTick keeps the phase timers exact.
    this.f_21345_.m_25352_(1, new Goal() {
      { m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK)); }
      @Override public boolean m_8036_() { return m_5448_() instanceof Player; }
      @Override public boolean m_183429_() { return true; }
      @Override public void m_8037_() { stalkTick(); }
      // Stopping the goal resets to STALK even mid RUSH or RETREAT.
      @Override public void m_8041_() { m_21573_().m_26573_(); phase = Phase.STALK; phaseTicks = 0; }
    });
    this.f_21346_.m_25352_(1, new NearestAttackableTargetGoal<>(this, Player.class, true));
  }

  @Override
  public void m_8119_() {
    super.m_8119_();
    // Phases and timers are only driven on the server and only while alive.
    if (this.m_9236_().f_46443_ || !m_6084_()) return;
    m_6842_(false);
    if (attackCooldown > 0) --attackCooldown;
    if (shadowSearchCooldown > 0) --shadowSearchCooldown;
    // RETREAT and 60 ticks are set again on every exposed tick, so the retreat timer only counts
    // down once back in shadow.
    if (!shadow(m_9236_(), m_20183_())) {
      phase = Phase.RETREAT;
      phaseTicks = 60;
      if (shadowSearchCooldown == 0) {
        shadowSearchCooldown = 20;
        m_21573_().m_26573_();
        relocateToShadow();
      }
      // relocateToShadow only starts a path, so the mob is usually still exposed here and the
      // counter keeps rising until 40 consecutive ticks.
      if (!shadow(m_9236_(), m_20183_()) && ++exposedTicks >= 40) m_146870_();
      return;
    }
    exposedTicks = 0;
    // After 60 shadowed ticks in RETREAT it goes back to STALK.
    if (phase == Phase.RETREAT && --phaseTicks <= 0) phase = Phase.STALK;
  }

  private boolean watchedBy(Player player) {
    Vec3 toward = m_146892_().m_82546_(player.m_146892_());
    // Watched means within one unit of the player's eyes, or in the player's sight and inside the
    // look cone where the dot product exceeds 0.65.
    return toward.m_82556_() < 1.0 || (player.m_142582_(this)
        && player.m_20154_().m_82526_(toward.m_82541_()) > 0.65);
  }

  void stalkTick() {
    // A target that fails any of these checks is dropped, which ends the goal.
    if (!(m_5448_() instanceof Player player) || !player.m_6084_() || player.m_7500_()
        || player.m_5833_()) {
      m_6710_(null);
      return;
    }
    // Retreating or exposed mobs are left to m_8119_, which owns those cases.
    if (phase == Phase.RETREAT || !shadow(m_9236_(), m_20183_())) {
      return;
    }
    m_21563_().m_24960_(player, 30.0F, 30.0F);
    double distance = m_20280_(player);
    if (phase == Phase.STALK) {
      // While watched it freezes, and if also closer than 36 with relocation allowed, it retreats.
      if (watchedBy(player)) {
        m_21573_().m_26573_();
        if (distance < 36.0 && shadowSearchCooldown == 0) retreat();
        return;
      }
      // It only closes in at speed 0.65 beyond 100 and otherwise stands still, holding its range.
      if (distance > 100.0) m_21573_().m_5624_(player, 0.65); else m_21573_().m_26573_();
      // A windup needs the cooldown spent, distance at most 144, line of sight, and the player
      // also in shadow.
      if (attackCooldown == 0 && distance <= 144.0 && m_142582_(player)
          && shadow(m_9236_(), player.m_20183_())) {
        phase = Phase.WINDUP;
        phaseTicks = 12;
        m_9236_().m_5594_(null, m_20183_(), SoundEvents.f_11851_, SoundSource.HOSTILE, 0.45F, 0.55F);
      }
      return;
    }
    if (phase == Phase.WINDUP) {
      // Lost sight or a lit player aborts the windup; after 12 ticks it turns into a 30-tick RUSH.
      if (!shadow(m_9236_(), player.m_20183_()) || !m_142582_(player)) { retreat(); return; }
      if (--phaseTicks <= 0) { phase = Phase.RUSH; phaseTicks = 30; }
      return;
    }
    // RUSH ends in retreat when the player leaves shadow or its 30 ticks run out; otherwise it
    // chases at 2.6 and strikes within 4.
    if (!shadow(m_9236_(), player.m_20183_()) || --phaseTicks <= 0) { retreat(); return; }
    m_21573_().m_5624_(player, 2.6);
    if (distance <= 4.0 && m_142582_(player)) m_7327_(player);
  }

  @Override
  public boolean m_7327_(net.minecraft.world.entity.Entity target) {
    // Every condition is checked again here, so a melee call from anywhere outside a shadowed RUSH
    // returns false.
    if (phase != Phase.RUSH || m_20145_() || !(target instanceof Player player)
        || !player.m_6084_() || player.m_7500_() || player.m_5833_()
        || m_20280_(player) > 4.0 || !m_142582_(player) || !shadow(m_9236_(), m_20183_())
        || !shadow(m_9236_(), player.m_20183_())) return false;
    boolean hit = super.m_7327_(target);
    // Retreat follows any attempt that passed the checks, whether or not the hit landed.
    retreat();
    return hit;
  }

  private void retreat() {
    phase = Phase.RETREAT;
    phaseTicks = 60;
    // A 200-tick cooldown must pass before the next windup can start.
    attackCooldown = 200;
    m_6842_(false);
    m_21573_().m_26573_();
    if (m_9236_() instanceof ServerLevel level) {
      level.m_8767_(ParticleTypes.f_123762_, m_20185_(), m_20186_() + 1.0, m_20189_(), 12,
          0.25, 0.5, 0.25, 0.02);
    }
    relocateToShadow();
    // Set after relocating so that this retreat's own relocation is not blocked by it.
    shadowSearchCooldown = 40;
  }

  // Pick a dark spot with a solid floor that is away from the target and outside its view.
  private void relocateToShadow() {
    if (!(m_9236_() instanceof ServerLevel level)) return;
    // 32 random tries; if none fits, the mob stays put with its path stopped.
    for (int i = 0; i < 32; ++i) {
      double angle = f_19796_.m_188500_() * Math.PI * 2.0;
      // Horizontal radius is 8 to 16 blocks and the vertical offset is -3 to 3.
      double distance = 8 + f_19796_.m_188503_(9);
      BlockPos pos = m_20183_().m_7918_((int) (Math.cos(angle) * distance),
          f_19796_.m_188503_(7) - 3, (int) (Math.sin(angle) * distance));
      if (!level.m_46805_(pos) || !level.m_6857_().m_61937_(pos)
          || !shadow(level, pos) || !level.m_8055_(pos.m_7495_())
              .m_60643_(level, pos.m_7495_(), m_6095_())
          || !level.m_6425_(pos).m_76178_()) continue;
      Vec3 dest = Vec3.m_82539_(pos);
      // Moving the current bounding box to the candidate lets collision be tested where the mob
      // would stand.
      AABB area = m_20191_().m_82383_(dest.m_82546_(m_20182_()));
      if (!level.m_45756_(this, area) || level.m_46855_(area)) continue;
      if (m_5448_() instanceof Player player) {
        Vec3 toward = dest.m_82520_(0.0, m_20192_(), 0.0).m_82546_(player.m_146892_());
        // Spots within 8 blocks of the player's eyes, or inside the 0.4 look cone, are skipped so
        // it does not reappear in view.
        if (toward.m_82556_() < 64.0 || player.m_20154_().m_82526_(toward.m_82541_()) > 0.4) continue;
      }
      // Only a path at speed 1.3 is set; the mob walks there rather than teleporting.
      m_21573_().m_26519_(dest.f_82479_, dest.f_82480_, dest.f_82481_, 1.3);
      return;
    }
  }

  @Override
  public void m_7380_(net.minecraft.nbt.CompoundTag tag) {
    super.m_7380_(tag);
    tag.m_128405_("BlackZetsuCooldown", attackCooldown);
  }

  @Override
  public void m_7378_(net.minecraft.nbt.CompoundTag tag) {
    super.m_7378_(tag);
    // A loaded cooldown is at least 100, so a reload never allows an instant strike, and the phase
    // always restarts at STALK.
    attackCooldown = Math.max(100, tag.m_128451_("BlackZetsuCooldown"));
    phase = Phase.STALK;
    phaseTicks = 0;
    m_6842_(false);
  }
}
