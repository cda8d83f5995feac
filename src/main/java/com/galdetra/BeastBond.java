/*
 * Runs a timed visit to a separate inner-world dimension, where a player who hosts a tailed beast
 * meets its spirit and earns a bond through a trial. The visit record and the bond bitmask live
 * under the PlayerPersisted tag of the player's persistent data. tick toggles a visit when the
 * invocation ability is cast and otherwise enforces the visit's limits. enter builds a private
 * room, speak starts and advances the trial, complete records the bond, and leave returns the
 * player and removes spirits. Listeners clear stale records, keep the dimension's blocks intact
 * and let a bonded beast lend chakra.
 */
package com.galdetra;

import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.energybar.EnergyBar;

@Mod.EventBusSubscriber(modid = "galdetra")
public final class BeastBond {
    static final String ABILITY = "visit_inner_world";
    static final ResourceKey<Level> WORLD = ResourceKey.m_135785_(
            Registries.f_256858_, new ResourceLocation("galdetra", "inner_world"));
    /**
     * Visit record keys: Beast, packed Room, Until game time, Return point, Spirit and Traveler
     * UUIDs, and the Started and Leaving flags.
     */
    private static final String VISIT = "galdetra:inner_world_visit";
    /**
     * Int bitmask with one bit per beast via its mask; bits are only ever added.
     */
    private static final String BONDS = "galdetra:beast_bonds";
    private static final String AID_READY = "galdetra:beast_aid_ready";

    private BeastBond() {}

    /**
     * Creates PlayerPersisted on first use, so later reads return the stored instance and writes
     * through it are kept; reading a missing VISIT yields a fresh, unstored empty tag.
     */
    private static CompoundTag saved(Player player) {
        CompoundTag data = player.getPersistentData();
        if (!data.m_128441_("PlayerPersisted")) data.m_128365_("PlayerPersisted", new CompoundTag());
        return data.m_128469_("PlayerPersisted");
    }

    private static boolean hasHost(ServerPlayer player, GedoBijuu beast) {
        return JinchurikiPowerProvider.hosts(player, beast.power);
    }

    /**
     * Bonds 0b0101 with a mask of 0b0100 give a non-zero AND, so that beast is bonded.
     */
    static boolean bonded(Player player, GedoBijuu beast) {
        return (saved(player).m_128451_(BONDS) & beast.mask) != 0;
    }

    static boolean visiting(ServerPlayer player, UUID echo) {
        CompoundTag state = saved(player).m_128469_(VISIT);
        return state.m_128403_("Spirit") && echo.equals(state.m_128342_("Spirit"))
                || state.m_128403_("Traveler") && echo.equals(state.m_128342_("Traveler"));
    }

    /**
     * The first beast whose invocation is unlocked, enabled and cast acts as a toggle, and the
     * method returns right after it, so the visit checks wait for the next tick.
     */
    static void tick(ServerPlayer player, Map<ResourceLocation, IPowerHolder> powers) {
        for (GedoBijuu beast : GedoBijuu.values()) {
            IPowerHolder holder = powers.get(beast.power);
            AbilityInstance invocation = holder == null
                    ? null : holder.getAbilities().get(ABILITY);
            if (invocation != null && invocation.isUnlocked() && invocation.isEnabled()
                    && JutsuMastery.nativeCast(invocation)) {
                if (player.m_9236_().m_46472_().equals(WORLD)) {
                    leave(player, "You open your eyes.");
                } else if (hasHost(player, beast)) {
                    enter(player, beast);
                }
                return;
            }
        }
        if (!player.m_9236_().m_46472_().equals(WORLD)) return;

        CompoundTag state = saved(player).m_128469_(VISIT);
        GedoBijuu selected = selected(state);
        if (!player.m_6084_()) return;
        if (selected == null) {
            // A record naming no known beast ends the visit, retried once every 20 player ticks.
            if (player.f_19797_ % 20 == 0) leave(player, "You awaken from meditation.");
            return;
        }
        long now = player.m_284548_().m_46467_();
        BlockPos room = BlockPos.m_122022_(state.m_128454_("Room"));
        // A visit ends when leaving is pending, hosting is lost, the player turns spectator, Until
        // passes, or the player is 45 or more blocks from the room center.
        if (state.m_128471_("Leaving") || !hasHost(player, selected) || player.m_5833_()
                || now > state.m_128454_("Until")
                || !player.m_20182_().m_82509_(Vec3.m_82512_(room), 45.0)) {
            // The first failure leaves at once; a pending blocked return retries only on game
            // times divisible by 20.
            if (!state.m_128471_("Leaving") || now % 20L == 0L) leave(player, "The vision fades.");
            return;
        }
        // The trial ticks only after the first conversation has set Started.
        if (state.m_128471_("Started")) BeastBondTrial.of(selected).tick(player, state, room);
    }

