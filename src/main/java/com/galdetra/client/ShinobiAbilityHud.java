package com.galdetra.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.galdetra.JutsuCooldowns;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.util.Mth;
import net.threetag.palladium.PalladiumConfig;
import net.threetag.palladium.client.PalladiumKeyMappings;
import net.threetag.palladium.client.screen.AbilityBarRenderer;
import net.threetag.palladium.util.context.DataContext;

public final class ShinobiAbilityHud {
	
	private static final int INK = 0xFF231E22;
	private static final int PAPER = 0xFFDAC296;
	private static final int EDGE = 0xFF806044;
	private static final int RED = 0xFF953E35;
	private static final int GOLD = 0xFFFFBA64;
	private static final int WIDTH = 112;
	private static final int BOTTOM_OFFSET = 23;
	/**
	 * Static, so one toggle governs every bar drawn by this class.
	 */
	private static boolean collapsed;
	
	public static void toggleCollapsed() {
		collapsed = !collapsed;
	}
	
	private ShinobiAbilityHud() {
	}
	
	public static boolean supports(AbilityBarRenderer.AbilityList list) {
		// A null list is rejected rather than dereferenced.
		return list != null
				&& list.getPower().getId().m_135827_().equals("galdetra");
	}
	
	private static boolean left(AbilityBarRenderer.Position position) {
		return position == AbilityBarRenderer.Position.TOP_LEFT
				|| position == AbilityBarRenderer.Position.BOTTOM_LEFT;
	}
	
	private static boolean bottom(AbilityBarRenderer.Position position) {
		return position == AbilityBarRenderer.Position.BOTTOM_LEFT
				|| position == AbilityBarRenderer.Position.BOTTOM_RIGHT;
	}
	
	/**
	 * Builds three nested rectangles: a 1-pixel INK outline, a 1-pixel EDGE frame, then a gradient
	 * fill inset by 2 on every side.
	 */
	private static void panel(GuiGraphics g, int x, int y, int w, int h) {
		g.m_280509_(x, y, x + w, y + h, INK);
		g.m_280509_(x + 1, y + 1, x + w - 1, y + h - 1, EDGE);
		g.m_280024_(x + 2, y + 2, x + w - 2, y + h - 2, 0xFFEAD7AE, PAPER);
	}
	
	/**
	 * Draws a 3-pixel strip, WIDTH wide, that caps the panel top or bottom, with RED studs 4 to 6
	 * pixels in from each end.
	 */
	private static void roller(GuiGraphics g, int x, int y) {
		g.m_280509_(x, y, x + WIDTH, y + 3, INK);
		g.m_280509_(x + 2, y, x + WIDTH - 2, y + 1, PAPER);
		g.m_280509_(x + 2, y + 1, x + WIDTH - 2, y + 2, EDGE);
		g.m_280509_(x + 4, y, x + 6, y + 3, RED);
		g.m_280509_(x + WIDTH - 6, y, x + WIDTH - 4, y + 3, RED);
	}
	
