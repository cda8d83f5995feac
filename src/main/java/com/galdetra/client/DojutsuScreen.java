/*
 * Draws a scaled panel for one eye socket or for a separate Susanoo view. It lists the key-bound
 * abilities of the socket's active power so they can be inspected, assigned to one of five slots
 * in a standing or crouching bank, and, for locked Susanoo stages, bought with XP levels.
 * readState pulls the eye stack, power id, power holder and the filtered technique list.
 * stateSignature condenses that into a string, and the periodic handler rebuilds the buttons only
 * when that string changes. buildButtons recreates every widget from the fields page, bank,
 * selected and susanooTab, so each button action changes those fields and then rebuilds. Drawing
 * and mouse input both work in unscaled panel coordinates, using the left, top and scale values
 * that layout computes.
 */
package com.galdetra.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.math.Axis;
import com.galdetra.CombinedEternalMangekyo;
import com.galdetra.DojutsuSockets;
import com.galdetra.EyeCurioItem;
import com.galdetra.MangekyoEyes;
import com.galdetra.NormalChakra;
import com.galdetra.SharinganNetwork;
import com.galdetra.GaldeTra;
import com.galdetra.SusanooPalette;
import com.galdetra.SusanooPower;
import com.galdetra.SusanooUnlocks;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.threetag.palladium.client.PalladiumKeyMappings;
import net.threetag.palladium.network.BuyAbilityUnlockMessage;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityConfiguration;
import net.threetag.palladium.power.ability.AbilityInstance;

public final class DojutsuScreen extends Screen {
    /**
     * W and H are the unscaled panel size; panelWidth narrows W to 500 when the Susanoo progress
     * column is hidden. ROWS is the number of technique buttons per page, and INK is the default
     * text colour.
     */
    private static final int W = 720, H = 376, INK = 0xffeadbbf, ROWS = 6;
    private final Screen parent;
    private float scale;
    private boolean purchaseShown;
    private boolean susanooTab;
    /**
     * page indexes techniques in chunks of ROWS, and bank picks the loadout (0 or 1) that the slot
     * buttons write to. detailOffset is the first wrapped detail line shown, ticks counts calls to
     * the periodic handler, and eyeSlot is socket 0 or 1.
     */
    private int left, top, page, bank, detailOffset, ticks, eyeSlot;
    private ItemStack eye = ItemStack.f_41583_;
    private ResourceLocation eyeId, powerId;
    private IPowerHolder holder;
    private List<Map.Entry<String, AbilityInstance>> techniques = List.of();
    /**
     * selected holds the map key of the chosen technique, or null when nothing is chosen.
     * signature is the last stateSignature result and is compared to decide when buttons must be
     * rebuilt.
     */
    private String selected, signature = "";
    private Component assignmentHint = Component.m_237119_();
    private Theme theme = themeFor("");

    public DojutsuScreen(Screen parent) { super(Component.m_237113_("Dojutsu")); this.parent = parent; }

    private record Theme(int accent, int rings, int rays, String art) {}

