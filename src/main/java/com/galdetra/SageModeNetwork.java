/*
 * Runs the sage mode system on the server. Each player tick, it watches each mode's toggle ability
 * for a rising edge and switches mode effects on or off. It then gathers or drains nature energy
 * through a per-player EnergyCycle and casts the active mode's sage arts whose abilities are
 * enabled. Damage events look up the active mode by scanning the player's effects, cancel attacks
 * of the family that mode resists and scale outgoing damage. A SimpleChannel carries mode
 * selection, Eight Gates and clan menu messages, plus a Visual snapshot that is resent only when
 * it differs from the last one cached in a weak map. Login, logout, clone, dimension change and
 * server stop reset the cached per-player state.
 */
package com.galdetra;

import com.galdetra.client.ClanSelectionScreen;
import com.galdetra.client.EightGatesScreen;
import com.galdetra.client.PlayerSageAppearances;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.SuperpowerUtil;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.energybar.EnergyBar;

@Mod.EventBusSubscriber(modid = "galdetra")
public final class SageModeNetwork {
    /**
     * Applied to all outgoing player damage while any mode is active, on top of the transformation
     * bonus in boostDamage.
     */
    static final float DAMAGE_MULTIPLIER = 1.5F;
    /**
     * Stacks with DAMAGE_MULTIPLIER when the damage family matches the mode's boost. For example,
     * a base of 10 with no transformation bonus becomes 10 × 1.5 × 2 = 30 in boostDamage. In
     * affinityDamage it applies alone: 10 becomes 20.
     */
    private static final float AFFINITY_MULTIPLIER = 2.0F;
    static final double CHAKRA_MULTIPLIER = 1.5;
    /**
     * Tick period shared by gathering and draining. Ten consecutive still ticks gather
     * GATHER_AMOUNT, and every tenth active tick drains one point.
     */
    private static final int ENERGY_INTERVAL = 10;
    private static final int GATHER_AMOUNT = 2;
    /**
     * Keyed weakly by Player, so an entry disappears once the player object is collected. Logout,
     * dimension change, server stop and loss of the bar also remove entries explicitly, so a fresh
     * cycle starts from zero.
     */
    private static final Map<Player, EnergyCycle> ENERGY_CYCLES = new WeakHashMap<>();

    /**
     * Per-player tick counters owned by ENERGY_CYCLES; created lazily on the first nature-energy
     * tick.
     */
    private static final class EnergyCycle {
        Vec3 position;
        int stillTicks;
        int activeTicks;

        // Gathers nature energy while standing still and drains it while a mode is active.
        int change(Vec3 current, boolean active) {
            int amount = 0;
            // The squared distance must exceed 1.0E-8, so any measurable movement restarts the
            // still count. The first call, with position still null, only records the position.
            if (position == null || position.m_82557_(current) > 1.0E-8) {
                position = current;
                stillTicks = 0;
            } else if (++stillTicks == ENERGY_INTERVAL) {
                stillTicks = 0;
                amount += GATHER_AMOUNT;
            }
            // activeTicks is not reset by movement or by inactivity, so it keeps its partial count
            // between activations. Standing still while active, with both counters in step, yields
            // 2 − 1 = +1 per ten ticks; moving while active yields −1.
            if (active && ++activeTicks == ENERGY_INTERVAL) {
                activeTicks = 0;
                amount--;
            }
            return amount;
        }
    }

    /**
     * Superpower granted while TruthSeekingOrbEvents reports the orbs active and removed
     * otherwise.
     */
    public static final ResourceLocation TRUTH_SEEKING_ORBS =
            new ResourceLocation("galdetra", "truth_seeking_orbs");
    /**
     * Shared with the ENDERMAN afterimage art. tickArts also uses the same art id to give its
     * first cast a 5-tick cooldown instead.
     */
    static final int AFTERIMAGE_COOLDOWN = 160;

    /**
     * Exits when m_9236_().f_46443_ is set, the same guard the event handlers use. The three sync
     * calls run before the check so the orb state they update is current. The shield is cleared
     * whenever the orbs are inactive, even if the superpower was never granted.
     */
    static void updateTruthSeekingOrbs(Player player) {
        if (player.m_9236_().f_46443_) {
            return;
        }
        ChakraModeEvents.syncAuraGates(player);
        TruthSeekingOrbEvents.syncTenseiganGate(player);
        SixPathsFlight.refresh(player);
        boolean active = TruthSeekingOrbEvents.active(player);
        boolean granted = SuperpowerUtil.hasSuperpower(player, TRUTH_SEEKING_ORBS);
        if (active && !granted) {
            SuperpowerUtil.addSuperpower(player, TRUTH_SEEKING_ORBS);
        }
        if (!active) {
            TruthSeekingOrbEvents.clearShield(player);
        }
        if (!active && granted) {
            SuperpowerUtil.removeSuperpower(player, TRUTH_SEEKING_ORBS);
        }
    }

