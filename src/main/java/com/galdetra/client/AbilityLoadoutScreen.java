/*
 * Builds a parchment-styled screen where the player picks one of their editable powers, searches
 * and scrolls its available abilities, and binds a chosen ability to one of five standing or five
 * crouching slots through AbilityLoadout. Every interaction (power switch, search edit, row or
 * slot click, wheel scroll) updates fields and calls refresh, which clears all widgets and re-runs
 * m_7856_ to rebuild the whole layout from those fields. The fields, not the widgets, hold the
 * state. Rendering draws the frame, headings and release labels, then lets the rebuilt buttons
 * draw on top in the ScrollButton style.
 */
package com.galdetra.client;

import com.galdetra.JutsuMastery;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityReference;

public final class AbilityLoadoutScreen extends Screen {
    /**
     * Four ability rows show at a time; the 30-pixel row height leaves room under each 20-pixel
     * button (top + 24 + row * 30) for its release label drawn at top + 45 + row * 30.
     */
    private static final int VISIBLE_ROWS = 4;
    private static final int ROW_HEIGHT = 30;
    private static final int INK = 0xFF231E22;
    private static final int EDGE = 0xFF806044;
    private static final int PAPER = 0xFFDAC296;
    private static final int RED = 0xFF953E35;

    /**
     * Starts from AbilityLoadout's selected power; m_7856_ swaps it for the first editable power
     * when it is not among them.
     */
    private ResourceLocation power = AbilityLoadout.selectedPower();
    private String selectedAbility;
    private List<ResourceLocation> powers = List.of();
    /**
     * Index of the first visible ability in the filtered, sorted list; clamped again on every
     * rebuild.
     */
    private int offset;
    private int availableCount;
    private List<String> visibleReleases = List.of();
    private String searchText = "";
    private EditBox searchBox;
    /**
     * Carries search-box focus across a rebuild, because the old EditBox is discarded and a new
     * one is created; it is consumed once the new box is focused.
     */
    private boolean restoreSearchFocus;
    private int left, columnWidth, normalColumn, crouchColumn, top, panelWidth;

    public AbilityLoadoutScreen() {
        super(Component.m_237113_("Ability Loadouts"));
    }