    /**
     * Maps an eye family path to an accent colour, a ring count, a ray count and a caption.
     * Unknown ids ending in eternal_mangekyo_sharingan get a generic eternal theme, for example 4
     * rings and 8 rays. Other unknown ids, including the empty string used when no eye is present,
     * get 2 rings and no rays, and only the empty string gets the no-dojutsu caption.
     */
    private static Theme themeFor(String id) {
        return switch (id) {
            case "three_tomoe_sharingan" -> new Theme(0xffca534d, 2, 3, "UCHIHA / INSIGHT");
            case "sasuke_mangekyo_sharingan" -> new Theme(0xffb185e2, 3, 6, "BLAZE / KAGUTSUCHI");
            case "itachi_mangekyo_sharingan" -> new Theme(0xffe69651, 2, 3, "ILLUSION / BLACK FLAME");
            case "obito_mangekyo_sharingan" -> new Theme(0xff65c7dc, 4, 3, "KAMUI / SPACE-TIME");
            case "madara_mangekyo_sharingan" -> new Theme(0xff719fe7, 3, 4, "REFLECTION / GRAVITY");
            case "izuna_mangekyo_sharingan" -> new Theme(0xffe4c56f, 2, 4, "BLINK / COUNTER");
            case "rai_mangekyo_sharingan" -> new Theme(0xffd54a4a, 3, 3, "RAI / CRIMSON ARSENAL");
            case "fugaku_mangekyo_sharingan" -> new Theme(0xffd54a4a, 3, 3, "FUGAKU / ENKOKU & KETSUDAN");
            case "baru_mangekyo_sharingan" -> new Theme(0xffcc1515, 3, 3, "BARU / MANGEKYO");
            case "sarada_mangekyo_sharingan" -> new Theme(0xff800020, 3, 8, "MANGEKYO");
            case "hikari_mangekyo_sharingan" -> new Theme(0xffe52030, 3, 3, "HIKARI");
            case "ale_mangekyo_sharingan" -> new Theme(0xff9b8caf, 3, 3, "ALE / KOKUYO");
            case "naka_mangekyo_sharingan" -> new Theme(0xffcc1515, 3, 3, "NAKA / MANGEKYO");
            case "geo_mangekyo_sharingan" -> new Theme(0xffaa55ff, 4, 6, "GEO / MANGEKYO");
            case "rin_mangekyo_sharingan" -> new Theme(0xffe59ebf, 4, 6, "ECHO / RECURRENCE");
            case "shisui_mangekyo_sharingan" -> new Theme(0xff8ccb7e, 2, 4, "KOTOAMATSUKAMI / WILL");
            case "artificial_mangekyo_sharingan" -> new Theme(0xffbdcfd5, 3, 8, "WEAPON / TELEKINESIS");
            case "eternal_mangekyo_sharingan" -> new Theme(0xfff1dfb0, 4, 6, "ETERNAL / FLAME & ILLUSION");
            case "madara_eternal_mangekyo_sharingan" -> new Theme(0xffbba8cb, 4, 8, "ETERNAL / COUNTER & GRAVITY");
            case "otsutsuki_byakugan" -> new Theme(0xffe6e0f4, 2, 8, "OTSUTSUKI / ENHANCED VISION");
            case "urashiki_byakugan" -> new Theme(0xffbdddeb, 2, 8, "URASHIKI / THREE EYE FORMS");
            case "kokugan" -> new Theme(0xfff2b62d, 8, 8, "KOKUGAN / ISSHIKI");
            case "tenseigan" -> new Theme(0xff67dfe4, 3, 6, "TENSEIGAN / REINCARNATION");
            case "byakugan" -> new Theme(0xffbdddeb, 2, 8, "HYUGA / EIGHT TRIGRAMS");
            case "urashiki_rinnegan" -> new Theme(0xff800020, 6, 0, "URASHIKI / SIX-TOMOE RINNEGAN");
            case "green_rinnegan" -> new Theme(0xff53c877, 6, 0, "SIX-TOMOE RINNEGAN");
            case "blue_rinnegan" -> new Theme(0xff268bff, 6, 0, "TEMPORAL REWIND / FORESIGHT");
            case "red_rinnegan" -> new Theme(0xffff3028, 6, 0, "MOMOSHIKI / ABSORPTION & OUTER PATH");
            case "golden_rinnegan" -> new Theme(0xfff4c34e, 6, 0, "GOLDEN RINNEGAN");
            case "rinnegan" -> new Theme(0xffbc9de2, 6, 6, "SIX PATHS / SAMSARA");
            case "sasuke_rinnegan" -> new Theme(0xff9d99f0, 6, 9, "SIX PATHS / SPACE-TIME");
            default -> id.endsWith("eternal_mangekyo_sharingan")
                ? new Theme(0xffe9cca2, 4, 8, "ETERNAL MANGEKYO")
                : new Theme(0xffbfa47b, 2, 0, id.isEmpty() ? "EYES SLOT / NO DOJUTSU" : "OCULAR TECHNIQUES");
        };
    }