    /**
     * Only players in an active mode can resist, and only the one family named as that mode's
     * resistance. A null family never resists.
     */
    static boolean resists(LivingEntity target, AbilityVisualProfile.Family family) {
        if (family != null && target instanceof Player player) {
            Mode mode = activeMode(player);
            return mode != null && mode.resistance == family;
        }
        return false;
    }

    /**
     * Resistance is checked before boost, so a resisting target takes 0 even from a boosted
     * attacker. For example, a CREEPER user hit by an EXPLOSION jutsu takes nothing. A non-player
     * attacker or one without a mode gets the base value back.
     */
    static float affinityDamage(LivingEntity attacker, LivingEntity target,
            AbilityVisualProfile.Family family, float base) {
        if (family == null) {
            return base;
        }
        if (resists(target, family)) {
            return 0.0F;
        }
        Mode mode = attacker instanceof Player player ? activeMode(player) : null;
        return mode != null && mode.boost == family ? base * AFFINITY_MULTIPLIER : base;
    }

    /**
     * Runs at HIGHEST priority so the attack is cancelled before other listeners see it. Sources
     * carrying DamageTypeTags.f_268738_ are never cancelled.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void resistJutsu(LivingAttackEvent event) {
        if (!(event.getEntity() instanceof Player player) || player.m_9236_().f_46443_
                || event.getSource().m_269533_(DamageTypeTags.f_268738_)) {
            return;
        }
        if (resists(player, JutsuDamage.family(event.getSource()))) {
            event.setCanceled(true);
        }
    }

    /**
     * Skips self-inflicted damage, zero or negative amounts, attackers that fail the
     * m_6084_/m_5833_ checks, and sources tagged f_268738_.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void boostDamage(LivingDamageEvent event) {
        DamageSource source = event.getSource();
        if (event.getEntity().m_9236_().f_46443_ || event.getAmount() <= 0.0F
                || !(source.m_7639_() instanceof Player player)
                || player == event.getEntity() || !player.m_6084_() || player.m_5833_()
                || source.m_269533_(DamageTypeTags.f_268738_)) {
            return;
        }
        Mode mode = activeMode(player);
        // The multiplier starts from the transformation bonus even without a mode. For example, a
        // bonus of 0.2 with TOAD active and a FIRE source gives 1.2 × 1.5 × 2 = 3.6.
        float multiplier = (float) (1.0 + TransformationStats.bonus(player));
        if (mode != null) {
            multiplier *= DAMAGE_MULTIPLIER;
            if (mode.boost == JutsuDamage.family(source)) {
                multiplier *= AFFINITY_MULTIPLIER;
            }
        }
        // Leaves the event untouched when nothing changes the amount.
        if (multiplier != 1.0F) {
            event.setAmount(event.getAmount() * multiplier);
        }
    }

    /**
     * For chakra arts, cost is a base amount later adjusted by JutsuMastery. For nature arts it is
     * a fixed nature-energy cost. The three-argument form marks an art as chakra-based.
     */
    private record SageArt(String id, int cost, int cooldown, boolean usesNatureEnergy) {
        SageArt(String id, int chakraCost, int cooldown) {
            this(id, chakraCost, cooldown, false);
        }

        /**
         * Every nature art costs a flat 20 nature energy; only the cooldown varies.
         */
        static SageArt nature(String id, int cooldown) {
            return new SageArt(id, 20, cooldown, true);
        }
    }