    @Override
    protected void m_7856_() {
        // The panel is at most 490 wide with an 18-pixel margin on each side, split into three
        // equal columns with 10-pixel gaps; e.g. a 400-wide screen gives panelWidth 364,
        // columnWidth 114, left 18, normalColumn 142, crouchColumn 266.
        panelWidth = Math.min(490, f_96543_ - 36);
        columnWidth = (panelWidth - 20) / 3;
        left = (f_96543_ - panelWidth) / 2;
        normalColumn = left + columnWidth + 10;
        crouchColumn = normalColumn + columnWidth + 10;
        // Centres a 252-tall block offset by 50, but never above 46, so the title at top - 44 and
        // the power row at top - 34 stay on screen.
        top = Math.max(46, (f_96544_ - 252) / 2 + 50);

        Map<ResourceLocation, Component> editablePowers = AbilityLoadout.getEditablePowers();
        powers = List.copyOf(editablePowers.keySet());
        // A remembered power that is no longer editable falls back to the first editable one and
        // drops selection and scroll; with no editable power, power keeps its value for the
        // lookups below.
        if (!powers.isEmpty() && !powers.contains(power)) {
            power = powers.get(0);
            selectedAbility = null;
            offset = 0;
        }
        Button previous = m_142416_(Button.m_253074_(Component.m_237113_("<"), button -> switchPower(-1)).m_252987_(left, top - 34, 22, 20).build(ScrollButton::new));
        Button next = m_142416_(Button.m_253074_(Component.m_237113_(">"), button -> switchPower(1)).m_252987_(left + panelWidth - 22, top - 34, 22, 20).build(ScrollButton::new));
        // The arrows and the name button only work with two or more powers; all three cycle
        // through switchPower with wraparound.
        previous.f_93623_ = next.f_93623_ = powers.size() > 1;
        Component powerName = editablePowers.getOrDefault(power, Component.m_237113_("No supported powers unlocked"));
        // The name is trimmed to fit between the arrows, and the full name is kept in the tooltip.
        Button powerButton = m_142416_(Button.m_253074_(shorten(powerName, panelWidth - 66), button -> switchPower(1)).m_252987_(left + 26, top - 34, panelWidth - 52, 20).m_257505_(Tooltip.m_257550_(powerName)).build(ScrollButton::new));
        powerButton.f_93623_ = powers.size() > 1;

        Map<String, AbilityInstance> abilities = AbilityLoadout.getAvailableAbilities(power);
        searchBox = new EditBox(f_96547_, left + 6, top + 6, columnWidth - 12, 14, Component.m_237113_("Search jutsu names or releases"));
        searchBox.m_94182_(false);
        searchBox.m_94202_(INK);
        searchBox.m_94205_(EDGE);
        searchBox.m_257771_(Component.m_237113_("Name or release..."));
        searchBox.m_94199_(80);
        // The box is recreated on every rebuild, so its text is restored from searchText.
        searchBox.m_94144_(searchText);
        searchBox.m_94151_(value -> {
            // Notifications that leave the text unchanged are ignored, so only real edits reset
            // scrolling and trigger a rebuild.
            if (value.equals(searchText)) return;
            searchText = value;
            offset = 0;
            // Typing must keep focus in the rebuilt box, so focus restoration is requested here
            // directly.
            restoreSearchFocus = true;
            refresh();
        });
        m_142416_(searchBox);
        // Focus is applied only after the box is added, then cleared so later rebuilds don't steal
        // focus.
        if (restoreSearchFocus) {
            m_7522_(searchBox);
            searchBox.m_93692_(true);
            restoreSearchFocus = false;
        }
        String query = searchText.strip().toLowerCase(Locale.ROOT);
        Map<String, List<String>> catalog = new HashMap<>();
        // Each ability's releases are computed once and reused for filtering, ordering and the row
        // labels.
        abilities.forEach((abilityId, ability) -> catalog.put(abilityId, LoadoutReleaseIndex.releases(abilityId, ability)));
        // Keeps matches of the lowercase, stripped query against id, display name or releases,
        // then orders by release order, display name ignoring case, then id, so ties stay stable.
        List<Map.Entry<String, AbilityInstance>> sorted = abilities.entrySet().stream()
                .filter(entry -> LoadoutReleaseIndex.matches(query, entry.getKey(), entry.getValue().getConfiguration().getDisplayName().getString(), catalog.get(entry.getKey())))
                .sorted(Comparator.comparingInt((Map.Entry<String, AbilityInstance> entry) -> LoadoutReleaseIndex.order(catalog.get(entry.getKey())))
                        .thenComparing(entry -> entry.getValue().getConfiguration().getDisplayName().getString(), String.CASE_INSENSITIVE_ORDER)
                        .thenComparing(Map.Entry::getKey))
                .toList();
        availableCount = sorted.size();
        // Clamps a stale offset to the new list; e.g. 10 matches allow offsets 0 to 6, and fewer
        // than four matches force 0.
        offset = Math.max(0, Math.min(offset, Math.max(0, availableCount - VISIBLE_ROWS)));
        // Parallel to the rows built below, so render can draw each release label under its own
        // button.
        visibleReleases = sorted.stream().skip(offset).limit(VISIBLE_ROWS)
                .map(entry -> LoadoutReleaseIndex.label(catalog.get(entry.getKey()))).toList();
        for (int row = offset; row < Math.min(sorted.size(), offset + VISIBLE_ROWS); row++) {
            Map.Entry<String, AbilityInstance> entry = sorted.get(row);
            String id = entry.getKey();
            Component name = entry.getValue().getConfiguration().getDisplayName();
            // The "> " prefix marks the selected ability and makes ScrollButton draw that row
            // highlighted.
            Component label = Component.m_237113_(id.equals(selectedAbility) ? "> " : "").m_7220_(name);
            m_142416_(Button.m_253074_(shorten(label, columnWidth - 16), button -> { selectedAbility = id; refresh(); })
                    .m_252987_(left, top + 24 + (row - offset) * ROW_HEIGHT, columnWidth, 20)
                    .m_257505_(abilityTooltip(name, id))
                    .build(ScrollButton::new));
        }

        // Bank 0 fills the Standing column and bank 1 the Crouching column, five slots each, 24
        // pixels apart.
        for (int bank = 0; bank < 2; bank++) {
            for (int slot = 0; slot < 5; slot++) {
                final int targetBank = bank;
                final int targetSlot = slot;
                String assigned = AbilityLoadout.getSlot(power, bank, slot);
                Component name = AbilityLoadout.assignedName(power, assigned);
                Component label = Component.m_237113_((slot + 1) + ": ").m_7220_(name);
                Button button = m_142416_(Button.m_253074_(shorten(label, columnWidth - 16), ignored -> {
                    // Passes selectedAbility even when it is null; the on-screen hint tells the
                    // player that clicking with no selection clears the slot. The selection is
                    // then dropped.
                    AbilityLoadout.assign(power, targetBank, targetSlot, selectedAbility);
                    selectedAbility = null;
                    refresh();
                }).m_252987_(bank == 0 ? normalColumn : crouchColumn, top + slot * 24, columnWidth, 20).m_257505_(abilityTooltip(label, assigned)).build(ScrollButton::new));
                // Slot buttons are disabled when no power is editable.
                button.f_93623_ = !powers.isEmpty();
            }
        }
        // Four equal bottom buttons share the panel width with three 6-pixel gaps, hence
        // (panelWidth - 18) / 4.
        int bottomButtonWidth = (panelWidth - 18) / 4;
        m_142416_(Button.m_253074_(Component.m_237113_("Dojutsu"), button -> f_96541_.m_91152_(new DojutsuScreen(this))).m_252987_(left, top + 148, bottomButtonWidth, 20).build(ScrollButton::new));
        m_142416_(Button.m_253074_(Component.m_237113_("Sage Modes"), button -> f_96541_.m_91152_(new SageModeScreen(this))).m_252987_(left + bottomButtonWidth + 6, top + 148, bottomButtonWidth, 20).build(ScrollButton::new));
        m_142416_(Button.m_253074_(Component.m_237113_("Eight Gates"), button -> f_96541_.m_91152_(new EightGatesScreen(this))).m_252987_(left + 2 * (bottomButtonWidth + 6), top + 148, bottomButtonWidth, 20).build(ScrollButton::new));
        m_142416_(Button.m_253074_(Component.m_237113_("Done"), button -> m_7379_()).m_252987_(left + 3 * (bottomButtonWidth + 6), top + 148, bottomButtonWidth, 20).build(ScrollButton::new));
    }

