package com.galdetra;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

final class AsuraWeapons {
    private AsuraWeapons() {
    }

    // a point at the caster's right hand, out front, rotated for wall walking and kept out of walls
    static Vec3 rightHand(LivingEntity caster) {
        // Runs the hand-cast visual on every call.
        JutsuVisuals.handCast(caster, false);
        double yaw = Math.toRadians(caster.m_146908_());
        // Right-hand vector from yaw. For players it and the drop are rotated by WallWalking.
        Vec3 right = new Vec3(-Math.cos(yaw), 0, -Math.sin(yaw));
        Vec3 down = new Vec3(0, -caster.m_20206_() * 0.15, 0);
        if (caster instanceof Player player) {
            right = WallWalking.rotate(player, right);
            down = WallWalking.rotate(player, down);
        }
        Vec3 shoulder = caster.m_146892_().m_82549_(down);
        // Offsets scale with body size: 0.58 of width to the right, 0.34 of height forward, 0.15
        // of height down.
        Vec3 hand = shoulder.m_82549_(right.m_82490_(caster.m_20205_() * 0.58))
                .m_82549_(caster.m_20154_().m_82490_(caster.m_20206_() * 0.34));
        return clip(caster, shoulder, hand);
    }

    // a point along the caster's aim ray up to range, walked back if a wall gets in the way
    static Vec3 aim(LivingEntity caster, double range) {
        Vec3 eye = caster.m_146892_();
        return clip(caster, eye, eye.m_82549_(caster.m_20154_().m_82490_(range)));
    }

    // stops just short of the first block hit between from and to
    static Vec3 clip(LivingEntity caster, Vec3 from, Vec3 to) {
        BlockHitResult hit = caster.m_9236_().m_45547_(new ClipContext(from, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        // On a hit, the point is pulled back 0.01 toward from so it stays outside the block.
        return hit.m_6662_() == HitResult.Type.MISS ? to
                : hit.m_82450_().m_82546_(to.m_82546_(from).m_82541_().m_82490_(0.01));
    }
}