    private static GedoBijuu selected(CompoundTag state) {
        String key = state.m_128461_("Beast");
        for (GedoBijuu beast : GedoBijuu.values()) if (beast.key.equals(key)) return beast;
        return null;
    }

    private static void enter(ServerPlayer player, GedoBijuu beast) {
        // Requires a living, non-spectating player who is not riding and is on the ground.
        if (!player.m_6084_() || player.m_5833_() || player.m_20159_() || !player.m_20096_()) {
            player.m_5661_(Component.m_237113_("Stand on solid ground to meditate."), true);
            return;
        }
        ServerLevel world = player.f_8924_.m_129880_(WORLD);
        if (world == null) {
            player.m_213846_(Component.m_237113_("The inner world is unavailable."));
            return;
        }
        UUID id = player.m_20148_();
        // Derive a per-player, per-beast home on a 40001 x 40001 grid from the two UUID halves.
        int x = Math.floorMod(id.getMostSignificantBits() ^ beast.mask, 40001) - 20000;
        int z = Math.floorMod(id.getLeastSignificantBits(), 40001) - 20000;
        BlockPos room = new BlockPos(x * 128, 64, z * 128);
        if (!world.m_6857_().m_61937_(room)) {
            room = BlockPos.m_274561_(world.m_6857_().m_6347_(), 64.0, world.m_6857_().m_6345_());
        }
        // While another player is within 80 blocks, step to the next 128-block home.
        int guard = 0;
        while (world.m_45914_(room.m_123341_() + 0.5, room.m_123342_(), room.m_123343_() + 0.5, 80.0)) {
            // Gives up when the candidate is still occupied after 64 shifts.
            if (guard++ == 64) {
                player.m_213846_(Component.m_237113_("No quiet place to meditate is available."));
                return;
            }
            room = room.m_7918_(128, 0, 0);
        }
        // The 33-block square around the room must lie inside the border before anything is built.
        if (!world.m_6857_().m_61937_(room.m_7918_(-16, 0, -16))
                || !world.m_6857_().m_61937_(room.m_7918_(16, 0, 16))) {
            player.m_213846_(Component.m_237113_("The inner-world border leaves too little room here."));
            return;
        }
        world.m_46865_(room);
        BeastBondTrial.of(beast).build(world, room);
        CompoundTag state = new CompoundTag();
        state.m_128359_("Beast", beast.key);
        state.m_128356_("Room", room.m_121878_());
        // This world's clock, the same one tick reads for the Until check.
        state.m_128356_("Until", world.m_46467_() + 6000L);
        state.m_128365_("Return", DimensionTravel.capture(player));
        // The same tag object is stored, so the Spirit UUID written below lands in the saved
        // record.
        saved(player).m_128365_(VISIT, state);
        // The player arrives 4 blocks north of the center facing south, toward the spirit 6 blocks
        // south. A failed transfer erases the record so no visit lingers.
        if (DimensionTravel.transfer(player, world, Vec3.m_82539_(room.m_7918_(0, 0, -4)), 0.0F, 0.0F) == null) {
            saved(player).m_128473_(VISIT);
            player.m_5661_(Component.m_237113_(
                    "Your current form cannot fit in the inner world."), true);
            return;
        }
        InnerSpiritEntity spirit = spawnSpirit(player, room.m_7918_(0, 0, 6), beast);
        if (spirit == null) {
            leave(player, "The vision faded.");
            return;
        }
        state.m_128362_("Spirit", spirit.m_20148_());
        player.m_213846_(Component.m_237113_(beast.displayName
                + " is waiting. Approach and right-click to speak. Bind or press Inner World again to leave."));
    }

