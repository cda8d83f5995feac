/*
 * Board entity that a player summons and rides, moved by that rider's Palladium flight vector.
 * summon checks the space, sets the owner, spawns the board and mounts the player, and each step
 * fails without cleanup. Every tick the board looks up a valid owner-rider; if none is found, the
 * server removes it. On the side where m_6109_() holds, the board moves itself through a collision
 * pass using the rider's box at the seat. On other client sides, it eases toward positions
 * received through m_6453_. Removal ejects the rider and, for a launched board, plays a burst.
 */
package com.galdetra;

import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;
import net.threetag.palladium.entity.FlightHandler;
import net.threetag.palladium.entity.PalladiumPlayerExtension;

/**
 * One-rider sand board owned by the summoning player. It follows the rider's Palladium
 * flight vector, capped at MAX_SPEED, and removes itself once the owner is no longer riding.
 */
public final class SandBoardEntity extends Entity {
    /**
     * Kept in synched data so both sides can run isOwnedBy and getControllingPassenger.
     */
    private static final EntityDataAccessor<Optional<UUID>> OWNER =
            SynchedEntityData.m_135353_(SandBoardEntity.class, EntityDataSerializers.f_135041_);
    static final float WIDTH = 2.0F;
    static final float HEIGHT = 0.32F;
    private static final double MAX_SPEED = 0.4D;
    /** Sand-grain particles used for the trail and the summon/dismiss bursts. */
    private static final BlockParticleOption SAND_GRAIN = new BlockParticleOption(
            ParticleTypes.f_123794_, Blocks.f_49992_.m_49966_());
    /**
     * Target position, target yaw and remaining steps for client smoothing, filled in by m_6453_
     * and consumed in m_8119_.
     */
    private Vec3 networkPosition = Vec3.f_82478_;
    private float networkYaw;
    private int interpolationSteps;
    /**
     * Set only after a summon that fully succeeded, so boards that fail midway skip the dismiss
     * burst.
     */
    private boolean launched;

    public SandBoardEntity(EntityType<? extends SandBoardEntity> type, Level level) {
        super(type, level);
        m_20242_(true);
    }

    @Nullable
    public static SandBoardEntity summon(ServerLevel level, Player player) {
        if (player.m_9236_() != level || player.m_20159_() || player.m_20160_()
                || !player.m_6084_() || player.m_5833_()) return null;
        SandBoardEntity board = GaldeTra.SAND_BOARD.get().m_20615_(level);
        if (board == null) return null;
        // The board starts 0.12 above the player, facing the player's yaw.
        board.m_7678_(player.m_20185_(), player.m_20186_() + .12, player.m_20189_(), player.m_146908_(), 0F);
        // The player's box is placed at the board's seat and combined with the player's current
        // box, so the space between the feet and the seat is checked too.
        AABB seat = player.m_6972_(player.m_20089_()).m_20393_(board.seat());
        if (!board.clearForTakeoff(player, board.m_20191_())
                || !board.clearForTakeoff(player, seat.m_82367_(player.m_20191_()))) return null;
        // The owner must be set before mounting because m_7310_ accepts only the owner as a
        // passenger.
        board.f_19804_.m_135381_(OWNER, Optional.of(player.m_20148_()));
        if (!level.m_7967_(board)) return null;
        if (!player.m_20329_(board)) { board.m_146870_(); return null; }
        board.launched = true;
        board.m_7332_(player);
        level.m_8767_(SAND_GRAIN,
                board.m_20185_(), board.m_20186_(), board.m_20189_(), 27, .49, .08, .49, .035);
        return board;
    }

    /** Checks that the box is in bounds and free of blocks, liquid and other entities. */
    private boolean clearForTakeoff(Player rider, AABB bounds) {
        // The box is checked with a 1.0E-5 margin, and a failure of any of the four tests blocks
        // takeoff.
        AABB checked = bounds.m_82406_(1.0E-5);
        return inBounds(checked) && m_9236_().m_45756_(rider, checked)
                && !m_9236_().m_46855_(checked)
                && m_9236_().m_6249_(rider, checked, e -> e.m_6084_() && !e.m_5833_()
                && e.m_6087_()).isEmpty();
    }

