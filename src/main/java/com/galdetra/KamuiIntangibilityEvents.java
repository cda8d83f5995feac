/*
 * Makes a player intangible while the kamui_intangibility ability of a Palladium power is unlocked
 * and enabled, by tracking phase state in the player's persistent NBT. On entry, begin saves the
 * player's prior no-physics and no-gravity flags and the current height; each end-of-tick pass
 * then keeps both flags on, zeroes vertical motion and pins the player to that height. While
 * active, incoming attacks are cancelled unless the damage source carries one specific damage type
 * tag. When the ability turns off the saved flags are restored and, on a live server player now
 * stuck inside blocks, a nearby free spot is sought; death, logout and respawn cloning clear the
 * state without that search.
 */
package com.galdetra;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.power.PowerManager;

@Mod.EventBusSubscriber(modid = "galdetra", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class KamuiIntangibilityEvents {
    private static final ResourceLocation POWER = new ResourceLocation("galdetra", "obito_mangekyo_sharingan");
    /**
     * Presence of this flag is what marks phasing as in progress; every other key below is only
     * meaningful while it is set.
     */
    private static final String ACTIVE = "galdetra:kamui_intangible";
    private static final String FIXED_Y = "galdetra:kamui_intangible_y";
    private static final String DIMENSION = "galdetra:kamui_intangible_dimension";
    /**
     * Hold the player's flags from before phasing so end can put them back instead of forcing them
     * off.
     */
    private static final String OLD_NO_GRAVITY = "galdetra:kamui_old_no_gravity";
    private static final String OLD_NO_PHYSICS = "galdetra:kamui_old_no_physics";

    private KamuiIntangibilityEvents() {
    }

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof Player player) || !player.m_6084_()) {
            return;
        }

        // Also applied during the living tick, but this handler never ends phasing; only the
        // player tick handler does that.
        if (isPhasing(player)) {
            // begin has to run before applyPhaseFlags overwrites the flags, or the saved originals
            // would already be true.
            if (!player.getPersistentData().m_128471_(ACTIVE)) {
                begin(player);
            }
            applyPhaseFlags(player);
        }
    }

    /**
     * Lowest priority so it runs after other handlers on the same tick and the pinned height and
     * flags are the last ones set.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        Player player = event.player;
        boolean enabled = isPhasing(player);
        boolean active = player.getPersistentData().m_128471_(ACTIVE);

        if (enabled) {
            if (!active) {
                begin(player);
            }
            maintain(player);
        } else if (active) {
            // The free-space search only runs on the server for a living player; client side it
            // just restores flags.
            end(player, !player.m_9236_().f_46443_ && player.m_6084_());
        }
    }

    @SubscribeEvent
    public static void onAttack(LivingAttackEvent event) {
        // Attacks whose source has that damage type tag still go through while phasing.
        if (event.getEntity() instanceof Player player
            && player.getPersistentData().m_128471_(ACTIVE)
            && !event.getSource().m_269533_(DamageTypeTags.f_268738_)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof Player player && player.getPersistentData().m_128471_(ACTIVE)) {
            end(player, false);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity().getPersistentData().m_128471_(ACTIVE)) {
            end(event.getEntity(), false);
        }
    }

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        // Clears both the old and new player objects and forces the new one's flags off, so a
        // respawned player never carries saved phase state.
        clearState(event.getOriginal());
        clearState(event.getEntity());
        event.getEntity().f_19794_ = false;
        event.getEntity().m_20242_(false);
    }

    static boolean isPhasing(Player player) {
        // Any missing handler, power or ability empties the Optional chain, giving false, as does
        // a dead player.
        return player.m_6084_() && PowerManager.getPowerHandler(player)
            .map(handler -> handler.getPowerHolders().get(POWER))
            .map(holder -> holder.getAbilities().get("kamui_intangibility"))
            .map(ability -> ability.isUnlocked() && ability.isEnabled())
            .orElse(false);
    }

    private static void begin(Player player) {
        player.getPersistentData().m_128379_(ACTIVE, true);
        player.getPersistentData().m_128379_(OLD_NO_GRAVITY, player.m_20068_());
        player.getPersistentData().m_128379_(OLD_NO_PHYSICS, player.f_19794_);
        rememberHeight(player);
    }

    private static void maintain(Player player) {
        String currentDimension = player.m_9236_().m_46472_().m_135782_().toString();
        // A dimension change re-records the height, so the player is pinned at their arrival
        // height rather than one from the old dimension.
        if (!currentDimension.equals(player.getPersistentData().m_128461_(DIMENSION))) {
            rememberHeight(player);
        }

        double fixedY = player.getPersistentData().m_128459_(FIXED_Y);
        applyPhaseFlags(player);

        Vec3 movement = player.m_20184_();
        player.m_20334_(movement.f_82479_, 0.0D, movement.f_82481_);

        // The 0.0001 tolerance avoids setting position when the player is already at the pinned
        // height.
        if (Math.abs(player.m_20186_() - fixedY) > 0.0001D) {
            player.m_6034_(player.m_20185_(), fixedY, player.m_20189_());
        }
    }

    private static void applyPhaseFlags(Player player) {
        if (!player.m_9236_().f_46443_) {
            SharinganEvents.sealAmaterasu(player);
        }
        player.f_19794_ = true;
        player.m_20242_(true);
        // Resetting fall distance each tick means no fall damage builds up while gravity is off.
        player.f_19789_ = 0.0F;
    }

    private static void rememberHeight(Player player) {
        player.getPersistentData().m_128347_(FIXED_Y, player.m_20186_());
        player.getPersistentData().m_128359_(DIMENSION, player.m_9236_().m_46472_().m_135782_().toString());
    }

    private static void end(Player player, boolean findSafePosition) {
        boolean oldNoPhysics = player.getPersistentData().m_128471_(OLD_NO_PHYSICS);
        boolean oldNoGravity = player.getPersistentData().m_128471_(OLD_NO_GRAVITY);

        player.f_19794_ = oldNoPhysics;
        player.m_20242_(oldNoGravity);
        player.m_20334_(player.m_20184_().f_82479_, 0.0D, player.m_20184_().f_82481_);
        player.f_19789_ = 0.0F;

        // Skipped if the player already had no physics before phasing, or if their box is already
        // collision free.
        if (findSafePosition && !oldNoPhysics && !player.m_9236_().m_45786_(player)) {
            moveToNearestFreeSpace(player);
        }
        clearState(player);
    }

    private static void moveToNearestFreeSpace(Player player) {
        Vec3 origin = player.m_20182_();
        Vec3 best = null;
        double bestDistance = Double.MAX_VALUE;
        int baseX = BlockPos.m_274446_(origin).m_123341_();
        int baseY = BlockPos.m_274446_(origin).m_123342_();
        int baseZ = BlockPos.m_274446_(origin).m_123343_();

        // Searches cube shells of growing radius up to 6 and stops at the first radius with any
        // fit, so a nearer shell always wins over a farther one.
        for (int radius = 0; radius <= 6 && best == null; radius++) {
            for (int dy = -radius; dy <= radius; dy++) {
                for (int dx = -radius; dx <= radius; dx++) {
                    for (int dz = -radius; dz <= radius; dz++) {
                        // Keeps only cells on the shell surface; radius 1 checks 26 cells, radius
                        // 2 checks 98.
                        if (Math.max(Math.max(Math.abs(dx), Math.abs(dy)), Math.abs(dz)) != radius) continue;
                        Vec3 candidate = new Vec3(baseX + dx + 0.5D, baseY + dy, baseZ + dz + 0.5D);
                        // Shifts the player's current box by the offset to the candidate, so the
                        // test uses their real size.
                        AABB movedBox = player.m_20191_().m_82383_(candidate.m_82546_(origin));
                        if (player.m_9236_().m_6857_().m_61937_(BlockPos.m_274446_(candidate))
                            && player.m_9236_().m_45756_(player, movedBox)) {
                            // Within one shell the candidate with the smallest squared distance to
                            // the original position wins.
                            double distance = candidate.m_82557_(origin);
                            if (distance < bestDistance) {
                                bestDistance = distance;
                                best = candidate;
                            }
                        }
                    }
                }
            }
        }

        if (best != null) {
            // A server player is moved through their connection so the client is told about the
            // new position; otherwise the position is set directly.
            if (player instanceof ServerPlayer serverPlayer) {
                serverPlayer.f_8906_.m_9774_(best.f_82479_, best.f_82480_, best.f_82481_,
                    player.m_146908_(), player.m_146909_());
            } else {
                player.m_146884_(best);
            }
        }
    }

    private static void clearState(Player player) {
        player.getPersistentData().m_128473_(ACTIVE);
        player.getPersistentData().m_128473_(FIXED_Y);
        player.getPersistentData().m_128473_(DIMENSION);
        player.getPersistentData().m_128473_(OLD_NO_GRAVITY);
        player.getPersistentData().m_128473_(OLD_NO_PHYSICS);
    }
}
