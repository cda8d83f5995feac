/*
 * Turns Green Rinnegan abilities into technique casts and keeps the plains dimension free of
 * naturally spawned mobs. Each server tick, input reads the player's Palladium abilities for POWER
 * and casts one only on the tick it becomes enabled, remembering the previous tick in DOWN;
 * castNpc lets HajimeEntity cast directly. Both reach cast, which checks interruption, cooldown
 * and chakra in that order and runs the move's handler. Only when the handler reports a start does
 * cast deduct chakra, store cooldowns and record mastery.
 */
package com.galdetra;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.energybar.EnergyBar;

/**
 * Input handling and casting for the Green Rinnegan's techniques.
 */
@Mod.EventBusSubscriber(modid = "galdetra")
public final class GreenRinneganEvents {
    public static final ResourceLocation POWER = SharinganPowerProvider.GREEN_RINNEGAN;

    /** Techniques; each id names its config section and mastery track. */
    public enum Move { WORLDSHAPING, BODY_ENCHANTMENT, SCULK_RESONANCE, ENDER_GATES, UNDYING_SEAL, SOUL_EVOCATION, PERFECT_CUBE;
        /**
         * The id is the lowercased constant name, e.g. UNDYING_SEAL gives undying_seal;
         * GreenRinneganBalance uses it as the config section name.
         */
        private final String id = name().toLowerCase(Locale.ROOT);
        public String id() { return id; } }

    /** Ability ids mapped to their technique and form. */
    private enum Action {
        WORLDSHAPING(Move.WORLDSHAPING, "gather"),
        WORLDSHAPING_WALL(Move.WORLDSHAPING, "wall"),
        WORLDSHAPING_CAGE(Move.WORLDSHAPING, "cage"),
        WORLDSHAPING_PLATFORM(Move.WORLDSHAPING, "platform"),
        WORLDSHAPING_LAUNCH(Move.WORLDSHAPING, "launch"),
        WORLDSHAPING_STAIRS(Move.WORLDSHAPING, "stairs"),
        BODY_ENCHANTMENT(Move.BODY_ENCHANTMENT, "protection"),
        BODY_ENCHANTMENT_THORNS(Move.BODY_ENCHANTMENT, "thorns"),
        BODY_ENCHANTMENT_MENDING(Move.BODY_ENCHANTMENT, "mending"),
        BODY_ENCHANTMENT_FEATHER_FALLING(Move.BODY_ENCHANTMENT, "feather_falling"),
        SCULK_RESONANCE(Move.SCULK_RESONANCE),
        ENDER_GATES(Move.ENDER_GATES),
        UNDYING_SEAL(Move.UNDYING_SEAL),
        UNDYING_SEAL_ALLY(Move.UNDYING_SEAL),
        SOUL_EVOCATION(Move.SOUL_EVOCATION, "line"),
        SOUL_EVOCATION_HANDS(Move.SOUL_EVOCATION, "rings"),
        SOUL_EVOCATION_FAMILIAR(Move.SOUL_EVOCATION, "vexes"),
        SOUL_EVOCATION_WOLOLO(Move.SOUL_EVOCATION, "wololo"),
        PERFECT_CUBE(Move.PERFECT_CUBE);
        /**
         * Each id is the key looked up among the power holder's abilities, e.g. WORLDSHAPING_WALL
         * matches worldshaping_wall; form is empty for single-form techniques and is passed to the
         * move's handler.
         */
        final String id = name().toLowerCase(Locale.ROOT);
        final Move move;
        final String form;
        Action(Move move) { this(move, ""); }
        Action(Move move, String form) { this.move = move; this.form = form; } }
    private static final Map<String, Action> ACTIONS = new HashMap<>();
    static { for (Action action : Action.values()) ACTIONS.put(action.id, action); }

    /** Abilities that were held last tick, per player. Weak: players quit. */
    private static final java.util.Map<ServerPlayer, java.util.EnumSet<Action>> DOWN =
        new java.util.WeakHashMap<>();


    private GreenRinneganEvents() {}

    /** Ender eyes carry a Green Rinnegan tooltip, naturally awakened ones their own. */
    @SubscribeEvent
    public static void enderEyeTooltip(ItemTooltipEvent event) {
        ItemStack stack = event.getItemStack();
        if (!stack.m_150930_(Items.f_42545_)) return;
        // The key chosen depends on whether EyeCurioItem marks this stack as naturally awakened.
        event.getToolTip().add(Component.m_237115_(EyeCurioItem.isNaturallyAwakened(stack)
            ? "tooltip.galdetra.natural_green_rinnegan"
            : "tooltip.galdetra.green_rinnegan"));
    }

    /** The Green Rinnegan plains have no natural spawn list. */
    @net.minecraftforge.eventbus.api.SubscribeEvent(priority = net.minecraftforge.eventbus.api.EventPriority.HIGHEST)
    public static void plainsSpawnList(net.minecraftforge.event.level.LevelEvent.PotentialSpawns event) {
        // Only server levels whose dimension key equals the plains key are affected; there the
        // whole candidate list is cancelled.
        if (event.getLevel() instanceof net.minecraft.server.level.ServerLevel level
                && level.m_46472_().equals(SasukeRinneganEvents.GREEN_RINNEGAN_PLAINS))
            event.setCanceled(true);
    }