    /**
     * Clears eye, holder, eyeId and powerId first, so the early return leaves them empty;
     * techniques, selected and page keep their previous values in that case. Order matters: eyeId
     * decides the theme, powerId decides the holder, and the holder decides whether any techniques
     * are listed.
     */
    private void readState() {
        eye = ItemStack.f_41583_; holder = null; eyeId = null; powerId = null;
        if (f_96541_.f_91074_ == null) return;
        eye = DojutsuSockets.stack(f_96541_.f_91074_, eyeSlot);
        // On socket 0 at karma stage 2, the socket's own stack is replaced by a freshly built
        // Byakugan stack. Its display name ends in Momoshiki or Kaguya depending on
        // KaguyaKarmaClient.momoshiki.
        if (karmaEye()) {
            String source = KaguyaKarmaClient.momoshiki(f_96541_.f_91074_.m_20148_()) ? "Momoshiki Karma" : "Kaguya Karma";
            eye = new ItemStack(GaldeTra.BYAKUGAN.get()).m_41714_(Component.m_237113_("Byakugan / " + source));
        }
        eyeId = eye.m_41619_() ? null : MangekyoEyes.family(eye);
        theme = themeFor(eyeId == null ? "" : eyeId.m_135815_());
        var powers = PowerManager.getPowerHandler(f_96541_.f_91074_).map(h -> h.getPowerHolders()).orElse(Map.of());
        powerId = DojutsuSockets.activePower(f_96541_.f_91074_, eyeSlot);
        // holder stays null when DojutsuSockets reports no active power or the power handler does
        // not hold that power; everything keyed on holder then treats the eye as inactive.
        holder = powerId == null ? null : powers.get(powerId);
        if (eye.m_150930_(GaldeTra.URASHIKI_BYAKUGAN.get()) && powerId != null && !powerId.m_135815_().equals("byakugan")) {
            // An Urashiki Byakugan in another form takes that form's theme.
            theme = themeFor(powerId.m_135815_());
        }
        // Abilities come from powerId directly, unless CombinedEternalMangekyo lists components
        // for it, in which case they come from its assignment power. The Susanoo tab keeps only
        // Susanoo stages. The socket tabs keep what MangekyoEyes allows in this slot. Every tab
        // also requires MangekyoEyes.allowed, a key-bind type that needs a key, and not being
        // hidden in the bar. Sorting by LIST_INDEX, then by key, gives a stable order when indices
        // tie.
        techniques = holder == null ? List.of() : AbilityLoadout.abilities(CombinedEternalMangekyo.components(powerId).isEmpty()
            ? powerId : AbilityLoadout.assignmentPower(powerId)).entrySet().stream()
            .filter(e -> !susanooTab || SusanooPower.isStage(e.getValue().getReference().abilityId()))
            .filter(e -> susanooTab || MangekyoEyes.allowedInSlot(f_96541_.f_91074_, e.getValue().getReference().powerId(), e.getValue().getReference().abilityId(), eyeSlot))
            .filter(e -> MangekyoEyes.allowed(f_96541_.f_91074_, e.getValue().getReference().powerId(), e.getValue().getReference().abilityId()))
            .filter(e -> e.getValue().getConfiguration().getKeyType() == AbilityConfiguration.KeyType.KEY_BIND
            && e.getValue().getConfiguration().needsKey()
            && !e.getValue().getProperty(Ability.HIDDEN_IN_BAR))
            .sorted(Comparator.<Map.Entry<String, AbilityInstance>, Integer>comparing(e -> e.getValue().getProperty(Ability.LIST_INDEX)).thenComparing(Map.Entry::getKey))
            .toList();
        // Drops a selection whose technique is no longer listed, for example after switching eyes,
        // and restarts the detail text at its top.
        if (techniques.stream().noneMatch(e -> e.getKey().equals(selected))) { selected = null; detailOffset = 0; }
        // Clamps page to the last existing page: 13 techniques give (13-1)/6 = 2, so pages 0 to 2.
        // An empty list gives (0-1)/6 = 0 through integer division, so page 0.
        page = Math.min(page, Math.max(0, (techniques.size() - 1) / ROWS));
    }
    /**
     * Joins every input that changes which buttons exist or how they are flagged: tab, socket, eye
     * family, blindness, power, the f_36078_ level count used for purchase checks, the Susanoo
     * unlock mask, and each technique key with its unlocked flag. Unlike readState, it reads
     * f_91074_ without a null check.
     */
    private String stateSignature() {
        return susanooTab + ":" + eyeSlot + ":" + eyeId + ":" + MangekyoEyes.isBlind(eye) + ":" + powerId
            + ":" + f_96541_.f_91074_.f_36078_ + ":" + SusanooUnlocks.mask(f_96541_.f_91074_) + ":"
            + techniques.stream().map(e -> e.getKey() + e.getValue().isUnlocked()).toList();
    }
    /**
     * A karma eye only ever appears in socket 0, and only while KaguyaKarmaClient reports stage 2
     * for this UUID.
     */
    private boolean karmaEye() { return f_96541_ != null && f_96541_.f_91074_ != null && eyeSlot == 0
        && KaguyaKarmaClient.stage(f_96541_.f_91074_.m_20148_()) == 2; }
    /**
     * Never true on the Susanoo tab or without an eye. With an active power, it is decided by the
     * power path being exactly byakugan; otherwise EyeCurioItem decides from the stack.
     */
    private boolean isByakugan() {
        return !susanooTab && eyeId != null && (powerId != null ? powerId.m_135815_().equals("byakugan") : EyeCurioItem.isByakugan(eye));
    }
    /**
     * The progress column is shown on the Susanoo tab, or for any eye that is not a Byakugan,
     * Tenseigan or Kokugan. Its presence switches panelWidth between 720 and 500.
     */
    private boolean showSusanooProgress() { return susanooTab || !isByakugan() && !eye.m_150930_(GaldeTra.TENSEIGAN.get()) && !eye.m_150930_(GaldeTra.KOKUGAN.get()); }
    private int panelWidth() { return showSusanooProgress() ? W : 500; }

    private void layout() {
        // Fits the panel with a 6-unit margin on each side, never enlarging past 1 and never going
        // below 0.1. Example: a 600 by 400 area with a 720 wide panel gives min(588/720, 388/376)
        // = 0.8167, so left = (600 - 588) / 2 = 6 and top = (400 - 307) / 2 = 46.
        scale = Math.max(0.1f, Math.min(1f, Math.min((f_96543_ - 12f) / panelWidth(), (f_96544_ - 12f) / H)));
        left = (f_96543_ - Math.round(panelWidth() * scale)) / 2;
        top = (f_96544_ - Math.round(H * scale)) / 2;
    }

