/*
 * Implements a gate jutsu that moves its caster to where a fired projectile lands. cast spawns the
 * projectile and stores the caster's UUID, the start point and an expiry in its persistent data.
 * tick discards it once owner finds the caster invalid, its time or range runs out, its next
 * position fails the level's position checks, or a perfect cube blocks the step. impact asks
 * landing for the nearest safe spot around the hit and teleports the caster there, and landing
 * relies on otherBarrierBetween to reject destinations behind barrier blocks.
 */
package com.galdetra;

import java.util.ArrayList;
import java.util.Comparator;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.ClipBlockStateContext;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class GreenEnderGates {
    static final int COLOR = 0x44F796;
    private GreenEnderGates() {}

    public static boolean cast(LivingEntity player) {
        ServerLevel level = (ServerLevel) player.m_9236_(); Vec3 start = player.m_146892_(); var type = GaldeTra.CANON_JUTSU_PROJECTILE.get();
        // A null entity from the type means no gate was fired, and false is returned.
        CanonJutsuProjectileEntity shot = type.m_20615_(level); if (shot == null) return false;
        // GateCaster lets owner confirm the projectile still belongs to the same entity; GateX,
        // GateY and GateZ are the origin that the range check measures from.
        shot.setKind(CanonJutsuProjectileEntity.ENDER_GATE); shot.m_5602_(player); shot.m_146884_(start); shot.getPersistentData().m_128362_("GateCaster", player.m_20148_());
        shot.getPersistentData().m_128356_("GateExpires", level.m_46467_() + GreenRinneganBalance.TERRAIN.gateLife.get());
        shot.getPersistentData().m_128347_("GateX", start.f_82479_); shot.getPersistentData().m_128347_("GateY", start.f_82480_); shot.getPersistentData().m_128347_("GateZ", start.f_82481_);
        // The return value is the level's result for adding the new projectile.
        Vec3 look = player.m_20154_(); shot.m_6686_(look.f_82479_, look.f_82480_, look.f_82481_, GreenRinneganBalance.TERRAIN.gateSpeed.get().floatValue(), 0); return level.m_7967_(shot);
    }
    private static LivingEntity owner(CanonJutsuProjectileEntity shot) {
        // Any failed check yields null, which tick and impact both treat as a cancelled gate.
        if (!(shot.m_19749_() instanceof LivingEntity player) || player.m_213877_() || !player.m_6084_() || player.m_5833_() || player.m_9236_() != shot.m_9236_() || !shot.getPersistentData().m_128403_("GateCaster") || !shot.getPersistentData().m_128342_("GateCaster").equals(player.m_20148_()) || !GreenRinneganEvents.active(player)) return null;
        return player;
    }
    static void tick(CanonJutsuProjectileEntity shot, ServerLevel level) {
        // to is the position one velocity step ahead, so the checks below test where the
        // projectile is about to be.
        LivingEntity player = owner(shot); if (player == null) { shot.m_146870_(); return; } Vec3 from = shot.m_20182_(), to = from.m_82549_(shot.m_20184_()); CompoundTag tag = shot.getPersistentData(); Vec3 start = new Vec3(tag.m_128459_("GateX"), tag.m_128459_("GateY"), tag.m_128459_("GateZ")); int range = GreenRinneganBalance.TERRAIN.gateRange.get();
        // Range is compared squared: a gateRange of 32 allows 1024 from the stored start.
        if (level.m_46467_() >= tag.m_128454_("GateExpires") || to.m_82557_(start) > range * range || !level.m_46805_(BlockPos.m_274446_(to)) || !level.m_6857_().m_61937_(BlockPos.m_274446_(to))) { GreenRinneganEvents.fail(player, "gate_expired"); shot.m_146870_(); return; }
        if (GreenPerfectCube.blocks(level, from, to)) { GreenRinneganEvents.fail(player, "gate_barrier"); shot.m_146870_(); }
    }
    static void impact(CanonJutsuProjectileEntity shot, HitResult hit) {
        LivingEntity player = owner(shot); if (player != null) {
            // The normal is the hit face for a block, or the reversed travel direction for
            // anything else; nudging the contact 0.05 along it puts the contact just outside the
            // surface that was hit.
            ServerLevel level = (ServerLevel) player.m_9236_(); Vec3 normal = hit instanceof BlockHitResult block ? Vec3.m_82528_(block.m_82434_().m_122436_()) : shot.m_20184_().m_82541_().m_82548_(); Vec3 contact = hit.m_82450_().m_82549_(normal.m_82490_(0.05)); Vec3 landing = GreenPerfectCube.blocks(level, shot.m_20182_(), contact) ? null : landing(player, contact);
            // Players keep their facing through the server-player path; other entities are moved
            // directly, and a ring is drawn at both departure and landing.
            if (landing == null) GreenRinneganEvents.fail(player, "gate_landing"); else { Vec3 departure = player.m_20182_(); if (player instanceof ServerPlayer traveler) traveler.m_8999_(level, landing.f_82479_, landing.f_82480_, landing.f_82481_, player.m_146908_(), player.m_146909_()); else player.m_6021_(landing.f_82479_, landing.f_82480_, landing.f_82481_); player.m_20256_(Vec3.f_82478_); player.m_183634_(); for (Vec3 point : new Vec3[] { departure, landing }) JutsuVisuals.send(player, JutsuVisuals.Shape.RING, point, point, COLOR, 1, 10); }
        }
        // The projectile is removed whether or not the teleport succeeded.
        shot.m_146870_();
    }

    static Vec3 landing(LivingEntity player, Vec3 contact) {
        // The contact may lie at most gateRange + 3 from the eyes, compared squared: with
        // gateRange 32 that is 35², or 1225.
        ServerLevel level = (ServerLevel) player.m_9236_(); BlockPos base = BlockPos.m_274446_(contact); if (player.m_146892_().m_82557_(contact) > Math.pow(GreenRinneganBalance.TERRAIN.gateRange.get() + 3, 2)) return null;
        // Builds 125 candidates in a 5×5×5 block cube and sorts them by the squared distance from
        // each candidate raised 0.6 to the contact, nearest first.
        ArrayList<Vec3> candidates = new ArrayList<>(); for (BlockPos pos : BlockPos.m_121940_(base.m_7918_(-2, -2, -2), base.m_7918_(2, 2, 2))) candidates.add(Vec3.m_82539_(pos)); candidates.sort(Comparator.comparingDouble(pos -> pos.m_82520_(0, 0.6, 0).m_82557_(contact)));
        // Candidates farther than 3 blocks (9 squared) from the contact, with an unloaded
        // surrounding area, or failing the shared safe-landing check are skipped.
        for (Vec3 feet : candidates) { BlockPos pos = BlockPos.m_274446_(feet); if (feet.m_82557_(contact) > 9 || !level.m_46832_(pos.m_7918_(-1, -1, -1), pos.m_7918_(1, 3, 1)) || !SasukeRinneganEvents.isSafeLanding(level, player, feet)) continue;
            // The standing box at the candidate must touch neither the tagged block set nor the
            // named block, and must overlap no other living entity that passes the checks and no
            // summoned barrier within 0.01.
            AABB body = player.m_6972_(Pose.STANDING).m_20393_(feet); if (level.m_45556_(body).anyMatch(state -> state.m_204336_(BlockTags.f_13075_) || state.m_60713_(Blocks.f_50446_)) || !level.m_6443_(LivingEntity.class, body, e -> e != player && e.m_6084_() && !e.m_5833_()).isEmpty() || !level.m_45976_(SummonedBarrierEntity.class, body.m_82400_(0.01)).isEmpty()) continue; Vec3 middle = body.m_82399_();
            // The contact must see the box centre past colliders, with no perfect cube, other
            // barrier or cube shell in the way, and the cube must permit the teleport; the first
            // survivor is the nearest valid spot.
            if (level.m_45547_(new ClipContext(contact, middle, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).m_6662_() != HitResult.Type.MISS || GreenPerfectCube.blocks(level, contact, middle) || otherBarrierBetween(player, middle) || GreenPerfectCube.intersectsShell(level, body) || !GreenPerfectCube.allowsTeleport(player, level, feet)) continue; return feet;
        } return null;
    }
    /** True when the chunks along the path from the eyes to the destination aren't loaded, or the path
     *  crosses a barrier block or a Rashomon barrier. */
    private static boolean otherBarrierBetween(LivingEntity player, Vec3 destination) {
        ServerLevel level = (ServerLevel) player.m_9236_(); Vec3 from = player.m_146892_();
        if (!level.m_46832_(BlockPos.m_274561_(Math.min(from.f_82479_, destination.f_82479_), from.f_82480_, Math.min(from.f_82481_, destination.f_82481_)), BlockPos.m_274561_(Math.max(from.f_82479_, destination.f_82479_), destination.f_82480_, Math.max(from.f_82481_, destination.f_82481_)))) return true;
        if (level.m_151353_(new ClipBlockStateContext(from, destination, state -> state.m_60713_(Blocks.f_50375_) || state.m_60734_() instanceof FormationEnergyBlock || state.m_60734_() instanceof WaterPrisonBarrierBlock || state.m_60734_() instanceof RashomonGateBlock)).m_6662_() != HitResult.Type.MISS) return true;
        // Half the entity's width is passed along with the eye-to-destination path as the Rashomon
        // hit radius.
        return RashomonBarrier.hit(level, from, destination, player.m_20205_() * 0.5) != null;
    }
}
