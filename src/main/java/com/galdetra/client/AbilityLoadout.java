/*
 * Maps Palladium's ability keys onto per-power loadouts of two banks of five slots, stored in an
 * AbilityLoadoutSettings under profile keys. At the end of each client tick it resets per-player
 * state when the player object changes, creates empty settings if none exist yet, and polls its
 * own keys. It then drives the chakra charge key and turns the selected list's slots into press
 * and release messages through KEY_STATE. customizePalladiumLists rebuilds
 * AbilityBarRenderer.ABILITY_LISTS from the stored slots. receiveWorld loads loadouts from the
 * server and may import a legacy file once; edits go back through EyePositionNetwork.saveLoadouts,
 * and logout clears everything.
 */
package com.galdetra.client;

import com.mojang.logging.LogUtils;
import com.galdetra.AbilityKeyState;
import com.galdetra.AbilityLoadoutSettings;
import com.galdetra.EyePositionNetwork;
import com.galdetra.JutsuMastery;
import com.galdetra.MangekyoEyes;
import com.galdetra.MixedMangekyoPower;
import com.galdetra.NormalChakra;
import com.galdetra.OhirumeJutsus;
import com.galdetra.RandomMangekyo;
import com.galdetra.SusanooPower;
import com.galdetra.WallWalking;
import com.galdetra.YachihokoJutsus;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.game.ServerboundPlayerInputPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.ForgeRegistries;
import net.threetag.palladium.client.PalladiumKeyMappings;
import net.threetag.palladium.client.screen.AbilityBarRenderer;
import net.threetag.palladium.network.AbilityKeyPressedMessage;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.PowerHandler;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityConfiguration;
import net.threetag.palladium.power.ability.AbilityDescription;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityReference;
import net.threetag.palladium.power.energybar.EnergyBar;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;

@Mod.EventBusSubscriber(modid = "galdetra", value = Dist.CLIENT)
public final class AbilityLoadout {
    /**
     * Slots per bank; a profile's slot array is indexed bank * SLOT_COUNT + slot, so bank 1 slot 2
     * is index 7.
     */
    public static final int SLOT_COUNT = 5;
    /**
     * Gives SLOT_COUNT * BANK_COUNT = 10 stored slots, which is also the cap on how many defaults
     * seed writes.
     */
    public static final int BANK_COUNT = 2;
    static final ResourceLocation CHAKRA_POWER = new ResourceLocation("galdetra:chakra");
    /**
     * Id of the charge ability in CHAKRA_POWER; bindable keeps it out of slots because
     * CHAKRA_CHARGE drives it through updateCharge.
     */
    private static final String CHARGE = "charge_chakra";
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Legacy loadout file; after its contents are imported and a save is acknowledged it is moved
     * to LEGACY_BACKUP, and the backup's existence blocks any second import.
     */
    private static final Path CONFIG_PATH = FMLPaths.CONFIGDIR.get().resolve("galdetra-ability-slots.json");
    private static final Path LEGACY_BACKUP = CONFIG_PATH.resolveSibling(CONFIG_PATH.getFileName() + ".migrated");

    /**
     * Current loadouts; null until ensureLoaded or receiveWorld runs, and set back to null on
     * logout.
     */
    private static AbilityLoadoutSettings settings;
    /**
     * worldLoaded gates assign and save until server data has arrived; importingLegacy marks that
     * settings came from the legacy file, which still awaits archiving.
     */
    private static boolean worldLoaded, importingLegacy;
    /**
     * Player object seen on the previous tick, compared by identity to detect a change.
     */
    private static LocalPlayer lastPlayer;
    /**
     * Charge ability whose press has been sent and whose release has not.
     */
    private static AbilityInstance pressedCharge;
    /**
     * Whether the previous movement update sent input, so exactly one zeroed packet follows when
     * the movement mode ends.
     */
    private static boolean sentWallInput;
    /**
     * Per-slot key state for the SLOT_COUNT ability keys; update and release take a callback that
     * sends a message for each change they report.
     */
    private static final AbilityKeyState<AbilityInstance> KEY_STATE = new AbilityKeyState<>(SLOT_COUNT);