    /**
     * Each mode pairs a power id with a boosted family, a resisted family and its arts, the first
     * of which is its nature art. visualMode sends the ordinal to clients, so reordering constants
     * changes the numbers clients receive.
     */
    public enum Mode {
        SNAKE("snake_sage_mode", AbilityVisualProfile.Family.LIGHTNING,
                AbilityVisualProfile.Family.EARTH, SageArt.nature("sage_spike_line", 160),
                new SageArt("sage_white_rage", 145, 220),
                new SageArt("sage_inorganic_reanimation", 150, 180),
                new SageArt("sage_snake_shedding", 125, 200),
                new SageArt("sage_serpent_sensing", 85, 160)),
        SLUG("slug_sage_mode", AbilityVisualProfile.Family.EARTH,
                AbilityVisualProfile.Family.LIGHTNING,
                SageArt.nature("sage_katsuyu_attachment", 300),
                new SageArt("sage_slug_acid_spray", 100, 100),
                new SageArt("sage_slug_healing_network", 145, 340),
                new SageArt("sage_slug_protective_mantle", 125, 260),
                new SageArt("sage_slug_detoxification", 75, 160)),
        TOAD("toad_sage_mode", AbilityVisualProfile.Family.FIRE,
                AbilityVisualProfile.Family.WATER, SageArt.nature("sage_sweeping_palm", 120),
                new SageArt("sage_frog_kumite", 75, 100),
                new SageArt("sage_frog_song", 135, 240),
                new SageArt("sage_boiling_oil", 160, 200),
                new SageArt("sage_tongue_snare", 100, 140),
                new SageArt("sage_food_cart_destroyer", 300, 300)),
        SIX_PATHS("six_paths_sage_mode", AbilityVisualProfile.Family.YIN_YANG,
                AbilityVisualProfile.Family.DARK, SageArt.nature("sage_orb_guard", 200),
                new SageArt("sage_six_paths_yang_restoration", 180, 400),
                new SageArt("sage_six_paths_limbo_sense", 90, 200),
                new SageArt("sage_six_paths_magnet_seal", 150, 220),
                new SageArt("sage_six_paths_boiling_strike", 140, 160)),
        ENDERMAN("enderman_sage_mode", AbilityVisualProfile.Family.DARK,
                AbilityVisualProfile.Family.WIND,
                SageArt.nature("sage_ender_afterimage", SageModeNetwork.AFTERIMAGE_COOLDOWN),
                new SageArt("sage_ender_step", 100, 120)),
        /**
         * Boosts and resists the same family, so this mode's own explosion jutsu cannot hurt
         * another CREEPER user.
         */
        CREEPER("creeper_sage_mode", AbilityVisualProfile.Family.EXPLOSION,
                AbilityVisualProfile.Family.EXPLOSION,
                SageArt.nature("sage_blast_jump", 160),
                new SageArt("sage_fuse_burst", 140, 180)),
        WOLF("wolf_sage_mode", AbilityVisualProfile.Family.WIND,
                AbilityVisualProfile.Family.EARTH,
                SageArt.nature("sage_pack_guard", 300),
                new SageArt("sage_pack_howl", 120, 200)),
        AXOLOTL("axolotl_sage_mode", AbilityVisualProfile.Family.WATER,
                AbilityVisualProfile.Family.FIRE,
                SageArt.nature("sage_rescue_dash", 240),
                new SageArt("sage_rescue_current", 160, 240));

        public final ResourceLocation power;
        public final AbilityVisualProfile.Family boost;
        public final AbilityVisualProfile.Family resistance;
        private final SageArt[] arts;

        Mode(String id, AbilityVisualProfile.Family boost, AbilityVisualProfile.Family resistance,
                SageArt... arts) {
            this.power = new ResourceLocation("galdetra", id);
            this.boost = boost;
            this.resistance = resistance;
            this.arts = arts;
        }

        /**
         * Linear scan of this mode's arts. An id that belongs to another mode or to no art returns
         * false.
         */
        boolean usesNatureEnergy(String id) {
            for (SageArt art : arts) {
                if (art.id.equals(id)) {
                    return art.usesNatureEnergy;
                }
            }
            return false;
        }

        /**
         * Resolves the registered effect on every call; the exhaustive switch forces a case for
         * each new constant.
         */
        public MobEffect effect() {
            return switch (this) {
                case SNAKE -> GaldeTra.SNAKE_SAGE_MODE_EFFECT.get();
                case SLUG -> GaldeTra.SLUG_SAGE_MODE_EFFECT.get();
                case TOAD -> GaldeTra.TOAD_SAGE_MODE_EFFECT.get();
                case SIX_PATHS -> GaldeTra.SIX_PATHS_SAGE_MODE_EFFECT.get();
                case ENDERMAN -> GaldeTra.ENDERMAN_SAGE_MODE_EFFECT.get();
                case CREEPER -> GaldeTra.CREEPER_SAGE_MODE_EFFECT.get();
                case WOLF -> GaldeTra.WOLF_SAGE_MODE_EFFECT.get();
                case AXOLOTL -> GaldeTra.AXOLOTL_SAGE_MODE_EFFECT.get();
            };
        }
    }

    /**
     * Both sides must report the identical protocol string, or the channel refuses the connection.
     */
    private static final SimpleChannel CHANNEL = NetworkRegistry.ChannelBuilder
            .named(new ResourceLocation("galdetra", "sage_modes"))
            .networkProtocolVersion(() -> "11")
            .clientAcceptedVersions("11"::equals)
            .serverAcceptedVersions("11"::equals)
            .simpleChannel();

    /**
     * mode holds an ordinal or -1 for none. Record equality is what syncVisual uses to decide
     * whether to resend.
     */
    private record Visual(UUID player, int mode, int orbs, boolean shield, int gate) {
    }