    /**
     * Reads state before taking the signature and building buttons, because both depend on it;
     * progress is requested once up front so the panel has data before the first periodic request.
     */
    @Override protected void m_7856_() { readState(); signature = stateSignature(); buildButtons(); if (showSusanooProgress()) SharinganNetwork.requestSusanooProgress(); }
    @Override public void m_86600_() {
        // The check runs before ticks is incremented, so a progress request goes out on the 20th,
        // 40th and later calls, while state is re-read on every fifth call.
        if (showSusanooProgress() && (ticks + 1) % 20 == 0) SharinganNetwork.requestSusanooProgress();
        if (++ticks % 5 != 0) return;
        readState();
        String next = stateSignature();
        // Widgets are rebuilt only when the signature differs, so selection and page changes made
        // through buttons are not undone between rebuilds.
        if (!next.equals(signature)) {
            signature = next;
            buildButtons();
        }
    }

    /**
     * Creates a 20-unit-tall SealButton at panel coordinates, registers it with m_142416_ and
     * returns it, so callers can set its flags and active state afterwards.
     */
    private SealButton button(int x, int y, int w, String label, Button.OnPress action) {
        return m_142416_(new SealButton(Button.m_253074_(Component.m_237113_(label), action).m_252987_(x, y, w, 20)));
    }

    /**
     * Runs layout first, because panelWidth and therefore scale can change with the tab or eye.
     * purchaseShown is reset here and set again only if a buy button is added; the drawing code
     * reads it to hide the assignment hint.
     */
    private void buildButtons() {
        layout();
        m_169413_();
        purchaseShown = false;
        // Tabs keep each display socket and the separate Susanoo view distinct.
        button(22, 66, 50, "Left", b1 -> selectTab(0, false)).selected = !susanooTab && eyeSlot == 0;
        button(76, 66, 50, "Right", b1 -> selectTab(1, false)).selected = !susanooTab && eyeSlot == 1;
        button(130, 66, 52, "Susanoo", b1 -> selectTab(eyeSlot, true)).selected = susanooTab;
        // Selecting a technique shows its description below the list.
        for (int i = page * ROWS; i < Math.min(techniques.size(), (page + 1) * ROWS); i++) {
            var entry = techniques.get(i);
            var ability = entry.getValue();
            String label = ability.getConfiguration().getDisplayName().getString();
            // Rows stack 23 units apart from y 62 within the page: on page 1, i = 7 sits in row 1
            // at y 85. The label is cut to 218 pixels, and the full name stays in the tooltip.
            var b = button(200, 62 + i % ROWS * 23, 278, trim(label, 218), press -> {
                selected = entry.getKey(); detailOffset = 0; buildButtons();
            });
            b.technique = true;
            b.selected = entry.getKey().equals(selected);
            b.locked = !ability.isUnlocked();
            b.m_257544_(Tooltip.m_257550_(ability.getConfiguration().getDisplayName()));
        }
        // Page buttons page the ability list.
        button(200, 204, 28, "<", b1 -> { page--; buildButtons(); }).f_93623_ = page > 0;
        button(450, 204, 28, ">", b1 -> { page++; buildButtons(); }).f_93623_ = (page + 1) * ROWS < techniques.size();
        // One primary action is active at a time; customization is owned by the Susanoo tab.
        if (susanooTab) button(22, 300, 160, "Customize Susanoo", b1 -> f_96541_.m_91152_(new SusanooCustomizationScreen(this)))
            .f_93623_ = SusanooPalette.canCustomize(f_96541_.f_91074_, 0) || SusanooPalette.canCustomize(f_96541_.f_91074_, 1);
        else button(22, 300, 160, "Cycle eye stage", b1 -> SharinganNetwork.requestCycle(eyeSlot))
            .f_93623_ = eyeId != null && !karmaEye() && !MangekyoEyes.isBlind(eye);
        // Bank 0 is the standing loadout, bank 1 the crouching one.
        button(200, 300, 94, bank == 0 ? "Standing" : "Crouching", b1 -> { bank = 1 - bank; buildButtons(); });
        // Maps the power and the selected key into the loadout's own ids. A slot can be assigned
        // only if that id is among the power's available abilities, so a null powerId or no
        // selection disables all five slot buttons.
        ResourceLocation assignmentPower = AbilityLoadout.assignmentPower(powerId);
        String assignmentId = powerId == null ? null : AbilityLoadout.assignmentId(powerId, selected);
        boolean assignable = assignmentPower != null && assignmentId != null
            && AbilityLoadout.getAvailableAbilities(assignmentPower).containsKey(assignmentId);
        assignmentHint = Component.m_237113_(selected == null ? "Select a technique to assign" : assignable ? "Choose a slot for this technique" : "Unlock this technique to assign it");
        // Five slot buttons labelled 1 to 5; target copies slot so each action writes its own
        // index into the current bank.
        for (int slot = 0; slot < 5; slot++) {
            int target = slot;
            SealButton b = button(300 + slot * 36, 300, 32, Integer.toString(slot + 1), press -> {
                AbilityLoadout.assign(assignmentPower, bank, target, assignmentId);
                buildButtons();
            });
            b.f_93623_ = assignable;
            // Without an active power there is no loadout to read, so the buttons keep their
            // default flags and tooltip.
            if (powerId == null) continue;
            String current = AbilityLoadout.getSlot(assignmentPower, bank, slot);
            // Marks the slot that already holds the selected technique and shows its key binding
            // in the hint. If the technique sits in several slots, the last one checked wins
            // because the hint is overwritten.
            b.selected = assignable && assignmentId.equals(current);
            if (b.selected) assignmentHint = Component.m_237113_((bank == 0 ? "Standing" : "Crouching") + " slot " + (slot + 1) + "  /  ")
                .m_7220_(PalladiumKeyMappings.ABILITY_KEYS[slot].m_90863_());
            b.m_257544_(Tooltip.m_257550_(Component.m_237113_("Assign selected technique\nCurrent: ").m_7220_(AbilityLoadout.assignedName(assignmentPower, current))));
        }
        // The buy button appears only for a selected technique that is locked, buyable and at
        // Susanoo stage 2 or higher. Its cost is LEVEL_COSTS indexed by that stage.
        AbilityInstance selectedAbility = techniques.stream().filter(e -> e.getKey().equals(selected)).map(Map.Entry::getValue).findFirst().orElse(null);
        if (selectedAbility != null && !selectedAbility.isUnlocked()
            && SusanooUnlocks.stage(selectedAbility.getReference()) >= 2
            && selectedAbility.getConfiguration().isBuyable()) {
            purchaseShown = true;
            int stage = SusanooUnlocks.stage(selectedAbility.getReference());
            int cost = SusanooUnlocks.LEVEL_COSTS[stage];
            SealButton buy = button(200, 324, 278, "Unlock for " + cost + " XP levels", b1 -> {
                // After sending the purchase, progress is requested again; the resulting mask or
                // unlock change alters the signature and triggers a rebuild.
                new BuyAbilityUnlockMessage(selectedAbility.getReference()).send();
                SharinganNetwork.requestSusanooProgress();
            });
            int owned = SusanooUnlocks.mask(f_96541_.f_91074_);
            // Whether the button is active is decided by SusanooUnlocks.canPurchaseFromMenu; the
            // tooltip below only explains the likely reason.
            buy.f_93623_ = SusanooUnlocks.canPurchaseFromMenu(selectedAbility.getConfiguration(), owned, f_96541_.f_91074_.f_36078_);
            // 1 << stage - 1 parses as 1 << (stage - 1), so stage 3 tests mask bit 4 (the previous
            // stage). If that bit is set, the level count is compared with the cost; otherwise the
            // final message is shown.
            buy.m_257544_(Tooltip.m_257550_(Component.m_237113_((owned & (1 << stage - 1)) == 0 ? "Unlock the previous Susanoo stage first."
                : f_96541_.f_91074_.f_36078_ < cost ? "You need " + cost + " XP levels."
                    : "Spend " + cost + " XP levels. This unlock is permanent and shared across your eyes.")));
        }
        button(22, 324, 160, Component.m_237115_("gui.galdetra.eye_position").getString(), b1 -> f_96541_.m_91152_(new DojutsuPositionScreen(this)));
        button(194, 344, 112, "Back", b1 -> m_7379_());
    }
    /**
     * Resets paging, detail scroll and selection, because the new tab lists different techniques.
     * The signature is refreshed here so the next periodic check does not rebuild a second time.
     */
    private void selectTab(int slot, boolean susanoo) {
        eyeSlot = slot;
        susanooTab = susanoo;
        page = 0;
        detailOffset = 0;
        selected = null;
        readState();
        signature = stateSignature();
        buildButtons();
    }

