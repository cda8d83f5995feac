/*
 * Works out which Susanoo style and eye colour each of an entity's two eye sockets shows, and
 * keeps per-eye player customization in a nested compound on each eye stack. Reads follow a fixed
 * order: a valid custom value on an eligible eye, then a randomly rolled value, then the value
 * tied to the eye's item family. customize checks a player's choice and every targeted socket,
 * then rewrites the compound and refreshes the manifested Susanoo. The weapon helpers turn a
 * Susanoo weapon stack into an ARGB tint, or back into the nearest custom style when the stack
 * stores its own colour.
 */
package com.galdetra;

import com.galdetra.client.PlayerEyeAppearances;

import java.util.List;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Style ids for socket 0 (left) and socket 1 (right); -1 marks a side with no style.
 */
public record SusanooPalette(int left, int right) {
	private static final String CUSTOM = "galdetra:susanoo_customization";

	/**
	 * color has a tint for every id listed here, and weaponStyle relies on that.
	 */
	public static final List<Integer> CUSTOM_STYLES = List.of(0, 1, 2, 3, 4, 5, 9, 17, 19,
		21, 23, 25, 27, 29);

	public static final List<String> CUSTOM_WEAPONS = Stream.concat(
		RandomMangekyo.SUSANOO_WEAPONS.stream(),
		Stream.of("susanoo_bow", "eternal_susanoo_bow", "itachis_susanoo_claymore",
			"susanoo_shuriken")
	).toList();

	public static int customStyle(ItemStack eye) {
		return customInt(eye, "style");
	}

	public static int customEyeColor(ItemStack eye) {
		return customInt(eye, "eye_color");
	}

	/**
	 * Gives -1 when the stack has no tag or the key is absent or not an int, so -1 means not
	 * customized.
	 */
	private static int customInt(ItemStack eye, String key) {
		CompoundTag tag = eye.m_41783_();
		// 3 is the NBT int tag type
		if (tag != null && tag.m_128469_(CUSTOM).m_128425_(key, 3)) {
			return tag.m_128469_(CUSTOM).m_128451_(key);
		}
		return -1;
	}

	/**
	 * The weapon read here is not checked against CUSTOM_WEAPONS.
	 */
	public static String customWeapon(ItemStack eye) {
		return eye.m_41782_() ? eye.m_41783_().m_128469_(CUSTOM).m_128461_("weapon") : "";
	}

	/**
	 * && binds tighter than ||, so the naturally awakened or Sasuke pair condition applies only to
	 * the Rinnegan branch.
	 */
	public static boolean canCustomize(net.minecraft.world.entity.LivingEntity entity,
			int slot) {
		if (slot < 0 || slot > 1) {
			return false;
		}
		var eye = DojutsuSockets.stack(entity, slot);
		var family = MangekyoEyes.family(eye);
		return RandomMangekyo.assigned(eye) != null
			|| style(family) >= 0
			|| SharinganPowerProvider.isRinnegan(family)
				&& (EyeCurioItem.isNaturallyAwakened(eye)
					|| SusanooPower.hasSasukeRinneganPair(entity));
	}

	/**
	 * A value of -1 or an empty weapon leaves that field out. The call fails, changing nothing, if
	 * the player fails either state check or any argument falls outside its allowed set.
	 */
	public static boolean customize(ServerPlayer player, int slot, int style, int eyes, String weapon) {
		if (!player.m_6084_() || player.m_5833_() || slot < -1 || slot > 1
			|| style != -1 && !CUSTOM_STYLES.contains(style)
			|| eyes < -1 || eyes > 0xFFFFFF
			|| !weapon.isEmpty() && !CUSTOM_WEAPONS.contains(weapon)) {
			return false;
		}
		// A slot of -1 customizes both eyes
		int first = slot < 0 ? 0 : slot;
		int last = slot < 0 ? 1 : slot;
		// Every targeted socket is checked before any stack is written, so a request for both eyes
		// changes neither if one eye is ineligible.
		for (int i = first; i <= last; i++) {
			if (!canCustomize(player, i)) {
				return false;
			}
		}
		for (int i = first; i <= last; i++) {
			var eye = DojutsuSockets.stack(player, i);
			// A fresh compound replaces the old one instead of merging with it. For example, slot
			// -1 with style 2, eyes -1 and no weapon leaves both eyes with only style 2 and clears
			// any stored colour or weapon.
			var tag = new CompoundTag();
			if (style >= 0) {
				tag.m_128405_("style", style);
			}
			if (eyes >= 0) {
				tag.m_128405_("eye_color", eyes);
			}
			if (!weapon.isEmpty()) {
				tag.m_128359_("weapon", weapon);
			}
			// With every field unset, the customization is removed, which restores the rolled and
			// family defaults.
			if (tag.m_128456_()) {
				if (eye.m_41782_()) {
					eye.m_41783_().m_128473_(CUSTOM);
				}
			} else {
				eye.m_41784_().m_128365_(CUSTOM, tag);
			}
		}
		PerfectSusanooEvents.refreshCustomization(player);
		player.f_36095_.m_38946_();
		return true;
	}

