/*
 * On impact, pushes the target sharply down and keeps pushing it on later living ticks through a
 * countdown in its persistent data. It sends debris at the first collider up to 12 blocks below.
 * When the caster is a server player, it then breaks a small crater around that block. Each crater
 * block is subject to permission checks, a hardness cap and the Forge block-break event.
 */
package com.galdetra;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Slams the target downward and digs a small crater in the first solid block beneath it. */
@Mod.EventBusSubscriber(modid = "galdetra")
public final class EarthRasengan {
  private static final String SLAM = "galdetra:earth_rasengan_slam";
  private EarthRasengan() {
  }
  static void impact(LivingEntity caster, LivingEntity target) {
    if (!(caster.m_9236_() instanceof ServerLevel level)) return;
    // A count of 4 gives up to four more pushes from tick, on top of the immediate one.
    target.getPersistentData().m_128405_(SLAM, 4);
    pushDown(target);
    // The trace starts 0.2 above the feet, reaches 12 down and ignores fluids; a miss means no
    // particles and no crater.
    Vec3 start = target.m_20182_().m_82520_(0, .2, 0);
    BlockHitResult floor = level.m_45547_(new ClipContext(start, start.m_82520_(0, -12, 0),
        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, target));
    if (floor.m_6662_() == HitResult.Type.MISS) return;
    BlockPos impact = floor.m_82425_();
    level.m_8767_(new BlockParticleOption(
        ParticleTypes.f_123794_, Blocks.f_50069_.m_49966_()),
        impact.m_123341_() + .5, impact.m_123342_() + 1, impact.m_123343_() + .5, 45, 1, .3, 1, .15);
    if (!(caster instanceof ServerPlayer player)) return;
    // A disc of radius 2: x*x+z*z ≤ 4 keeps 13 columns; the centre and its four neighbours go two
    // deep and the other eight one deep, at most 18 blocks.
    for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) {
      int distance = x * x + z * z;
      if (distance > 4) continue;
      int depth = distance <= 1 ? 2 : 1;
      for (int y = 0; y < depth; y++) {
        BlockPos position = impact.m_7918_(x, -y, z);
        // Failing positions are skipped one by one rather than ending the crater.
        if (!level.m_46805_(position) || !level.m_6857_().m_61937_(position)
            || !level.m_7966_(player, position) || !player.m_36326_()) continue;
        BlockState state = level.m_8055_(position);
        // Only non-air, fluid-free blocks without a block entity and with hardness 0 to 50 break,
        // so negative-hardness blocks stay; an event result of -1 spares that block, and broken
        // blocks drop items.
        if (!state.m_60795_() && state.m_60819_().m_76178_()
            && !state.m_155947_()
            && state.m_60800_(level, position) >= 0
            && state.m_60800_(level, position) <= 50
            && ForgeHooks.onBlockBreakEvent(level, player.f_8941_.m_9290_(),
                player, position) != -1) level.m_46953_(position, true, player);
      }
    }
  }
  private static void pushDown(LivingEntity target) {
    Vec3 movement = target.m_20184_();
    // Horizontal speed drops to a quarter and vertical speed becomes at least 1.5 down; (0.8, 0.3,
    // 0) becomes (0.2, -1.5, 0), while a faster fall is kept.
    target.m_20334_(movement.f_82479_ * .25, Math.min(-1.5, movement.f_82480_), movement.f_82481_ * .25);
    target.f_19864_ = true;
    // A player's motion is also sent straight to that player's client in a motion packet.
    if (target instanceof ServerPlayer player && player.f_8906_ != null) {
      player.f_8906_.m_9829_(new ClientboundSetEntityMotionPacket(target));
    }
  }
  @SubscribeEvent
  public static void tick(LivingEvent.LivingTickEvent event) {
    LivingEntity target = event.getEntity();
    if (target.m_9236_().f_46443_) return;
    // A missing key reads as 0, so entities never slammed return here.
    int ticks = target.getPersistentData().m_128451_(SLAM);
    if (ticks <= 0) return;
    if (target.m_6084_()) pushDown(target);
    // The key is removed on the last count or once the target is dead; otherwise it counts down by
    // one.
    if (ticks == 1 || !target.m_6084_()) target.getPersistentData().m_128473_(SLAM);
    else target.getPersistentData().m_128405_(SLAM, ticks - 1);
  }
}
