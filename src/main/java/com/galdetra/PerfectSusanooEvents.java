/*
 * Drives a player's Susanoo transformation on the server. Each end-of-tick pass turns a newly
 * pressed perfect or full Susanoo ability into an activate, style-switch or toggle-off action. It
 * then ends the form when its power, life or chakra runs out, and keeps the marker effect, body
 * scale and body curio armor in step. All state lives in the player's persistent NBT: an active
 * flag, the style number, the scale before transforming, and the saved hand items and displaced
 * inventory items. manifest records that state and equips weapons, and deactivate reads it back to
 * restore scale, hands and inventory before clearing it.
 */
package com.galdetra;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityReference;
import net.threetag.palladium.power.energybar.EnergyBar;

import top.theillusivec4.curios.api.CuriosApi;

import virtuoel.pehkui.api.ScaleData;
import virtuoel.pehkui.api.ScaleTypes;

/**
 * Registers the static handlers below on the Forge event bus; the private constructor keeps the
 * class from being instantiated.
 */
@Mod.EventBusSubscriber(modid = "galdetra", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PerfectSusanooEvents {

    /**
     * Style number for the golden rinnegan form. It lies outside both isFullSusanooStyle ranges
     * and skips the SusanooPower availability checks that other styles must pass.
     */
    public static final int SARUIWA_STYLE = 31;
    /**
     * Set in manifest and removed in deactivate; most handlers below start by checking it.
     */
    static final String ACTIVE_TAG = "galdetra:perfect_susanoo_active";
    /**
     * Holds last tick's enabled-input bit mask so findTriggeredForm can detect inputs that just
     * turned on.
     */
    private static final String TRIGGER_TAG = "galdetra:perfect_susanoo_triggered";
    /**
     * Bit flags OR-ed into that mask; perfect and full can both be set at once.
     */
    private static final int PERFECT_INPUT = 1, FULL_INPUT = 2;
    /**
     * Scale before transforming, restored by deactivate and onClone; a missing key is read as 1.0.
     */
    private static final String ORIGINAL_SCALE_TAG = "galdetra:perfect_susanoo_original_scale";
    private static final String ORIGINAL_WINGS_TAG = "galdetra:perfect_susanoo_original_wings";
    /**
     * These three keys are written once by equipSusanooWeapons, and restoreHands consumes and
     * clears them together.
     */
    private static final String ORIGINAL_MAIN_HAND_TAG = "galdetra:perfect_susanoo_main_hand";
    private static final String ORIGINAL_OFF_HAND_TAG = "galdetra:perfect_susanoo_off_hand";
    private static final String STORED_HANDS_TAG = "galdetra:perfect_susanoo_stored_hands";
    /**
     * Boolean item tag marking a stack as a manifested weapon so restoreHands can find and remove
     * it.
     */
    private static final String MANIFESTED_WEAPON_TAG = "galdetra:manifested_susanoo_sword";
    /**
     * List of item stacks pushed out of a full inventory by giveExtraSusanooWeapon and given back
     * in restoreHands.
     */
    private static final String DISPLACED_WEAPON_ITEMS_TAG = "galdetra:susanoo_displaced_weapon_items";
    public static final String STYLE_TAG = "galdetra:perfect_susanoo_style";

    /**
     * An entity tag rather than persistent NBT, carried to the new entity in onClone.
     */
    public static final String PERFECT_SUSANOO_UNLOCK_TAG = "galdetra_perfect_susanoo_unlocked";
    private static final ResourceLocation SASUKE_RINNEGAN_POWER = new ResourceLocation("galdetra", "sasuke_rinnegan");
    /**
     * 27 chakra every 5 ticks is 108 per second at 20 ticks per second. A bar holding less than 27
     * ends the form instead of being drained.
     */
    private static final int PERFECT_SUSANOO_CHAKRA_PER_DRAIN = 27;
    private static final int PERFECT_SUSANOO_DRAIN_INTERVAL_TICKS = 5;
    /**
     * Bonus markers cleared together with the health and speed modifiers when a legacy style 6 to
     * 8 is deactivated.
     */
    private static final String KURAMA_BONUSES_TAG = "galdetra:kurama_mode_bonuses";
    private static final String JEAN_BONUSES_TAG = "galdetra:jean_mode_bonuses";
    /**
     * Fixed modifier IDs; removal matches the max-health and movement-speed modifiers by these
     * IDs.
     */
    private static final UUID KURAMA_HEALTH_MODIFIER_ID = UUID.fromString("eaee3c01-e5cf-42de-9915-e8f5fa35fd18");
    private static final UUID KURAMA_SPEED_MODIFIER_ID = UUID.fromString("e581bd31-1832-4702-a549-758d6ce33812");
    /**
     * Target base scale for forms that grow the player. FULL_SUSANOO_SCALE is defined as the same
     * value, so full and perfect forms reach equal size.
     */
    private static final float PERFECT_SUSANOO_SCALE = 4.4444447F;
    private static final float FULL_SUSANOO_SCALE = PERFECT_SUSANOO_SCALE;

    /**
     * Tick delay over which setScale moves the Pehkui base scale to its new target.
     */
    private static final int TRANSITION_TICKS = 10;

    private PerfectSusanooEvents() {
    }

    /**
     * Runs last among listeners, once per tick in the END phase, server side only. The order
     * inside matters: legacy migration, then input handling, then validity and chakra checks that
     * may deactivate, then upkeep of marker, scale and armor from the possibly updated state.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        Player player = event.player;
        if (event.phase != TickEvent.Phase.END || player.level().isClientSide) return;

        // Styles 6-8 were chakra modes stored as Susanoo styles; move them over to the chakra mode system
        int legacyStyle = player.getPersistentData().getInt(STYLE_TAG);
        // Needs the active flag as well as a legacy style. Style 8 reads the dragon chakra bar,
        // and styles 6 and 7 read the nine-tails bar.
        if (player.getPersistentData().getBoolean(ACTIVE_TAG) && legacyStyle >= 6 && legacyStyle <= 8) {
            EnergyBar legacyEnergy = getEnergyBar(player,
                    new ResourceLocation("galdetra", legacyStyle == 8 ? "ender_dragon_jinchuriki" : "nine_tails_jinchuriki"),
                    legacyStyle == 8 ? "dragon_chakra" : "chakra");
            // The bar level is captured before the switch and written back afterwards, capped at
            // the bar's maximum, so migrating keeps the player's chakra. A missing bar captures 0
            // and is skipped on restore.
            int remainingChakra = legacyEnergy == null ? 0 : legacyEnergy.get();
            TransformationStats.transition(player, () -> {
                deactivate(player);
                // Maps legacy styles 6, 7 and 8 to chakra mode indices 0, 1 and 2.
                ChakraModeEvents.activate(player, legacyStyle - 6, false);
            });
            if (legacyEnergy != null)
                legacyEnergy.set(Math.min(legacyEnergy.getMax(), remainingChakra));
        }

        // A new press acts as a toggle. When inactive it activates. When active with the other
        // kind it switches style in place: perfect active plus a full press compares false with
        // true and swaps to the full style. Pressing the same kind, or pressing anything while
        // Saruiwa is up, deactivates.
        Form triggered = findTriggeredForm(player);
        if (triggered != null) {
            int currentStyle = player.getPersistentData().getInt(STYLE_TAG);
            if (!player.getPersistentData().getBoolean(ACTIVE_TAG)) activate(player, triggered);
            else if (currentStyle != SARUIWA_STYLE && isFullSusanooStyle(currentStyle) != isFullSusanoo(triggered)) {
                applyActiveSusanooStyle(player, triggered.style());
            } else deactivate(player);
        }

        // Re-read because the block above may have activated, switched or ended the form.
        boolean active = player.getPersistentData().getBoolean(ACTIVE_TAG);
        int activeStyle = player.getPersistentData().getInt(STYLE_TAG);
        // Null when the stored style no longer matches the configured style or the ability is
        // gone, which ends the form below.
        Form activeForm = findAvailableForm(player, activeStyle);
        if (active && (activeForm == null || !player.isAlive()
                || (activeStyle != SARUIWA_STYLE && !SusanooPower.available(player)))) {
            deactivate(player);
            active = false;
        }
        // activeForm is non-null here because a null form was deactivated above. Saruiwa's Form
        // sets countsForMangekyoMastery false, so it drains normal chakra further down instead.
        if (active && activeForm.countsForMangekyoMastery()) {
            EnergyBar ocularChakra = SharinganEvents.getOcularChakra(player, activeForm.power());
            // The infinite flag applies only to the eternal_mangekyo_sharingan power. It skips
            // both the minimum check and the drain, but a missing bar still ends the form.
            boolean infiniteEternalChakra = SharinganEvents.hasInfiniteEternalChakra(player)
                    && "eternal_mangekyo_sharingan".equals(activeForm.power().getPath());
            if (ocularChakra == null || (!infiniteEternalChakra
                    && ocularChakra.get() < PERFECT_SUSANOO_CHAKRA_PER_DRAIN)) {
                deactivate(player);
                active = false;
            } else if (!infiniteEternalChakra
                    && player.tickCount % PERFECT_SUSANOO_DRAIN_INTERVAL_TICKS == 0)
                ocularChakra.set(ocularChakra.get() - PERFECT_SUSANOO_CHAKRA_PER_DRAIN);
        }
        // Same rule on the normal chakra bar: at least 27 to stay up, and 27 taken when tickCount
        // is a multiple of 5.
        if (active && activeStyle == SARUIWA_STYLE) {
            EnergyBar chakra = NormalChakra.get(player);
            if (chakra == null || chakra.get() < PERFECT_SUSANOO_CHAKRA_PER_DRAIN) {
                deactivate(player);
                active = false;
            } else if (player.tickCount % PERFECT_SUSANOO_DRAIN_INTERVAL_TICKS == 0)
                chakra.set(chakra.get() - PERFECT_SUSANOO_CHAKRA_PER_DRAIN);
        }
        if (active) {
            // Re-adds the marker if it was removed, because saruiwaActive and manifestedStyle read
            // the style from its amplifier.
            if (!player.hasEffect(GaldeTra.PERFECT_SUSANOO_EFFECT.get())) {
                addMarkerEffect(player, activeStyle);
                TransformationStats.refresh(player);
            }
            // Re-applies the grown scale whenever the target scale is more than 0.001 away from
            // the expected value. Forms that are not Saruiwa, not full and not wing-and-sword keep
            // their size.
            if ((activeStyle == SARUIWA_STYLE || (activeForm.usesWingsAndSwords() || isFullSusanoo(activeForm))) && Math.abs(ScaleTypes.BASE.getScaleData(player).getTargetScale()
                    - (isFullSusanoo(activeForm) ? FULL_SUSANOO_SCALE : PERFECT_SUSANOO_SCALE)) > 0.001F) {
                setScale(player, isFullSusanoo(activeForm) ? FULL_SUSANOO_SCALE : PERFECT_SUSANOO_SCALE);
            }
        }
        // Called every tick, active or not, so leftover Susanoo armor is cleared from the body
        // slot once the form is gone.
        updateArmor(player, active, activeStyle);
    }

    /**
     * Returns a Form only on the tick an input turns on. While Baryon mode is active or Susanoo is
     * unavailable, the stored mask is cleared, so an input still enabled afterwards counts as a
     * fresh press.
     */
    private static Form findTriggeredForm(Player player) {
        CompoundTag data = player.getPersistentData();
        if (ChakraModeEvents.baryonActive(player) || !SusanooPower.available(player)) {
            data.remove(TRIGGER_TAG);
            return null;
        }

        AbilityInstance perfect = SusanooPower.ability(player, "perfect_susanoo", true);
        AbilityInstance full = SusanooPower.ability(player, "full_susanoo", true);
        // Example: last tick's mask is 1 (perfect) and both are now enabled, giving 3; pressed = 3
        // & ~1 = 2, a full press. If both turn on in the same tick, pressed is 3 and perfect wins.
        int enabled = (perfect == null ? 0 : PERFECT_INPUT)
                | (full == null ? 0 : FULL_INPUT);
        // Only inputs that were not already enabled last tick count as a new press
        int pressed = enabled & ~data.getInt(TRIGGER_TAG);
        if (enabled == 0) {
            data.remove(TRIGGER_TAG);
        } else {
            data.putInt(TRIGGER_TAG, enabled);
        }
        if (pressed == 0) return null;

        boolean usePerfect = (pressed & PERFECT_INPUT) != 0;
        // The chosen instance is non-null because its bit is only set when that ability was found.
        AbilityReference ref = (usePerfect ? perfect : full).getReference();
        return new Form(ref.powerId(), ref.abilityId(), SusanooPower.style(player, usePerfect), true, usePerfect);
    }

    /**
     * Returns null if the power handler, the holder or the named bar is absent, since Optional.map
     * turns a null result into an empty Optional.
     */
    private static EnergyBar getEnergyBar(Player player, ResourceLocation power, String name) {
        return PowerManager.getPowerHandler(player).map(h -> SasukePowerAccess.holder(h.getPowerHolders(), power))
                .map(h -> SasukePowerAccess.energy(h, power, name)).orElse(null);
    }

    /**
     * Rebuilds the Form behind a stored style, or returns null if that style can no longer be
     * held.
     */
    private static Form findAvailableForm(Player player, int style) {
        // Saruiwa needs the golden rinnegan power active and its saruiwa ability unlocked; Susanoo
        // availability is not checked for it.
        if (style == SARUIWA_STYLE) {
            var holder = FiftyJutsuEvents.holder(player, "golden_rinnegan");
            var ability = holder == null ? null : holder.getAbilities().get("saruiwa");
            return SharinganPowerProvider.activePowers(player).contains(GoldenRinneganEvents.POWER)
                    && ability != null && ability.isUnlocked()
                    ? new Form(GoldenRinneganEvents.POWER, "saruiwa", SARUIWA_STYLE, false, false) : null;
        }
        if (!SusanooPower.available(player)) return null;
        // The style alone decides the kind: any style outside the full ranges is treated as
        // perfect. It must also equal the style SusanooPower now reports for that kind, so a
        // changed customization invalidates the stored style.
        boolean perfect = !isFullSusanooStyle(style);
        if (style != SusanooPower.style(player, perfect)) return null;
        String name = perfect ? "perfect_susanoo" : "full_susanoo";
        AbilityInstance ability = SusanooPower.ability(player, name, false);
        return ability == null ? null : new Form(ability.getReference().powerId(), name, style, true, perfect);
    }

    private static void activate(Player player, Form form) {
        TransformationStats.transition(player, () -> manifest(player, form));
    }

    private static void manifest(Player player, Form form) {
        // Other transformations are stopped first, including this one if it is already active.
        // That way the scale saved next is the pre-transformation value rather than an enlarged
        // one.
        stopForOtherTransformation(player);
        CursedSealHeaven.stopForOtherTransformation(player);
        SharinganEvents.stopEarlySusanoo(player);
        ChakraModeEvents.stop(player);

        int style = form.style();
        ScaleData scale = ScaleTypes.BASE.getScaleData(player);
        player.getPersistentData().putFloat(ORIGINAL_SCALE_TAG, scale.getTargetScale());
        player.getPersistentData().putBoolean(ACTIVE_TAG, true);
        player.getPersistentData().putInt(STYLE_TAG, style);
        addMarkerEffect(player, style);
        // Only Saruiwa, wing-and-sword forms and full forms grow the player.
        if (style == SARUIWA_STYLE || form.usesWingsAndSwords() || isFullSusanoo(form)) {
            setScale(player, isFullSusanoo(form)
                    ? FULL_SUSANOO_SCALE : PERFECT_SUSANOO_SCALE);
        }
        if (form.usesWingsAndSwords()) equipSusanooWeapons(player, style);
        if (isFullSusanoo(form)) equipSusanooWeapons(player, style);
        updateArmor(player, true, style);
    }


    /**
     * Re-applies the current customization to an active non-Saruiwa form, keeping the stored kind
     * (perfect or full). If that kind is no longer available, the form ends.
     */
    static void refreshCustomization(Player player) {
        if (!player.getPersistentData().getBoolean(ACTIVE_TAG) || saruiwaActive(player)) return;
        int old = player.getPersistentData().getInt(STYLE_TAG);
        int style = SusanooPower.style(player, !isFullSusanooStyle(old));
        Form form = findAvailableForm(player, style);
        if (form == null) { deactivate(player); return; }
        applyActiveSusanooStyle(player, style);
    }

    /**
     * restoreHands runs first so the real hand items are back and STORED_HANDS_TAG is cleared.
     * equipSusanooWeapons then saves those items again rather than the old manifested weapons.
     */
    private static void applyActiveSusanooStyle(Player player, int style) {
        restoreHands(player);
        player.getPersistentData().putInt(STYLE_TAG, style);
        MobEffectInstance marker = player.getEffect(GaldeTra.PERFECT_SUSANOO_EFFECT.get());
        // Adding an effect does not lower an existing higher amplifier, so a marker with a
        // different style is removed before the new one is added.
        if (marker != null && marker.getAmplifier() != style)
            player.removeEffect(GaldeTra.PERFECT_SUSANOO_EFFECT.get());
        addMarkerEffect(player, style);
        equipSusanooWeapons(player, style);
        updateArmor(player, true, style);
        TransformationStats.refresh(player);
    }

    /**
     * Reads Saruiwa from the marker's amplifier, not from persistent data.
     */
    public static boolean saruiwaActive(Player player) {
        MobEffectInstance effect = player.getEffect(GaldeTra.PERFECT_SUSANOO_EFFECT.get());
        return effect != null && effect.getAmplifier() == SARUIWA_STYLE;
    }

    /**
     * Returns the stored style only when the active flag, the stored style and the marker
     * amplifier all agree; otherwise it returns -1.
     */
    static int manifestedStyle(Player player) {
        CompoundTag data = player.getPersistentData();
        if (!data.getBoolean(ACTIVE_TAG) || !data.contains(STYLE_TAG)) return -1;
        MobEffectInstance effect = player.getEffect(GaldeTra.PERFECT_SUSANOO_EFFECT.get());
        int style = data.getInt(STYLE_TAG);
        return effect != null && effect.getAmplifier() == style ? style : -1;
    }

    /**
     * Returns false when Baryon mode blocks it or Saruiwa cannot be held, and true after toggling
     * on or off. Turning on while another style is active goes through manifest, which ends that
     * style first.
     */
    static boolean toggleSaruiwa(ServerPlayer player) {
        if (ChakraModeEvents.baryonActive(player)) return false;
        if (saruiwaActive(player)) deactivate(player);
        else {
            if (findAvailableForm(player, SARUIWA_STYLE) == null) return false;
            activate(player, new Form(GoldenRinneganEvents.POWER, "saruiwa", SARUIWA_STYLE, false, false));
        }
        return true;
    }

    /**
     * Lets other transformations end this one; does nothing when inactive.
     */
    static void stopForOtherTransformation(Player player) {
        if (player.getPersistentData().getBoolean(ACTIVE_TAG)) deactivate(player);
    }

    /**
     * The style is read before the tags are cleared because the legacy bonus removal depends on
     * it. A missing original scale restores 1.0, and a non-positive saved value is applied as 1.0,
     * while the raw value is still passed to TransformationScaleRecovery.
     */
    private static void deactivate(Player player) {
        int style = player.getPersistentData().getInt(STYLE_TAG);
        float originalScale = player.getPersistentData().contains(ORIGINAL_SCALE_TAG)
                ? player.getPersistentData().getFloat(ORIGINAL_SCALE_TAG) : 1.0F;
        TransformationScaleRecovery.remember(player, originalScale);
        setScale(player, originalScale <= 0.0F ? 1.0F : originalScale);
        player.removeEffect(GaldeTra.PERFECT_SUSANOO_EFFECT.get());
        restoreHands(player);
        if (style == 6 || style == 7) removeKuramaModeBonuses(player);
        if (style == 8) removeJeanModeBonuses(player);
        // With enabled false, this call only clears Susanoo armor from the body slot.
        updateArmor(player, false, 0);
        player.getPersistentData().remove(ACTIVE_TAG);
        player.getPersistentData().remove(ORIGINAL_SCALE_TAG);
        player.getPersistentData().remove(ORIGINAL_WINGS_TAG);
        player.getPersistentData().remove(STYLE_TAG);
        TransformationStats.refresh(player);
    }

    private static boolean isFullSusanoo(Form form) {
        return form != null && isFullSusanooStyle(form.style());
    }

    /**
     * Full styles are 10 to 16 plus the even numbers 18 to 30. For example, 17 and 19 are perfect,
     * 18 is full, and 31 (Saruiwa) is neither.
     */
    public static boolean isFullSusanooStyle(int style) {
        return (style >= 10 && style <= 16) || style == 18 || style == 20 || style == 22
                || style == 24 || style == 26 || style == 28 || style == 30;
    }
    /**
     * Both removers take off the health and speed modifiers by their fixed IDs and clear the
     * matching bonus marker; a missing attribute is skipped.
     */
    private static void removeJeanModeBonuses(Player player) {
        AttributeInstance health = player.getAttribute(Attributes.MAX_HEALTH);
        if (health != null) health.removeModifier(KURAMA_HEALTH_MODIFIER_ID);
        AttributeInstance speed = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null) speed.removeModifier(KURAMA_SPEED_MODIFIER_ID);
        player.getPersistentData().remove(JEAN_BONUSES_TAG);
    }

    private static void removeKuramaModeBonuses(Player player) {
        AttributeInstance h = player.getAttribute(Attributes.MAX_HEALTH);
        if (h != null) h.removeModifier(KURAMA_HEALTH_MODIFIER_ID);
        AttributeInstance s = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (s != null) s.removeModifier(KURAMA_SPEED_MODIFIER_ID);
        player.getPersistentData().remove(KURAMA_BONUSES_TAG);
    }

    /**
     * Saves the hand items, puts the style's weapons into both hands and may add extra weapons to
     * the inventory. Every stack placed is tagged so restoreHands can remove it.
     */
    private static void equipSusanooWeapons(Player player, int style) {
        CompoundTag data = player.getPersistentData();
        // Hands are saved only when no save exists, so repeated calls during one manifestation
        // keep the original items rather than saving manifested weapons.
        if (!data.getBoolean(STORED_HANDS_TAG)) {
            data.put(ORIGINAL_MAIN_HAND_TAG, player.getMainHandItem().copy().save(new CompoundTag()));
            data.put(ORIGINAL_OFF_HAND_TAG, player.getInventory().offhand.get(0).copy().save(new CompoundTag()));
            data.putBoolean(STORED_HANDS_TAG, true);
        }
        SusanooPalette palette = SusanooPalette.equipped(player);
        boolean mainIsRight = player.getMainArm() == HumanoidArm.RIGHT;
        // For full styles the signature eye style is moved into the full range: -1 falls back to
        // the left palette style, 9 becomes 16, 21 becomes 22, and others add 10 (1 gives 11).
        // Perfect styles use the left palette style.
        int signature = signatureWeaponStyle(player), weaponStyle = isFullSusanooStyle(style)
                ? (signature < 0 ? palette.left() : signature == 9 ? 16 : signature == 21 ? 22 : signature + 10)
                : palette.left();
        // A mixed palette puts the main arm's side in the main hand: a right-handed player gets
        // palette.right() and a left-handed player gets palette.left().
        int mainStyle = palette.mixed() ? (mainIsRight ? palette.right() : palette.left()) : weaponStyle;
        ItemStack weapon = susanooWeapon(mainStyle);
        // Socket 1 is treated as the right side and socket 0 as the left, so the main hand takes
        // the socket on the main arm's side.
        ItemStack assignedMain = assignedSusanooWeapon(player, mainIsRight ? 1 : 0);
        ItemStack assignedOff = assignedSusanooWeapon(player, mainIsRight ? 0 : 1);
        if (!assignedMain.isEmpty()) weapon = assignedMain;
        // The tag is set before the copy so the hand stack carries it.
        weapon.getOrCreateTag().putBoolean(MANIFESTED_WEAPON_TAG, true);
        player.setItemInHand(InteractionHand.MAIN_HAND, weapon.copy());
        // Without a mixed palette, styles 10, 11, 12, 14 and 22 leave the off hand empty, 16 gets
        // the eternal bow, and every other style doubles the main weapon.
        ItemStack offhand = palette.mixed() ? susanooWeapon(mainIsRight ? palette.left() : palette.right())
                : switch (weaponStyle) {
            case 10 -> ItemStack.EMPTY;
            case 11 -> ItemStack.EMPTY;
            case 12 -> ItemStack.EMPTY;
            case 14 -> ItemStack.EMPTY;
            case 16 -> com.galdetra.GaldeTra.ETERNAL_SUSANOO_BOW.get().getDefaultInstance();
            case 22 -> ItemStack.EMPTY;
            default -> susanooWeapon(mainStyle);
        };
        // An assigned off-hand weapon always wins; with only a main-hand assignment, the off hand
        // takes the other side's palette weapon.
        if (!assignedOff.isEmpty()) offhand = assignedOff;
        else if (!assignedMain.isEmpty()) offhand = susanooWeapon(mainIsRight ? palette.left() : palette.right());
        // Two assigned copies of the same item collapse to one, except claws, shuriken and sai,
        // which are kept as pairs.
        if (!assignedMain.isEmpty() && assignedMain.is(assignedOff.getItem())
                && !assignedMain.is(com.galdetra.GaldeTra.NETHERITE_CLAWS.get())
                && !assignedMain.is(com.galdetra.GaldeTra.SUSANOO_SHURIKEN.get())
                && !assignedMain.is(com.galdetra.GaldeTra.NETHERITE_SAI.get()))
            offhand = ItemStack.EMPTY;
        if (!offhand.isEmpty()) offhand.getOrCreateTag().putBoolean(MANIFESTED_WEAPON_TAG, true);
        player.setItemInHand(InteractionHand.OFF_HAND, offhand);
        // Extra inventory weapons come only for perfect styles with an unmixed palette, no
        // assigned main weapon and neither socket naturally awakened. The signature then picks
        // them, and signatures 2, 21 and -1 give none.
        int signatureExtraSwords = assignedMain.isEmpty() && !isFullSusanooStyle(style)
                && !palette.mixed() && !EyeCurioItem.isNaturallyAwakened(DojutsuSockets.stack(player, 0))
                && !EyeCurioItem.isNaturallyAwakened(DojutsuSockets.stack(player, 1)) ? signature : -1;
        switch (signatureExtraSwords) {
            case 0 -> {
                giveExtraSusanooWeapon(player, com.galdetra.GaldeTra.SUSANOO_BOW.get().getDefaultInstance());
            }
            case 1 -> {
                giveExtraSusanooWeapon(player, com.galdetra.GaldeTra.ITACHIS_SUSANOO_CLAYMORE.get().getDefaultInstance());
            }
            case 9 -> {
                giveExtraSusanooWeapon(player, com.galdetra.GaldeTra.ETERNAL_SUSANOO_CLAYMORE.get().getDefaultInstance());
                giveExtraSusanooWeapon(player, com.galdetra.GaldeTra.ETERNAL_SUSANOO_BOW.get().getDefaultInstance());
            }
            case 3 -> {
                giveExtraSusanooWeapon(player, com.galdetra.GaldeTra.SUSANOO_SHURIKEN.get().getDefaultInstance());
                giveExtraSusanooWeapon(player, com.galdetra.GaldeTra.SUSANOO_SHURIKEN.get().getDefaultInstance());
            }
            case 4 -> {
                giveExtraSusanooWeapon(player, com.galdetra.GaldeTra.SHISUIS_SUSANOO_DRILL_SWORD.get().getDefaultInstance());
            }
            default -> {
            }
        }
    }

    /**
     * A valid custom choice takes precedence. Otherwise the eye's power picks a themed weapon,
     * then a random one, then the fixed table. Non-galdetra or unmatched powers give EMPTY.
     */
    static ItemStack assignedSusanooWeapon(Player player, int socket) {
        // A custom choice counts only when the socket may be customized and the name is in
        // CUSTOM_WEAPONS; the registry lookup uses that name in the galdetra namespace.
        String selected = SusanooPalette.customWeapon(DojutsuSockets.stack(player, socket));
        if (SusanooPalette.canCustomize(player, socket) && SusanooPalette.CUSTOM_WEAPONS.contains(selected)) {
            Item selectedItem = ForgeRegistries.ITEMS.getValue(new ResourceLocation("galdetra", selected));
            ItemStack stack = selectedItem.getDefaultInstance();
            SusanooPalette palette = SusanooPalette.equipped(player);
            // Socket 0 is colored from the left palette style and socket 1 from the right.
            stack.getOrCreateTag().putInt("SusanooWeaponColor",
                    SusanooPalette.color(socket == 0 ? palette.left() : palette.right()));
            stack.getOrCreateTag().putBoolean(MANIFESTED_WEAPON_TAG, true);
            stack.getOrCreateTag().putBoolean("Unbreakable", true);
            return stack;
        }
        ResourceLocation power = DojutsuSockets.activePower(player, socket);
        // For a rinnegan, the mangekyo stored on the eye's stack decides the weapon instead.
        if (SharinganPowerProvider.isRinnegan(power)) power = EyeCurioItem.rinneganMangekyo(DojutsuSockets.stack(player, socket));
        if (power == null || !power.getNamespace().equals("galdetra")) return ItemStack.EMPTY;
        ItemStack themed = switch (power.getPath()) {
            case "sasuke_mangekyo_sharingan" -> com.galdetra.GaldeTra.SUSANOO_BOW.get().getDefaultInstance();
            case "itachi_mangekyo_sharingan" -> com.galdetra.GaldeTra.ITACHIS_SUSANOO_CLAYMORE.get().getDefaultInstance();
            case "madara_mangekyo_sharingan" -> com.galdetra.GaldeTra.SUSANOO_MADARA_FAN.get().getDefaultInstance();
            case "madara_eternal_mangekyo_sharingan" -> com.galdetra.GaldeTra.SUSANOO_MADARA_ETERNAL_FAN.get().getDefaultInstance();
            case "shisui_mangekyo_sharingan", "shisui_naori_eternal_mangekyo_sharingan" -> com.galdetra.GaldeTra.SHISUIS_SUSANOO_DRILL_SWORD.get().getDefaultInstance();
            case "obito_mangekyo_sharingan", "obito_rai_eternal_mangekyo_sharingan" -> com.galdetra.GaldeTra.SUSANOO_SHURIKEN.get().getDefaultInstance();
            default -> ItemStack.EMPTY;
        };
        // The random weapon is tried only when no themed weapon matched.
        ItemStack random = themed.isEmpty()
                ? RandomMangekyo.susanooWeapon(DojutsuSockets.stack(player, socket)) : ItemStack.EMPTY;
        // The legacy random pick also sees the other socket's stack (1 - socket) and the player's
        // RNG. It is skipped for hikari_mangekyo_sharingan and
        // CombinedEternalMangekyo.HIKARI_NAKA, so those fall through to the fixed table.
        if (themed.isEmpty() && random.isEmpty()
                && !power.getPath().equals("hikari_mangekyo_sharingan")
                && !power.equals(CombinedEternalMangekyo.HIKARI_NAKA))
            random = RandomMangekyo.legacySusanooWeapon(DojutsuSockets.stack(player, socket),
                    DojutsuSockets.stack(player, 1 - socket), player.getRandom());

        // Precedence is themed, then random, then this fixed table. An unmatched power stays EMPTY
        // and gets no tags.
        ItemStack stack = !themed.isEmpty() ? themed : !random.isEmpty() ? random : switch (power.getPath()) {
            case "rai_mangekyo_sharingan" -> com.galdetra.GaldeTra.NETHERITE_HAMMER.get().getDefaultInstance();
            case "hikari_mangekyo_sharingan", "hikari_naka_eternal_mangekyo_sharingan" -> com.galdetra.GaldeTra.NETHERITE_KATANA.get().getDefaultInstance();
            case "baru_mangekyo_sharingan" -> com.galdetra.GaldeTra.NETHERITE_CLAWS.get().getDefaultInstance();
            case "rin_mangekyo_sharingan" -> com.galdetra.GaldeTra.NETHERITE_SAI.get().getDefaultInstance();
            case "fugaku_mangekyo_sharingan" -> com.galdetra.GaldeTra.TRIPLE_BLADE_SCYTHE.get().getDefaultInstance();
            case "naka_mangekyo_sharingan" -> com.galdetra.GaldeTra.BLACK_BRASS_SPEAR.get().getDefaultInstance();
            case "geo_mangekyo_sharingan", "geo_ale_eternal_mangekyo_sharingan" -> com.galdetra.GaldeTra.NETHERITE_BATTLE_AXE.get().getDefaultInstance();
            default -> ItemStack.EMPTY;
        };
        if (!stack.isEmpty()) {
            SusanooPalette palette = SusanooPalette.equipped(player);
            stack.getOrCreateTag().putInt("SusanooWeaponColor",
                    SusanooPalette.color(socket == 0 ? palette.left() : palette.right()));
            stack.getOrCreateTag().putBoolean(MANIFESTED_WEAPON_TAG, true);
            stack.getOrCreateTag().putBoolean("Unbreakable", true);
        }
        return stack;
    }

    /**
     * Reads only socket 0. Returns the style index used by the weapon tables: 0 to 4, 9 or 21, and
     * -1 for a missing, non-galdetra or unlisted power.
     */
    static int signatureWeaponStyle(Player player) {
        ResourceLocation power = DojutsuSockets.activePower(player, 0);
        if (SharinganPowerProvider.isRinnegan(power))
            power = EyeCurioItem.rinneganMangekyo(DojutsuSockets.stack(player, 0));
        return power == null || !power.getNamespace().equals("galdetra") ? -1
                : switch (power.getPath()) {
            case "sasuke_mangekyo_sharingan" -> 0; case "itachi_mangekyo_sharingan" -> 1;
            case "madara_mangekyo_sharingan" -> 2; case "obito_mangekyo_sharingan" -> 3;
            case "shisui_mangekyo_sharingan" -> 4; case "eternal_mangekyo_sharingan" -> 9;
            case "madara_eternal_mangekyo_sharingan" -> 21; default -> -1;
        };
    }

    /**
     * Styles 17 and 18, 19 and 20, and 23 and 24 each share one item. Style 0 and any unlisted
     * style, such as 6 to 8 or 25 to 31, get the default sword.
     */
    private static ItemStack susanooWeapon(int style) {
        return switch (style) {
            case 1 -> com.galdetra.GaldeTra.SUSANOO_ITACHI_SWORD.get().getDefaultInstance();
            case 2 -> com.galdetra.GaldeTra.SUSANOO_MADARA_SWORD.get().getDefaultInstance();
            case 3 -> com.galdetra.GaldeTra.SUSANOO_OBITO_SWORD.get().getDefaultInstance();
            case 4 -> com.galdetra.GaldeTra.SUSANOO_SHISUI_SWORD.get().getDefaultInstance();
            case 5 -> com.galdetra.GaldeTra.SUSANOO_ARTIFICIAL_SWORD.get().getDefaultInstance();
            case 9 -> com.galdetra.GaldeTra.SUSANOO_ETERNAL_SWORD.get().getDefaultInstance();
            case 10 -> com.galdetra.GaldeTra.SUSANOO_BOW.get().getDefaultInstance();
            case 11 -> com.galdetra.GaldeTra.ITACHIS_SUSANOO_CLAYMORE.get().getDefaultInstance();
            case 12 -> com.galdetra.GaldeTra.SUSANOO_MADARA_FAN.get().getDefaultInstance();
            case 13 -> com.galdetra.GaldeTra.SUSANOO_SHURIKEN.get().getDefaultInstance();
            case 14 -> com.galdetra.GaldeTra.SHISUIS_SUSANOO_DRILL_SWORD.get().getDefaultInstance();
            case 15 -> com.galdetra.GaldeTra.SUSANOO_ARTIFICIAL_SWORD.get().getDefaultInstance();
            case 16 -> com.galdetra.GaldeTra.ETERNAL_SUSANOO_CLAYMORE.get().getDefaultInstance();
            case 17, 18 -> com.galdetra.GaldeTra.SUSANOO_IZUNA_SWORD.get().getDefaultInstance();
            case 19, 20 -> com.galdetra.GaldeTra.SUSANOO_RIN_SWORD.get().getDefaultInstance();
            case 21 -> com.galdetra.GaldeTra.SUSANOO_MADARA_ETERNAL_SWORD.get().getDefaultInstance();
            case 22 -> com.galdetra.GaldeTra.SUSANOO_MADARA_ETERNAL_FAN.get().getDefaultInstance();
            case 23, 24 -> com.galdetra.GaldeTra.SUSANOO_GEO_SWORD.get().getDefaultInstance();
            default -> com.galdetra.GaldeTra.SUSANOO_SASUKE_SWORD.get().getDefaultInstance();
        };
    }


    /**
     * Uses the first free slot. With none free, it scans the main inventory from the slot after
     * the selected one, wrapping around, and skips manifested weapons; the selected slot itself is
     * never taken. Example: with 36 slots and slot 8 selected, the scan runs 9 to 35, then 0 to 7.
     * If every candidate holds a manifested weapon, nothing is placed.
     */
    private static void giveExtraSusanooWeapon(Player player, ItemStack stack) {
        Inventory inventory = player.getInventory();
        int slot = inventory.getFreeSlot();
        if (slot < 0) {
            // No free slot: displace the next non-Susanoo item after the selected slot and remember it
            for (int offset = 1; offset < inventory.items.size(); offset++) {
                int candidate = (inventory.selected + offset) % inventory.items.size();
                ItemStack current = inventory.getItem(candidate);
                if (isManifestedSusanooWeapon(current)) continue;
                CompoundTag data = player.getPersistentData();
                ListTag displaced = data.getList(DISPLACED_WEAPON_ITEMS_TAG, Tag.TAG_COMPOUND);
                // The displaced item is saved to the list before its slot is overwritten, so
                // restoreHands can give it back.
                displaced.add(current.save(new CompoundTag()));
                data.put(DISPLACED_WEAPON_ITEMS_TAG, displaced);
                slot = candidate;
                break;
            }
        }
        if (slot < 0) return;
        stack.getOrCreateTag().putBoolean(MANIFESTED_WEAPON_TAG, true);
        inventory.setItem(slot, stack);
    }

    /**
     * Does nothing unless hands were saved. Order matters: an in-use manifested weapon is
     * released, manifested weapons in every container slot are cleared, the saved hands go back,
     * and only then are displaced items re-added, so the freed slots can take them. Anything that
     * still does not fit is dropped.
     */
    private static void restoreHands(Player player) {
        CompoundTag data = player.getPersistentData();
        if (!data.getBoolean(STORED_HANDS_TAG)) return;
        if (player.isUsingItem() && isManifestedSusanooWeapon(player.getUseItem()))
            player.stopUsingItem();
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack current = player.getInventory().getItem(i);
            if (isManifestedSusanooWeapon(current))
                player.getInventory().setItem(i, ItemStack.EMPTY);
        }

        restoreHand(player, InteractionHand.MAIN_HAND, ItemStack.of(data.getCompound(ORIGINAL_MAIN_HAND_TAG)));
        restoreHand(player, InteractionHand.OFF_HAND, ItemStack.of(data.getCompound(ORIGINAL_OFF_HAND_TAG)));
        ListTag displaced = data.getList(DISPLACED_WEAPON_ITEMS_TAG, Tag.TAG_COMPOUND);
        for (int i = 0; i < displaced.size(); i++) {
            ItemStack original = ItemStack.of(displaced.getCompound(i));
            if (!original.isEmpty() && !player.getInventory().add(original))
                player.drop(original, false);
        }
        data.remove(DISPLACED_WEAPON_ITEMS_TAG);

        data.remove(ORIGINAL_MAIN_HAND_TAG);
        data.remove(ORIGINAL_OFF_HAND_TAG);
        data.remove(STORED_HANDS_TAG);
    }

    /**
     * An empty hand or a manifested weapon is overwritten with the saved item, even an empty one.
     * Any other item the player now holds stays, and the saved item goes to the inventory or is
     * dropped.
     */
    private static void restoreHand(Player player, InteractionHand hand, ItemStack original) {
        ItemStack current = player.getItemInHand(hand);
        if (isManifestedSusanooWeapon(current) || current.isEmpty()) player.setItemInHand(hand, original);
        else if (!original.isEmpty() && !player.getInventory().add(original))
            player.drop(original, false);
    }

    /**
     * The tag check finds any tagged stack; the item list also catches untagged stacks of the
     * listed sword items.
     */
    private static boolean isManifestedSusanooWeapon(ItemStack stack) {
        if (stack.isEmpty()) return false;
        if (stack.hasTag() && stack.getTag().getBoolean(MANIFESTED_WEAPON_TAG)) return true;
        return stack.is(com.galdetra.GaldeTra.SUSANOO_SASUKE_SWORD.get())
                || stack.is(com.galdetra.GaldeTra.SUSANOO_ITACHI_SWORD.get())
                || stack.is(com.galdetra.GaldeTra.SUSANOO_MADARA_SWORD.get())
                || stack.is(com.galdetra.GaldeTra.SUSANOO_OBITO_SWORD.get())
                || stack.is(com.galdetra.GaldeTra.SUSANOO_SHISUI_SWORD.get())
                || stack.is(com.galdetra.GaldeTra.SUSANOO_ARTIFICIAL_SWORD.get())
                || stack.is(com.galdetra.GaldeTra.SUSANOO_ETERNAL_SWORD.get())
                || stack.is(com.galdetra.GaldeTra.SUSANOO_IZUNA_SWORD.get())
                || stack.is(com.galdetra.GaldeTra.SUSANOO_RIN_SWORD.get());
    }

    /**
     * Infinite duration, amplifier equal to the style, and no ambient flag, particles or icon. The
     * amplifier is how other methods read the style back.
     */
    private static void addMarkerEffect(Player player, int style) {
        player.addEffect(new MobEffectInstance(GaldeTra.PERFECT_SUSANOO_EFFECT.get(),
                Integer.MAX_VALUE, style, false, false, false));
    }

    /**
     * Moves to the target over TRANSITION_TICKS and marks the scale data for syncing to clients.
     */
    private static void setScale(Player player, float scale) {
        ScaleData data = ScaleTypes.BASE.getScaleData(player);
        data.setScaleTickDelay(TRANSITION_TICKS);
        data.setTargetScale(scale);
        data.markForSync(true);
    }

    /**
     * Works only on slot 0 of the Curios body slot. When enabled, it fills an empty slot or
     * replaces a rib cage, and swaps Susanoo armor whose stored style differs. When disabled, it
     * clears Susanoo armor, and any other item in the slot is left untouched.
     */
    private static void updateArmor(Player player, boolean enabled, int style) {
        CuriosApi.getCuriosInventory(player).ifPresent(inventory ->
                inventory.getStacksHandler("body").ifPresent(handler -> {
                    ItemStack equipped = handler.getStacks().getStackInSlot(0);
                    if (enabled && (equipped.isEmpty()
                            || equipped.is(com.galdetra.GaldeTra.SUSANOO_RIB_CAGE.get()))) {
                        // Full styles get the full armor and all others the perfect armor; the
                        // style is stored on the stack for the comparison below.
                        ItemStack armor = (isFullSusanooStyle(style)
                                ? com.galdetra.GaldeTra.FULL_SUSANOO_ARMOR.get()
                                : com.galdetra.GaldeTra.PERFECT_SUSANOO_ARMOR.get()).getDefaultInstance();
                        armor.getOrCreateTag().putInt("SusanooStyle", style);
                        inventory.setEquippedCurio("body", 0, armor);
                    } else if (enabled
                            && (equipped.is(com.galdetra.GaldeTra.PERFECT_SUSANOO_ARMOR.get())
                            || equipped.is(com.galdetra.GaldeTra.FULL_SUSANOO_ARMOR.get()))
                            && equipped.getOrCreateTag().getInt("SusanooStyle") != style) {
                        ItemStack armor = (isFullSusanooStyle(style)
                                ? com.galdetra.GaldeTra.FULL_SUSANOO_ARMOR.get()
                                : com.galdetra.GaldeTra.PERFECT_SUSANOO_ARMOR.get()).getDefaultInstance();
                        armor.getOrCreateTag().putInt("SusanooStyle", style);
                        inventory.setEquippedCurio("body", 0, armor);
                    } else if (!enabled
                            && (equipped.is(com.galdetra.GaldeTra.PERFECT_SUSANOO_ARMOR.get())
                            || equipped.is(com.galdetra.GaldeTra.FULL_SUSANOO_ARMOR.get()))) {
                        inventory.setEquippedCurio("body", 0, ItemStack.EMPTY);
                    }
                }));
    }

    /**
     * Ends the form on death so scale, hands and inventory are restored on the dying entity.
     */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof Player player
                && player.getPersistentData().getBoolean(ACTIVE_TAG)) deactivate(player);
    }

    /**
     * Ends the form on logout so the saved scale, hands and displaced items are restored.
     */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity().getPersistentData().getBoolean(ACTIVE_TAG))
            deactivate(event.getEntity());
    }

    /**
     * Clears state left from an earlier session. An active flag or leftover original scale runs a
     * full deactivate; otherwise a stray marker is removed, and stats refresh only if one was
     * there. Clearing the trigger mask makes the next tick treat every enabled input as newly
     * pressed.
     */
    static void resetOnLogin(Player player) {
        if (player.getPersistentData().getBoolean(ACTIVE_TAG)
                || player.getPersistentData().contains(ORIGINAL_SCALE_TAG)) {
            deactivate(player);
        } else if (player.removeEffect(GaldeTra.PERFECT_SUSANOO_EFFECT.get())) {
            TransformationStats.refresh(player);
        }
        player.getPersistentData().remove(TRIGGER_TAG);
    }

    /**
     * Runs when a new player entity replaces the old one. The unlock entity tag is carried over,
     * and an old entity that was still transformed has its scale reset.
     */
    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        Player original = event.getOriginal();
        if (original.getTags().contains(PERFECT_SUSANOO_UNLOCK_TAG))
            event.getEntity().addTag(PERFECT_SUSANOO_UNLOCK_TAG);
        if (original.getPersistentData().getBoolean(ACTIVE_TAG)) {
            setScale(original, original.getPersistentData().contains(ORIGINAL_SCALE_TAG)
                    ? original.getPersistentData().getFloat(ORIGINAL_SCALE_TAG) : 1.0F);
            if (!event.isWasDeath()) {
                // The inventory carries over here, so the stored hands and displaced items are
                // given back on the new entity.
                CompoundTag data = event.getEntity().getPersistentData();
                // Each key present on the old entity is copied so restoreHands sees the same saved
                // state on the new one.
                for (String key : new String[] {ORIGINAL_MAIN_HAND_TAG, ORIGINAL_OFF_HAND_TAG,
                        STORED_HANDS_TAG, DISPLACED_WEAPON_ITEMS_TAG}) {
                    Tag stored = original.getPersistentData().m_128423_(key);
                    if (stored != null) data.put(key, stored.copy());
                }
                restoreHands(event.getEntity());
            }
        }
        // Whatever happened above, the new entity starts with no Susanoo state and no Susanoo
        // armor in its body slot.
        event.getEntity().getPersistentData().remove(ACTIVE_TAG);
        event.getEntity().getPersistentData().remove(TRIGGER_TAG);
        event.getEntity().getPersistentData().remove(ORIGINAL_SCALE_TAG);
        event.getEntity().getPersistentData().remove(ORIGINAL_WINGS_TAG);
        event.getEntity().getPersistentData().remove(STYLE_TAG);
        event.getEntity().getPersistentData().remove(ORIGINAL_MAIN_HAND_TAG);
        event.getEntity().getPersistentData().remove(ORIGINAL_OFF_HAND_TAG);
        event.getEntity().getPersistentData().remove(STORED_HANDS_TAG);
        event.getEntity().getPersistentData().remove(DISPLACED_WEAPON_ITEMS_TAG);
        updateArmor(event.getEntity(), false, 0);
    }

    /**
     * Holds a form's power, ability name and style number, plus whether it drains ocular chakra
     * and whether it uses wings and swords. findTriggeredForm sets the last flag only for perfect
     * presses.
     */
    private record Form(ResourceLocation power, String ability, int style,
            boolean countsForMangekyoMastery, boolean usesWingsAndSwords) {
        /**
         * Builds the power id in the galdetra namespace from a bare path.
         */
        private Form(String power, String ability, int style,
                boolean countsForMangekyoMastery, boolean usesWingsAndSwords) {
            this(new ResourceLocation("galdetra", power), ability, style,
                    countsForMangekyoMastery, usesWingsAndSwords);
        }
    }
}