    /** Cancels natural and generated mob spawns in the Green Rinnegan plains. */
    @net.minecraftforge.eventbus.api.SubscribeEvent(priority = net.minecraftforge.eventbus.api.EventPriority.HIGHEST)
    public static void plainsMobSpawn(net.minecraftforge.event.entity.living.MobSpawnEvent.FinalizeSpawn event) {
        if (!event.getLevel().m_6018_().m_46472_().equals(SasukeRinneganEvents.GREEN_RINNEGAN_PLAINS)) return;
        // Only world-driven spawn types are cancelled; any other type, such as spawner or command
        // spawns, falls to the default branch and proceeds.
        switch (event.getSpawnType()) {
            case NATURAL, CHUNK_GENERATION, PATROL, STRUCTURE, REINFORCEMENT -> {
                event.setSpawnCancelled(true);
                event.setCanceled(true);
            }
            default -> {}
        }
    }

    /** Players need the power in either dojutsu socket; Hajime counts while alive. */
    static boolean active(LivingEntity caster) {
        // Players go through the socket check; any other living entity counts only if it is a
        // HajimeEntity passing both state checks.
        if (caster instanceof ServerPlayer sp) return active(sp);
        return caster instanceof HajimeEntity hajime && hajime.m_6084_() && !hajime.m_213877_();
    }

    public static boolean active(ServerPlayer player) {
        // Either socket suffices: POWER in socket 0 or socket 1 activates it, and a socket
        // reporting anything else, null included, does not.
        return !player.m_213877_() && player.m_6084_() && !player.m_5833_()
            && (POWER.equals(DojutsuSockets.activePower(player, 0))
             || POWER.equals(DojutsuSockets.activePower(player, 1)));
    }

    /** Mastery is tracked per move, not per form. */
    static String masteryId(String abilityId) {
        // E.g. worldshaping_wall maps to worldshaping; an unknown id is returned as given.
        Action action = ACTIONS.get(abilityId);
        return action == null ? abilityId : action.move.id;
    }
    /**
     * Only players see the message, under message.galdetra.green. plus the key; the return is
     * always false.
     */
    static boolean fail(LivingEntity caster, String key, Object... args) {
        if (caster instanceof ServerPlayer sp)
            sp.m_5661_(Component.m_237110_("message.galdetra.green." + key, args), true);
        return false;
    }

    @SubscribeEvent
    public static void input(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        IPowerHolder holder = PowerManager.getPowerHandler(player)
            .map(handler -> handler.getPowerHolders().get(POWER)).orElse(null);
        // Clearing DOWN here means an ability still enabled when the power becomes active again
        // counts as newly enabled and casts on that tick.
        if (holder == null || !active(player)) { DOWN.remove(player); return; }

        // Casts fire once when an ability becomes enabled, not on every tick it stays enabled.
        java.util.EnumSet<Action> wasDown = DOWN.computeIfAbsent(player,
            key -> java.util.EnumSet.noneOf(Action.class));
        Map<String, AbilityInstance> abilities = holder.getAbilities();
        for (var entry : abilities.entrySet()) {
            Action action = ACTIONS.get(entry.getKey());
            if (action == null) continue;
            AbilityInstance ability = entry.getValue();
            // A disabled or locked ability leaves the set, so enabling it again later casts again.
            if (!ability.isEnabled() || !ability.isUnlocked()) { wasDown.remove(action); continue; }
            // add returns true only when the action was absent, so an ability enabled on ticks 10,
            // 11 and 12 casts only on tick 10.
            if (wasDown.add(action)) cast(player, action, ability, abilities);
        }
    }

    /**
     * Casts an ability for Hajime; the chain and receiver abilities go through the canon
     * expansion jutsus instead.
     */
    static void castNpc(HajimeEntity caster, AbilityInstance ability) {
        // There is no edge tracking here, so repeated calls with an enabled ability are limited
        // only by the cooldown and chakra checks in cast.
        if (!ability.isEnabled() || !ability.isUnlocked()) return;
        String abilityId = ability.getConfiguration().getId();
        // These two ids have no Action entry, so they are routed to CanonExpansionEvents before
        // the lookup.
        if (abilityId.equals("black_receivers") || abilityId.equals("outer_path_chains")) {
            CanonExpansionEvents.cast(caster, abilityId.equals("black_receivers")
                ? CanonExpansionJutsu.BLACK_RECEIVERS : CanonExpansionJutsu.OUTER_PATH_CHAINS);
            return;
        }
        Action action = ACTIONS.get(abilityId);
        // The holder's full ability map is passed so a seal cast can also start the other seal
        // form's cooldown.
        if (action != null)
            cast(caster, action, ability, ability.getHolder().getAbilities());
    }