    /**
     * Starts from the given label and, when id names an ability of the current power, adds its
     * release label; then adds any non-blank description and the local player's mastery progress.
     */
    private Tooltip abilityTooltip(Component name, String id) {
        MutableComponent tooltip = name.m_6881_();
        // A null id (an empty slot) skips the lookup, so the description is requested for null.
        AbilityInstance selected = id == null ? null : AbilityLoadout.abilities(power).get(id);
        if (selected != null) {
            tooltip.m_130946_("\n" + LoadoutReleaseIndex.label(LoadoutReleaseIndex.releases(id, selected))).m_130940_(ChatFormatting.WHITE);
        }
        Component description = AbilityLoadout.abilityDescription(selected);
        if (description != null && !description.getString().isBlank()) {
            tooltip.m_130946_("\n\n").m_7220_(description.m_6881_().m_130940_(ChatFormatting.GRAY));
        }
        // When the id is not among the power's abilities, usage is read under the current power
        // and the raw id instead of the ability's reference.
        if (f_96541_.f_91074_ != null && power != null && id != null && !id.isBlank()) {
            AbilityInstance mastered = AbilityLoadout.abilities(power).get(id);
            AbilityReference ref = mastered == null ? null : mastered.getReference();
            int uses = JutsuMastery.uses(f_96541_.f_91074_, ref == null ? power.toString() : ref.powerId().toString(), ref == null ? id : ref.abilityId());
            // Every 50 uses is one mastery tier, up to tier 3.
            int tier = uses / 50;
            // E.g. 70 uses gives tier 1, "70/150 uses", next tier in 50 - 20 = 30 uses, +10%
            // strength and -10% chakra cost.
            tooltip.m_130946_("\n\nMastery: " + tier + "/3 (" + uses + "/150 uses)"
                    + (tier == 3 ? " - Peak" : " - next tier in " + (50 - uses % 50) + " uses")
                    + "\n+" + tier * 10 + "% strength, -" + tier * 10 + "% chakra cost");
        }
        return Tooltip.m_257550_(tooltip);
    }