    /**
     * Last Visual sent for each player. Removing an entry forces the next syncVisual to broadcast.
     */
    private static final Map<Player, Visual> LAST_VISUAL = new WeakHashMap<>();

    /**
     * Stored inside the PlayerPersisted compound as the selected mode's power path.
     */
    static final String SELECTED = "galdetra:selected_sage_mode";

    private record Select(Mode mode) {
    }

    /**
     * Gate 0 is reserved to mean toggle; any other value selects that gate, as the server handler
     * shows.
     */
    private record GateAction(int gate) {
    }

    public static void requestGateSelection(int gate) {
        CHANNEL.sendToServer(new GateAction(gate));
    }

    public static void requestGateToggle() {
        CHANNEL.sendToServer(new GateAction(0));
    }

    private record GatePurchase(int gate) {
    }

    private record GateProgress(int unlocked, int selected) {
    }

    /**
     * Last gate progress sent to each player, used like LAST_VISUAL to suppress repeat packets.
     */
    private static final Map<Player, GateProgress> LAST_GATES = new WeakHashMap<>();

    public static void requestGatePurchase(int gate) {
        CHANNEL.sendToServer(new GatePurchase(gate));
    }

    private static void syncGates(ServerPlayer player) {
        GateProgress state = new GateProgress(EightGates.unlocked(player), EightGates.selected(player));
        // put returns the previous entry, null the first time, so the first call always sends and
        // later calls send only on change.
        if (!state.equals(LAST_GATES.put(player, state))) {
            CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), state);
        }
    }

    private record ClanMenu(CompoundTag heritage, String error) {
    }

    private record ClanChoice(String first, String second) {
    }

    public static void requestClanChoice(String first, String second) {
        CHANNEL.sendToServer(new ClanChoice(first, second));
    }

    /**
     * Builds the menu payload from PlayerClans and sends it to this player only, along with an
     * optional error message.
     */
    static void openClanMenu(ServerPlayer player, String error) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new ClanMenu(PlayerClans.menuData(player), error));
    }

    /**
     * Must run before any message is sent. Each message class gets a distinct index and direction
     * that both sides share. String length limits in each decoder match its encoder, so longer
     * strings fail to decode.
     */
    public static void register() {
        CHANNEL.messageBuilder(ClanMenu.class, 7, NetworkDirection.PLAY_TO_CLIENT)
                .encoder((packet, buffer) -> {
                    buffer.m_130079_(packet.heritage());
                    buffer.m_130072_(packet.error(), 256);
                })
                .decoder(buffer -> new ClanMenu(buffer.m_130260_(), buffer.m_130136_(256)))
                .consumerMainThread((packet, context) -> {
                    // DistExecutor keeps the client-only screen class from being touched on a
                    // dedicated server.
                    DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                            ClanSelectionScreen.receive(packet.heritage(), packet.error()));
                    context.get().setPacketHandled(true);
                }).add();
        CHANNEL.messageBuilder(ClanChoice.class, 8, NetworkDirection.PLAY_TO_SERVER)
                .encoder((packet, buffer) -> {
                    buffer.m_130072_(packet.first(), 32);
                    buffer.m_130072_(packet.second(), 32);
                })
                .decoder(buffer -> new ClanChoice(buffer.m_130136_(32), buffer.m_130136_(32)))
                .consumerMainThread((packet, context) -> {
                    ServerPlayer player = context.get().getSender();
                    // getSender is null when no server player is attached, so such packets are
                    // only marked handled.
                    if (player != null) {
                        PlayerClans.choose(player, packet.first(), packet.second());
                    }
                    context.get().setPacketHandled(true);
                }).add();
        CHANNEL.messageBuilder(GatePurchase.class, 5, NetworkDirection.PLAY_TO_SERVER)
                .encoder((packet, buffer) -> buffer.writeInt(packet.gate()))
                .decoder(buffer -> new GatePurchase(buffer.readInt()))
                .consumerMainThread((packet, context) -> {
                    ServerPlayer player = context.get().getSender();
                    if (player != null) {
                        EightGates.purchase(player, packet.gate());
                        // Dropping the cached progress forces syncGates to reply even if nothing
                        // changed, so the screen always receives an answer to a purchase.
                        LAST_GATES.remove(player);
                        syncGates(player);
                    }
                    context.get().setPacketHandled(true);
                }).add();
        CHANNEL.messageBuilder(GateProgress.class, 6, NetworkDirection.PLAY_TO_CLIENT)
                .encoder((packet, buffer) -> {
                    buffer.writeInt(packet.unlocked());
                    buffer.writeInt(packet.selected());
                })
                .decoder(buffer -> new GateProgress(buffer.readInt(), buffer.readInt()))
                .consumerMainThread((packet, context) -> {
                    DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                            EightGatesScreen.receive(packet.unlocked(), packet.selected()));
                    context.get().setPacketHandled(true);
                }).add();
        CHANNEL.messageBuilder(GateAction.class, 4, NetworkDirection.PLAY_TO_SERVER)
                .encoder((packet, buffer) -> buffer.writeInt(packet.gate()))
                .decoder(buffer -> new GateAction(buffer.readInt()))
                .consumerMainThread((packet, context) -> {
                    ServerPlayer player = context.get().getSender();
                    if (player != null) {
                        // Mirrors requestGateToggle, which sends 0.
                        if (packet.gate() == 0) {
                            EightGates.toggle(player);
                        } else {
                            EightGates.select(player, packet.gate());
                        }
                    }
                    context.get().setPacketHandled(true);
                }).add();
        CHANNEL.messageBuilder(Visual.class, 3, NetworkDirection.PLAY_TO_CLIENT)
                .encoder((packet, buffer) -> {
                    buffer.m_130077_(packet.player);
                    buffer.writeInt(packet.mode);
                    buffer.writeInt(packet.orbs);
                    buffer.writeBoolean(packet.shield);
                    buffer.writeInt(packet.gate);
                })
                .decoder(buffer -> new Visual(buffer.m_130259_(), buffer.readInt(), buffer.readInt(),
                        buffer.readBoolean(), buffer.readInt()))
                .consumerMainThread((packet, context) -> {
                    PlayerSageAppearances.update(packet.player, packet.mode, packet.orbs,
                            packet.shield, packet.gate);
                    context.get().setPacketHandled(true);
                }).add();
        CHANNEL.messageBuilder(Select.class, 1, NetworkDirection.PLAY_TO_SERVER)
                .encoder((packet, buffer) -> buffer.m_130068_(packet.mode()))
                .decoder(buffer -> new Select(buffer.m_130066_(Mode.class)))
                .consumerMainThread((packet, context) -> {
                    ServerPlayer player = context.get().getSender();
                    // The confirmation names the mode by its effect translation key and is shown
                    // only when select accepts the choice.
                    if (player != null && select(player, packet.mode())) {
                        player.m_5661_(Component.m_237110_("message.galdetra.sage_selected",
                                Component.m_237115_("effect.galdetra."
                                        + packet.mode().power.m_135815_())), true);
                    }
                    context.get().setPacketHandled(true);
                }).add();
    }

    /**
     * Returns the first mode in declaration order whose effect the player has, or null when none
     * is active or the player fails the m_6084_/m_5833_ checks.
     */
    private static Mode activeMode(Player player) {
        if (!player.m_6084_() || player.m_5833_()) {
            return null;
        }
        for (Mode mode : Mode.values()) {
            if (player.m_21023_(mode.effect())) {
                return mode;
            }
        }
        return null;
    }

    static int visualMode(Player player) {
        Mode mode = activeMode(player);
        return mode == null ? -1 : mode.ordinal();
    }

    /**
     * Syncs gate progress first, then sends the snapshot to trackers and the player only when it
     * differs from the cached one.
     */
    static void syncVisual(ServerPlayer player) {
        syncGates(player);
        int mode = visualMode(player);
        Visual visual = new Visual(player.m_20148_(), mode, TruthSeekingOrbEvents.available(player),
                TruthSeekingOrbEvents.shieldActive(player), EightGates.active(player));
        Visual previous = LAST_VISUAL.put(player, visual);
        if (!visual.equals(previous)) {
            CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player), visual);
        }
    }

    /**
     * A newly tracking player gets an unconditional snapshot, since the LAST_VISUAL cache would
     * otherwise suppress an unchanged state they have never seen.
     */
    @SubscribeEvent
    public static void tracking(PlayerEvent.StartTracking event) {
        if (event.getEntity() instanceof ServerPlayer observer
                && event.getTarget() instanceof ServerPlayer target) {
            CHANNEL.send(PacketDistributor.PLAYER.with(() -> observer),
                    new Visual(target.m_20148_(), visualMode(target),
                            TruthSeekingOrbEvents.available(target),
                            TruthSeekingOrbEvents.shieldActive(target),
                            EightGates.active(target)));
        }
    }

    /**
     * Dropping the caches makes the next tick rebroadcast the visual and restart the energy
     * counters.
     */
    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        LAST_VISUAL.remove(event.getEntity());
        ENERGY_CYCLES.remove(event.getEntity());
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        LAST_VISUAL.clear();
        ENERGY_CYCLES.clear();
    }

    public static void requestSelection(Mode mode) {
        CHANNEL.sendToServer(new Select(mode));
    }

    /**
     * Stores the choice only if the player owns the mode. If a different mode is active, all modes
     * are cleared, but the new one is not turned on. If the chosen mode is already active, it
     * stays active.
     */
    static boolean select(Player player, Mode mode) {
        if (!ownsPower(player, mode)) {
            return false;
        }
        CompoundTag persisted = player.getPersistentData().m_128469_("PlayerPersisted");
        persisted.m_128359_(SELECTED, mode.power.m_135815_());
        player.getPersistentData().m_128365_("PlayerPersisted", persisted);
        if (hasActiveMode(player) && !player.m_21023_(mode.effect())) {
            clearModes(player);
        }
        return true;
    }

    /**
     * Falls back from the stored id to TOAD, then to the first owned mode in declaration order,
     * then to null. A stored id for a mode no longer owned is ignored.
     */
    static Mode selected(Player player) {
        String id = player.getPersistentData().m_128469_("PlayerPersisted").m_128461_(SELECTED);
        for (Mode mode : Mode.values()) {
            if (mode.power.m_135815_().equals(id) && ownsPower(player, mode)) {
                return mode;
            }
        }
        if (ownsPower(player, Mode.TOAD)) {
            return Mode.TOAD;
        }
        for (Mode mode : Mode.values()) {
            if (ownsPower(player, mode)) {
                return mode;
            }
        }
        return null;
    }

    /**
     * With any mode active, this turns everything off instead of switching, so a second call is
     * needed to enter the selected mode.
     */
    static void toggleSelected(ServerPlayer player) {
        if (hasActiveMode(player)) {
            clearModes(player);
            return;
        }
        Mode mode = selected(player);
        if (mode != null) {
            toggle(player, mode);
        } else {
            player.m_5661_(Component.m_237115_("message.galdetra.sage_locked"), true);
        }
    }

    /**
     * Matches ids of the form "<power path>_toggle", e.g. "toad_sage_mode_toggle".
     */
    public static boolean isModeAbility(String id) {
        for (Mode mode : Mode.values()) {
            if ((mode.power.m_135815_() + "_toggle").equals(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only ids starting with "sage_" are looked up. The first mode in declaration order that lists
     * the art wins.
     */
    static Mode requiredMode(String id) {
        if (!id.startsWith("sage_")) {
            return null;
        }
        for (Mode mode : Mode.values()) {
            for (SageArt art : mode.arts) {
                if (art.id.equals(id)) {
                    return mode;
                }
            }
        }
        return null;
    }

    /**
     * Any of the listed blocking states skips every art this tick. Otherwise each unlocked,
     * enabled art that is off cooldown and passes JutsuMastery.nativeCast is attempted, so holding
     * an ability enabled recasts it whenever its cooldown ends.
     */
    private static void tickArts(ServerPlayer player, IPowerHolder holder, Mode mode) {
        if (holder == null || ChakraModeEvents.demonActive(player) || CombatGuard.preventsAttacks(player)
                || NeuralDisruption.paralyzed(player) || KokuyoCrystallization.immobilized(player)
                || ShinobiFieldArts.restrained(player) || ShinobiTacticsSupport.channeling(player)) {
            return;
        }
        for (SageArt art : mode.arts) {
            AbilityInstance ability = holder.getAbilities().get(art.id);
            if (ability == null || !ability.isUnlocked() || !ability.isEnabled()
                    || ability.isOnCooldown() || !JutsuMastery.nativeCast(ability)) {
                continue;
            }
            boolean afterimage = art.id.equals("sage_ender_afterimage");
            // The afterimage's returning cast is free and skips the cost check, so an empty or
            // missing reserve does not block it.
            boolean returning = afterimage && AnimalSageTechniques.hasAfterimage(player);
            EnergyBar reserve = art.usesNatureEnergy
                    ? SenjutsuProgression.natureEnergy(player)
                    : NormalChakra.get(player);
            // Nature arts pay their flat cost. Chakra arts pay whatever JutsuMastery.cost derives
            // from the base cost.
            int cost = art.usesNatureEnergy ? art.cost
                    : JutsuMastery.cost(player, "chakra", art.id, art.cost);
            if (!returning && (reserve == null || reserve.get() < cost)) {
                player.m_5661_(art.usesNatureEnergy
                        ? Component.m_237110_("message.galdetra.sage_art_nature_cost", cost)
                        : Component.m_237113_("Not enough chakra (" + cost + " required)."), true);
                continue;
            }
            // Slug and Six Paths arts have their own casters; the other modes share
            // AnimalSageTechniques.
            boolean performed = switch (mode) {
                case SLUG -> SlugSageArts.cast(player, art.id);
                case SIX_PATHS -> SixPathsSageArts.cast(player, art.id);
                case SNAKE, TOAD, ENDERMAN, CREEPER, WOLF, AXOLOTL ->
                        AnimalSageTechniques.cast(player, art.id);
            };
            // A cast that reports failure costs nothing and starts no cooldown, so it is retried
            // next tick.
            if (performed) {
                if (!returning) {
                    reserve.add(-cost);
                    JutsuMastery.performed(player, NormalChakra.POWER, art.id);
                }
                // Placing the afterimage gets a 5-tick cooldown so the return can follow quickly.
                // The return itself then gets the full cooldown.
                ability.startCooldown(player, afterimage && !returning
                        ? 5 : art.cooldown);
            }
        }
    }

    /**
     * Power removal overrides everything. Six Paths is also granted to anyone with a Ten Tails
     * jinchuriki source; other modes depend on SenjutsuProgression unlocking their path.
     */
    public static boolean ownsPower(Player player, Mode mode) {
        if (CommandPowerRemoval.isRemoved(player, SenjutsuProgression.POWER)) {
            return false;
        }
        if (mode == Mode.SIX_PATHS
                && TenTailsSourceState.sourceForJinchuriki(player) != null) {
            return true;
        }
        return SenjutsuProgression.unlocked(player, mode.power.m_135815_());
    }

    /**
     * Unlike activeMode, this ignores the m_6084_/m_5833_ checks and only looks at effects.
     */
    public static boolean hasActiveMode(LivingEntity player) {
        for (Mode mode : Mode.values()) {
            if (player.m_21023_(mode.effect())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts either an active sage mode or a cursed seal stage above 0, but only while the entity
     * passes the m_6084_/m_5833_ checks.
     */
    public static boolean hasSenjutsu(LivingEntity entity) {
        return entity.m_6084_() && !entity.m_5833_() && (hasActiveMode(entity)
                || CursedSealHeaven.stage(entity) > 0);
    }

    /**
     * Clears the orb shield before stripping every mode effect, so no shield outlives the mode.
     */
    private static void removeModeEffects(Player player) {
        TruthSeekingOrbEvents.clearShield(player);
        for (Mode mode : Mode.values()) {
            player.m_21195_(mode.effect());
        }
    }

    /**
     * Effects come off first so that updateTruthSeekingOrbs and TransformationStats.refresh see
     * the player without a mode.
     */
    static void clearModes(Player player) {
        removeModeEffects(player);
        updateTruthSeekingOrbs(player);
        TransformationStats.refresh(player);
    }

    /**
     * Activation removes all other mode effects first, so at most one mode is applied by this
     * path. A missing bar for a Six Paths jinchuriki is restored instead of blocking entry;
     * otherwise the nature bar must be present and above 0.
     */
    static void toggle(ServerPlayer player, Mode mode) {
        if (player.m_21023_(mode.effect())) {
            player.m_21195_(mode.effect());
        } else if (player.m_6084_() && !player.m_5833_() && !ChakraModeEvents.demonActive(player)
                && ownsPower(player, mode)) {
            EnergyBar nature = SenjutsuProgression.natureEnergy(player);
            if (nature == null && mode == Mode.SIX_PATHS
                    && TenTailsSourceState.sourceForJinchuriki(player) != null) {
                SenjutsuProgression.restore(player);
            } else if (nature == null || nature.get() <= 0) {
                player.m_5661_(Component.m_237115_("message.galdetra.nature_energy_empty"), true);
                return;
            }
            // If adding the effect left m_21223_ below its earlier value, it is set back to that
            // value, capped by m_21233_. The -1 duration keeps the effect on until it is removed
            // here.
            float health = player.m_21223_();
            removeModeEffects(player);
            if (player.m_7292_(new MobEffectInstance(mode.effect(), -1, 0,
                    false, false, false)) && player.m_21223_() < health) {
                player.m_21153_(Math.min(health, player.m_21233_()));
            }
        }
        // Runs after both turning off and turning on, so orb powers and stats follow the new
        // state.
        updateTruthSeekingOrbs(player);
        TransformationStats.refresh(player);
    }

    /**
     * A missing bar or a player failing the m_6084_/m_5833_ checks drops the cycle and ends any
     * active mode.
     */
    private static void tickNatureEnergy(ServerPlayer player) {
        EnergyBar nature = SenjutsuProgression.natureEnergy(player);
        if (nature == null || !player.m_6084_() || player.m_5833_()) {
            ENERGY_CYCLES.remove(player);
            if (hasActiveMode(player)) {
                clearModes(player);
            }
            return;
        }
        boolean active = hasActiveMode(player);
        // Exhaustion is judged before this tick's change, so an empty bar is not drained below
        // zero. Gathering still happens, yet the mode is ended anyway.
        boolean exhausted = active && nature.get() <= 0;
        EnergyCycle cycle = ENERGY_CYCLES.computeIfAbsent(player, key -> new EnergyCycle());
        int change = cycle.change(player.m_20182_(), active && !exhausted);
        if (change != 0) {
            nature.add(change);
        }
        // For example, an active player with 1 nature energy who is moving loses 1 on the tenth
        // active tick, reaches 0 and is dropped out of the mode with a message.
        if (active && (exhausted || nature.get() <= 0)) {
            clearModes(player);
            player.m_5661_(Component.m_237115_("message.galdetra.nature_energy_empty"), true);
        }
    }

    /**
     * Runs at LOWEST priority in the END phase. Toggles run before the energy tick, so a newly
     * entered mode can already drain on the same tick.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().f_46443_) {
            return;
        }
        Player player = event.player;
        IPowerHolder holder = PowerManager.getPowerHandler(player)
                .map(handler -> handler.getPowerHolders().get(NormalChakra.POWER))
                .orElse(null);
        if (player instanceof ServerPlayer server) {
            for (Mode mode : Mode.values()) {
                AbilityInstance ability = holder == null ? null
                        : holder.getAbilities().get(mode.power.m_135815_() + "_toggle");
                String trigger = "galdetra:sage_input_" + mode.power.m_135815_();
                // A toggle ability being unlocked and enabled counts as a press. Its previous
                // state is kept in persistent data, so toggle fires only on the tick it becomes
                // enabled.
                boolean pressed = ability != null && ability.isUnlocked() && ability.isEnabled();
                boolean wasPressed = player.getPersistentData().m_128471_(trigger);
                if (pressed && !wasPressed) {
                    toggle(server, mode);
                }
                if (pressed) {
                    player.getPersistentData().m_128379_(trigger, true);
                } else {
                    player.getPersistentData().m_128473_(trigger);
                }
            }
            tickNatureEnergy(server);
            AnimalSageTechniques.tick(server);
        }
        // Effects are stripped from players who fail the checks or no longer own the mode. Arts
        // are cast only for server players who keep the mode.
        for (Mode mode : Mode.values()) {
            if (player.m_21023_(mode.effect())) {
                if (!player.m_6084_() || player.m_5833_() || !ownsPower(player, mode)) {
                    if (player.m_21195_(mode.effect())) {
                        TransformationStats.refresh(player);
                    }
                } else if (player instanceof ServerPlayer server) {
                    tickArts(server, holder, mode);
                }
            }
        }
        updateTruthSeekingOrbs(player);
        if (player instanceof ServerPlayer server) {
            syncVisual(server);
        }
    }

    /**
     * Clears the stored press flags so a toggle left enabled counts as a new press after
     * rejoining.
     */
    private static void clearInputs(Player player) {
        ENERGY_CYCLES.remove(player);
        AnimalSageTechniques.clear(player);
        for (Mode mode : Mode.values()) {
            player.getPersistentData().m_128473_(
                    "galdetra:sage_input_" + mode.power.m_135815_());
        }
    }

    /**
     * Ends any mode and resets inputs and the visual cache so nothing carries past the session.
     */
    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        clearModes(event.getEntity());
        clearInputs(event.getEntity());
        LAST_VISUAL.remove(event.getEntity());
    }

    /**
     * Repeats the logout reset, since a player can join with mode effects or press flags left over
     * in saved data.
     */
    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        clearModes(event.getEntity());
        clearInputs(event.getEntity());
        LAST_VISUAL.remove(event.getEntity());
    }

    /**
     * After a death, orb counts are reset to 9, 10 and 9. Otherwise the new entity keeps the
     * counts remaining on the original. Modes are then cleared on the new entity.
     */
    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        AnimalSageTechniques.clear(event.getOriginal());
        event.getEntity().getPersistentData().m_128405_("galdetra:truth_seeking_orb_count",
                event.isWasDeath() ? 9 : TruthSeekingOrbEvents.remaining(event.getOriginal()));
        event.getEntity().getPersistentData().m_128405_("galdetra:ten_tails_orb_count",
                event.isWasDeath() ? 10 : TruthSeekingOrbEvents.tenTailsRemaining(event.getOriginal()));
        event.getEntity().getPersistentData().m_128405_("galdetra:tenseigan_orb_count",
                event.isWasDeath() ? 9 : TruthSeekingOrbEvents.tenseiganRemaining(event.getOriginal()));
        clearModes(event.getEntity());
        LAST_VISUAL.remove(event.getEntity());
    }
}