    public boolean isOwnedBy(Player player) {
        // An empty OWNER never matches, so a board without an owner accepts no rider.
        return f_19804_.m_135370_(OWNER).filter(player.m_20148_()::equals).isPresent();
    }

    @Override
    protected boolean m_7310_(Entity passenger) {
        // Applies the same rider checks as getControllingPassenger and also requires no current
        // passengers, so the board holds at most one rider.
        return m_20197_().isEmpty() && passenger instanceof Player player
                && isOwnedBy(player) && player.m_6084_() && !player.m_5833_();
    }

    @Nullable
    public Player getControllingPassenger() {
        return m_146895_() instanceof Player player && isOwnedBy(player)
                && player.m_6084_() && !player.m_5833_() ? player : null;
    }

    @Override
    public boolean shouldRiderSit() {
        return false;
    }

    private Vec3 seat() {
        return m_20182_().m_82520_(0, m_20206_(), 0);
    }

    @Override
    protected void m_19956_(Entity passenger, Entity.MoveFunction move) {
        if (!m_20363_(passenger)) return;
        Vec3 p = seat();
        move.m_20372_(passenger, p.f_82479_, p.f_82480_, p.f_82481_);
        // The rider stands on the board: keep it off the ground and clear its fall distance.
        passenger.m_6853_(false);
        passenger.m_183634_();
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        Player rider = getControllingPassenger();
        // Only the server removes the board; a client copy just skips the rest of the step and
        // waits for removal from the server.
        if (rider == null) { if (!m_9236_().f_46443_) m_146870_(); return; }

        if (m_6109_()) {
            interpolationSteps = 0;
            m_217006_(m_20185_(), m_20186_(), m_20189_());
            m_146922_(rider.m_146908_());
            FlightHandler handler = ((PalladiumPlayerExtension) rider).palladium$getFlightHandler();
            // A zero vector when no flight type is active; m_6478_ then returns at once, so the
            // board hovers in place.
            Vec3 use = handler.getFlightType().isNotNull() ? handler.getFlightVector(1F) : Vec3.f_82478_;
            double speed = use.m_82553_();
            // For example, a vector of length 0.8 is scaled by 0.5 down to 0.4.
            if (speed > MAX_SPEED) use = use.m_82490_(MAX_SPEED / speed); // never exceed MAX_SPEED
            m_20256_(use);
            m_6478_(MoverType.SELF, use);
        } else if (m_9236_().f_46443_ && interpolationSteps > 0) {
            // The step fraction grows as steps run out: with 3 steps the board moves 1/3, then
            // 1/2, then all of the remaining gap, ending exactly on the target.
            double t = 1D / interpolationSteps--;
            m_146884_(m_20182_().m_165921_(networkPosition, t));
            m_146922_((float) (m_146908_() + Mth.m_14177_(networkYaw - m_146908_()) * t));
        }
        // Trail grains are spawned on every second client tick, with x and z speeds set to 0.3
        // times the gap between f_19854_/f_19856_ and the current position.
        if (m_9236_().f_46443_ && f_19797_ % 2 == 0) {
            m_9236_().m_7106_(SAND_GRAIN,
                    m_20208_(.66), m_20186_() + .06, m_20262_(.66),
                    (f_19854_ - m_20185_()) * .3, -.025, (f_19856_ - m_20189_()) * .3);
        }
    }

