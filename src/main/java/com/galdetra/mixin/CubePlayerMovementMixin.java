/*
 * Hooks the server's per-player packet listener to screen position changes against
 * GreenPerfectCube.allowsTeleport. It covers server-issued player teleports, client movement
 * packets, and client vehicle packets. A rejected client move is dropped, and the client is sent
 * back its current position so both sides agree.
 */
package com.galdetra.mixin;

import com.galdetra.GreenPerfectCube;

import java.util.Set;

import net.minecraft.network.protocol.game.ClientboundMoveVehiclePacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundMoveVehiclePacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerGamePacketListenerImpl.class)
public abstract class CubePlayerMovementMixin {
    @Shadow
    public ServerPlayer f_9743_;

    @Inject(method = "teleport(DDDFFLjava/util/Set;)V", at = @At("HEAD"), cancellable = true)
    private void galdetra$guardPlayerPosition(double x, double y, double z, float yaw, float pitch, Set<RelativeMovement> relative, CallbackInfo ci) {
        // Server-issued teleports are checked even in levels without cubes, leaving that case to
        // allowsTeleport.
        if (!GreenPerfectCube.allowsTeleport(this.f_9743_, this.f_9743_.m_284548_(), new Vec3(x, y, z))) ci.cancel();
    }

    @Inject(method = "handleMovePlayer", at = @At("HEAD"), cancellable = true)
    private void galdetra$guardMovement(ServerboundMovePlayerPacket packet, CallbackInfo ci) {
        // Nothing is checked unless m_18695_ on m_20194_ is true, the packet has a position
        // (m_179683_), and the player's level has cubes.
        if (!this.f_9743_.m_20194_().m_18695_() || !packet.m_179683_() || !GreenPerfectCube.hasCubes(this.f_9743_.m_284548_())) return;
        // Each packet getter falls back to the player's current coordinate, so an axis the packet
        // omits is treated as unchanged.
        Vec3 to = new Vec3(
                packet.m_134129_(this.f_9743_.m_20185_()),
                packet.m_134140_(this.f_9743_.m_20186_()),
                packet.m_134146_(this.f_9743_.m_20189_()));
        if (!GreenPerfectCube.allowsTeleport(this.f_9743_, this.f_9743_.m_284548_(), to)) {
            // Sending the current position and rotation back through f_8906_.m_9774_ before
            // cancelling stops the client from staying at the rejected spot.
            this.f_9743_.f_8906_.m_9774_(this.f_9743_.m_20185_(), this.f_9743_.m_20186_(), this.f_9743_.m_20189_(),
                    this.f_9743_.m_146908_(), this.f_9743_.m_146909_());
            ci.cancel();
        }
    }

    @Inject(method = "handleMoveVehicle", at = @At("HEAD"), cancellable = true)
    private void galdetra$guardMountedMovement(ServerboundMoveVehiclePacket packet, CallbackInfo ci) {
        if (!this.f_9743_.m_20194_().m_18695_() || !GreenPerfectCube.hasCubes(this.f_9743_.m_284548_())) return;
        Entity vehicle = this.f_9743_.m_20201_();
        Vec3 to = new Vec3(packet.m_134199_(), packet.m_134202_(), packet.m_134203_());
        // The check is skipped when m_20201_ returns the player itself, so only a separate vehicle
        // is screened here.
        if (vehicle != this.f_9743_ && !GreenPerfectCube.allowsTeleport(vehicle, this.f_9743_.m_284548_(), to)) {
            // A fresh vehicle-move packet built from the vehicle's unchanged state resyncs the
            // client's copy of the vehicle.
            this.f_9743_.f_8906_.m_9829_(new ClientboundMoveVehiclePacket(vehicle));
            ci.cancel();
        }
    }
}