	public static void copyCustomization(ItemStack from, ItemStack to) {
		if (from.m_41782_() && from.m_41783_().m_128441_(CUSTOM)) {
			to.m_41784_().m_128365_(CUSTOM, from.m_41783_().m_128469_(CUSTOM).m_6426_());
		}
	}

	public static final SusanooPalette NONE = new SusanooPalette(-1, -1);

	/**
	 * True only when both sides have a style and they differ: (0, 1) is mixed, while (0, -1) and
	 * (2, 2) are not.
	 */
	public boolean mixed() {
		return left >= 0 && right >= 0 && left != right;
	}

	/**
	 * On the client level the palette comes from PlayerEyeAppearances for the entity's id.
	 * Elsewhere it is computed from both sockets, with the Sasuke pair checked once.
	 */
	public static SusanooPalette equipped(net.minecraft.world.entity.LivingEntity entity) {
		if (entity.m_9236_().f_46443_) {
			return PlayerEyeAppearances.palette(entity.m_20148_());
		}
		boolean sasukePair = SusanooPower.hasSasukeRinneganPair(entity);
		return new SusanooPalette(
			eyeStyle(DojutsuSockets.stack(entity, 0), sasukePair),
			eyeStyle(DojutsuSockets.stack(entity, 1), sasukePair));
	}

	/**
	 * The order is: a listed custom style on an eligible eye, then the rolled style, then the
	 * Mangekyo style a qualifying Rinnegan maps to, then the item's own family style. The
	 * eligibility test mirrors canCustomize, using the precomputed pair flag.
	 */
	private static int eyeStyle(ItemStack eye, boolean sasukePair) {
		int custom = customStyle(eye);
		var family = MangekyoEyes.family(eye);
		boolean eligible = (RandomMangekyo.assigned(eye) != null
				|| style(family) >= 0
				|| SharinganPowerProvider.isRinnegan(family)
					&& (EyeCurioItem.isNaturallyAwakened(eye) || sasukePair));
		if (eligible && CUSTOM_STYLES.contains(custom)) {
			return custom;
		}
		int rolled = RandomMangekyo.susanooStyle(eye);
		if (rolled >= 0) {
			return rolled;
		}
		var id = ForgeRegistries.ITEMS.getKey(eye.m_41720_());
		if (SharinganPowerProvider.isRinnegan(id)
				&& (EyeCurioItem.isNaturallyAwakened(eye) || sasukePair)) {
			return style(EyeCurioItem.rinneganMangekyo(eye));
		}
		return style(id);
	}

	/**
	 * Only galdetra families map to a style, and anything else gives -1. Every id returned here
	 * also appears in CUSTOM_STYLES.
	 */
	public static int style(ResourceLocation item) {
		// The id is reduced to its family first, so every member of a family shares that family's
		// style.
		item = MangekyoEyes.family(item);
		if (item == null || !item.m_135827_().equals("galdetra")) {
			return -1;
		}
		return switch (item.m_135815_()) {
			case "sasuke_mangekyo_sharingan" -> 0;
			case "itachi_mangekyo_sharingan", "fugaku_mangekyo_sharingan" -> 1;
			case "madara_mangekyo_sharingan" -> 2;
			case "obito_mangekyo_sharingan", "naka_mangekyo_sharingan", "obito_rai_eternal_mangekyo_sharingan" -> 3;
			case "shisui_mangekyo_sharingan", "shisui_naori_eternal_mangekyo_sharingan" -> 4;
			case "artificial_mangekyo_sharingan", "rai_mangekyo_sharingan", "shin_baru_eternal_mangekyo_sharingan" -> 5;
			case "eternal_mangekyo_sharingan" -> 9;
			case "izuna_mangekyo_sharingan", "baru_mangekyo_sharingan" -> 17;
			case "rin_mangekyo_sharingan" -> 19;
			case "geo_mangekyo_sharingan", "geo_ale_eternal_mangekyo_sharingan" -> 23;
			case "ale_mangekyo_sharingan" -> 25;
			case "sarada_mangekyo_sharingan", "sarada_fugaku_eternal_mangekyo_sharingan" -> 29;
			case "hikari_mangekyo_sharingan", "hikari_naka_eternal_mangekyo_sharingan" -> 27;
			case "madara_eternal_mangekyo_sharingan" -> 21;
			default -> -1;
		};
	}

	/**
	 * An eye with a random Mangekyo but no rolled colour gives -1 instead of its family colour.
	 */
	public static int eyeColor(net.minecraft.world.entity.LivingEntity entity, int slot) {
		var eye = DojutsuSockets.stack(entity, slot);
		int custom = customEyeColor(eye);
		if (canCustomize(entity, slot) && custom >= 0 && custom <= 0xFFFFFF) {
			return custom;
		}
		int rolled = RandomMangekyo.eyeColor(eye);
		if (rolled >= 0) {
			return rolled;
		}
		if (RandomMangekyo.assigned(eye) != null) {
			return -1;
		}
		var family = MangekyoEyes.family(eye);
		return familyEyeColor(family);
	}