    /**
     * A null beast makes the entity portray the owner as a traveler; returns null if creation or
     * adding to the world fails.
     */
    static InnerSpiritEntity spawnSpirit(ServerPlayer owner, BlockPos at, GedoBijuu beast) {
        InnerSpiritEntity spirit = GaldeTra.INNER_SPIRIT.get().m_20615_(owner.m_284548_());
        if (spirit == null) return null;
        if (beast == null) spirit.portrayTraveler(owner);
        else spirit.meet(owner, beast);
        spirit.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 180.0F, 0.0F);
        return owner.m_284548_().m_7967_(spirit) ? spirit : null;
    }

    static void speak(ServerPlayer player, InnerSpiritEntity spirit) {
        CompoundTag state = saved(player).m_128469_(VISIT);
        GedoBijuu beast = selected(state);
        // Ignores spirits from other visits, clicks from 8 or more blocks away, and players who
        // lost hosting.
        if (beast == null || !player.m_9236_().m_46472_().equals(WORLD)
                || !visiting(player, spirit.m_20148_())
                || !player.m_20182_().m_82509_(spirit.m_20182_(), 8.0)
                || !hasHost(player, beast)) return;
        if (bonded(player, beast)) {
            player.m_213846_(Component.m_237113_("<" + beast.displayName
                    + "> I remember you. When your strength fails, call on mine."));
            leave(player, "Your bond endures.");
            return;
        }
        BeastBondTrial trial = BeastBondTrial.of(beast);
        // The first talk sets Started, which also turns on trial ticks in tick; later talks pass
        // whether the clicked spirit is the traveler.
        if (!state.m_128471_("Started")) {
            state.m_128379_("Started", true);
            trial.start(player, state, BlockPos.m_122022_(state.m_128454_("Room")));
        } else trial.speak(player, state, spirit.beastId().equals("traveler"));
    }

    static void complete(ServerPlayer player, CompoundTag state) {
        GedoBijuu beast = selected(state);
        if (beast == null || !hasHost(player, beast)) return;
        CompoundTag saved = saved(player);
        // ORing the mask makes repeat completions harmless.
        saved.m_128405_(BONDS, saved.m_128451_(BONDS) | beast.mask);
        player.m_213846_(Component.m_237113_("<" + beast.displayName + "> "
                + BeastBondTrial.of(beast).thanks));
        leave(player, "You earned " + beast.displayName
                + "'s trust. Chakra Mode, Transformation and Baryon Mode are unlocked in your Jinchuriki menu. "
                + "When your health and chakra run low, " + beast.displayName + " can lend you chakra.");
    }

    static void leave(ServerPlayer player, String message) {
        CompoundTag saved = saved(player);
        CompoundTag state = saved.m_128469_(VISIT);
        if (!player.m_9236_().m_46472_().equals(WORLD)) {
            saved.m_128473_(VISIT);
            return;
        }
        // Dead players are left to the respawn listener, which clears the record.
        if (!player.m_6084_()) return;
        DimensionTravel.ReturnPoint home = DimensionTravel.readPoint(state.m_128469_("Return"));
        ServerLevel target = home == null ? null : player.f_8924_.m_129880_(home.dimension());
        if (target == null) target = player.f_8924_.m_129783_();
        // The saved position is used only when its dimension was found; otherwise the target's
        // shared spawn is used, then the overworld spawn if no safe spot exists.
        Vec3 position = home != null && target.m_46472_().equals(home.dimension())
                ? home.position() : Vec3.m_82539_(target.m_220360_());
        Vec3 safe = DimensionTravel.safeReturn(target, player, position);
        if (safe == null) {
            target = player.f_8924_.m_129783_();
            safe = DimensionTravel.safeReturn(target, player, Vec3.m_82539_(target.m_220360_()));
        }
        // Captured before transfer, because the spirits live in the inner world, not the
        // destination.
        ServerLevel origin = player.m_284548_();
        if (safe == null || DimensionTravel.transfer(player, target, safe,
                home == null ? 0.0F : home.yaw(), home == null ? 0.0F : home.pitch()) == null) {
            if (!state.m_128471_("Leaving")) {
                player.m_213846_(Component.m_237113_("Your return is obstructed. The vision will retry."));
            }
            // Leaving makes tick keep retrying; the notice goes out only on the first failure.
            state.m_128379_("Leaving", true);
            return;
        }
        discard(origin, state, "Spirit");
        discard(origin, state, "Traveler");
        saved.m_128473_(VISIT);
        player.m_213846_(Component.m_237113_(message));
    }

    private static void discard(ServerLevel level, CompoundTag state, String key) {
        if (state.m_128403_(key) && level.m_8791_(state.m_128342_(key)) instanceof InnerSpiritEntity spirit) {
            spirit.m_146870_();
        }
    }

    @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player
                && player.m_9236_().m_46472_().equals(WORLD))
            leave(player, "You awaken from meditation.");
    }

    @SubscribeEvent public static void changedWorld(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getFrom().equals(WORLD)) saved(event.getEntity()).m_128473_(VISIT);
    }

    @SubscribeEvent public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!event.getEntity().m_9236_().m_46472_().equals(WORLD))
            saved(event.getEntity()).m_128473_(VISIT);
    }

    @SubscribeEvent public static void breakBlock(BlockEvent.BreakEvent event) {
        if (event.getLevel() instanceof ServerLevel level && level.m_46472_().equals(WORLD))
            event.setCanceled(true);
    }

    @SubscribeEvent public static void placeBlock(BlockEvent.EntityPlaceEvent event) {
        if (event.getLevel() instanceof ServerLevel level && level.m_46472_().equals(WORLD))
            event.setCanceled(true);
    }

    @SubscribeEvent public static void explosion(ExplosionEvent.Detonate event) {
        // Explosions still go off, but no blocks are destroyed in the inner world.
        if (event.getLevel().m_46472_().equals(WORLD)) event.getAffectedBlocks().clear();
    }

    /**
     * Lowest priority, so the amount reflects changes made by earlier listeners.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void aid(LivingDamageEvent event) {
        // Only hits from another living attacker, outside the inner world, can trigger the aid.
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !(event.getSource().m_7639_() instanceof LivingEntity attacker)
                || attacker == player || player.m_5833_()
                || player.m_9236_().m_46472_().equals(WORLD) || event.getAmount() <= 0.0F) return;
        // With 20 max health and 8 current, a 4-damage hit leaves 4, at or under the quarter mark
        // of 5, so it counts; an 8-damage hit leaves 0 and does not.
        float afterHit = player.m_21223_() - event.getAmount();
        // Lethal hits are not prevented; only a survivable hit leaving a quarter of max health or less counts.
        if (afterHit <= 0.0F || afterHit > player.m_21233_() * 0.25F) return;
        GedoBijuu beast = JinchurikiPowerProvider.tailedBeastHost(player);
        if (beast == null || !bonded(player, beast)) return;
        CompoundTag saved = saved(player);
        long now = player.f_8924_.m_129783_().m_46467_();
        EnergyBar chakra = NormalChakra.get(player);
        // Overworld time gives one cooldown clock across dimensions. With no chakra bar, the
        // amount below is 0 and the method returns before adding.
        if (saved.m_128454_(AID_READY) > now || chakra != null && chakra.get() > chakra.getMax() / 4) return;
        // A quarter of max chakra, capped at 300: a max of 800 lends 200, and a max of 2000 lends
        // 300.
        int amount = Math.min(300, chakra == null ? 0 : chakra.getMax() / 4);
        if (amount < 1) return;
        chakra.add(amount);
        saved.m_128356_(AID_READY, now + 6000L);
        player.m_5661_(Component.m_237113_(beast.displayName
                + " lent you " + amount + " chakra."), true);
    }
}