    /**
     * Text that fits is returned unchanged; otherwise it is cut to width minus 12 pixels and "..."
     * is appended.
     */
    private String trim(String text, int width) {
        return f_96547_.m_92895_(text) <= width ? text : f_96547_.m_92834_(text, width - 12) + "...";
    }
    /**
     * True only for a stack with a tag that carries either the naturally awakened dojutsu flag or
     * the rinnegan flag.
     */
    private boolean natural() { return eye.m_41782_() && (eye.m_41783_().m_128471_("galdetra:naturally_awakened_dojutsu") || eye.m_41783_().m_128471_("galdetra:naturally_awakened_rinnegan")); }
    /**
     * The checks run in priority order; an empty socket is reported before blindness, and
     * blindness before dormancy.
     */
    private String stage() {
        if (susanooTab) return holder == null ? "ACTIVATE BOTH EYES" : "SUSANOO";
        if (eye.m_41619_()) return "EMPTY SOCKET";
        if (MangekyoEyes.isBlind(eye)) return "BLIND";
        if (holder == null) return "DORMANT";
        if (powerId.m_135815_().equals("tenseigan")) return "TENSEIGAN";
        if (powerId.m_135815_().equals("kokugan")) return "KOKUGAN";
        // eternal is tested before mangekyo because eternal ids also contain mangekyo; any path
        // matching none of the names falls back to BYAKUGAN.
        return powerId.m_135815_().equals("sharingan") ? "SHARINGAN" : powerId.m_135815_().contains("eternal") ? "ETERNAL MANGEKYO" : powerId.m_135815_().contains("mangekyo") ? "MANGEKYO" : powerId.m_135815_().contains("rinnegan") ? "RINNEGAN" : "BYAKUGAN";
    }
    /**
     * Both texts wrap at 270 pixels; scroll handling and the clamp in drawing rely on this same
     * list for their line count.
     */
    private List<FormattedCharSequence> details() {
        var ability = techniques.stream().filter(e -> e.getKey().equals(selected)).map(Map.Entry::getValue).findFirst().orElse(null);
        if (ability == null) return f_96547_.m_92923_(Component.m_237113_("Select a technique to inspect its effects and requirements. Assign unlocked techniques to a standing or crouching slot below."), 270);
        return f_96547_.m_92923_(AbilityLoadout.abilityDescription(ability), 270);
    }