	public static void abilities(Minecraft mc, GuiGraphics g,
			AbilityBarRenderer.Position position, AbilityBarRenderer.AbilityList list,
			boolean simple) {
		if (collapsed) return;
		RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
		g.m_280168_().m_85836_();
		// The bar moves down by BOTTOM_OFFSET only in full mode at a bottom position.
		if (bottom(position) && !simple)
			g.m_280168_().m_252880_(0.0F, BOTTOM_OFFSET, 0.0F);
		// The simple bar shows only one slot.
		int slots = simple ? 1 : 5;
		// Right-side bars start 88 pixels left of the origin; the 110-wide panel drawn at x+1 then
		// ends at x+111.
		int x = left(position) ? 0 : -88;
		// Height is 22 per slot plus 2: 112 for five slots, 24 for one.
		panel(g, x + 1, 0, 110, slots * 22 + 2);
		var abilities = list.getDisplayedAbilities();
		for (int i = 0; i < slots; i++) {
			int y = i * 22 + 3;
			// The displayed array must hold at least slots entries; a null entry is drawn as
			// Empty.
			var ability = abilities[i];
			boolean active = ability != null && ability.isEnabled();
			// Enabled abilities get a gold border.
			g.m_280509_(x + 3, y, x + WIDTH - 3, y + 18, active ? GOLD : EDGE);
			g.m_280024_(x + 4, y + 1, x + WIDTH - 4, y + 17,
					active ? 0xFF594037 : 0xFF373039, INK);
			if (ability == null) {
				label(mc, g, "Empty", x + 7, y, EDGE);
				continue;
			}
			// The longer of the shared and the ability's own cooldown is shown.
			String abilityId = ability.getConfiguration().getId();
			int sharedCooldown = JutsuCooldownHud.remaining(abilityId);
			int palladiumCooldown = JutsuCooldowns.displayRemaining(
					ability.getConfiguration().getCooldownType(),
					ability.cooldown, ability.maxCooldown, active);
			// Example: a shared cooldown of 60 ticks against an ability cooldown of 40 shows 60
			// measured against JutsuCooldownHud.maximum. A tie also uses the shared maximum.
			int cooldown = Math.max(palladiumCooldown, sharedCooldown);
			int maxCd = sharedCooldown >= palladiumCooldown
					? JutsuCooldownHud.maximum(abilityId) : ability.maxCooldown;
			if (cooldown > 0) {
				// The dark overlay spans 104 times the remaining fraction, while the paper strip
				// under the slot spans 106 times the elapsed fraction. With maxCd 200 and cooldown
				// 50, the overlay is 26 pixels and the strip 79.5 before m_14167_.
				int lit = Mth.m_14167_(104 * ratio(cooldown, maxCd));
				g.m_280509_(x + 4, y + 1, x + 4 + lit, y + 17, 0xB5231E22);
				g.m_280509_(x + 3, y + 18,
						x + 3 + Mth.m_14167_(106 * (1 - ratio(cooldown, maxCd))),
						y + 19, PAPER);
			} else if (active) {
				// A non-positive maximum activation time shows a full gold strip.
				float activation = ability.maxActivationTimer <= 0 ? 1.0F
						: ratio(ability.activationTimer, ability.maxActivationTimer);
				g.m_280509_(x + 3, y + 18, x + 3 + Mth.m_14167_(106 * activation), y + 19, GOLD);
			}
			String fullName = ability.getConfiguration().getDisplayName().getString();
			label(mc, g, shortName(fullName), x + 7, y, ability.isUnlocked()
					? (active ? GOLD : PAPER) : EDGE);
			if (ability.isUnlocked() && (cooldown > 0
					|| ability.getConfiguration().needsKey())) {
				// Ticks are divided by 20 before m_14167_, so the badge counts seconds. Without a
				// cooldown it shows the name of Palladium's key for slot i, which requires
				// ABILITY_KEYS to cover every slot.
				String badge = cooldown > 0
						? Mth.m_14167_(cooldown / 20.0F) + "s"
						: PalladiumKeyMappings.ABILITY_KEYS[i].m_90863_().getString();
				// Scales the badge to fit 15 pixels, never above 0.8; a 30-pixel string gets 0.5.
				// Math.max keeps an empty badge from dividing by zero.
				float scale = Math.min(0.8F,
						15.0F / Math.max(1, mc.f_91062_.m_92895_(badge)));
				int w = Mth.m_14167_(mc.f_91062_.m_92895_(badge) * scale);
				g.m_280509_(x + WIDTH - 22, y + 3, x + WIDTH - 5, y + 15, RED);
				g.m_280168_().m_85836_();
				g.m_280168_().m_252880_(x + WIDTH - 13.5F - w / 2.0F, y + 6, 200.0F);
				g.m_280168_().m_85841_(scale, scale, 1.0F);
				g.m_280056_(mc.f_91062_, badge, 0, 0, 0xFFFFECD0, false);
				g.m_280168_().m_85849_();
			}
			// With chat open, the full ability name is shown beside the bar.
			if (mc.f_91080_ instanceof ChatScreen) {
				// The space is m_280182_ minus WIDTH, 9 per energy bar and 30 more, but never
				// under 30; the name is cut to fit it.
				int width = Math.max(30, g.m_280182_() - WIDTH - list.getEnergyBars().size() * 9 - 30);
				String name = mc.f_91062_.m_92834_(fullName, width);
				int textWidth = mc.f_91062_.m_92895_(name);
				// Left bars place the name to the right of the bar and its gauges; right bars
				// place it to their left, offset by the text width.
				int nameX = left(position)
						? WIDTH + list.getEnergyBars().size() * 9 + 3
						: x - list.getEnergyBars().size() * 9 - textWidth - 9;
				panel(g, nameX - 3, y + 2, textWidth + 6, 14);
				g.m_280056_(mc.f_91062_, name, nameX, y + 5, INK, false);
			}
		}
		roller(g, x, 0);
		roller(g, x, slots * 22 + 1);
		g.m_280168_().m_85849_();
	}
	
	private static String shortName(String name) {
		// Keeps the text after the last colon, or the whole name when there is none because
		// lastIndexOf returns -1. For example, 'Fire: Great Fireball Technique' becomes 'Great
		// Fireball'.
		String shortName = name.substring(name.lastIndexOf(':') + 1).strip();
		return shortName.replace(" Technique", "").replace(" Jutsu", "")
				.replace("Release Song", "Song").replace("Tailed Beast", "Beast")
				.replace("Six Paths", "6 Paths").replace("Super Mini", "Mini");
	}
	
