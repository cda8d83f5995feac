/*
 * Runs the server-side state for jinchuriki chakra modes, bijuu transformations, the hosted
 * baryon, demon, aura and skeletal forms, and Tenseigan chakra mode, all keyed by one integer mode
 * per player. A form starts when tickBeastInput sees an ability newly enabled. It is recorded in
 * persistent data (ACTIVE, MODE and the original SCALE) and mirrored by a hidden, infinite marker
 * effect whose amplifier encodes the mode, so mode() can rebuild it from effects alone. While a
 * form is active, each END-phase tick drains 27 normal chakra every 5 ticks, re-applies the marker
 * and giant scale, and calls stopJinchuriki when the bond, hosted power, ability or chakra is
 * gone. stopJinchuriki restores scale, removes the keys and, for baryon modes, starts a shared
 * cooldown; death, logout, login reset and clone all go through stop. Aura, wing and weapon
 * visuals are published as entity tags by syncAuraGates.
 */
package com.galdetra;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.energybar.EnergyBar;

import top.theillusivec4.curios.api.CuriosApi;

import virtuoel.pehkui.api.ScaleData;
import virtuoel.pehkui.api.ScaleTypes;

@Mod.EventBusSubscriber(modid = "galdetra", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ChakraModeEvents {
	/**
	 * Mode numbering: 0-18 are beast chakra modes and transformations, 19 is ten tails, 20 is
	 * Tenseigan, 21-29 baryon, 30-38 demon, 39-47 aura and 48-56 skeletal (see
	 * HostedForm.firstMode). 57-71 hold the boss-beast chakra modes and their hosted forms.
	 */
	public static final int TEN_TAILS_MODE = 19;
	public static final int TENSEIGAN_MODE = 20;
	public static final int JEAN_DEMON_MODE = 57;
	public static final int JEAN_AURA_MODE = 58;
	public static final int JEAN_SKELETAL_MODE = 59;
	public static final int WITHER_CHAKRA_MODE = 60;
	public static final int WITHER_AURA_MODE = 61;
	public static final int WITHER_DEMON_MODE = 62;
	public static final int WITHER_SKELETAL_MODE = 63;
	public static final int ELDER_GUARDIAN_CHAKRA_MODE = 64;
	public static final int ELDER_GUARDIAN_AURA_MODE = 65;
	public static final int ELDER_GUARDIAN_DEMON_MODE = 66;
	public static final int ELDER_GUARDIAN_SKELETAL_MODE = 67;
	public static final int WARDEN_CHAKRA_MODE = 68;
	public static final int WARDEN_AURA_MODE = 69;
	public static final int WARDEN_DEMON_MODE = 70;
	public static final int WARDEN_SKELETAL_MODE = 71;
	/**
	 * These equal 9 plus an index into HostedForm.bossModes, so
	 * DEMON.modeFor(WITHER_FORM_AMPLIFIER) = bossModes[1] = WITHER_DEMON_MODE (62); the order of
	 * bossModes in each enum constant must match them.
	 */
	public static final int JEAN_FORM_AMPLIFIER = 9;
	public static final int WITHER_FORM_AMPLIFIER = 10;
	public static final int ELDER_GUARDIAN_FORM_AMPLIFIER = 11;
	public static final int WARDEN_FORM_AMPLIFIER = 12;
	/**
	 * Same value as JEAN_FORM_AMPLIFIER, which is what DEMON.amplifier(JEAN_DEMON_MODE) yields for
	 * mode 57.
	 */
	public static final int JEAN_DEMON_AMPLIFIER = 9;
	private static final String BARYON_READY_TAG = "galdetra_baryon_ready";
	/**
	 * Persistent long holding the game time when the baryon cooldown ends; if it is absent or in
	 * the past, there is no cooldown.
	 */
	static final String BARYON_READY_AT = "galdetra:baryon_ready_at";
	/**
	 * 12000 ticks is ten minutes at 20 ticks per second. syncBeastCooldown also uses this value as
	 * the maxCooldown it recognises as its own.
	 */
	private static final int BARYON_COOLDOWN = 12000;
	static final String BARYON_ABILITY = "baryon_mode";
	public static final String DEMON_ABILITY = "bijuu_demon_form";
	public static final String AURA_ABILITY = "bijuu_aura_form";
	public static final String SKELETAL_ABILITY = "bijuu_skeletal_demon_form";
	public static final String TENSEIGAN_TAG = "galdetra_tenseigan_chakra_mode";
	/**
	 * Keys for the running form. stopJinchuriki and clone remove ACTIVE, MODE, SCALE, WINGS,
	 * PENDING and REFILL together. PENDING holds a game time until which a form may wait for its
	 * ability to appear.
	 */
	private static final String ACTIVE = "galdetra:chakra_mode_active";
	private static final String PENDING = "galdetra:chakra_mode_pending_until";
	private static final String REFILL = "galdetra:chakra_mode_pending_refill";
	private static final String MODE = "galdetra:chakra_mode";
	/**
	 * Base keys for press edge detection of the hosted forms; each hosted binding appends "_" plus
	 * a beast name to one of these.
	 */
	private static final String TRIGGER = "galdetra:chakra_mode_trigger";
	private static final String DEMON_TRIGGER = "galdetra:bijuu_demon_trigger";
	private static final String AURA_TRIGGER = "galdetra:bijuu_aura_trigger";
	private static final String SKELETAL_TRIGGER = "galdetra:bijuu_skeletal_demon_trigger";
	private static final String SCALE = "galdetra:chakra_mode_original_scale";
	private static final String WINGS = "galdetra:chakra_mode_original_wings";
	/**
	 * Attribute modifier ids that removeLegacyPlayerModifiers strips from max health and movement
	 * speed on login and clone; nothing in this class adds them.
	 */
	private static final UUID HEALTH = UUID.fromString("eaee3c01-e5cf-42de-9915-e8f5fa35fd18");
	private static final UUID SPEED = UUID.fromString("e581bd31-1832-4702-a549-758d6ce33812");
	private static final UUID TENSEIGAN_HEALTH = UUID.fromString("97b8bc05-2341-4a2b-b2f2-fc0154a80b51");
	private static final UUID TENSEIGAN_SPEED = UUID.fromString("c2510258-1b51-4bf3-81c8-7888c1b5d13d");
	/**
	 * Target base scale for giant modes (isGiant). tick re-applies it when the target drifts by
	 * more than 0.001.
	 */
	private static final float BIJUU_TRANSFORMATION_SCALE = 4.4444447F;
	private static final int JEAN_MODE = 2;
	private static final int CHOMEI_CLOAK_MODE = 9;
	private static final String BIJUU_READY_TAG = "galdetra_bijuu_forms_ready";
	/**
	 * The order matters because tickBeastInput honours only the first form whose press it sees in
	 * a tick. Several forms share a power, so forms are told apart by ability name.
	 */
	private static final Form[] BEAST_FORMS = {
		new Form(0, "nine_tails_jinchuriki", "kurama_chakra_mode"),
		new Form(1, "nine_tails_jinchuriki", "kurama_transformation"),
		new Form(JEAN_MODE, "ender_dragon_jinchuriki", "jean_chakra_mode"),
		new Form(3, "one_tails_jinchuriki", "shukaku_chakra_mode"),
		new Form(4, "two_tails_jinchuriki", "matatabi_chakra_mode"),
		new Form(5, "three_tails_jinchuriki", "isobu_chakra_mode"),
		new Form(6, "four_tails_jinchuriki", "son_goku_chakra_mode"),
		new Form(7, "five_tails_jinchuriki", "kokuo_chakra_mode"),
		new Form(8, "six_tails_jinchuriki", "saiken_chakra_mode"),
		new Form(CHOMEI_CLOAK_MODE, "seven_tails_jinchuriki", "chomei_chakra_mode"),
		new Form(10, "eight_tails_jinchuriki", "gyuki_chakra_mode"),
		new Form(11, "one_tails_jinchuriki", "shukaku_transformation"),
		new Form(12, "two_tails_jinchuriki", "matatabi_transformation"),
		new Form(13, "three_tails_jinchuriki", "isobu_transformation"),
		new Form(14, "four_tails_jinchuriki", "son_goku_transformation"),
		new Form(15, "five_tails_jinchuriki", "kokuo_transformation"),
		new Form(16, "six_tails_jinchuriki", "saiken_transformation"),
		new Form(17, "seven_tails_jinchuriki", "chomei_transformation"),
		new Form(18, "eight_tails_jinchuriki", "gyuki_transformation"),
		new Form(TEN_TAILS_MODE, "ten_tails_jinchuriki", "ten_tails_chakra_mode"),
		new Form(WITHER_CHAKRA_MODE, "wither_jinchuriki", "wither_chakra_mode"),
		new Form(ELDER_GUARDIAN_CHAKRA_MODE, "elder_guardian_jinchuriki", "elder_guardian_chakra_mode"),
		new Form(WARDEN_CHAKRA_MODE, "warden_jinchuriki", "warden_chakra_mode")
	};
	/**
	 * Adds Tenseigan (20), which has no beast. toUnmodifiableMap throws IllegalStateException on a
	 * repeated key, so every Form mode must be unique or class initialisation fails.
	 */
	private static final Map<Integer, Form> FORMS_BY_MODE = Stream.concat(
		Arrays.stream(BEAST_FORMS), Stream.of(new Form(TENSEIGAN_MODE, "tenseigan", "tenseigan_chakra_mode")))
		.collect(Collectors.toUnmodifiableMap(Form::mode, form -> form));
	/**
	 * Ability names of the beast forms, tested by isBijuuModeBinding; the Tenseigan ability is not
	 * included.
	 */
	private static final Set<String> BIJUU_BINDINGS = Arrays.stream(BEAST_FORMS)
		.map(Form::ability).collect(Collectors.toUnmodifiableSet());
	/**
	 * Kept in one array so the per-tick loops reuse it instead of the fresh clone that values()
	 * returns on each call.
	 */
	private static final HostedForm[] HOSTED_FORMS = HostedForm.values();
	private static final String AURA_TAG_PREFIX = "galdetra_chakra_aura_";
	private static final String WING_AURA_TAG_PREFIX = "galdetra_chakra_wing_aura_";
	private static final String WEAPON_AURA_TAG_PREFIX = "galdetra_susanoo_weapon_aura_";
	/**
	 * Canonical Susanoo style numbers; canonicalSusanooStyle folds every other number onto one of
	 * these.
	 */
	private static final List<Integer> SUSANOO_STYLES = List.of(0, 1, 2, 3, 4, 5, 9, 17, 19, 21, 23, 25, 27, 29);
	/**
	 * Must stay below SUSANOO_STYLES. Static fields initialise in source order and auraNames reads
	 * that list, so declared earlier it would see null.
	 */
	private static final List<String> AURA_NAMES = auraNames();

	private ChakraModeEvents() {
	}

	/**
	 * Returns the hosted form whose amplifier mapping accepts the mode. For example, 33 gives
	 * DEMON (amplifier 3) and 61 gives AURA (bossModes index 1, amplifier 10). Plain chakra modes,
	 * 20 and -1 give null.
	 */
	private static HostedForm hostedForm(int mode) {
		if (mode < 0) return null;
		for (HostedForm form : HOSTED_FORMS) if (form.amplifier(mode) >= 0) return form;
		return null;
	}

	/**
	 * Rebuilds the mode from effects, which is how activeBeastMode answers on the client side.
	 * Hosted markers are checked first in HOSTED_FORMS order, then CHAKRA_MODE_EFFECT, whose
	 * amplifier is the mode itself, then Tenseigan. For example, a BARYON effect with amplifier 4
	 * gives 21 + 4 = 25.
	 */
	public static int mode(Player player) {
		for (HostedForm form : HOSTED_FORMS) {
			MobEffectInstance marker = player.m_21124_(form.effect.get());
			if (marker != null) {
				// An amplifier that maps to no mode, such as 9 on BARYON, which has no boss modes,
				// gives -1 and the search goes on.
				int hosted = form.modeFor(marker.m_19564_());
				if (hosted >= 0) return hosted;
			}
		}
		MobEffectInstance effect = player.m_21124_(GaldeTra.CHAKRA_MODE_EFFECT.get());
		return effect != null ? effect.m_19564_() : tenseiganActive(player) ? TENSEIGAN_MODE : -1;
	}

	/**
	 * The Tenseigan value (1.0 or 0.0) is passed to with first, and the form's value is then
	 * passed to with on that result: aura 0.25, demon 0.5, skeletal 0.75, baryon 2.0, ten tails
	 * 1.5, giant 1.25, and 1.0 for other chakra modes.
	 */
	static TransformationStats.Bonuses statBonuses(Player player) {
		TransformationStats.Bonuses forms = TransformationStats.Bonuses.NONE
			.with(tenseiganActive(player) ? 1.0 : 0.0);
		int mode = activeBeastMode(player);
		HostedForm hosted = hostedForm(mode);
		if (hosted != null) return forms.with(switch (hosted) {
			case AURA -> 0.25;
			case DEMON -> 0.5;
			case SKELETAL -> 0.75;
			case BARYON -> 2.0;
		});
		// On the client, mode() can report 20 for Tenseigan, which was already counted above.
		// Unknown modes and -1 add nothing.
		if (mode == TENSEIGAN_MODE || !FORMS_BY_MODE.containsKey(mode)) return forms;
		return mode == TEN_TAILS_MODE ? forms.with(1.5) : forms.with(isGiant(mode) ? 1.25 : 1.0);
	}

	/**
	 * Baryon modes 21-29 give 1-9 tails and every other mode gives 0; for example, 25 gives 5.
	 */
	public static int baryonTails(int mode) {
		return HostedForm.BARYON.tails(mode);
	}

	/**
	 * Skeletal forms also count: mode 50 gives max(0, 3) = 3. Boss modes give 0 because tails()
	 * only covers the nine-mode range.
	 */
	public static int demonTails(int mode) {
		return Math.max(HostedForm.DEMON.tails(mode), skeletalTails(mode));
	}

	/**
	 * Boss demon and skeletal modes (57, 59, 62, ...) also count, because amplifier() checks
	 * bossModes before tails.
	 */
	public static boolean isDemonForm(int mode) {
		return HostedForm.DEMON.amplifier(mode) >= 0 || HostedForm.SKELETAL.amplifier(mode) >= 0;
	}

	public static boolean isJeanForm(int mode) {
		return mode == JEAN_MODE || isJeanImperfectForm(mode);
	}

	public static boolean isJeanImperfectForm(int mode) {
		return mode == JEAN_AURA_MODE || mode == JEAN_DEMON_MODE || mode == JEAN_SKELETAL_MODE;
	}

	public static boolean isWitherForm(int mode) {
		return mode == WITHER_CHAKRA_MODE || isWitherImperfectForm(mode);
	}

	public static boolean isWitherImperfectForm(int mode) {
		return mode == WITHER_AURA_MODE || mode == WITHER_DEMON_MODE || mode == WITHER_SKELETAL_MODE;
	}

	public static boolean isElderGuardianForm(int mode) {
		return mode == ELDER_GUARDIAN_CHAKRA_MODE || isElderGuardianImperfectForm(mode);
	}

	public static boolean isElderGuardianImperfectForm(int mode) {
		return mode == ELDER_GUARDIAN_AURA_MODE
			|| mode == ELDER_GUARDIAN_DEMON_MODE
			|| mode == ELDER_GUARDIAN_SKELETAL_MODE;
	}

	public static int skeletalTails(int mode) {
		return HostedForm.SKELETAL.tails(mode);
	}

	public static boolean isSkeletalForm(int mode) {
		return HostedForm.SKELETAL.amplifier(mode) >= 0;
	}

	public static boolean isWardenForm(int mode) {
		return mode == WARDEN_CHAKRA_MODE || isWardenImperfectForm(mode);
	}

	public static boolean isWardenImperfectForm(int mode) {
		return mode == WARDEN_AURA_MODE || mode == WARDEN_DEMON_MODE || mode == WARDEN_SKELETAL_MODE;
	}

	static boolean isDemonicFormAbility(String ability) {
		return DEMON_ABILITY.equals(ability) || SKELETAL_ABILITY.equals(ability);
	}

	static boolean isBijuuModeBinding(String ability) {
		return BIJUU_BINDINGS.contains(ability);
	}

	/**
	 * Matches the power id and the ability name together, since every hosted binding of one form
	 * uses the same ability name under different powers. stopJinchuriki uses this to choose which
	 * abilities get the baryon cooldown.
	 */
	public static boolean isJinchurikiForm(ResourceLocation power, String ability) {
		for (Form form : BEAST_FORMS) {
			if (form.id.equals(power) && form.ability.equals(ability)) return true;
		}
		for (HostedBinding binding : HostedBinding.ALL) {
			if (binding.power.equals(power) && binding.form.ability.equals(ability)) return true;
		}
		return false;
	}

	public static int auraTails(int mode) {
		return HostedForm.AURA.tails(mode);
	}

	public static boolean auraActive(Player player) {
		return isAuraForm(activeBeastMode(player));
	}

	public static boolean isAuraForm(int mode) {
		return HostedForm.AURA.amplifier(mode) >= 0;
	}

	public static boolean demonActive(Player player) {
		int mode = activeBeastMode(player);
		return isDemonForm(mode);
	}

	public static boolean baryonActive(Player player) {
		return activeBaryonTails(player) > 0;
	}

	static int activeBaryonTails(Player player) {
		return baryonTails(activeBeastMode(player));
	}

	private static int hostedTails(int mode) {
		HostedForm form = hostedForm(mode);
		return form == null ? 0 : form.tails(mode);
	}

	static int activeHostedTails(Player player) {
		return hostedTails(activeBeastMode(player));
	}

	/**
	 * Covers the seven-tails cloak (9), its transformation (17, whose base mode is 9) and any
	 * hosted form with 7 tails, for example demon mode 36.
	 */
	public static boolean isChomeiForm(int mode) {
		return baseMode(mode) == CHOMEI_CLOAK_MODE || hostedTails(mode) == 7;
	}

	/**
	 * On the client the mode comes from effects. On the server the persistent keys decide, so a
	 * marker effect without ACTIVE does not count there.
	 */
	private static int activeBeastMode(Player player) {
		if (player.m_9236_().f_46443_) return mode(player);
		CompoundTag data = player.getPersistentData();
		return data.m_128471_(ACTIVE) ? data.m_128451_(MODE) : -1;
	}

	/**
	 * Remaining ticks, clamped to 0-12000. For example, ready at 15000 with game time 10000 gives
	 * 5000. A missing key reads as 0 and yields 0.
	 */
	public static int beastCooldownRemaining(Player player) {
		long until = player.getPersistentData().m_128454_(BARYON_READY_AT);
		return (int) Math.max(0L, Math.min(BARYON_COOLDOWN, until - player.m_9236_().m_46467_()));
	}

	public static boolean beastCoolingDown(Player player) {
		return beastCooldownRemaining(player) > 0;
	}

	/**
	 * 18 fixed names, baryon_1 to baryon_9, and three variants (plain, left_, right_) for each of
	 * the 14 Susanoo styles: 69 names. These are all the aura tags syncAuraGates sets or clears.
	 */
	private static List<String> auraNames() {
		ArrayList<String> names = new ArrayList<>(List.of("kurama", "jean", "shukaku", "matatabi",
			"isobu", "son_goku", "kokuo", "saiken", "chomei", "gyuki", "tenseigan", "lightning",
			"lava", "gates_green", "gates_blue", "gates_red", "raimei", "kokuyo"));
		for (int tails = 1; tails <= 9; tails++) names.add("baryon_" + tails);
		for (int style : SUSANOO_STYLES) for (String side : List.of("", "left_", "right_")) {
			names.add("susanoo_" + side + style);
		}
		return List.copyOf(names);
	}

	/**
	 * 10-15 become 0-5, 16 becomes 9, even numbers 18-30 drop by one (22 gives 21), and any other
	 * number outside the list, such as 7, becomes 0.
	 */
	static int canonicalSusanooStyle(int style) {
		if (style >= 10 && style <= 15) return style - 10;
		if (style == 16) return 9;
		if (style >= 18 && style <= 30 && style % 2 == 0) return style - 1;
		return SUSANOO_STYLES.contains(style) ? style : 0;
	}

	/**
	 * Returns a canonical style, or -1 for no Susanoo aura. Precedence is the Perfect Susanoo
	 * effect, then Perfect or Full armour in the first "body" curio slot with its SusanooStyle
	 * NBT, then any rib cage source using the equipped palette. Style 31 in the first two cases
	 * means no aura.
	 */
	private static int susanooStyle(Player player) {
		MobEffectInstance perfect = player.m_21124_(GaldeTra.PERFECT_SUSANOO_EFFECT.get());
		if (perfect != null) {
			return perfect.m_19564_() == 31 ? -1 : canonicalSusanooStyle(perfect.m_19564_());
		}
		// Yields the empty stack when Curios has no inventory or no "body" slot handler, so the
		// item checks below fail.
		ItemStack body = CuriosApi.getCuriosInventory(player)
			.map(handler -> handler.getStacksHandler("body")
				.map(h -> h.getStacks().getStackInSlot(0)).orElse(ItemStack.f_41583_))
			.orElse(ItemStack.f_41583_);
		if (body.m_150930_(GaldeTra.PERFECT_SUSANOO_ARMOR.get())
			|| body.m_150930_(GaldeTra.FULL_SUSANOO_ARMOR.get())) {
			int style = body.m_41784_().m_128451_("SusanooStyle");
			return style == 31 ? -1 : canonicalSusanooStyle(style);
		}
		if (player.m_21023_(GaldeTra.SUSANOO_RIB_CAGE_EFFECT.get())
			|| body.m_150930_(GaldeTra.SUSANOO_RIB_CAGE.get())
			|| SusanooPower.ability(player, "susanoo_rib_cage", true) != null) {
			SusanooPalette palette = SusanooPalette.equipped(player);
			// The left palette style wins, then the right one, and 0 when both are negative.
			return canonicalSusanooStyle(palette.left() >= 0 ? palette.left()
				: palette.right() >= 0 ? palette.right() : 0);
		}
		return -1;
	}

	/**
	 * Picks one aura name, and only on the server for a living, present non-spectator. Demon and
	 * aura forms get none. Otherwise the first match wins: baryon, Susanoo, Tenseigan, beast
	 * chakra mode, Eight Gates 3 or higher, Six Paths Sage Mode, then the lava chakra mode.
	 */
	static String auraName(Player player) {
		if (player.m_9236_().f_46443_ || !player.m_6084_() || player.m_213877_() || player.m_5833_()) {
			return null;
		}
		int mode = mode(player);
		if (isDemonForm(mode) || isAuraForm(mode)) return null;
		int tails = baryonTails(mode);
		if (tails > 0) return "baryon_" + tails;
		int susanoo = susanooStyle(player);
		if (susanoo >= 0) return "susanoo_" + susanoo;
		if (TenseiganEvents.mode(player)) return "tenseigan";
		// baseMode maps transformations 11-18 onto their chakra modes, so 11 yields "shukaku".
		// Modes 19, 20 and the boss modes fall through to null.
		String beast = switch (baseMode(mode)) {
			case 0, 1 -> "kurama";
			case JEAN_MODE -> "jean";
			case 3 -> "shukaku";
			case 4 -> "matatabi";
			case 5 -> "isobu";
			case 6 -> "son_goku";
			case 7 -> "kokuo";
			case 8 -> "saiken";
			case 9 -> "chomei";
			case 10 -> "gyuki";
			default -> (String) null;
		};
		if (beast != null) return beast;
		int gate = EightGates.active(player);
		// Gates 3-6 give green, 7 gives blue and 8 gives red.
		if (gate >= 3) return gate == 8 ? "gates_red" : gate == 7 ? "gates_blue" : "gates_green";
		if (player.m_21023_(GaldeTra.SIX_PATHS_SAGE_MODE_EFFECT.get())) return "kurama";
		if (FiftyJutsuEvents.chakraModeActive(player)) return "lava";
		return null;
	}

	/**
	 * Jean mode and both seven-tails modes have wings. Any other active mode, or heaven seal stage
	 * 2, rules them out. Otherwise wings come only from a Perfect Susanoo effect that is neither
	 * style 31 nor a full-Susanoo style.
	 */
	public static boolean auraWings(Player player) {
		int mode = mode(player);
		if (mode == JEAN_MODE || baseMode(mode) == CHOMEI_CLOAK_MODE) return true;
		if (mode >= 0 || CursedSealHeaven.stage(player) == 2) return false;
		if (player.m_21023_(ShinobiTacticsCombat.BUTTERFLY_CHAKRA.get())) return false;
		MobEffectInstance perfect = player.m_21124_(GaldeTra.PERFECT_SUSANOO_EFFECT.get());
		return perfect != null && perfect.m_19564_() != 31
			&& !PerfectSusanooEvents.isFullSusanooStyle(perfect.m_19564_());
	}

	/**
	 * Writes auraName into entity tags. Every name in AURA_NAMES has its aura tag and wing tag
	 * added or removed on each call, so names that are no longer selected lose their tags. A mixed
	 * palette replaces the single susanoo name with a left_ name and a right_ name.
	 */
	static void syncAuraGates(Player player) {
		if (player.m_9236_().f_46443_) return;
		String selected = auraName(player);
		HashSet<String> enabled = new HashSet<>();
		if (selected != null) enabled.add(selected);
		if (selected != null && selected.startsWith("susanoo_")) {
			SusanooPalette palette = SusanooPalette.equipped(player);
			if (palette.mixed()) {
				enabled.clear();
				enabled.add("susanoo_left_" + canonicalSusanooStyle(palette.left()));
				enabled.add("susanoo_right_" + canonicalSusanooStyle(palette.right()));
			}
		}
		boolean wings = auraWings(player);
		for (String name : AURA_NAMES) {
			if (enabled.contains(name)) player.m_20049_(AURA_TAG_PREFIX + name);
			else player.m_20137_(AURA_TAG_PREFIX + name);
			if (wings && enabled.contains(name)) player.m_20049_(WING_AURA_TAG_PREFIX + name);
			else player.m_20137_(WING_AURA_TAG_PREFIX + name);
		}
		boolean visible = player.m_6084_() && !player.m_213877_() && !player.m_5833_();
		// Side 0 is the left hand and side 1 the right. A held style that is not in
		// SUSANOO_STYLES, or -1 when the player is not visible, matches no tag, so every weapon
		// tag for that side is cleared.
		for (int side = 0; side < 2; side++) {
			int held = visible
				? SusanooPalette.weaponStyle(SusanooPalette.weaponInSide(player, side))
				: -1;
			String hand = side == 0 ? "left_" : "right_";
			for (int style : SUSANOO_STYLES) {
				String tag = WEAPON_AURA_TAG_PREFIX + hand + style;
				if (held == style) player.m_20049_(tag);
				else player.m_20137_(tag);
			}
		}
	}

	public static boolean tenseiganActive(Player player) {
		return player.m_6084_() && !player.m_5833_()
			&& player.m_21023_(GaldeTra.TENSEIGAN_CHAKRA_MODE_EFFECT.get());
	}

	public static boolean isKuramaActive(Player player) {
		return mode(player) == 0 || mode(player) == 1;
	}

	/**
	 * Giant modes are the Kurama transformation (1) and the other transformations, 11-18.
	 */
	public static boolean isGiant(int mode) {
		return mode == 1 || mode >= 11 && mode <= 18;
	}

	public static int baseMode(int mode) {
		return mode >= 11 && mode <= 18 ? mode - 8 : mode;
	}

	/**
	 * Baryon modes need a bond with their binding's beast. Plain forms need one only when their
	 * power maps to a Gedo beast. Demon, aura and skeletal modes, Tenseigan and -1 pass, because
	 * they have no beast to check.
	 */
	private static boolean hasRequiredTrust(Player player, int mode) {
		if (baryonTails(mode) > 0) {
			HostedBinding binding = HostedBinding.BY_MODE.get(mode);
			return BeastBond.bonded(player, GedoBijuu.fromPower(binding.power));
		}
		Form form = FORMS_BY_MODE.get(mode);
		GedoBijuu beast = form == null ? null : GedoBijuu.fromPower(form.id);
		return beast == null || BeastBond.bonded(player, beast);
	}

	/**
	 * LOWEST priority places this after other listeners of the event. Work happens only in the END
	 * phase on the server, in this order: Tenseigan migration, bond check, Tenseigan upkeep, input
	 * handling, rasengan gating, regeneration, then upkeep of the stored form.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void tick(TickEvent.PlayerTickEvent event) {
		Player player = event.player;
		if (event.phase == TickEvent.Phase.END && !player.m_9236_().f_46443_) {
			migrateTenseigan(player);
			if (!hasRequiredTrust(player, activeBeastMode(player))) stopJinchuriki(player);
			refreshTenseigan(player);
			tickBeastInput(player);
			PowerManager.getPowerHandler(player).ifPresent(handler -> {
				String active = BeastRasenganAccess.activePower(player);
				// Only galdetra powers whose path ends in _jinchuriki are checked. Kurama-only
				// rasengan variants that are still enabled get keyPressed(player, false) when
				// their power is not the active one or their prerequisites fail.
				handler.getPowerHolders().forEach((id, holder) -> {
					if (id.m_135827_().equals("galdetra")
						&& id.m_135815_().endsWith("_jinchuriki")) {
						for (KuramaRasengan variant : KuramaRasengan.values()) {
							if (!variant.requiresKurama()) continue;
							AbilityInstance held = holder.getAbilities().get(variant.id);
							if (held != null && held.isEnabled() && (!id.m_135815_().equals(active)
								|| !BeastRasenganAccess.prerequisites(player, variant.id))) {
								held.keyPressed(player, false);
							}
						}
					}
				});
			});
			// Every 20 ticks a hurt player who can use the nine-tails power heals 2.0. This needs
			// the unlocked ability named after the power: nine_tails_jinchuriki, or
			// ten_tails_jinchuriki in mode 19.
			if (BeastRasenganAccess.canUsePower(player, "nine_tails_jinchuriki")
				&& player.f_19797_ % 20 == 0 && player.m_6084_() && !player.m_5833_()
				&& player.m_21223_() < player.m_21233_()) {
				String power = mode(player) == TEN_TAILS_MODE
					? "ten_tails_jinchuriki" : "nine_tails_jinchuriki";
				AbilityInstance jinchuriki = PowerManager.getPowerHandler(player)
					.map(handler -> handler.getPowerHolders().get(
						new ResourceLocation("galdetra", power)))
					.map(holder -> holder.getAbilities().get(power)).orElse(null);
				if (jinchuriki != null && jinchuriki.isUnlocked()) player.m_5634_(2.0F);
			}
			CompoundTag data = player.getPersistentData();
			if (!data.m_128471_(ACTIVE)) return;
			int mode = data.m_128451_(MODE);
			HostedBinding binding = HostedBinding.BY_MODE.get(mode);
			// A running cooldown ends any stored form, and a hosted form also ends once its power
			// is no longer hosted.
			if (beastCoolingDown(player)
				|| binding != null && !JinchurikiPowerProvider.hosts(player, binding.power)) {
				stopJinchuriki(player);
				return;
			}
			AbilityInstance ability = ability(player, mode);
			EnergyBar energy = energy(player, mode);
			// When the ability and energy have appeared, both wait keys are dropped. Otherwise a
			// plain Form whose power is equipped is held without drain until the PENDING time.
			// Hosted modes have no Form, so they fall through to the stop check.
			if (data.m_128441_(PENDING) && player.m_6084_() && !player.m_5833_()) {
				if (ability != null && ability.isUnlocked() && energy != null) {
					data.m_128473_(PENDING);
					data.m_128473_(REFILL);
				} else {
					// Keep the form while the power is still being granted
					Form form = FORMS_BY_MODE.get(mode);
					if (form != null && player.m_9236_().m_46467_() < data.m_128454_(PENDING)
						&& JinchurikiPowerProvider.equipped(player, form.id)) {
						return;
					}
				}
			}
			// Also reached once the PENDING time has passed. 27 is both the minimum to stay in the
			// form and the cost of each drain step.
			if (!player.m_6084_() || player.m_5833_() || ability == null || !ability.isUnlocked()
				|| energy == null || energy.get() < 27) {
				stopJinchuriki(player);
				return;
			}
			// 27 every 5 ticks is 108 chakra per second. With Tenseigan also active, the same
			// NormalChakra bar loses 54 every 5 ticks.
			if (player.f_19797_ % 5 == 0) energy.set(energy.get() - 27);
			// Re-applies the marker if it was removed or changed, so mode() keeps agreeing with
			// MODE.
			if (mode(player) != mode) mark(player, mode);
			if (isElderGuardianForm(mode)) ElderGuardianJutsu.swimBonus(player, true);
			if (isGiant(mode) && Math.abs(ScaleTypes.BASE.getScaleData(player).getTargetScale()
				- BIJUU_TRANSFORMATION_SCALE) > 0.001F) {
				scale(player, BIJUU_TRANSFORMATION_SCALE);
			}
		}
	}

	/**
	 * Reads the press state of every form each tick and acts on at most one request. ready blocks
	 * presses during the cooldown, while dead or spectating, and while a baryon is active; it also
	 * drives the two ready tags.
	 */
	private static void tickBeastInput(Player player) {
		Map<ResourceLocation, IPowerHolder> powers = PowerManager.getPowerHandler(player)
			.map(handler -> handler.getPowerHolders()).orElse(Map.of());
		if (player instanceof ServerPlayer server) BeastBond.tick(server, powers);
		int remaining = beastCooldownRemaining(player);
		HostedForm current = hostedForm(activeBeastMode(player));
		boolean ready = remaining == 0 && player.m_6084_() && !player.m_5833_()
			&& current != HostedForm.BARYON;
		boolean anyOwned = false;
		int requested = -1;
		for (Form form : BEAST_FORMS) {
			IPowerHolder holder = powers.get(form.id);
			anyOwned |= holder != null;
			// readFormInput runs before the requested test, so every form's trigger key and
			// cooldown display stay current even after a request is found; the first press in
			// BEAST_FORMS order wins.
			if (readFormInput(player, holder, form.ability, form.trigger, remaining, ready)
				&& requested < 0) requested = form.mode;
		}
		// While a demon form is active, only the demon and skeletal abilities of hosted bindings
		// can be pressed.
		boolean unrestricted = !demonActive(player);
		// Removes hosted marker effects other than the current form's; when no hosted form is
		// active, all of them are removed.
		for (HostedForm form : HOSTED_FORMS) {
			if (form != current && player.m_21023_(form.effect.get())) {
				player.m_21195_(form.effect.get());
			}
		}
		for (HostedBinding binding : HostedBinding.ALL) {
			IPowerHolder holder = powers.get(binding.power);
			String id = binding.form.ability;
			boolean pressed = readFormInput(player, holder, id, binding.trigger, remaining,
				ready && (unrestricted || isDemonicFormAbility(id)));
			if (pressed && requested < 0) requested = binding.mode;
		}
		if (ready && anyOwned) player.m_20049_(BIJUU_READY_TAG);
		else player.m_20137_(BIJUU_READY_TAG);
		if (ready && anyOwned && unrestricted) player.m_20049_(BARYON_READY_TAG);
		else player.m_20137_(BARYON_READY_TAG);
		// Drops the expired cooldown time once remaining reaches 0.
		if (remaining == 0) player.getPersistentData().m_128473_(BARYON_READY_AT);
		if (requested < 0) return;
		// Pressing the active form's ability again turns the form off.
		if (requested == activeBeastMode(player)) {
			stopJinchuriki(player);
			return;
		}
		EnergyBar chakra = NormalChakra.get(player);
		HostedForm hosted = hostedForm(requested);
		// Starting needs 27 chakra, the cost of one drain step.
		if (chakra != null && chakra.get() >= 27) {
			if (hosted == HostedForm.BARYON) {
				player.m_20137_(BARYON_READY_TAG);
				player.m_20137_(BIJUU_READY_TAG);
			}
			startBeastForm(player, requested, false);
		} else {
			// The message key is built from the hosted ability, e.g.
			// "message.galdetra.baryon_mode.chakra".
			String message = hosted == null ? "message.galdetra.bijuu_chakra_mode.chakra"
				: "message.galdetra." + hosted.ability + ".chakra";
			player.m_5661_(Component.m_237115_(message), true);
		}
	}

	/**
	 * Updates the cooldown display and detects a fresh press for one ability. A missing holder or
	 * ability reads as not pressed, which clears its trigger.
	 */
	private static boolean readFormInput(Player player, IPowerHolder holder, String id,
			String trigger, int remaining, boolean ready) {
		AbilityInstance ability = holder == null ? null : holder.getAbilities().get(id);
		syncBeastCooldown(player, ability, remaining);
		return consumePress(player, ability, trigger, ready);
	}

	/**
	 * Copies the shared baryon cooldown onto an unlocked ability and syncs only when the value
	 * changes. It acts while the cooldown runs, and once more when it ends, because maxCooldown is
	 * still 12000, which sets cooldown to 0. Abilities never given 12000 keep their own cooldown
	 * when remaining is 0.
	 */
	private static void syncBeastCooldown(Player player, AbilityInstance ability, int remaining) {
		if (ability != null && ability.isUnlocked() && (remaining > 0
				|| ability.maxCooldown == BARYON_COOLDOWN)
				&& ability.cooldown != remaining) {
			ability.cooldown = remaining;
			ability.maxCooldown = BARYON_COOLDOWN;
			ability.syncState(player);
		}
	}

	/**
	 * Edge detector that returns true only on a change from not pressed to pressed. For example,
	 * an enabled ability with no trigger key stores true and returns true; on the next tick, still
	 * enabled, the states match and it returns false; once disabled or not ready, the key is
	 * removed.
	 */
	private static boolean consumePress(Player player, AbilityInstance ability, String trigger,
			boolean ready) {
		boolean pressed = ready && ability != null && ability.isUnlocked() && ability.isEnabled();
		CompoundTag data = player.getPersistentData();
		if (pressed == data.m_128471_(trigger)) return false;
		if (pressed) data.m_128379_(trigger, true);
		else data.m_128473_(trigger);
		return pressed;
	}

	/**
	 * Returns true when Tenseigan was switched off, or is on after starting. Returns false on the
	 * client, when dead, spectating or in a demon form, without an active eye, or with under 27
	 * chakra.
	 */
	public static boolean toggleTenseigan(Player player) {
		if (player.m_9236_().f_46443_ || !player.m_6084_() || player.m_5833_() || demonActive(player)) {
			return false;
		}
		migrateTenseigan(player);
		if (tenseiganActive(player)) {
			stopTenseigan(player);
			return true;
		}
		EnergyBar chakra = NormalChakra.get(player);
		if (!TenseiganEvents.eyeActive(player) || chakra == null || chakra.get() < 27) {
			return false;
		}
		startTenseigan(player);
		return tenseiganActive(player);
	}

	/**
	 * Runs inside TransformationStats.transition. It ends the heaven seal and Perfect Susanoo,
	 * then adds an infinite effect without ambient, particles or icon, unless one is already
	 * present.
	 */
	private static void startTenseigan(Player player) {
		TransformationStats.transition(player, () -> {
			CursedSealHeaven.stopForOtherTransformation(player);
			PerfectSusanooEvents.stopForOtherTransformation(player);
			if (!player.m_21023_(GaldeTra.TENSEIGAN_CHAKRA_MODE_EFFECT.get())) {
				player.m_7292_(new MobEffectInstance(
					GaldeTra.TENSEIGAN_CHAKRA_MODE_EFFECT.get(), Integer.MAX_VALUE, 0, false, false, false));
			}
			player.m_20049_(TENSEIGAN_TAG);
			SageModeNetwork.updateTruthSeekingOrbs(player);
		});
	}

	/**
	 * Without the effect, only the tag is cleared. With it, the effect stops for a dead or
	 * spectating player, an inactive eye, a missing or locked Tenseigan ability, or under 27
	 * chakra; otherwise 27 chakra is drained every 5 ticks.
	 */
	private static void refreshTenseigan(Player player) {
		if (!player.m_21023_(GaldeTra.TENSEIGAN_CHAKRA_MODE_EFFECT.get())) {
			player.m_20137_(TENSEIGAN_TAG);
			return;
		}
		EnergyBar energy = NormalChakra.get(player);
		AbilityInstance ability = ability(player, TENSEIGAN_MODE);
		if (!tenseiganActive(player) || !TenseiganEvents.eyeActive(player) || ability == null
			|| !ability.isUnlocked() || energy == null || energy.get() < 27) {
			stopTenseigan(player);
			return;
		}
		if (player.f_19797_ % 5 == 0) energy.set(energy.get() - 27);
		player.m_20049_(TENSEIGAN_TAG);
	}

	/**
	 * Converts a Tenseigan stored as ACTIVE with MODE 20 into the effect-based form. The stored
	 * record is ended, and Tenseigan restarts if the player is alive, not spectating and the eye
	 * is active. resume is computed before stopJinchuriki runs.
	 */
	private static void migrateTenseigan(Player player) {
		CompoundTag data = player.getPersistentData();
		if (!data.m_128471_(ACTIVE) || data.m_128451_(MODE) != TENSEIGAN_MODE) return;
		boolean resume = player.m_6084_() && !player.m_5833_() && TenseiganEvents.eyeActive(player);
		TransformationStats.transition(player, () -> {
			stopJinchuriki(player);
			if (resume) startTenseigan(player);
		});
	}

	/**
	 * Also removes the orb regeneration time and refreshes stats and orbs.
	 */
	public static void stopTenseigan(Player player) {
		player.m_21195_(GaldeTra.TENSEIGAN_CHAKRA_MODE_EFFECT.get());
		player.m_20137_(TENSEIGAN_TAG);
		player.getPersistentData().m_128473_("galdetra:tenseigan_orb_regenerate_at");
		TransformationStats.refresh(player);
		SageModeNetwork.updateTruthSeekingOrbs(player);
	}

	/**
	 * Only modes with a Form entry (beast forms and Tenseigan) can start here, and not during a
	 * demon form. replenish is stored as REFILL when the form has to wait for its power.
	 */
	static void activate(Player player, int mode, boolean replenish) {
		if (!FORMS_BY_MODE.containsKey(mode) || demonActive(player)) return;
		if (mode == TENSEIGAN_MODE) {
			if (TenseiganEvents.eyeActive(player) && energy(player, mode) != null
				&& energy(player, mode).get() >= 27) startTenseigan(player);
			return;
		}
		startBeastForm(player, mode, replenish);
	}

	/**
	 * Refuses during a baryon, during the cooldown, or without the needed bond.
	 */
	private static void startBeastForm(Player player, int mode, boolean replenish) {
		if (baryonActive(player) || beastCoolingDown(player)
			|| !hasRequiredTrust(player, mode)) return;
		TransformationStats.transition(player, () -> enterBeastForm(player, mode, replenish));
	}

	/**
	 * A running form is stopped first so that its original scale is restored before SCALE is
	 * captured; without that, a switch from one giant to another would store 4.44 as the original
	 * scale.
	 */
	private static void enterBeastForm(Player player, int mode, boolean replenish) {
		boolean demon = isDemonForm(mode);
		boolean aura = isAuraForm(mode);
		CursedSealHeaven.stopForOtherTransformation(player);
		PerfectSusanooEvents.stopForOtherTransformation(player);
		if (player.getPersistentData().m_128471_(ACTIVE)) stopJinchuriki(player);
		if (demon && tenseiganActive(player)) stopTenseigan(player);
		CompoundTag data = player.getPersistentData();
		data.m_128350_(SCALE, ScaleTypes.BASE.getScaleData(player).getTargetScale());
		data.m_128405_(MODE, mode);
		data.m_128379_(ACTIVE, true);
		mark(player, mode);
		// Demon and aura forms clear beast buffs; demon forms also end early Susanoo and hand-sign
		// casting.
		if ((demon || aura) && player instanceof ServerPlayer server) {
			BijuuJutsuEvents.clearBeastBuffs(server);
			if (demon) {
				SharinganEvents.stopEarlySusanoo(server);
				HandSignCasting.cancelForDemonForm(server);
			}
		}
		SageModeNetwork.updateTruthSeekingOrbs(player);
		AbilityInstance modeAbility = ability(player, mode);
		boolean waitingForPower = modeAbility == null || !modeAbility.isUnlocked()
			|| energy(player, mode) == null;
		// PENDING = now + 10 lets tick keep the form for up to 10 ticks while the ability or
		// energy is missing.
		if (waitingForPower) {
			data.m_128356_(PENDING, player.m_9236_().m_46467_() + 10L);
			data.m_128379_(REFILL, replenish);
		}
		if (isElderGuardianForm(mode)) ElderGuardianJutsu.swimBonus(player, true);
		if (isGiant(mode)) scale(player, BIJUU_TRANSFORMATION_SCALE);
	}

	public static void stop(Player player) {
		stopTenseigan(player);
		stopJinchuriki(player);
	}

	/**
	 * Removes every marker effect; |= does not short-circuit, so each removal runs. Without
	 * ACTIVE, it only refreshes stats if a marker was removed. Otherwise, ending a baryon puts the
	 * 12000-tick cooldown on all unlocked jinchuriki form abilities, then scale is restored and
	 * every form key is removed.
	 */
	public static void stopJinchuriki(Player player) {
		CompoundTag data = player.getPersistentData();
		boolean removedMarker = player.m_21195_(GaldeTra.CHAKRA_MODE_EFFECT.get());
		for (HostedForm form : HOSTED_FORMS) {
			removedMarker |= player.m_21195_(form.effect.get());
		}
		if (!data.m_128471_(ACTIVE)) {
			if (removedMarker) TransformationStats.refresh(player);
			return;
		}
		int mode = data.m_128451_(MODE);
		if (baryonTails(mode) > 0 && !player.m_9236_().f_46443_) {
			data.m_128356_(BARYON_READY_AT, player.m_9236_().m_46467_() + BARYON_COOLDOWN);
			player.m_20137_(BARYON_READY_TAG);
			player.m_20137_(BIJUU_READY_TAG);
			PowerManager.getPowerHandler(player).ifPresent(handler -> handler.getPowerHolders()
				.forEach((id, holder) -> {
				if (!id.m_135815_().endsWith("_jinchuriki")) return;
				holder.getAbilities().forEach((name, ability) -> {
					if (ability.isUnlocked() && isJinchurikiForm(id, name)) {
						ability.startCooldown(player, BARYON_COOLDOWN);
					}
				});
			}));
			BijuuJutsuEvents.clearBeastBuffs(player);
		}
		// Falls back to 1.0 when ACTIVE is set without a saved SCALE.
		TransformationScaleRecovery.remember(player, data.m_128441_(SCALE) ? data.m_128457_(SCALE) : 1.0F);
		scale(player, data.m_128441_(SCALE) ? data.m_128457_(SCALE) : 1.0F);
		data.m_128473_("galdetra:ten_tails_orb_regenerate_at");
		if (isElderGuardianForm(mode)) ElderGuardianJutsu.swimBonus(player, false);
		for (String key : new String[] {ACTIVE, MODE, SCALE, WINGS, PENDING, REFILL}) {
			data.m_128473_(key);
		}
		TransformationStats.refresh(player);
		SageModeNetwork.updateTruthSeekingOrbs(player);
	}

	/**
	 * Hosted forms use their own effect with the amplifier from HostedForm.amplifier; mode 62
	 * gives the DEMON effect with amplifier 10. Other modes use CHAKRA_MODE_EFFECT with the mode
	 * as amplifier. The duration is Integer.MAX_VALUE and the effect is hidden.
	 */
	private static void mark(Player player, int mode) {
		HostedForm form = hostedForm(mode);
		MobEffect effect = form == null ? GaldeTra.CHAKRA_MODE_EFFECT.get() : form.effect.get();
		int amplifier = form == null ? mode : form.amplifier(mode);
		player.m_7292_(new MobEffectInstance(effect, Integer.MAX_VALUE, amplifier, false, false, false));
	}

	/**
	 * For the chakra mode effect, only the active tag of the Form matching the amplifier is set,
	 * and none for Tenseigan. For demon or skeletal effects, the amplifier goes through
	 * DEMON.modeFor (skeletal amplifier 10 gives 62), and only the matching demon binding's
	 * "_demonic" tag is set.
	 */
	static void updateTechniqueTags(Player player, MobEffect effect, int amplifier) {
		if (effect == GaldeTra.CHAKRA_MODE_EFFECT.get()) {
			for (Form form : BEAST_FORMS) player.m_20137_(form.activeTag);
			Form active = FORMS_BY_MODE.get(amplifier);
			if (active != null && active.mode() != TENSEIGAN_MODE) {
				player.m_20049_(active.activeTag());
			}
		} else if (effect == GaldeTra.BIJUU_DEMON_FORM_EFFECT.get()
			|| effect == GaldeTra.BIJUU_SKELETAL_DEMON_FORM_EFFECT.get()) {
			for (HostedBinding binding : HostedBinding.ALL) {
				if (binding.form != HostedForm.DEMON) continue;
				String tag = "galdetra_" + binding.power.m_135815_() + "_demonic";
				if (binding.mode == HostedForm.DEMON.modeFor(amplifier)) player.m_20049_(tag);
				else player.m_20137_(tag);
			}
		}
	}

	/**
	 * A hosted binding wins over a Form for the same mode. Returns null when the player lacks the
	 * power or the ability.
	 */
	private static AbilityInstance ability(Player player, int mode) {
		HostedBinding binding = HostedBinding.BY_MODE.get(mode);
		Form form = FORMS_BY_MODE.get(mode);
		if (binding == null && form == null) return null;
		ResourceLocation power = binding == null ? form.id : binding.power;
		String id = binding == null ? form.ability : binding.form.ability;
		return PowerManager.getPowerHandler(player)
			.map(handler -> handler.getPowerHolders().get(power))
			.map(holder -> holder.getAbilities().get(id)).orElse(null);
	}

	/**
	 * Every form draws on the same NormalChakra bar. Unknown modes get null, which tick treats as
	 * a reason to stop.
	 */
	private static EnergyBar energy(Player player, int mode) {
		return !FORMS_BY_MODE.containsKey(mode) && hostedForm(mode) == null
			? null : NormalChakra.get(player);
	}

	private static void removeLegacyPlayerModifiers(Player player) {
		for (HostedForm form : HOSTED_FORMS) {
			PlayerTransformationEffect.removeLegacyAttributes(player, form.effect.get());
		}
		AttributeInstance health = player.m_21051_(Attributes.f_22276_);
		if (health != null) {
			health.m_22120_(HEALTH);
			health.m_22120_(TENSEIGAN_HEALTH);
		}
		AttributeInstance speed = player.m_21051_(Attributes.f_22279_);
		if (speed != null) {
			speed.m_22120_(SPEED);
			speed.m_22120_(TENSEIGAN_SPEED);
		}
	}

	/**
	 * Values of 0 or below become 1.0. The change is spread over 10 ticks and marked for sync.
	 */
	private static void scale(Player player, float value) {
		ScaleData scale = ScaleTypes.BASE.getScaleData(player);
		scale.setScaleTickDelay(10);
		scale.setTargetScale(value > 0.0F ? value : 1.0F);
		scale.markForSync(true);
	}

	@SubscribeEvent
	public static void death(LivingDeathEvent event) {
		if (event.getEntity() instanceof Player player) stop(player);
	}

	@SubscribeEvent
	public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
		stop(event.getEntity());
		clearBeastInputs(event.getEntity());
	}

	/**
	 * A saved SCALE means a form was active when the data was saved. Setting ACTIVE makes stop
	 * take the full path that restores scale; if MODE is a baryon mode, that path also starts the
	 * cooldown.
	 */
	static void resetOnLogin(Player player) {
		removeLegacyPlayerModifiers(player);
		if (player.getPersistentData().m_128441_(SCALE)) {
			player.getPersistentData().m_128379_(ACTIVE, true);
		}
		stop(player);
		clearBeastInputs(player);
	}

	/**
	 * The old entity is stopped, and of this class's keys only a running baryon cooldown is copied
	 * here. The new entity then loses all markers, tags, triggers and form keys.
	 */
	@SubscribeEvent
	public static void clone(PlayerEvent.Clone event) {
		stop(event.getOriginal());
		Player player = event.getEntity();
		if (beastCoolingDown(event.getOriginal())) {
			player.getPersistentData().m_128356_(BARYON_READY_AT,
				event.getOriginal().getPersistentData().m_128454_(BARYON_READY_AT));
		}
		stopTenseigan(player);
		player.m_20137_(TENSEIGAN_TAG);
		player.m_21195_(GaldeTra.CHAKRA_MODE_EFFECT.get());
		for (HostedForm form : HOSTED_FORMS) player.m_21195_(form.effect.get());
		clearBeastInputs(player);
		// MODE is read here, before the loop below removes it.
		if (isElderGuardianForm(player.getPersistentData().m_128451_(MODE))) {
			ElderGuardianJutsu.swimBonus(player, false);
		}
		removeLegacyPlayerModifiers(player);
		for (String key : new String[] {ACTIVE, MODE, SCALE, WINGS, PENDING, REFILL}) {
			player.getPersistentData().m_128473_(key);
		}
		TransformationStats.refresh(player);
	}

	/**
	 * Removes the ready tags, every trigger key (hosted base keys, per-binding keys and form
	 * keys), and the per-power active, host and demonic tags.
	 */
	private static void clearBeastInputs(Player player) {
		player.m_20137_("galdetra_baryon_host");
		player.m_20137_(BARYON_READY_TAG);
		player.m_20137_(BIJUU_READY_TAG);
		for (HostedForm form : HOSTED_FORMS) {
			player.getPersistentData().m_128473_(form.trigger);
		}
		for (HostedBinding binding : HostedBinding.ALL) {
			player.getPersistentData().m_128473_(binding.trigger);
			if (binding.form == HostedForm.DEMON) {
				player.m_20137_("galdetra_" + binding.power.m_135815_() + "_demonic");
			}
		}
		for (Form form : BEAST_FORMS) {
			player.getPersistentData().m_128473_(form.trigger);
			player.m_20137_(form.activeTag);
			player.m_20137_("galdetra_" + form.id.m_135815_() + "_host");
		}
	}

	// Amplifiers 0-8 map to tailed-beast modes from firstMode; 9 and up map to bossModes
	private enum HostedForm {
		/**
		 * BARYON covers modes 21-29 and has no boss modes, so its modeFor gives -1 for amplifiers
		 * 9 and up.
		 */
		BARYON(21, BARYON_ABILITY, TRIGGER, () -> GaldeTra.BARYON_MODE_EFFECT.get()),
		DEMON(30, DEMON_ABILITY, DEMON_TRIGGER, () -> GaldeTra.BIJUU_DEMON_FORM_EFFECT.get(),
			JEAN_DEMON_MODE, WITHER_DEMON_MODE, ELDER_GUARDIAN_DEMON_MODE, WARDEN_DEMON_MODE),
		AURA(39, AURA_ABILITY, AURA_TRIGGER, () -> GaldeTra.BIJUU_AURA_FORM_EFFECT.get(),
			JEAN_AURA_MODE, WITHER_AURA_MODE, ELDER_GUARDIAN_AURA_MODE, WARDEN_AURA_MODE),
		SKELETAL(48, SKELETAL_ABILITY, SKELETAL_TRIGGER,
			() -> GaldeTra.BIJUU_SKELETAL_DEMON_FORM_EFFECT.get(),
			JEAN_SKELETAL_MODE, WITHER_SKELETAL_MODE, ELDER_GUARDIAN_SKELETAL_MODE, WARDEN_SKELETAL_MODE);

		/**
		 * firstMode is the mode for one tail. bossModes holds the modes for amplifiers 9, 10 and
		 * so on.
		 */
		final int firstMode;
		final int[] bossModes;
		final String ability;
		final String trigger;
		final Supplier<MobEffect> effect;

		HostedForm(int firstMode, String ability, String trigger, Supplier<MobEffect> effect,
				int... bossModes) {
			this.firstMode = firstMode;
			this.bossModes = bossModes;
			this.ability = ability;
			this.trigger = trigger;
			this.effect = effect;
		}

		/**
		 * For example, DEMON.tails(32) = 3; modes outside firstMode..firstMode+8 give 0.
		 */
		int tails(int mode) {
			return mode >= firstMode && mode < firstMode + 9 ? mode - firstMode + 1 : 0;
		}

		/**
		 * Inverse of amplifier: DEMON.modeFor(2) = 32, DEMON.modeFor(11) = 66, and
		 * DEMON.modeFor(13) = -1.
		 */
		int modeFor(int amplifier) {
			if (amplifier < 0) return -1;
			if (amplifier < 9) return firstMode + amplifier;
			int boss = amplifier - 9;
			return boss < bossModes.length ? bossModes[boss] : -1;
		}

		/**
		 * Returns -1 when the mode does not belong to this form, which the is*Form checks rely on.
		 */
		int amplifier(int mode) {
			for (int i = 0; i < bossModes.length; i++) if (bossModes[i] == mode) return 9 + i;
			return tails(mode) - 1;
		}
	}

	/**
	 * One binding per hosted form and Gedo beast. Its mode is firstMode plus the beast's ordinal
	 * (BARYON with ordinal 2 gives 23), and its trigger appends the beast key.
	 */
	private record HostedBinding(HostedForm form, ResourceLocation power, int mode, String trigger) {
		static final List<HostedBinding> ALL = bindings();

		private static List<HostedBinding> bindings() {
			ArrayList<HostedBinding> bindings = new ArrayList<>();
			GedoBijuu[] beasts = GedoBijuu.values();
			for (HostedForm form : HOSTED_FORMS) {
				for (GedoBijuu beast : beasts) {
					bindings.add(new HostedBinding(form, beast.power, form.firstMode + beast.ordinal(),
						form.trigger + "_" + beast.key));
				}
				// Only forms that have boss modes get the four boss bindings, so BARYON gets none.
				if (form.modeFor(JEAN_FORM_AMPLIFIER) >= 0) {
					bindings.add(new HostedBinding(form, JinchurikiPowerProvider.DRAGON,
						form.modeFor(JEAN_FORM_AMPLIFIER), form.trigger + "_jean"));
					bindings.add(new HostedBinding(form, JinchurikiPowerProvider.WITHER,
						form.modeFor(WITHER_FORM_AMPLIFIER), form.trigger + "_wither"));
					bindings.add(new HostedBinding(form, JinchurikiPowerProvider.ELDER_GUARDIAN,
						form.modeFor(ELDER_GUARDIAN_FORM_AMPLIFIER), form.trigger + "_elder_guardian"));
					bindings.add(new HostedBinding(form, JinchurikiPowerProvider.WARDEN,
						form.modeFor(WARDEN_FORM_AMPLIFIER), form.trigger + "_warden"));
				}
			}
			return List.copyOf(bindings);
		}

		/**
		 * Declared after ALL because static fields initialise in source order. A repeated mode
		 * would make toUnmodifiableMap throw.
		 */
		static final Map<Integer, HostedBinding> BY_MODE = ALL.stream()
			.collect(Collectors.toUnmodifiableMap(HostedBinding::mode, binding -> binding));
	}

	/**
	 * For example, Form(3, "one_tails_jinchuriki", "shukaku_chakra_mode") gets the id
	 * galdetra:one_tails_jinchuriki, the tag "galdetra_one_tails_jinchuriki_active" and the
	 * trigger "galdetra:form_press_shukaku_chakra_mode".
	 */
	private record Form(int mode, ResourceLocation id, String ability, String activeTag, String trigger) {
		/**
		 * Two forms of one power, such as modes 3 and 11, share the id and active tag but get
		 * distinct triggers from their ability names.
		 */
		Form(int mode, String power, String ability) {
			this(mode, new ResourceLocation("galdetra", power), ability,
				"galdetra_" + power + "_active",
				"galdetra:form_press_" + ability);
		}
	}
}