    @Override
    public void m_6478_(MoverType type, Vec3 motion) {
        Player rider = getControllingPassenger();
        if (rider == null) return;
        // Without a rider or with zero motion, the board does not move at all.
        if (motion.m_82556_() == 0D) return;
        // The rider's box is shifted by the offset from the rider's position to the seat.
        AABB riderBoxAtSeat = rider.m_20191_().m_82383_(seat().m_82546_(rider.m_20182_()));
        // The board and seated-rider boxes are combined and extended along the motion to cover the
        // whole path.
        AABB boardPath = m_20191_().m_82367_(riderBoxAtSeat).m_82369_(motion);
        // A path that fails inBounds or touches liquid cancels the whole move instead of
        // shortening it.
        if (!inBounds(boardPath) || m_9236_().m_46855_(boardPath)) return; // out of bounds or liquid stops it
        // Collide using the rider's box at the seat, then move the board by the resolved offset.
        Vec3 allowed = Entity.m_198894_(this, motion, riderBoxAtSeat, m_9236_(),
                m_9236_().m_183134_(this, riderBoxAtSeat.m_82369_(motion)));
        // Super receives only the collision-resolved offset.
        super.m_6478_(type, allowed);
    }

    private boolean inBounds(AABB box) {
        // Tests both y limits and both corners against the border, then the span between the
        // corners with m_46832_.
        return box.f_82289_ >= m_9236_().m_141937_()
                && box.f_82292_ <= m_9236_().m_151558_()
                && m_9236_().m_6857_().m_61937_(BlockPos.m_274561_(box.f_82288_, box.f_82289_, box.f_82290_))
                && m_9236_().m_6857_().m_61937_(BlockPos.m_274561_(box.f_82291_, box.f_82292_, box.f_82293_))
                && m_9236_().m_46832_(BlockPos.m_274561_(box.f_82288_, box.f_82289_, box.f_82290_),
                BlockPos.m_274561_(box.f_82291_, box.f_82292_, box.f_82293_));
    }

    @Override
    public void m_6453_(double x, double y, double z, float yaw, float pitch,
            int steps, boolean teleport) {
        // The controlling side and teleports use the default handling and cancel any smoothing in
        // progress.
        if (m_6109_() || teleport) {
            super.m_6453_(x, y, z, yaw, pitch, steps, teleport);
            interpolationSteps = 0;
        } else {
            networkPosition = new Vec3(x, y, z);
            networkYaw = yaw;
            // A value of at least 1 makes even a zero-step update reach the target on the next
            // tick.
            interpolationSteps = Math.max(1, steps);
        }
    }

    @Override
    public Vec3 m_7688_(LivingEntity passenger) {
        passenger.m_183634_();
        // Only when m_45756_ passes for the board's box shifted 0.65 down does the server give the
        // rider a hidden 200-tick effect; the rider is always placed at the seat.
        if (!m_9236_().f_46443_ && m_9236_().m_45756_(passenger,
                m_20191_().m_82386_(0, -.65, 0))) {
            passenger.m_7292_(new MobEffectInstance(MobEffects.f_19591_, 200, 0, false, false));
        }
        return seat();
    }

    @Override
    public void m_142687_(RemovalReason reason) {
        // The rider is ejected before removal for any reason.
        if (m_20160_()) m_20153_();
        // The burst needs a launched board, a DISCARDED reason, a false m_213877_() and a server
        // level.
        if (launched && reason == RemovalReason.DISCARDED && !m_213877_()
                && m_9236_() instanceof ServerLevel server) {
            server.m_8767_(SAND_GRAIN,
                    m_20185_(), m_20186_() + .12, m_20189_(), 22, .45, .05, .45, .035);
            server.m_5594_(null, m_20183_(), SoundEvents.f_12331_,
                    SoundSource.PLAYERS, .65F, .85F);
        }
        super.m_142687_(reason);
    }

    /**
     * A new board starts with an empty OWNER, so it has no rider until summon sets one.
     */
    @Override protected void m_8097_() { f_19804_.m_135372_(OWNER, Optional.empty()); }
    /**
     * The tag methods are empty, so a reloaded board has no owner, finds no controlling rider and
     * is removed on its first server tick.
     */
    @Override protected void m_7378_(CompoundTag tag) { }
    @Override protected void m_7380_(CompoundTag tag) { }
    @Override public Packet<ClientGamePacketListener> m_5654_() { return NetworkHooks.getEntitySpawningPacket(this); }
    /**
     * Resolves to the same owner-checked rider as getControllingPassenger, or null.
     */
    @Nullable @Override public LivingEntity m_6688_() { return getControllingPassenger(); }
}