    private static void cast(LivingEntity caster, Action action, AbilityInstance ability,
                             Map<String, AbilityInstance> abilities) {
        // This is checked before cooldown and chakra, so an interrupted cast spends nothing and
        // sets no cooldown.
        if (((caster instanceof ServerPlayer sp) && CombatGuard.preventsAttacks(sp))
            || NeuralDisruption.paralyzed(caster) || KokuyoCrystallization.immobilized(caster)) {
            fail(caster, "interrupted"); return;
        }

        CompoundTag data = caster.getPersistentData();
        // Both Undying Seal forms share one cooldown key.
        Move move = action.move;
        // Each form has its own deadline, e.g. "galdetra:jutsu_cooldown_worldshaping_wall";
        // both seal forms use "..._undying_seal".
        String ready = "galdetra:jutsu_cooldown_"
            + (move == Move.UNDYING_SEAL ? move.id : action.id);
        long now = caster.m_9236_().m_46467_();
        // The wait is shown in seconds rounded up: 21 ticks left gives (21 + 19) / 20 = 2.
        if (data.m_128454_(ready) > now) { fail(caster, "cooldown", (data.m_128454_(ready) - now + 19) / 20); return; }

        GreenRinneganBalance.Technique technique = GreenRinneganBalance.get(move);
        String form = action.form;
        int cost = technique.cost().get();
        // cast is only reached with a ServerPlayer from input or a HajimeEntity from castNpc, so
        // the cast to ServerPlayer holds; only Worldshaping adds a per-form surcharge.
        if (move == Move.WORLDSHAPING)
            cost += caster instanceof HajimeEntity hajime
                ? GreenWorldshaping.surcharge(hajime, form)
                : GreenWorldshaping.surcharge((ServerPlayer) caster, form);
        // Mastery adjusts the total cost, surcharge included.
        cost = JutsuMastery.cost(caster, POWER.toString(), move.id, cost);
        EnergyBar chakra = NormalChakra.get(caster);
        // Chakra is only checked here; it is deducted after the handler reports a start, so a
        // declined cast costs nothing.
        if (chakra == null || chakra.get() < cost) { fail(caster, "chakra", cost); return; }

        // Each handler returns whether the technique started; the Hajime branches of Worldshaping
        // and Sculk Resonance also take the NPC's current target.
        boolean started = switch (move) {
            case WORLDSHAPING -> caster instanceof HajimeEntity hajime
                ? GreenWorldshaping.cast(hajime, NpcJutsuCasting.target(hajime), form)
                : GreenWorldshaping.cast((ServerPlayer) caster, form);
            case BODY_ENCHANTMENT -> GreenBodyAndSeal.enchant(caster, form);
            case SCULK_RESONANCE -> caster instanceof HajimeEntity hajime
                ? GreenSculkResonance.cast(hajime, NpcJutsuCasting.target(hajime))
                : GreenSculkResonance.cast((ServerPlayer) caster);
            case ENDER_GATES -> GreenEnderGates.cast(caster);
            case UNDYING_SEAL -> GreenBodyAndSeal.seal(caster, action == Action.UNDYING_SEAL);
            case SOUL_EVOCATION -> GreenSoulEvocation.cast(caster, form);
            case PERFECT_CUBE -> GreenPerfectCube.cast(caster);
        };
        // A declined cast returns with no message from here, leaving chakra, cooldowns and mastery
        // unchanged.
        if (!started) return;
        chakra.set(chakra.get() - cost);
        // The vex and wololo forms have their own cooldowns.
        int cooldown = switch (action) {
            case SOUL_EVOCATION_FAMILIAR -> GreenRinneganBalance.SPIRIT.vexCooldown.get();
            case SOUL_EVOCATION_WOLOLO -> GreenRinneganBalance.SPIRIT.wololoCooldown.get();
            default -> technique.cooldown().get();
        };
        // The stored deadline is what the check above reads; the ability's own cooldown is a
        // separate timer started alongside it.
        data.m_128356_(ready, now + cooldown);
        ability.startCooldown(caster, cooldown);
        if (move == Move.UNDYING_SEAL) {
            // This fetches the other seal form; if the holder lacks it, only this form's ability
            // cooldown runs, though the shared deadline still blocks both.
            AbilityInstance twin = abilities.get(action == Action.UNDYING_SEAL
                ? Action.UNDYING_SEAL_ALLY.id : Action.UNDYING_SEAL.id);
            if (twin != null) twin.startCooldown(caster, cooldown);
        }
        // Only casts that started count toward mastery.
        JutsuMastery.performed(caster, POWER, action.id);
        JutsuVisuals.handCast(caster, false);
    }


    @SubscribeEvent
    public static void leave(net.minecraftforge.event.entity.EntityLeaveLevelEvent event) {
        // Removal happens on leaving any level, not only when the weak map drops the player, so
        // the next level starts with empty tracking.
        if (event.getEntity() instanceof ServerPlayer player) DOWN.remove(player);
    }

}