    /**
     * Returns the component unchanged when it fits. Otherwise it trims the plain string to
     * maxWidth minus the ellipsis width and appends "...", which drops any styling.
     */
    private Component shorten(Component text, int maxWidth) {
        if (f_96547_.m_92852_(text) <= maxWidth) return text;
        return Component.m_237113_(f_96547_.m_92834_(text.getString(), Math.max(0, maxWidth - f_96547_.m_92895_("..."))) + "...");
    }

    private void switchPower(int direction) {
        if (powers.isEmpty()) return;
        // floorMod wraps both ways: going back from index 0 of three powers gives floorMod(-1, 3)
        // = 2. A power missing from the list has indexOf -1, so a step forward lands on index 0.
        power = powers.get(Math.floorMod(powers.indexOf(power) + direction, powers.size()));
        selectedAbility = null;
        offset = 0;
        searchText = "";
        restoreSearchFocus = false;
        // Dropping the old box before refresh stops its focus from carrying over, so the new power
        // opens with an empty, unfocused search.
        searchBox = null;
        refresh();
    }

    private void refresh() {
        // Focus must be read before m_169413_ removes every widget; m_7856_ then rebuilds them all
        // from the fields.
        if (searchBox != null && searchBox.m_93696_()) restoreSearchFocus = true;
        m_169413_();
        m_7856_();
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double scroll) {
        // Only wheel motion over the four-row ability area scrolls; a negative (downward) scroll
        // moves one row forward.
        if (mouseX >= left && mouseX < left + columnWidth && mouseY >= top + 24 && mouseY < top + 24 + VISIBLE_ROWS * ROW_HEIGHT && scroll != 0) {
            // Clamped to 0 through availableCount - 4, and the screen rebuilds only if the offset
            // changed; the event is consumed even at either end.
            int nextOffset = Math.max(0, Math.min(Math.max(0, availableCount - VISIBLE_ROWS), offset + (scroll < 0 ? 1 : -1)));
            if (nextOffset != offset) { offset = nextOffset; refresh(); }
            return true;
        }
        return super.m_6050_(mouseX, mouseY, scroll);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        int railLeft = left - 10;
        int railTop = top - 46;
        int railWidth = panelWidth + 20;
        // The panel ends at top + 198 with four rows, just below the hint text at top + 186.
        int railBottom = top + 78 + VISIBLE_ROWS * ROW_HEIGHT;
        graphics.m_280509_(railLeft + 3, railTop + 4, railLeft + railWidth + 4, railBottom + 4, 0x66000000);
        graphics.m_280509_(railLeft, railTop, railLeft + railWidth, railBottom, EDGE);
        graphics.m_280509_(railLeft + 2, railTop + 2, railLeft + railWidth - 2, railBottom - 2, PAPER);
        // Faint horizontal lines every 7 pixels give the paper a ruled look.
        for (int y = railTop + 7; y < railBottom - 3; y += 7) graphics.m_280509_(railLeft + 3, y, railLeft + railWidth - 3, y + 1, 0x0B806044);
        // Two rods frame the left and right edges, each with red bands near both ends.
        for (int x : new int[]{railLeft - 4, railLeft + railWidth - 3}) {
            graphics.m_280509_(x, railTop - 3, x + 7, railBottom + 3, INK);
            graphics.m_280509_(x + 1, railTop - 2, x + 6, railBottom + 2, EDGE);
            graphics.m_280509_(x + 2, railTop, x + 4, railBottom, 0xFFEDD5A3);
            graphics.m_280509_(x, railTop + 8, x + 7, railTop + 15, RED);
            graphics.m_280509_(x, railBottom - 15, x + 7, railBottom - 8, RED);
        }
        graphics.m_280614_(f_96547_, f_96539_, left, top - 44, INK, false);
        graphics.m_280509_(left, top - 13, left + panelWidth, top - 12, RED);
        graphics.m_280056_(f_96547_, "Abilities", left, top - 10, RED, false);
        graphics.m_280056_(f_96547_, "Standing", normalColumn, top - 10, RED, false);
        graphics.m_280056_(f_96547_, "Crouching", crouchColumn, top - 10, RED, false);
        graphics.m_280509_(normalColumn - 5, top, normalColumn - 4, top + 5 * 28, 0x44806044);
        graphics.m_280509_(crouchColumn - 5, top, crouchColumn - 4, top + 5 * 28, 0x44806044);
        // Frames the search box, red while it has focus.
        graphics.m_280509_(left, top, left + columnWidth, top + 20, searchBox.m_93696_() ? RED : EDGE);
        graphics.m_280509_(left + 1, top + 1, left + columnWidth - 1, top + 19, 0xFFEDDBB6);
        for (int row = 0; row < visibleReleases.size(); row++) {
            graphics.m_280614_(f_96547_, shorten(Component.m_237113_(visibleReleases.get(row)), columnWidth - 8), left + 4, top + 45 + row * ROW_HEIGHT, EDGE, false);
        }
        if (availableCount == 0) {
            graphics.m_280614_(f_96547_, shorten(Component.m_237113_("No unlocked matches"), columnWidth), left, top + 28, EDGE, false);
        }
        // E.g. offset 4 with 10 matches shows "5-8 / 10", right-aligned on the title line.
        if (availableCount > VISIBLE_ROWS) {
            String range = (offset + 1) + "-" + Math.min(availableCount, offset + VISIBLE_ROWS) + " / " + availableCount;
            graphics.m_280056_(f_96547_, range, left + panelWidth - f_96547_.m_92895_(range), top - 44, EDGE, false);
        }
        graphics.m_280614_(f_96547_, shorten(Component.m_237113_("Select an ability, then a slot. No selection clears it."), panelWidth), left, top + 174, INK, false);
        graphics.m_280614_(f_96547_, shorten(Component.m_237113_("Hover over a jutsu or assigned slot to read its description."), panelWidth), left, top + 186, EDGE, false);
        // Called last so the rebuilt buttons and search box draw over the frame.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Every button on this screen is drawn as a parchment strip with capped ends. It turns red
     * when active and either hovered or labelled with the selection marker, and its text is
     * trimmed to width - 12 and centred.
     */
    private static final class ScrollButton extends Button {
        private ScrollButton(Builder builder) { super(builder); }
        @Override
        public void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            int x = m_252754_(), y = m_252907_(), width = m_5711_(), height = m_93694_();
            // A "> " prefix marks the currently selected ability.
            boolean selected = f_93623_ && (m_198029_() || m_6035_().getString().startsWith("> "));
            graphics.m_280509_(x, y + 2, x + width, y + height - 2, selected ? RED : EDGE);
            graphics.m_280509_(x + 3, y + 3, x + width - 3, y + height - 3, selected ? 0xFFF3DFB5 : PAPER);
            graphics.m_280509_(x + 4, y + 3, x + width - 4, y + 4, 0xFFF7E7C8);
            for (int end : new int[]{x, x + width - 4}) {
                graphics.m_280509_(end, y, end + 4, y + height, INK);
                graphics.m_280509_(end + 1, y + 1, end + 3, y + height - 1, 0xFFB89463);
                graphics.m_280509_(end, y + 4, end + 4, y + 6, selected ? RED : EDGE);
                graphics.m_280509_(end, y + height - 6, end + 4, y + height - 4, selected ? RED : EDGE);
            }
            Font font = Minecraft.m_91087_().f_91062_;
            String text = font.m_92834_(m_6035_().getString(), Math.max(0, width - 12));
            // Disabled buttons draw their text in the edge colour rather than ink.
            graphics.m_280056_(font, text, x + (width - font.m_92895_(text)) / 2, y + (height - 8) / 2, f_93623_ ? INK : EDGE, false);
        }
    }

    /**
     * Returning false keeps the game running while this screen is open.
     */
    @Override
    public boolean m_7043_() {
        return false;
    }
}