    /**
     * The mouse position is converted into panel units and passed to super, so widget hover
     * matches the scaled and translated layout. The pose pushed here is popped at the very end.
     */
    @Override public void m_88315_(GuiGraphics g, int mx, int my, float partial) {
        m_280273_(g);
        int x = (int) ((mx - left) / scale), y = (int) ((my - top) / scale);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(left, top, 0);
        g.m_280168_().m_85841_(scale, scale, 1);
        int panelWidth = panelWidth();
        // A translucent shadow offset 4 left and 5 down, drawn before the body so it sits behind
        // it.
        g.m_280509_(-4, 5, panelWidth + 4, H + 5, 0x80000000);
        // The body keeps a dark base, with the outline tinted toward the selected eye.
        g.m_280024_(0, 0, panelWidth, H, isByakugan() ? 0xff15232d : 0xff1d1927, 0xff101219);
        g.m_280637_(0, 0, panelWidth, H, tint(.55f));
        g.m_280637_(3, 3, panelWidth - 6, H - 6, 0xff34343f);
        g.m_280024_(10, 10, panelWidth - 10, 38, tint(.19f), 0xff171922);
        g.m_280509_(14, 39, panelWidth - 14, 40, tint(.45f));
        card(g, 16, 45, 172, 244);
        card(g, 194, 45, 290, 183);  // technique list
        card(g, 194, 230, 290, 66);  // technique details
        // Short accent bars at the four corners, placed from the current panel width so they
        // follow the narrow layout too.
        for (int cx : new int[]{8, panelWidth - 20}) for (int cy : new int[]{8, 366})
                g.m_280509_(cx, cy, cx + 12, cy + 2, theme.accent);
        g.m_280137_(f_96547_, trim(susanooTab ? "Susanoo" : eye.m_41619_() ? "Dojutsu / Eye Arts" : eye.m_41786_().getString(), 446), 250, 20, INK);
        // The progress panel starts at x 500, directly right of the 500-wide main body.
        if (showSusanooProgress()) SusanooProgressPanel.render(g, f_96547_, f_96541_.f_91074_, eyeId, 500, 0);
        g.m_280137_(f_96547_, stage(), 102, 51, theme.accent);
        // Rings grow by 3 units from radius 49, and their colour keeps the accent RGB with alpha
        // 0x70.
        for (int ring = 0; ring < theme.rings; ring++) circle(g, 102, 132, 49 + ring * 3, theme.accent & 0x00ffffff | 0x70000000);
        for (int ray = 0; ray < theme.rays; ray++) {
            // Rays are evenly spaced on a radius-70 circle around the eye centre; with 4 rays they
            // sit at 0, 90, 180 and 270 degrees. A theme with 0 rays skips this loop.
            double angle = ray * Math.PI * 2 / theme.rays;
            int px = 102 + (int) (Math.cos(angle) * 70), py = 132 + (int) (Math.sin(angle) * 70);
            if (isByakugan()) {
                g.m_280168_().m_85836_();
                g.m_280168_().m_252880_(px, py, 0);
                g.m_280168_().m_252781_(Axis.f_252403_.m_252961_((float) angle + (float) (Math.PI / 2)));
                for (int line = 0; line < 3; line++) {
                    int yy = (line - 1) * 4;
                    if ((ray & (1 << line)) == 0) g.m_280509_(-6, yy, 7, yy + 2, theme.accent);
                    else {
                        g.m_280509_(-6, yy, -1, yy + 2, theme.accent);
                        g.m_280509_(2, yy, 7, yy + 2, theme.accent);
                    }
                }
                g.m_280168_().m_85849_();
            } else {
                g.m_280509_(px - 2, py - 2, px + 3, py + 3, theme.accent);
            }
        }
        if (eyeId != null) {
            // The texture path is built from the eye family path, so each family needs a matching
            // item texture.
            ResourceLocation texture = new ResourceLocation("galdetra", "textures/item/" + eyeId.m_135815_() + ".png");
            RenderSystem.enableBlend();
            g.m_280163_(texture, 62, 92, 0, 0, 80, 80, 80, 80);
        } else g.m_280137_(f_96547_, "Equip an eye", 102, 129, INK);
        g.m_280137_(f_96547_, trim(theme.art, 170), 102, 210, theme.accent);
        g.m_280137_(f_96547_, karmaEye() ? "KARMA MANIFESTATION" : eye.m_41619_() ? eyeSlot == 0 ? "Left eye socket" : "Right eye socket" : (natural() ? "NATURALLY AWAKENED" : "IMPLANTED"), 102, 228, INK);
        // Compact chakra gauge with explicit upkeep and exact quantities.
        var chakra = f_96541_.f_91074_ == null ? null : NormalChakra.get(f_96541_.f_91074_);
        // Upkeep is shown as 5 times the socket upkeep and is forced to 0 for a karma eye; an
        // upkeep of 2 reads as 10 chakra/s.
        int drain = karmaEye() ? 0 : 5 * DojutsuSockets.socketUpkeep(eye, powerId);
        g.m_280137_(f_96547_, susanooTab ? "Each form consumes chakra" : "Eye upkeep: " + drain + " chakra/s", 102, 243, 0xffc5b494);
        g.m_280509_(23, 259, 181, 268, 0xff424450);
        g.m_280509_(24, 260, 180, 267, 0xff11151e);
        if (chakra != null) {
            // Fill is the clamped chakra ratio of the 156-pixel track, and a non-positive maximum
            // gives 0 instead of dividing. Example: 30 of 120 chakra fills 39 pixels.
            int fill = chakra.getMax() <= 0 ? 0 : (int) (156 * Math.max(0, Math.min(1, (float) chakra.get() / chakra.getMax())));
            g.m_280024_(24, 260, 24 + fill, 267, theme.accent, tint(.52f));
            // Seven dividers every 19 pixels split the track into eight segments.
            for (int mark = 1; mark < 8; mark++) g.m_280509_(24 + mark * 19, 260, 25 + mark * 19, 267, 0x700e1119);
            g.m_280137_(f_96547_, chakra.get() + " / " + chakra.getMax() + " chakra", 102, 274, INK);
        }
        g.m_280056_(f_96547_, susanooTab ? "SUSANOO FORMS" : isByakugan() ? "BYAKUGAN TECHNIQUES" : "OCULAR TECHNIQUES", 200, 49, theme.accent, false);
        if (techniques.isEmpty()) {
            // The empty-list message is chosen in order: blindness (outside the Susanoo tab),
            // Susanoo requirements, empty socket, inactive eye, then an eye stage with nothing to
            // assign.
            List<FormattedCharSequence> message = f_96547_.m_92923_(!susanooTab && MangekyoEyes.isBlind(eye)
                ? Component.m_237115_("tooltip.galdetra.mangekyo_blind")
                : Component.m_237113_(susanooTab ? "Activate Mangekyo or natural Rinnegan in both sockets, or equip two active Sasuke Rinnegan, to gain Susanoo."
                : eye.m_41619_() ? "Equip a dojutsu in this eye socket to open its unique arts."
                : holder == null ? "Activate your eye to view its techniques. Natural eyes require chakra." : "This eye stage has no assignable techniques."), 260);
            for (int i = 0; i < message.size(); i++) g.m_280649_(f_96547_, message.get(i), 205, 89 + i * 12, INK, false);
        }
        // The page total rounds up: 13 techniques give (13+5)/6 = 3 pages.
        g.m_280137_(f_96547_, techniques.isEmpty() ? "No techniques" : (page + 1) + " / " + ((techniques.size() + ROWS - 1) / ROWS), 339, 210, INK);
        g.m_280509_(200, 231, 202, 286, tint(.55f));
        List<FormattedCharSequence> lines = details();
        // Clamps the offset so the last window still shows five lines; 8 lines allow offsets 0 to
        // 3.
        detailOffset = Math.min(detailOffset, Math.max(0, lines.size() - 5));
        for (int i = 0; i < 5 && i + detailOffset < lines.size(); i++) g.m_280649_(f_96547_, lines.get(i + detailOffset), 204, 235 + i * 10, INK, false);
        if (lines.size() > 5) g.m_280056_(f_96547_, "Scroll for details", 200, 287, 0xffa99886, false);
        // The hint shares its area with the buy button, so it is drawn only when no buy button was
        // built.
        if (!purchaseShown) g.m_280653_(f_96547_, assignmentHint, 339, 327, 0xffa8adbd);
        g.m_280653_(f_96547_, Component.m_237113_("Eye control: ").m_7220_(SharinganKeyHandler.CYCLE.m_90863_()), 102, 350, 0xffc5b494);
        super.m_88315_(g, x, y, partial);
        g.m_280168_().m_85849_();
    }
    /**
     * Approximates a circle with 96 two-pixel dots spaced 3.75 degrees apart.
     */
    private static void circle(GuiGraphics g, int cx, int cy, int r, int color) {
        for (int i = 0; i < 96; i++) {
            double angle = i * Math.PI / 48;
            int x = cx + (int)(Math.cos(angle) * r), y = cy + (int)(Math.sin(angle) * r);
            g.m_280509_(x, y, x + 2, y + 2, color);
        }
    }
    /**
     * Scales each RGB channel of the accent by strength and forces full opacity. Example:
     * 0xffca534d at .5 becomes 0xff652926.
     */
    private int tint(float strength) {
        int c = theme.accent;
        return 0xff000000 | ((int) ((c >> 16 & 0xff) * strength) << 16) |
            ((int) ((c >> 8 & 0xff) * strength) << 8) | (int) ((c & 0xff) * strength);
    }
    /**
     * A gradient box with an outline and a thin accent-tinted top edge, sized in panel units.
     */
    private void card(GuiGraphics g, int x, int y, int w, int h) {
        g.m_280024_(x, y, x + w, y + h, 0xff20232e, 0xff171a23);
        g.m_280637_(x, y, w, h, 0xff363b49);
        g.m_280509_(x + 1, y + 1, x + w - 1, y + 2, tint(.28f));
    }
    /**
     * Its flags are set by buildButtons after construction. Technique buttons draw left-aligned
     * with a side bar and a LOCK or bullet mark; other buttons centre their text and grey it when
     * inactive.
     */
    private final class SealButton extends Button {
        private boolean technique, selected, locked;
        SealButton(Button.Builder builder) { super(builder); }
        @Override public void m_87963_(GuiGraphics g, int mx, int my, float partial) {
            // Hover counts only for an active button, so inactive buttons never light up.
            boolean hover = f_93623_ && m_198029_();
            int x = m_252754_(), y = m_252907_();
            g.m_280024_(x, y, x + f_93618_, y + f_93619_, selected ? tint(.32f) : hover ? tint(.24f) : 0xff292d3a, 0xff181c26);
            g.m_280637_(x, y, f_93618_, f_93619_, selected || hover ? theme.accent : f_93623_ ? 0xff505668 : 0xff343946);
            g.m_280509_(x + 1, y + 1, x + f_93618_ - 1, y + 2, selected || hover ? tint(.65f) : 0xff3a4050);
            if (technique) {
                g.m_280509_(x + 3, y + 4, x + 5, y + f_93619_ - 4, selected ? theme.accent : locked ? 0xff77717f : tint(.60f));
                g.m_280614_(f_96547_, m_6035_(), x + 11, y + 6, locked ? 0xffa3a0af : INK, false);
                String status = locked ? "LOCK" : selected ? "•" : "";
                g.m_280056_(f_96547_, status, x + f_93618_ - 8 - f_96547_.m_92895_(status), y + 6, selected ? theme.accent : 0xffa3a0af, false);
            } else g.m_280653_(f_96547_, m_6035_(), x + f_93618_ / 2, y + 6, f_93623_ ? INK : 0xff797f8d);
        }
    }
    /**
     * Mouse coordinates are converted into panel units before delegating, matching the scaled
     * placement of the widgets.
     */
    @Override public boolean m_6375_(double x, double y, int button) { return super.m_6375_((x - left) / scale, (y - top) / scale, button); }
    @Override public boolean m_6348_(double x, double y, int button) { return super.m_6348_((x - left) / scale, (y - top) / scale, button); }
    /**
     * A negative delta moves forward. Over the details card it scrolls lines, clamped to the
     * wrapped length. Over the list it changes page within the existing pages and rebuilds,
     * because the list buttons depend on page.
     */
    @Override public boolean m_6050_(double x, double y, double delta) {
        double px = (x - left) / scale, py = (y - top) / scale;
        if (px >= 200 && px <= 478 && py >= 231 && py <= 296) {
            detailOffset = Math.max(0, Math.min(Math.max(0, details().size() - 5), detailOffset + (delta < 0 ? 1 : -1)));
            return true;
        }
        if (px >= 200 && px <= 478 && py >= 62 && py <= 224) {
            page = Math.max(0, Math.min(Math.max(0, (techniques.size() - 1) / ROWS), page + (delta < 0 ? 1 : -1)));
            buildButtons();
            return true;
        }
        return super.m_6050_(x, y, delta);
    }
    @Override public boolean m_7933_(int key, int scan, int modifiers) {
        // The cycle key is handled under the same conditions as the Cycle eye stage button, but is
        // ignored on the Susanoo tab.
        if (!susanooTab && eyeId != null && !karmaEye() && !MangekyoEyes.isBlind(eye) && SharinganKeyHandler.CYCLE.m_90832_(key, scan)) {
            SharinganNetwork.requestCycle(eyeSlot);
            return true;
        }
        return super.m_7933_(key, scan, modifiers);
    }
    /**
     * Returns to the parent screen; the Back button reaches this through the same method.
     */
    @Override public void m_7379_() { f_96541_.m_91152_(parent); }
    @Override public boolean m_7043_() { return false; }
}