    public static final KeyMapping OPEN_LOADOUT = new KeyMapping("key.galdetra.open_ability_loadout", GLFW.GLFW_KEY_U, "key.categories.galdetra");
    public static final KeyMapping TOGGLE_SCROLL_HUD = new KeyMapping("key.galdetra.toggle_scroll_hud", GLFW.GLFW_KEY_O, "key.categories.galdetra");
    public static final KeyMapping CHAKRA_CHARGE = new KeyMapping("key.galdetra.chakra_charge", GLFW.GLFW_KEY_G, "key.categories.galdetra");

    private AbilityLoadout() {}

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs once per tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END)
            return;

        Minecraft mc = Minecraft.m_91087_();
        // A different player object, or null after leaving, clears key state with forget rather
        // than release, since held keys belonged to the old player.
        if (lastPlayer != mc.f_91074_) {
            KEY_STATE.forget();
            pressedCharge = null;
            lastPlayer = mc.f_91074_;
            sentWallInput = false;
        }

        if (mc.f_91074_ == null)
            return;

        // Drains every queued toggle press; presses made while mc.f_91080_ is non-null are
        // consumed but ignored.
        while (TOGGLE_SCROLL_HUD.m_90859_()) {
            if (mc.f_91080_ == null)
                ShinobiAbilityHud.toggleCollapsed();
        }
        // Settings can still be null before the server sends them; an empty default keeps the slot
        // lookups below from failing.
        ensureLoaded();
        while (OPEN_LOADOUT.m_90859_())
            mc.m_91152_(new AbilityLoadoutScreen());
        // Both update methods read mc.f_91074_ without checks, relying on the null return above.
        updateCharge();
        updateAbilityKeys();
    }

    /**
     * While charging, wall walking or flying, sends the movement input to the server,
     * then once more with zeroed movement after it stops.
     */
    @SubscribeEvent
    public static void onMovementInput(MovementInputUpdateEvent event) {
        if (!(event.getEntity() instanceof LocalPlayer player))
            return;
        // When m_20159_ holds, nothing is sent and any pending zeroed packet is cancelled.
        if (player.m_20159_()) {
            sentWallInput = false;
            return;
        }

        Input input = event.getInput();
        // Any of the three modes counts; for wall walking, any nonzero mode is active.
        boolean walking = NormalChakra.isCharging(player) || WallWalking.mode(player) != 0
                || OhirumeJutsus.flying(player);
        // Packets go out on every update while walking, then once more after it ends with zero
        // axes and a false f_108572_; f_108573_ is passed through unchanged in both cases.
        if (walking || sentWallInput) {
            player.f_108617_.m_104955_(new ServerboundPlayerInputPacket(walking ? input.f_108566_ : 0F,
                    walking ? input.f_108567_ : 0F, walking && input.f_108572_, input.f_108573_));
            // The same values go to WallWalking.input locally, so client state matches what the
            // server was sent.
            WallWalking.input(player, walking ? input.f_108566_ : 0F,
                    walking ? input.f_108567_ : 0F, walking && input.f_108572_, input.f_108573_);
            // f_108572_ is cleared only after sending, so during wall walking the server copy
            // keeps it but local input does not.
            if (walking && WallWalking.mode(player) != 0)
                input.f_108572_ = false;
        }
        sentWallInput = walking;
    }

    /**
     * Power holders of the local player keyed by power id, or an empty immutable map when there is
     * no player or power handler.
     */
    private static Map<ResourceLocation, IPowerHolder> holders() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null)
            return Map.of();
        return PowerManager.getPowerHandler(mc.f_91074_).map(PowerHandler::getPowerHolders).orElse(Map.of());
    }

    /**
     * Own-namespace powers that are not merged into the mixed power, and that are either the mixed
     * power or have a bindable ability. The sort key is false for CHAKRA_POWER, so it comes first
     * and the rest follow by id string; the LinkedHashMap keeps that order.
     */
    static Map<ResourceLocation, Component> getEditablePowers() {
        Map<ResourceLocation, Component> result = new LinkedHashMap<>();
        holders().entrySet().stream()
                .filter(entry -> shinobi(entry.getKey()))
                .filter(entry -> !mergedSource(entry.getKey()))
                .filter(entry -> entry.getKey().equals(MixedMangekyoPower.ID) || entry.getValue().getAbilities().entrySet().stream()
                        .anyMatch(ability -> bindable(entry.getKey(), ability.getKey(), ability.getValue())))
                .sorted(Comparator.comparing((Map.Entry<ResourceLocation, IPowerHolder> entry) -> !entry.getKey().equals(CHAKRA_POWER))
                        .thenComparing(entry -> entry.getKey().toString()))
                .forEach(entry -> {
                    Component name = entry.getValue().getPower().getName();
                    // For ids whose path ends in mangekyo_sharingan, the name comes from the item
                    // registered under the same id, with Items.f_41852_ treated as no item.
                    if (entry.getKey().m_135815_().endsWith("mangekyo_sharingan")) {
                        Item item = ForgeRegistries.ITEMS.getValue(entry.getKey());
                        if (item != null && item != Items.f_41852_)
                            name = item.m_41466_();
                    }
                    result.put(entry.getKey(), name);
                });
        return result;
    }

    /**
     * Falls back to CHAKRA_POWER when nothing is selected or the selection belongs to another
     * namespace.
     */
    static ResourceLocation selectedPower() {
        AbilityBarRenderer.AbilityList list = AbilityBarRenderer.getSelectedList();
        return list != null && shinobi(list.getPower().getId()) ? list.getPower().getId() : CHAKRA_POWER;
    }

    private static boolean shinobi(ResourceLocation id) {
        return id.m_135827_().equals("galdetra");
    }

    /**
     * Slot-bindable means KEY_BIND, needing a key, and not hidden in the bar; the chakra charge
     * ability is excluded whatever its configuration.
     */
    private static boolean bindable(ResourceLocation powerId, String id, AbilityInstance ability) {
        return (!powerId.equals(CHAKRA_POWER) || !CHARGE.equals(id))
                && ability.getConfiguration().getKeyType() == AbilityConfiguration.KeyType.KEY_BIND
                && ability.getConfiguration().needsKey()
                && !(boolean) ability.getProperty(Ability.HIDDEN_IN_BAR);
    }

    /**
     * True when the player holds the mixed power and MixedMangekyoPower.contains lists this id as
     * a source; such powers are hidden and their slots live under the mixed power.
     */
    private static boolean mergedSource(ResourceLocation id) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        return player != null && holders().containsKey(MixedMangekyoPower.ID) && MixedMangekyoPower.contains(player, id);
    }

    /**
     * The mixed power uses MixedMangekyoPower.profile, powers with a Susanoo trigger bar append
     * RandomMangekyo.profile to the id, and others use the id string; with no player every power
     * falls back to the plain id string.
     */
    private static String profileKey(ResourceLocation power) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        return power.equals(MixedMangekyoPower.ID) && player != null ? MixedMangekyoPower.profile(player)
                : power + (player != null && SusanooPower.hasTriggerBar(power) ? RandomMangekyo.profile(player) : "");
    }

    /**
     * Redirects a merged source power to the mixed power that stores its slots; null passes
     * through.
     */
    static ResourceLocation assignmentPower(ResourceLocation power) {
        return power != null && mergedSource(power) ? MixedMangekyoPower.ID : power;
    }

    /**
     * Turns a source ability id into the mixed power's trigger id; null ids, Susanoo stage ids and
     * ids already containing '#' are left unchanged.
     */
    static String assignmentId(ResourceLocation power, String id) {
        return id != null && !SusanooPower.isStage(id) && !id.contains("#") && mergedSource(power)
                ? MixedMangekyoPower.triggerId(power, id) : id;
    }

    /**
     * The mixed power's map comes from MixedMangekyoPower.triggers and needs that power among the
     * holders; other powers use SusanooPower.triggers. Both are empty without a player.
     */
    static Map<String, AbilityInstance> abilities(ResourceLocation power) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        Map<ResourceLocation, IPowerHolder> all = holders();
        if (power.equals(MixedMangekyoPower.ID))
            return player == null || !all.containsKey(power) ? Map.of() : MixedMangekyoPower.triggers(player, all);
        return player == null ? Map.of() : SusanooPower.triggers(player, power, all);
    }

    /**
     * Offered only when present, unlocked, bindable, and allowed by MangekyoEyes for the holder's
     * entity.
     */
    private static boolean available(AbilityInstance ability) {
        if (ability == null || !ability.isUnlocked())
            return false;
        AbilityReference ref = ability.getReference();
        return bindable(ref.powerId(), ref.abilityId(), ability)
                && MangekyoEyes.allowed(ability.getHolder().getEntity(), ref.powerId(), ref.abilityId());
    }

    /**
     * Null for empty slots, ids no longer in the map, and abilities not currently available.
     */
    private static AbilityInstance assignedAbility(Map<String, AbilityInstance> abilities, String id) {
        AbilityInstance ability = id == null ? null : abilities.get(id);
        return available(ability) ? ability : null;
    }

    static Map<String, AbilityInstance> getAvailableAbilities(ResourceLocation powerId) {
        Map<String, AbilityInstance> result = new LinkedHashMap<>();
        // Keeps the order of abilities(powerId).
        abilities(powerId).forEach((id, ability) -> {
            if (available(ability))
                result.put(id, ability);
        });
        return result;
    }

    private static void seed(ResourceLocation powerId) {
        ensureLoaded();
        if (!holders().containsKey(powerId))
            return;
        String key = profileKey(powerId);
        // Defaults are written only for held powers whose profile key settings.needsDefaults
        // reports as needing them.
        if (!settings.needsDefaults(key))
            return;
        // Candidates skip the unlock check, so locked abilities can be seeded into slots.
        Stream<Map.Entry<String, AbilityInstance>> candidates = abilities(powerId).entrySet().stream()
                .filter(entry -> bindable(powerId, entry.getKey(), entry.getValue()))
                .filter(entry -> MangekyoEyes.allowed(entry.getValue().getHolder().getEntity(),
                        entry.getValue().getReference().powerId(), entry.getValue().getReference().abilityId()));
        // Other powers sort by LIST_INDEX, then by id; the mixed power keeps its map order.
        if (!powerId.equals(MixedMangekyoPower.ID))
            candidates = candidates.sorted(Comparator.comparingInt((Map.Entry<String, AbilityInstance> entry) ->
                            (int) entry.getValue().getProperty(Ability.LIST_INDEX))
                    .thenComparing(Map.Entry::getKey));
        // At most 10 ids; with 12 candidates the first 10 fill indexes 0 to 9, so the last five
        // land in bank 1. Nothing is seeded when there are no candidates.
        String[] defaults = candidates.limit(SLOT_COUNT * BANK_COUNT).map(Map.Entry::getKey).toArray(String[]::new);
        if (defaults.length > 0)
            settings.seed(key, defaults);
    }

    static String getSlot(ResourceLocation powerId, int bank, int slot) {
        // Seeding first makes a fresh profile return defaults. bank and slot are not
        // range-checked, so bank * 5 + slot must fall within the stored array.
        seed(powerId);
        return settings.slots(profileKey(powerId))[bank * SLOT_COUNT + slot];
    }

    static Component abilityDescription(AbilityInstance ability) {
        if (ability == null)
            return Component.m_237119_();
        // The description text depends on whether the ability is unlocked; a cast-cost line is
        // added only when JutsuMastery.listedCastCost is positive.
        AbilityDescription description = ability.getConfiguration().get(Ability.DESCRIPTION);
        Component content = description == null ? null : description.get(ability.isUnlocked());
        MutableComponent text = content == null ? Component.m_237119_() : content.m_6881_();
        int price = JutsuMastery.listedCastCost(ability);
        if (price > 0) {
            LivingEntity active = ability.getHolder().getEntity();
            EnergyBar reserve = NormalChakra.get(active);
            // multi_shadow_clone_jutsu is compared against the normal chakra bar when one exists;
            // others use YachihokoJutsus.available. With price 30, 20 available shows red and 30
            // shows aqua.
            int available = ability.id.equals("multi_shadow_clone_jutsu") && reserve != null
                    ? reserve.get() : YachihokoJutsus.available(active);
            text.m_130946_("\n").m_7220_(Component.m_237110_("menu.galdetra.jutsu.cast_cost", price, available)
                    .m_130940_(available < price ? ChatFormatting.RED : ChatFormatting.AQUA));
        }
        return text;
    }

    static Component assignedName(ResourceLocation powerId, String ability) {
        // Null is an empty slot; ids missing from the map show as Unavailable with underscores as
        // spaces, and known but locked abilities get a Locked prefix.
        if (ability == null)
            return Component.m_237113_("Empty");
        AbilityInstance instance = abilities(powerId).get(ability);
        if (instance == null)
            return Component.m_237113_("Unavailable: " + ability.replace('_', ' '));
        return instance.isUnlocked() ? instance.getConfiguration().getDisplayName()
                : Component.m_237113_("Locked: ").m_7220_(instance.getConfiguration().getDisplayName());
    }

    static void assign(ResourceLocation powerId, int bank, int slot, String ability) {
        // Ignored before server data loads, for powers not held, or for ability ids not currently
        // available; null clears the slot.
        if (!worldLoaded || !holders().containsKey(powerId) || ability != null
                && !getAvailableAbilities(powerId).containsKey(ability))
            return;
        seed(powerId);
        // Held keys are released before the slot changes, so no sent press is left without its
        // release; the updated settings then go to the server.
        releasePressed();
        settings.assign(profileKey(powerId), bank, slot, ability);
        save();
    }

    public static void customizePalladiumLists(IPowerHolder preferred, int preferredAbility) {
        ensureLoaded();
        // Bank 1 is shown while m_6047_ holds on the player, bank 0 otherwise.
        int bank = Minecraft.m_91087_().f_91074_ != null && Minecraft.m_91087_().f_91074_.m_6047_() ? 1 : 0;
        holders().forEach((powerId, holder) -> {
            if (!shinobi(powerId))
                return;
            if (mergedSource(powerId)) {
                // Lists of merged source powers are removed; their abilities appear through the
                // mixed power.
                AbilityBarRenderer.ABILITY_LISTS.removeIf(list -> list.getPowerHolder() == holder);
                return;
            }
            seed(powerId);
            Map<String, AbilityInstance> map = abilities(powerId);
            AbilityBarRenderer.AbilityList custom = new AbilityBarRenderer.AbilityList(holder);
            String[] slots = settings.slots(profileKey(powerId));
            boolean show = false;
            // Index maps to bank and position: index 7 is bank 1, position 2. show becomes true if
            // any slot in either bank resolves, so a list can be kept even when the active bank is
            // empty.
            for (int index = 0; index < slots.length; index++) {
                AbilityInstance ability = assignedAbility(map, slots[index]);
                if (ability != null) {
                    show = true;
                    if (index / SLOT_COUNT == bank)
                        custom.addAbility(index % SLOT_COUNT, ability);
                }
            }
            // Keeps the first list for this holder and removes later duplicates; index-- offsets
            // the shift after each removal.
            int existing = -1;
            for (int index = 0; index < AbilityBarRenderer.ABILITY_LISTS.size(); index++) {
                if (AbilityBarRenderer.ABILITY_LISTS.get(index).getPowerHolder() == holder) {
                    if (existing < 0)
                        existing = index;
                    else
                        AbilityBarRenderer.ABILITY_LISTS.remove(index--);
                }
            }
            if (existing >= 0) {
                if (show)
                    AbilityBarRenderer.ABILITY_LISTS.set(existing, custom);
                else
                    AbilityBarRenderer.ABILITY_LISTS.remove(existing);
            } else if (show)
                AbilityBarRenderer.ABILITY_LISTS.add(custom);
        });

        // A preferred merged source is redirected to the mixed power's holder, starting at its
        // first list.
        if (preferred != null && mergedSource(preferred.getPower().getId())) {
            preferred = holders().get(MixedMangekyoPower.ID);
            preferredAbility = 0;
        }
        // Selects the preferredAbility-th list of the preferred holder, or its first list when
        // there are fewer.
        if (preferred != null) {
            int index = 0, first = -1;
            for (int list = 0; list < AbilityBarRenderer.ABILITY_LISTS.size(); list++) {
                if (AbilityBarRenderer.ABILITY_LISTS.get(list).getPowerHolder() == preferred) {
                    if (first < 0)
                        first = list;
                    if (index++ == preferredAbility) {
                        AbilityBarRenderer.SELECTED = list;
                        return;
                    }
                }
            }
            if (first >= 0) {
                AbilityBarRenderer.SELECTED = first;
                return;
            }
        }
        // Otherwise the current selection is clamped into range, giving 0 when no lists remain.
        AbilityBarRenderer.SELECTED = Math.max(0, Math.min(AbilityBarRenderer.SELECTED, AbilityBarRenderer.ABILITY_LISTS.size() - 1));
    }

    private static boolean isCustomSelected() {
        AbilityBarRenderer.AbilityList list = AbilityBarRenderer.getSelectedList();
        return list != null && shinobi(list.getPower().getId());
    }

    private static void updateAbilityKeys() {
        Minecraft mc = Minecraft.m_91087_();
        AbilityBarRenderer.AbilityList list = AbilityBarRenderer.getSelectedList();
        AbilityInstance[] chosen = new AbilityInstance[SLOT_COUNT];
        // Slots are driven only when the selected list's holder is still the player's current
        // holder for that power; otherwise every key gets null.
        if (list != null && holders().get(list.getPower().getId()) == list.getPowerHolder()) {
            if (isCustomSelected()) {
                ResourceLocation powerId = list.getPower().getId();
                Map<String, AbilityInstance> abilities = abilities(powerId);
                String[] slots = settings.slots(profileKey(powerId));
                // Own powers read the bank chosen by m_6047_, while other namespaces copy the
                // list's displayed abilities, truncated to five.
                int offset = mc.f_91074_.m_6047_() ? SLOT_COUNT : 0;
                for (int index = 0; index < SLOT_COUNT; index++)
                    chosen[index] = assignedAbility(abilities, slots[offset + index]);
            } else {
                AbilityInstance[] vanilla = list.getDisplayedAbilities();
                System.arraycopy(vanilla, 0, chosen, 0, Math.min(chosen.length, vanilla.length));
            }
        }

        boolean[] down = new boolean[SLOT_COUNT];
        for (int index = 0; index < SLOT_COUNT; index++) {
            AbilityInstance ability = chosen[index];
            // A key counts as down only when mc.f_91080_ is null, m_6084_ holds and m_5833_ does
            // not.
            down[index] = mc.f_91080_ == null && mc.f_91074_.m_6084_()
                    && !mc.f_91074_.m_5833_() && PalladiumKeyMappings.ABILITY_KEYS[index].m_90857_();
            // Locked, non-KEY_BIND, or empty-hand abilities while m_21205_ is not empty become
            // null, so KEY_STATE sees no ability for that slot even if the key is down.
            if (ability == null || !ability.isUnlocked()
                    || ability.getConfiguration().getKeyType() != AbilityConfiguration.KeyType.KEY_BIND
                    || ability.getConfiguration().needsEmptyHand() && !mc.f_91074_.m_21205_().m_41619_())
                chosen[index] = null;
        }
        KEY_STATE.update(Arrays.asList(chosen), down,
                (ability, pressed) -> new AbilityKeyPressedMessage(ability.getReference(), pressed).send());
    }

    /**
     * Sends one press when the key goes down for an unlocked charge ability, and one release when
     * the key goes up or the instance changes.
     */
    private static void updateCharge() {
        Minecraft mc = Minecraft.m_91087_();
        IPowerHolder holder = holders().get(CHAKRA_POWER);
        AbilityInstance charge = holder == null ? null : holder.getAbilities().get(CHARGE);
        boolean down = mc.f_91080_ == null && mc.f_91074_.m_6084_() && !mc.f_91074_.m_5833_()
                && CHAKRA_CHARGE.m_90857_();
        // Release runs before press, so a replaced instance is released and the new one pressed
        // within the same tick.
        if (pressedCharge != null && (pressedCharge != charge || !down)) {
            new AbilityKeyPressedMessage(pressedCharge.getReference(), false).send();
            pressedCharge = null;
        }
        if (charge != null && charge.isUnlocked() && down && pressedCharge == null) {
            new AbilityKeyPressedMessage(charge.getReference(), true).send();
            pressedCharge = charge;
        }
    }

    private static void releasePressed() {
        // Release messages are sent only when m_91403_ is non-null.
        KEY_STATE.release((ability, pressed) -> {
            if (Minecraft.m_91087_().m_91403_() != null)
                new AbilityKeyPressedMessage(ability.getReference(), pressed).send();
        });
    }

    @SubscribeEvent
    public static void disconnected(ClientPlayerNetworkEvent.LoggingOut event) {
        KEY_STATE.forget();
        pressedCharge = null;
        lastPlayer = null;
        sentWallInput = false;
        settings = null;
        worldLoaded = false;
        importingLegacy = false;
    }

    public static void receiveWorld(String json, boolean acknowledgement) {
        // An acknowledgement archives a pending legacy file; a failed move keeps importingLegacy
        // set, so the next acknowledgement retries it.
        if (acknowledgement) {
            if (importingLegacy) {
                try {
                    Files.move(CONFIG_PATH, LEGACY_BACKUP);
                    importingLegacy = false;
                } catch (IOException exception) {
                    LOGGER.warn("Could not archive imported legacy loadouts", exception);
                }
            }
            return;
        }
        // Keys held under the old settings are released before those settings are replaced.
        releasePressed();
        // An empty json means the world has no stored loadouts.
        settings = json.isEmpty() ? new AbilityLoadoutSettings() : AbilityLoadoutSettings.fromJson(json);
        worldLoaded = true;
        // Import runs only when the world has no data, the legacy file exists and no backup
        // exists; a read or parse failure keeps the empty settings.
        if (json.isEmpty() && Files.isRegularFile(CONFIG_PATH) && !Files.exists(LEGACY_BACKUP)) {
            try {
                settings = AbilityLoadoutSettings.fromJson(Files.readString(CONFIG_PATH));
                importingLegacy = true;
            } catch (IOException | RuntimeException exception) {
                LOGGER.warn("Could not import legacy ability loadouts", exception);
            }
        }
        // Saves when the world was empty, so empty or imported settings reach the server, or when
        // re-serialising changes the text.
        if (json.isEmpty() || !json.equals(settings.toJson()))
            save();
    }

    private static void ensureLoaded() {
        if (settings == null)
            settings = new AbilityLoadoutSettings();
    }

    /**
     * Sends only after world data arrived and while m_91403_ is non-null.
     */
    private static void save() {
        if (worldLoaded && Minecraft.m_91087_().m_91403_() != null)
            EyePositionNetwork.saveLoadouts(settings.toJson());
    }

    /**
     * Registered on the mod bus, where RegisterKeyMappingsEvent is fired, apart from the game-bus
     * handlers above.
     */
    @Mod.EventBusSubscriber(modid = "galdetra", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class KeyRegistration {
        @SubscribeEvent
        public static void registerKeys(RegisterKeyMappingsEvent event) {
            event.register(TOGGLE_SCROLL_HUD);
            event.register(OPEN_LOADOUT);
            event.register(CHAKRA_CHARGE);
            // Keys owned by other handlers are registered here too, alongside this class's three.
            event.register(BodyFlickerKeyHandler.BODY_FLICKER);
            event.register(ToadSageModeKeyHandler.GATES);
            event.register(SharinganKeyHandler.CYCLE);
        }
    }
}