	private static void label(Minecraft mc, GuiGraphics g, String name, int x,
			int y, int color) {
		// Measured in unscaled pixels even though the text is drawn at 0.8.
		int width = 99;
		String first = mc.f_91062_.m_92834_(name, width);
		String second = "";
		// When the name overflows, it breaks at the last space inside the fitted part, or at the
		// fit boundary if that part has no space after index 0. An overlong second line is cut and
		// given "...".
		if (first.length() < name.length()) {
			int space = first.lastIndexOf(' ');
			if (space > 0)
				first = first.substring(0, space);
			second = name.substring(first.length()).strip();
			if (mc.f_91062_.m_92895_(second) > width)
				second = mc.f_91062_.m_92834_(second, width
						- mc.f_91062_.m_92895_("...")) + "...";
		}
		g.m_280168_().m_85836_();
		// Single-line labels sit 6 pixels down and two-line labels 2 pixels down, so either fits
		// within the 18-pixel slot.
		g.m_280168_().m_252880_(x, y + (second.isEmpty() ? 6 : 2), 200.0F);
		g.m_280168_().m_85841_(0.8F, 0.8F, 1.0F);
		g.m_280056_(mc.f_91062_, first, 0, 0, color, false);
		if (!second.isEmpty())
			g.m_280056_(mc.f_91062_, second, 0, 10, color, false);
		g.m_280168_().m_85849_();
	}
	
	private static float ratio(int value, int max) {
		// Clamped to 0..1, and 1 when max is zero or negative, so a missing maximum reads as full.
		return max <= 0 ? 1.0F : Mth.m_14036_(value / (float) max, 0.0F, 1.0F);
	}
	
	public static void indicator(Minecraft mc, GuiGraphics g,
			AbilityBarRenderer.Position position, AbilityBarRenderer.AbilityList list,
			boolean showKey) {
		// At bottom positions the header moves up 117 pixels unless collapsed; its 46x22 panel
		// gets 6-wide end caps at x 0 and 46.
		g.m_280168_().m_85836_();
		if (bottom(position) && !collapsed)
			g.m_280168_().m_252880_(0.0F, -117.0F, 0.0F);
		panel(g, 3, 3, 46, 22);
		g.m_280509_(7, 6, 45, 7, EDGE);
		g.m_280509_(7, 21, 45, 22, EDGE);
		for (int end : new int[] {0, 46}) {
			g.m_280509_(end, 1, end + 6, 27, INK);
			g.m_280509_(end + 1, 2, end + 5, 26, EDGE);
			g.m_280509_(end + 2, 3, end + 4, 25, PAPER);
			g.m_280509_(end, 1, end + 6, 4, RED);
			g.m_280509_(end, 24, end + 6, 27, RED);
		}
		// Left positions put the icon at 28 and the key badge at 8; right positions swap them.
		int arrowX = left(position) ? 28 : 8;
		list.getPower().getIcon().draw(mc, g,
				DataContext.forPower(mc.f_91074_, list.getPowerHolder()), arrowX, 6);
		RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
		// Key badge for switching the ability list; the second mark lights up while crouching.
		int x = left(position) ? 8 : 27;
		g.m_280509_(x, 8, x + 17, 20, RED);
		if (showKey) {
			String key = mc.f_91062_.m_92834_(
					PalladiumKeyMappings.SWITCH_ABILITY_LIST.m_90863_().getString(), 17);
			g.m_280056_(mc.f_91062_, key, x + (17 - mc.f_91062_.m_92895_(key)) / 2, 10, PAPER, false);
		}
		g.m_280509_(x + 4, 21, x + 8, 23, RED);
		if (mc.f_91074_.m_6047_())
			g.m_280509_(x + 10, 21, x + 14, 23, RED);
		g.m_280168_().m_85849_();
	}
	
	/**
	 * Takes its position from PalladiumConfig rather than a parameter. Unlike abilities, the
	 * bottom shift depends on chat being closed, not on simple mode.
	 */
	public static void energy(GuiGraphics g, AbilityBarRenderer.AbilityList list) {
		if (collapsed) return;
		g.m_280168_().m_85836_();
		boolean chatOpen = Minecraft.m_91087_().f_91080_ instanceof ChatScreen;
		if (bottom(PalladiumConfig.Client.ABILITY_BAR_POSITION.get()) && !chatOpen)
			g.m_280168_().m_252880_(0.0F, BOTTOM_OFFSET, 0.0F);
		// The first gauge starts at WIDTH-24 on the left or -88 on the right, and each later one
		// steps 9 pixels right.
		int x = left(PalladiumConfig.Client.ABILITY_BAR_POSITION.get())
				? WIDTH - 24 : -88;
		for (var bar : list.getEnergyBars()) {
			panel(g, x, 0, 9, 104);
			g.m_280509_(x + 3, 3, x + 6, 101, INK);
			// The fill is 98 times the ratio, drawn upward from 101. Tick marks fall at 21, 41, 61
			// and 81.
			int fill = Mth.m_14167_(98 * ratio(bar.get(), bar.getMax()));
			g.m_280509_(x + 3, 101 - fill, x + 6, 101,
					0xFF000000 | bar.getConfiguration().color().getRGB());
			for (int y = 21; y < 100; y += 20)
				g.m_280509_(x + 3, y, x + 6, y + 1, INK);
			x += 9;
		}
		g.m_280168_().m_85849_();
	}
}
