/*
 * Lets a player cling to and move along a vertical block face while NormalChakra reports charging.
 * Input arrives through input(), which stores it in the per-player State and, where f_46443_ is
 * false, calls validate() to attach, keep or drop the wall; the tick handler also validates at
 * each START phase. The wall is kept in the player's mode integer: 0 for none, encode(d) while
 * attached to d, and -encode(d) during the cooldown after jumping off d. travel() moves the player
 * along the wall while hasAdhesion() holds, and rotate, rotation, feetOffset and wallBox turn the
 * same mode into reoriented movement, pose and box.
 */
package com.galdetra;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Quaternionf;

/** Player wall walking while NormalChakra is charging. */
@Mod.EventBusSubscriber(modid = "galdetra", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class WallWalking {
    /**
     * Base blocks per tick of wall movement; travel() scales it by 1.3 when m_20142_ is true.
     */
    public static final double CLIMB_SPEED = 0.18;
    /**
     * Ticks after a wall jump during which the negative mode is kept and adhesion is refused.
     */
    private static final int JUMP_COOLDOWN = 8;
    /**
     * Largest gap between the player's box face and a wall shape that still counts as contact;
     * also the outward offset used to pick the wall block.
     */
    private static final double CONTACT_GAP = 0.04;

    /**
     * Implemented by the player object itself, since access() casts the player to it; carries the
     * State and the mode integer.
     */
    public interface Access { State galdetra$wallState(); int galdetra$wallMode(); void galdetra$wallMode(int value); }
    /**
     * Per-player input and jump bookkeeping. inputTick starts at -1000 so the 10-tick freshness
     * checks fail until the first valid input; jumpHandled stops one jump from being applied
     * twice.
     */
    public static final class State { private float sideways, forward; private boolean jumpHeld, sneak, jumpHandled; private int inputTick = -1000, jumpUntil; }

    private WallWalking() {}
    private static Access access(Player player) { return (Access) player; }
    private static State state(Player player) { return access(player).galdetra$wallState(); }
    public static int mode(Player player) { return access(player).galdetra$wallMode(); }
    /**
     * Reverses encode; Math.abs lets a negative post-jump mode still name its wall.
     */
    private static Direction direction(int value) { return Direction.m_122407_(Math.abs(value) - 1); }
    /**
     * The +1 keeps 0 free to mean no wall, so the sign can carry the jump state.
     */
    private static int encode(Direction direction) { return direction.m_122416_() + 1; }

    /**
     * Requires m_6084_, NormalChakra charging, no sneak in the latest input and no m_6144_, and
     * every other listed check false.
     */
    private static boolean eligible(Player player) {
        return player.m_6084_() && !player.m_5833_() && !player.m_20159_() && !player.m_5803_()
                && !player.f_19794_ && !player.m_150110_().f_35935_ && !player.m_21255_()
                && !player.m_6069_() && !player.m_20069_() && !player.m_20077_()
                && !player.m_6144_() && !state(player).sneak && NormalChakra.isCharging(player);
    }

    /**
     * Turns stored strafe and forward input into a horizontal world vector using the yaw from
     * m_146908_, converted from degrees. At yaw 0, forward 1 gives (0, 0, 1); at yaw 90, cos is 0
     * and sin is 1, so forward 1 gives (-1, 0, 0).
     */
    private static Vec3 intention(Player player) {
        State s = state(player); double radians = player.m_146908_() * (float) (Math.PI / 180.0);
        return new Vec3(s.sideways * Math.cos(radians) - s.forward * Math.sin(radians), 0.0,
                s.forward * Math.cos(radians) + s.sideways * Math.sin(radians));
    }

    /**
     * How strongly the current input points along the direction's normal; validate demands more
     * than 0.1 before a new wall is taken.
     */
    private static double toward(Player player, Direction direction) {
        return intention(player).m_82526_(Vec3.m_82528_(direction.m_122436_()));
    }

    /**
     * Looks for a block collision shape flush against the player's box on the given side. It
     * probes one block column just past the box face, across the blocks spanned by the horizontal
     * center plus or minus tolerance and two rows ending at bottom, skipping positions m_46805_
     * rejects and states the skip test rejects.
     */
    public static boolean hasSurface(Player player, Direction direction) {
        AABB box = player.m_20191_();
        boolean xAxis = direction.m_122434_() == Direction.Axis.X;
        boolean positive = direction.m_122421_() == Direction.AxisDirection.POSITIVE;
        double near = xAxis ? (positive ? box.f_82291_ : box.f_82288_) : (positive ? box.f_82293_ : box.f_82290_);
        double center = xAxis ? player.m_20189_() : player.m_20185_();
        // For a width of 0.6 this is min(0.25, 0.24) = 0.24, so the scan covers one or two
        // columns.
        double tolerance = Math.min(0.25, player.m_20205_() * 0.4);
        // Shifting near outward by CONTACT_GAP picks the block beyond the face; on the negative
        // side a face at exactly 5.0 gives floor(4.96) = 4, the block whose surface it touches.
        int wallCoordinate = Mth.m_14107_(near + (positive ? CONTACT_GAP : -CONTACT_GAP));
        int bottom = Mth.m_14107_(box.f_82289_ + 0.08);
        for (int u = Mth.m_14107_(center - tolerance); u <= Mth.m_14107_(center + tolerance); ++u)
            for (int y = bottom - 1; y <= bottom; ++y) {
                BlockPos pos = xAxis ? new BlockPos(wallCoordinate, y, u) : new BlockPos(u, y, wallCoordinate);
                if (player.m_9236_().m_46805_(pos)) {
                    BlockState state = player.m_9236_().m_8055_(pos);
                    if (state.m_60795_() || state.m_247087_() || !state.m_60819_().m_76178_()) continue;
                    for (AABB collision : state.m_60742_(player.m_9236_(), pos, CollisionContext.m_82750_(player)).m_83299_()) {
                        AABB shape = collision.m_82338_(pos);
                        // Distance from the box face to the shape's facing side; the -1.0E-5 bound
                        // in the test below absorbs rounding when the two are flush.
                        double gap = xAxis ? (positive ? shape.f_82288_ - near : near - shape.f_82291_)
                                : (positive ? shape.f_82290_ - near : near - shape.f_82293_);
                        double spanA = xAxis ? shape.m_82385_() : shape.m_82362_();
                        double spanB = xAxis ? Math.min(box.f_82293_, shape.f_82293_) - Math.max(box.f_82290_, shape.f_82290_)
                                : Math.min(box.f_82291_, shape.f_82291_) - Math.max(box.f_82288_, shape.f_82288_);
                        // Every bound must hold: gap within [-1.0E-5, CONTACT_GAP], spanA at least
                        // 0.4, spanB at least the same tolerance used for the scan, m_82376_ at
                        // least 0.5, the shape's f_82289_ no more than 0.08 above the box's, and
                        // its f_82292_ more than CONTACT_GAP above the box's f_82289_.
                        if (gap >= -1.0E-5 && gap <= CONTACT_GAP && spanA >= 0.4
                                && spanB >= Math.min(0.25, player.m_20205_() * 0.4)
                                && shape.m_82376_() >= 0.5 && shape.f_82289_ <= box.f_82289_ + 0.08
                                && shape.f_82292_ > box.f_82289_ + CONTACT_GAP) return true;
                    }
                }
            }
        return false;
    }

    private static boolean validContact(Player player, Direction direction) {
        return eligible(player) && hasSurface(player, direction);
    }

    /**
     * True only while attached with a positive mode, past jumpUntil, with no unconsumed jump,
     * input no older than 10 ticks and contact still valid; travel() and the particle effect both
     * gate on it.
     */
    public static boolean hasAdhesion(Player player) {
        int current = mode(player); State s = state(player);
        return current > 0 && player.f_19797_ >= s.jumpUntil && !s.jumpHandled && player.f_19797_ - s.inputTick <= 10
                && validContact(player, direction(current));
    }

    /**
     * Takes one tick of movement input. Non-finite values or magnitudes above 1 are rejected
     * outright: inputTick is reset so adhesion lapses, and the mode is cleared where f_46443_ is
     * false.
     */
    public static void input(Player player, float sideways, float forward, boolean jump, boolean sneak) {
        State s = state(player);
        if (!Float.isFinite(sideways) || !Float.isFinite(forward) || Math.abs(sideways) > 1f || Math.abs(forward) > 1f) {
            s.inputTick = -1000;
            if (!player.m_9236_().f_46443_) access(player).galdetra$wallMode(0);
            return;
        }
        // Edge-detects the jump so holding the key triggers only one wall jump.
        boolean pressed = jump && !s.jumpHeld;
        s.sideways = sideways; s.forward = forward; s.jumpHeld = jump; s.sneak = sneak; s.inputTick = player.f_19797_;
        // Validating before the jump check lets a jump pressed on the same tick see the freshly
        // updated mode.
        if (!player.m_9236_().f_46443_) validate(player);
        // Negating the mode starts the cooldown; the mode is written only where f_46443_ is false,
        // but jumpAway runs either way.
        if (pressed && hasAdhesion(player)) { Direction from = direction(mode(player)); if (!player.m_9236_().f_46443_) access(player).galdetra$wallMode(-encode(from)); jumpAway(player, from); }
    }

    /**
     * Pushes the player off the wall: keeps half the velocity left after removing its part along
     * the wall normal, adds 0.35 away from the wall and sets 0.42 upward. With normal x = 1 and no
     * x velocity left, the new x is -0.35. jumpUntil and jumpHandled then hold off re-adhesion and
     * a second impulse.
     */
    private static void jumpAway(Player player, Direction direction) {
        State s = state(player); s.jumpUntil = player.f_19797_ + JUMP_COOLDOWN; s.jumpHandled = true;
        Vec3 normal = Vec3.m_82528_(direction.m_122436_()), velocity = player.m_20184_();
        Vec3 tangent = velocity.m_82546_(normal.m_82490_(velocity.m_82526_(normal)));
        player.m_20334_(tangent.f_82479_ * 0.5 - normal.f_82479_ * 0.35, 0.42, tangent.f_82481_ * 0.5 - normal.f_82481_ * 0.35);
        player.m_6853_(false); player.m_183634_();
    }

    /**
     * Acts only where f_46443_ is false. Keeps a negative mode until the cooldown ends, then
     * clears it and jumpHandled, and from there drops the wall whenever the player is ineligible,
     * input is stale or contact fails. With no wall yet it tries the m_6350_ direction, and only
     * if jump is not held and input points into it.
     */
    public static void validate(Player player) {
        if (player.m_9236_().f_46443_) return;
        State s = state(player); int current = mode(player);
        if (current < 0 && player.f_19797_ < s.jumpUntil) return;
        if (current < 0) { access(player).galdetra$wallMode(current = 0); s.jumpHandled = false; }
        if (!eligible(player) || player.f_19797_ - s.inputTick > 10) { access(player).galdetra$wallMode(0); return; }
        Direction direction = current > 0 ? direction(current) : player.m_6350_();
        if (!validContact(player, direction) || (current == 0 && (s.jumpHeld || toward(player, direction) <= 0.1))) {
            access(player).galdetra$wallMode(0); return;
        }
        // Only attach to a new wall when the rotated wall box has room.
        if (current == 0 && !player.m_9236_().m_45756_(player, wallBox(player, direction))) return;
        access(player).galdetra$wallMode(encode(direction));
        player.m_183634_();
    }

    /**
     * Moves the player while adhered and returns true when it did, false to leave normal movement
     * in place. Where f_46443_ is true it acts only if m_7578_ holds.
     */
    public static boolean travel(Player player) {
        State s = state(player);
        if (player.m_9236_().f_46443_ && !player.m_7578_()) return false;
        int current = mode(player);
        if (current < 0) {
            // Applies the pending jump once if it has not been applied yet; jumpHandled is cleared
            // again only once the mode returns to 0.
            if (!s.jumpHandled && player.m_6084_() && !player.m_20159_() && !player.m_5833_()) jumpAway(player, direction(current));
            return false;
        }
        if (current == 0) s.jumpHandled = false;
        if (!hasAdhesion(player)) return false;
        Vec3 move = rotate(player, intention(player));
        // Caps the rotated input at length 1 so diagonals are not faster, then scales it: full
        // input gives 0.18, or 0.234 with m_20142_.
        if (move.m_82556_() > 1) move = move.m_82541_(); move = move.m_82490_(CLIMB_SPEED * (player.m_20142_() ? 1.3 : 1));
        // A fall faster than -0.25 is damped to 35% each tick; otherwise vertical speed moves
        // toward the wanted value by at most 0.08 per tick, so from 0 toward 0.18 it becomes 0.08.
        double y = player.m_20184_().f_82480_; y = y < -0.25 ? y * 0.35 : y + Mth.m_14008_(move.f_82480_ - y, -0.08, 0.08);
        // Adding 0.08 along the normal presses the player into the wall so the box stays in
        // contact.
        Vec3 normal = Vec3.m_82528_(direction(current).m_122436_()), target = new Vec3(move.f_82479_, y, move.f_82481_).m_82549_(normal.m_82490_(0.08));
        player.m_183634_(); player.m_6853_(false); float friction = player.m_274421_(); Vec3 before = player.m_20182_();
        // The value read by m_274421_ is zeroed only for this move and restored in finally even if
        // the move throws.
        player.m_274367_(0.0f); try { player.m_20256_(target); player.m_6478_(MoverType.SELF, target); } finally { player.m_274367_(friction); }
        Vec3 moved = player.m_20182_().m_82546_(before);
        // Keep only the part of the actual movement that is tangent to the wall as velocity.
        player.m_20256_(moved.m_82546_(normal.m_82490_(moved.m_82526_(normal)))); player.m_183634_();
        // Animation amount follows the actual movement: a 0.18 step gives 0.72, capped at 1.
        player.f_267362_.m_267566_((float)Math.min(1.0, moved.m_82553_() * 4.0), 0.4f);
        return true;
    }

    /**
     * Maps horizontal input into the wall plane: the part along the wall normal becomes vertical
     * and the rest stays. With normal (1, 0, 0), input (1, 0, 0) gives (0, 1, 0), so pushing into
     * the wall climbs; (-1, 0, 0) gives (0, -1, 0) and (0, 0, 1) is unchanged. Input is returned
     * as-is unless attached.
     */
    public static Vec3 rotate(Player player, Vec3 input) {
        if (mode(player) <= 0) return input;
        Vec3 normal = Vec3.m_82528_(direction(mode(player)).m_122436_());
        double vertical = input.m_82526_(normal);
        return input.m_82546_(normal.m_82490_(vertical + input.f_82480_)).m_82520_(0.0, vertical - input.f_82480_, 0.0);
    }

    /**
     * Quarter turn about a horizontal axis built from the wall direction's components, tilting the
     * player onto the wall; identity unless attached.
     */
    public static Quaternionf rotation(Player player) {
        if (mode(player) <= 0) return new Quaternionf();
        Direction d = direction(mode(player));
        return new Quaternionf().rotationAxis((float)(Math.PI / 2.0), -d.m_122431_(), 0.0f, d.m_122429_());
    }

    /**
     * Half the player width toward the wall and half the width up while attached, zero otherwise.
     */
    public static Vec3 feetOffset(Player player) {
        if (mode(player) <= 0) return Vec3.f_82478_;
        return Vec3.m_82528_(direction(mode(player)).m_122436_()).m_82490_(player.m_20205_() / 2f)
                .m_82520_(0, player.m_20205_() / 2f, 0);
    }

    /**
     * Box for a player lying against the wall: height runs along the direction's axis and width
     * elsewhere, centred width/2 up and shifted by (width - height)/2 along the normal; for 0.6 by
     * 1.8 that is 0.6 away from the wall.
     */
    public static AABB wallBox(Player player, Direction direction) {
        double width = player.m_20205_(), height = player.m_20206_(); Vec3 normal = Vec3.m_82528_(direction.m_122436_());
        Vec3 feet = player.m_20182_().m_82549_(normal.m_82490_((width - height) / 2)).m_82520_(0, width / 2, 0);
        return AABB.m_165882_(feet, direction.m_122434_() == Direction.Axis.X ? height : width, width,
                direction.m_122434_() == Direction.Axis.Z ? height : width);
    }
    public static AABB boundingBox(Player player) { return wallBox(player, direction(mode(player))); }

    /**
     * Server-level players only: START validates the wall, and the other phase emits one particle
     * every 5 ticks at the wall side of the feet while adhered.
     */
    @SubscribeEvent public static void tick(TickEvent.PlayerTickEvent event) {
        Player player = event.player; if (!(player.m_9236_() instanceof ServerLevel level)) return;
        if (event.phase == TickEvent.Phase.START) { validate(player); }
        else if ((player.f_19797_ % 5) == 0 && hasAdhesion(player)) {
            Direction d = direction(mode(player)); double o = player.m_20205_() * 0.5;
            level.m_8767_(ParticleTypes.f_175830_, player.m_20185_() + d.m_122429_() * o,
                    player.m_20186_() + 0.1, player.m_20189_() + d.m_122431_() * o, 1, 0.07, 0.04, 0.07, 0.0);
        }
    }
}