	public static int familyEyeColor(ResourceLocation family) {
		if (family == null || !family.m_135827_().equals("galdetra")) {
			return -1;
		}
		return switch (family.m_135815_()) {
			case "fugaku_mangekyo_sharingan", "ale_mangekyo_sharingan" -> 0xFF0000;
			case "sarada_mangekyo_sharingan", "sarada_fugaku_eternal_mangekyo_sharingan" -> 0xFFFFFF;
			case "hikari_mangekyo_sharingan", "hikari_naka_eternal_mangekyo_sharingan" -> 0xFF69B4;
			case "rai_mangekyo_sharingan" -> 0x0080FF;
			case "naka_mangekyo_sharingan", "baru_mangekyo_sharingan" -> 0xAA55FF;
			default -> -1;
		};
	}

	public static int color(int style) {
		return switch (style) {
			case 0 -> 0xAD64E6;
			case 1 -> 0xEF873A;
			case 2 -> 0x538CE5;
			case 3 -> 0x48C9DC;
			case 4 -> 0x75CB57;
			case 5 -> 0xEE4545;
			case 9 -> 0xFFFFFF;
			case 17 -> 0xE4C654;
			case 19 -> 0xEF91BF;
			case 21 -> 0x55505F;
			case 23 -> 0x000000;
			case 25 -> 0x154D2D;
			case 27 -> 0xE52030;
			case 29 -> 0x800020;
			default -> -1;
		};
	}

	/**
	 * A manifested sword with an int SusanooWeaponColor keeps the low 24 bits and is forced
	 * opaque, so 0x12345678 becomes 0xFF345678. Styles with no case here, including -1, give 0.
	 */
	public static int weaponColor(ItemStack stack) {
		if (stack.m_41782_() && stack.m_41783_().m_128471_("galdetra:manifested_susanoo_sword") && stack.m_41783_().m_128425_("SusanooWeaponColor",
			3)) {
			return 0xFF000000 | stack.m_41783_().m_128451_("SusanooWeaponColor") & 0xFFFFFF;
		}
		return switch (defaultWeaponStyle(stack)) {
			case 0 -> 0xFF8B35FF;
			case 1 -> 0xFFFF6A00;
			case 2 -> 0xFF287DFF;
			case 3 -> 0xFF19D9FF;
			case 4 -> 0xFF000000 | color(4);
			case 5 -> 0xFFFF2020;
			case 9 -> 0xFFFFFFFF;
			case 17 -> 0xFF000000 | color(17);
			case 19 -> 0xFFFF69B4;
			case 21 -> 0xFF181818;
			case 23 -> 0xFF000000;
			default -> 0;
		};
	}

	/**
	 * The BlackSusanoo flag overrides the item id.
	 */
	private static int defaultWeaponStyle(ItemStack stack) {
		if (stack.m_41782_() && stack.m_41783_().m_128471_("BlackSusanoo")) {
			return 21;
		}
		var id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
		if (id == null || !id.m_135827_().equals("galdetra")) {
			return -1;
		}
		return switch (id.m_135815_()) {
			case "susanoo_sasuke_sword", "susanoo_bow" -> 0;
			case "susanoo_itachi_sword", "itachis_susanoo_claymore" -> 1;
			case "susanoo_madara_sword", "susanoo_madara_fan" -> 2;
			case "susanoo_obito_sword", "susanoo_shuriken" -> 3;
			case "susanoo_shisui_sword", "shisuis_susanoo_drill_sword" -> 4;
			case "susanoo_artificial_sword" -> 5;
			case "susanoo_eternal_sword", "eternal_susanoo_bow", "eternal_susanoo_claymore" -> 9;
			case "susanoo_izuna_sword" -> 17;
			case "susanoo_rin_sword" -> 19;
			case "susanoo_madara_eternal_sword", "susanoo_madara_eternal_fan" -> 21;
			case "susanoo_geo_sword" -> 23;
			default -> -1;
		};
	}

	public static int weaponStyle(ItemStack stack) {
		if (stack.m_41782_() && stack.m_41783_().m_128471_("galdetra:manifested_susanoo_sword") && stack.m_41783_().m_128425_("SusanooWeaponColor",
			3)) {
			int rgb = stack.m_41783_().m_128451_("SusanooWeaponColor") & 0xFFFFFF;
			// Pick the custom style whose tint is closest to the stored colour
			int selected = 0;
			int best = Integer.MAX_VALUE;
			for (int style : CUSTOM_STYLES) {
				int tint = color(style);
				int r = (rgb >> 16) - (tint >> 16);
				int g = (rgb >> 8 & 255) - (tint >> 8 & 255);
				int b = (rgb & 255) - (tint & 255);
				int distance = r * r + g * g + b * b;
				if (distance < best) {
					best = distance;
					selected = style;
				}
			}
			return selected;
		}
		return defaultWeaponStyle(stack);
	}

	/**
	 * Side 0 is the left side. main is true when the arm is LEFT and side is 0, or the arm is not
	 * LEFT and side is 1.
	 */
	public static ItemStack weaponInSide(Player player, int side) {
		boolean main = (player.m_5737_() == HumanoidArm.LEFT) == (side == 0);
		return main ? player.m_21205_() : player.m_21206_();
	}
}
