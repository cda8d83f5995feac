/*
 * Rolls a random Mangekyo look and power pair for a naturally awakened eye and keeps the result in
 * a compound under DATA on the eye stack. roll draws the design, both powers, Susanoo style, eye
 * color and weapon; avoidDuplicateAmaterasu may then redraw one side's power; awaken builds the
 * sided stack and writes the roll. The readers previousRoll, savedColor, permits, power and
 * profile all call assigned first, so a stack whose stored power is not one of the known designs
 * reads as having no roll. Saves without a side or weapon field are resolved through fallbacks,
 * and previousRoll writes a derived weapon back into the tag.
 */
package com.galdetra;

import java.util.List;
import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/** Rolls and stores randomized Mangekyo eye powers on naturally awakened eye stacks. */
public final class RandomMangekyo {

    /**
     * Sub-tag holding the roll; the weapon used by legacySusanooWeapon sits at the stack's top
     * level instead.
     */
    private static final String DATA = "galdetra:random_mangekyo";

    /**
     * Side 0 is keyed as the left eye and any other value as the right; key() gives forms like
     * galdetra:sasuke_mangekyo_sharingan#left_eye, which savedPower parses back.
     */
    public record EyePower(ResourceLocation power, int side) {
        public String key() {
            return power + (side == 0 ? "#left_eye" : "#right_eye");
        }
    }

    /**
     * susanooStyle and eyeColor use -1 for unset, and awaken leaves such values out of the tag.
     */
    public record Roll(String design, EyePower left, EyePower right, int susanooStyle, int eyeColor,
                       String weapon) {
        /**
         * Derives the weapon from the other fields, so identical inputs always give the same
         * weapon.
         */
        public Roll(String design, EyePower left, EyePower right, int susanooStyle, int eyeColor) {
            this(design, left, right, susanooStyle, eyeColor, legacyWeapon(design, left, right, susanooStyle, eyeColor));
        }

        /**
         * Both Susanoo fields become -1, and legacyWeapon still hashes those -1 values.
         */
        public Roll(String design, EyePower left, EyePower right) {
            this(design, left, right, -1, -1);
        }
    }

    // Deterministic weapon for rolls saved before a weapon was stored.
    private static String legacyWeapon(String design, EyePower left, EyePower right, int style, int color) {
        // Objects.hash can be negative, so floorMod keeps the index in 0..size-1; a hash of -10
        // with nine weapons gives index 8.
        int seed = Objects.hash(design, left.key(), right.key(), style, color);
        return SUSANOO_WEAPONS.get(Math.floorMod(seed, SUSANOO_WEAPONS.size()));
    }

    /**
     * Item paths in the galdetra namespace; stored weapon strings not in this list are treated as
     * absent and regenerated.
     */
    public static final List<String> SUSANOO_WEAPONS = List.of(
            "netherite_katana", "black_brass_spear", "netherite_battle_axe", "netherite_claws",
            "netherite_claymore", "netherite_hammer", "netherite_sai", "triple_blade_scythe",
            "adamantine_staff");
    /**
     * Read-back accepts only these style ids; any other stored value becomes -1.
     */
    public static final List<Integer> SUSANOO_STYLES = List.of(0, 1, 2, 3, 4, 5, 9, 17, 19, 21, 23);
    /**
     * Used only when rolling; eyeColor accepts any stored value from 0 to 0xFFFFFF, listed or not.
     */
    public static final List<Integer> EYE_COLORS = List.of(
            15615301, 16749115, 16044879, 6478954, 3858376, 4770287,
            5475557, 9789680, 15097062, 15892910, 16777215);

    /**
     * Each design also names a power family, and awaken looks up a sided item from it.
     */
    public static final List<String> DESIGNS = List.of("sasuke", "itachi", "obito", "madara",
            "izuna", "rin", "shisui", "artificial", "fugaku", "rai", "geo");
    /**
     * One power per design for each side, in DESIGNS order; both lists hold the same
     * ResourceLocations, which is why validPower checks only LEFT_POWERS.
     */
    public static final List<EyePower> LEFT_POWERS = DESIGNS.stream().map(f -> eyePower(f, 0)).toList();
    public static final List<EyePower> RIGHT_POWERS = DESIGNS.stream().map(f -> eyePower(f, 1)).toList();

    private RandomMangekyo() {}

    public static EyePower eyePower(String family, int side) {
        return new EyePower(new ResourceLocation("galdetra", family + "_mangekyo_sharingan"), side);
    }

    /**
     * Each field gets its own random index, so the design need not match either power. The right
     * pool drops Amaterasu powers only when the left one has it, so a roll never carries Amaterasu
     * on both sides.
     */
    public static Roll roll(RandomSource random) {
        String design = DESIGNS.get(random.m_188503_(DESIGNS.size()));
        EyePower left = LEFT_POWERS.get(random.m_188503_(LEFT_POWERS.size()));
        List<EyePower> rightPool = RIGHT_POWERS.stream()
                .filter(p -> !amaterasu(left) || !amaterasu(p)).toList();
        return new Roll(design, left, rightPool.get(random.m_188503_(rightPool.size())),
                SUSANOO_STYLES.get(random.m_188503_(SUSANOO_STYLES.size())),
                EYE_COLORS.get(random.m_188503_(EYE_COLORS.size())),
                SUSANOO_WEAPONS.get(random.m_188503_(SUSANOO_WEAPONS.size())));
    }

    /**
     * True only for the sasuke or itachi power on a side that MangekyoEyes.belongsTo links to
     * flamethrower; null is false, so callers can pass a missing eye.
     */
    static boolean amaterasu(EyePower eye) {
        return eye != null && (eye.power().m_135815_().equals("sasuke_mangekyo_sharingan")
                || eye.power().m_135815_().equals("itachi_mangekyo_sharingan"))
                && MangekyoEyes.belongsTo(eye.power(), "flamethrower", eye.side());
    }

    /**
     * Keeps Amaterasu to one eye across both sockets. The roll is returned unchanged unless the
     * power for this slot is Amaterasu and the existing stack already has it, through its roll,
     * its item family or an inherited donor.
     */
    static Roll avoidDuplicateAmaterasu(Roll roll, int slot, ItemStack existing, RandomSource random) {
        EyePower candidate = slot == 0 ? roll.left() : roll.right();
        if (!amaterasu(candidate)) return roll;
        EyePower other = assigned(existing);
        if (other == null) {
            ResourceLocation family = MangekyoEyes.family(existing);
            int side = MangekyoEyes.side(existing);
            // A negative side means unknown, so the existing eye is taken to sit opposite the slot
            // being filled: slot 0 gives side 1.
            if (family != null) other = new EyePower(family, side < 0 ? 1 - slot : side);
        }
        InheritedMangekyo.Donor donor = InheritedMangekyo.donor(existing);
        // A donor counts if its power would be Amaterasu on either side and the donor permits
        // flamethrower.
        boolean inherited = donor != null && (amaterasu(new EyePower(donor.power(), 0))
                || amaterasu(new EyePower(donor.power(), 1))) && donor.permits("flamethrower");
        if (!amaterasu(other) && !inherited) return roll;
        // The pool follows the candidate's own side and excludes every Amaterasu power, so the
        // redraw cannot repeat the conflict; all other roll fields are kept.
        List<EyePower> pool = (candidate.side() == 0 ? LEFT_POWERS : RIGHT_POWERS)
                .stream().filter(p -> !amaterasu(p)).toList();
        EyePower replacement = pool.get(random.m_188503_(pool.size()));
        return new Roll(roll.design(), slot == 0 ? replacement : roll.left(),
                slot == 1 ? replacement : roll.right(), roll.susanooStyle(),
                roll.eyeColor(), roll.weapon());
    }

    /**
     * Only powers named by DESIGNS pass; null fails.
     */
    private static boolean validPower(ResourceLocation power) {
        return power != null && LEFT_POWERS.stream().anyMatch(p -> p.power().equals(power));
    }

    /**
     * Returns null when DATA is absent, the stored power is unknown, or the resolved side is not 0
     * or 1.
     */
    public static EyePower assigned(ItemStack eye) {
        if (eye.m_41782_() && eye.m_41783_().m_128441_(DATA)) {
            CompoundTag data = eye.m_41783_().m_128469_(DATA);
            ResourceLocation power = ResourceLocation.m_135820_(data.m_128461_("power"));
            if (!validPower(power)) return null;
            int side;
            // Type id 3 is an int tag; newer saves store the side directly.
            if (data.m_128425_("side", 3)) {
                side = data.m_128451_("side");
            } else {
                // Without a side, the power#ability string is matched against the saved left and
                // right keys; with no match the stack's own side is used, clamped so a negative
                // becomes 0.
                String legacyKey = power + "#" + data.m_128461_("ability");
                side = legacyKey.equals(data.m_128461_("left")) ? 0
                        : legacyKey.equals(data.m_128461_("right")) ? 1
                        : Math.max(0, MangekyoEyes.side(eye));
            }
            return side == 0 || side == 1 ? new EyePower(power, side) : null;
        }
        return null;
    }

    private static EyePower savedPower(String key, int fallbackSide) {
        // Keys look like "galdetra:sasuke_mangekyo_sharingan#left_eye". Without '#' the key is
        // invalid, and an unknown suffix falls back to the given side.
        int split = key.indexOf('#');
        if (split < 0) return null;
        ResourceLocation power = ResourceLocation.m_135820_(key.substring(0, split));
        // An unknown power rejects the whole key, which makes previousRoll return null.
        if (!validPower(power)) return null;
        int side = key.endsWith("#left_eye") ? 0 : key.endsWith("#right_eye") ? 1 : fallbackSide;
        return new EyePower(power, side);
    }

    public static ResourceLocation power(ItemStack eye, ResourceLocation fallback) {
        EyePower technique = assigned(eye);
        return technique == null ? fallback : technique.power();
    }

    /**
     * Checks the rolled power and side rather than the item; a stack with no valid roll permits
     * nothing.
     */
    public static boolean permits(ItemStack eye, String ability) {
        EyePower assigned = assigned(eye);
        return assigned != null && MangekyoEyes.belongsTo(assigned.power(), ability, assigned.side());
    }

    /**
     * Builds a new stack of the sided item for the roll's design, takes over the old stack's tag,
     * marks it naturally awakened, then replaces DATA with this slot's power and side plus the
     * whole roll. Writing both left and right keys lets previousRoll rebuild the pair from either
     * eye.
     */
    public static ItemStack awaken(ItemStack old, int slot, Roll roll) {
        ItemStack eye = new ItemStack(GaldeTra.SIDED_MANGEKYO.get((slot == 0 ? "left_" : "right_")
                + roll.design() + "_mangekyo_sharingan").get());
        if (old.m_41782_()) eye.m_41751_(old.m_41783_().m_6426_());
        eye.m_41784_().m_128379_("galdetra:naturally_awakened_dojutsu", true);
        EyePower technique = slot == 0 ? roll.left() : roll.right();
        CompoundTag data = new CompoundTag();
        data.m_128359_("power", technique.power().toString());
        data.m_128405_("side", technique.side());
        data.m_128359_("design", roll.design());
        if (roll.susanooStyle() >= 0) data.m_128405_("susanoo_style", roll.susanooStyle());
        if (roll.eyeColor() >= 0) data.m_128405_("susanoo_eye_color", roll.eyeColor());
        data.m_128359_("susanoo_weapon", roll.weapon());
        data.m_128359_("left", roll.left().key());
        data.m_128359_("right", roll.right().key());
        eye.m_41784_().m_128365_(DATA, data);
        return eye;
    }

    public static ItemStack susanooWeapon(ItemStack eye) {
        Roll roll = previousRoll(eye);
        // No rebuildable roll gives the empty stack.
        if (roll == null) return ItemStack.f_41583_;
        return ForgeRegistries.ITEMS.getValue(new ResourceLocation("galdetra", roll.weapon()))
                .m_7968_();
    }

    /**
     * Handles a weapon stored at the stack's top level. A missing or unlisted value is taken from
     * the other eye when both are naturally awakened and of the same family, so a pair shares one
     * weapon; otherwise it is drawn at random. The choice is written back, so later calls return
     * the same weapon.
     */
    static ItemStack legacySusanooWeapon(ItemStack eye, ItemStack other, RandomSource random) {
        if (!EyeCurioItem.isNaturallyAwakened(eye)) return ItemStack.f_41583_;
        String key = "galdetra:susanoo_weapon";
        String weapon = eye.m_41784_().m_128461_(key);
        if (!SUSANOO_WEAPONS.contains(weapon)) {
            String paired = EyeCurioItem.isNaturallyAwakened(other)
                    && MangekyoEyes.family(eye).equals(MangekyoEyes.family(other))
                    ? other.m_41784_().m_128461_(key) : "";
            weapon = SUSANOO_WEAPONS.contains(paired) ? paired
                    : SUSANOO_WEAPONS.get(random.m_188503_(SUSANOO_WEAPONS.size()));
            eye.m_41784_().m_128359_(key, weapon);
        }
        return ForgeRegistries.ITEMS.getValue(new ResourceLocation("galdetra", weapon)).m_7968_();
    }


    public static void copy(ItemStack from, ItemStack to) {
        // Carries palette, top-level weapon and roll over to the target stack.
        SusanooPalette.copyCustomization(from, to);
        if (from.m_41782_() && from.m_41783_().m_128441_("galdetra:susanoo_weapon")) {
            to.m_41784_().m_128359_("galdetra:susanoo_weapon",
                    from.m_41783_().m_128461_("galdetra:susanoo_weapon"));
        }
        // DATA moves over only when from holds a valid roll; otherwise the target keeps its own.
        if (assigned(from) != null)
            to.m_41784_().m_128365_(DATA, from.m_41783_().m_128469_(DATA).m_6426_());
    }

    /**
     * Requires a valid assigned power, a known design, and parseable left and right keys that
     * differ; any failure gives null.
     */
    public static Roll previousRoll(ItemStack eye) {
        if (assigned(eye) == null) return null;
        CompoundTag data = eye.m_41783_().m_128469_(DATA);
        EyePower left = savedPower(data.m_128461_("left"), 0);
        EyePower right = savedPower(data.m_128461_("right"), 1);
        String design = data.m_128461_("design");
        if (!DESIGNS.contains(design) || left == null || right == null || left.equals(right)) return null;
        String weapon = data.m_128461_("susanoo_weapon");
        // A missing weapon is derived with legacyWeapon and stored in DATA, so repeat calls and
        // susanooWeapon agree.
        if (!SUSANOO_WEAPONS.contains(weapon)) {
            weapon = legacyWeapon(design, left, right, susanooStyle(eye), eyeColor(eye));
            data.m_128359_("susanoo_weapon", weapon);
        }
        return new Roll(design, left, right, susanooStyle(eye), eyeColor(eye), weapon);
    }

    /**
     * Prefers the item's own family with the suffix stripped, so
     * galdetra:itachi_mangekyo_sharingan gives itachi; other items fall back to the stored design,
     * and "" means neither is available.
     */
    public static String design(ItemStack eye) {
        ResourceLocation family = MangekyoEyes.family(eye);
        if (family != null && family.m_135815_().endsWith("mangekyo_sharingan"))
            return family.m_135815_().replace("_mangekyo_sharingan", "");
        return assigned(eye) == null ? "" : eye.m_41783_().m_128469_(DATA).m_128461_("design");
    }

    public static int susanooStyle(ItemStack eye) {
        int style = savedColor(eye, "susanoo_style");
        return SUSANOO_STYLES.contains(style) ? style : -1;
    }

    public static int eyeColor(ItemStack eye) {
        // Falls back to an eye_color key, which awaken does not write.
        int color = savedColor(eye, "susanoo_eye_color");
        return color >= 0 ? color : savedColor(eye, "eye_color");
    }

    /**
     * Shared int reader for DATA: -1 when there is no valid roll, the key is not an int tag, or
     * the value lies outside 0..0xFFFFFF.
     */
    private static int savedColor(ItemStack eye, String key) {
        if (assigned(eye) == null) return -1;
        CompoundTag data = eye.m_41783_().m_128469_(DATA);
        if (!data.m_128425_(key, 3)) return -1;
        int value = data.m_128451_(key);
        return value >= 0 && value <= 0xFFFFFF ? value : -1;
    }

    public static int susanooEyeColor(LivingEntity player, int slot) {
        return eyeColor(DojutsuSockets.stack(player, slot));
    }

    /**
     * Appends /slot:key for each of sockets 0 and 1 that has a valid roll, e.g.
     * /0:galdetra:rin_mangekyo_sharingan#right_eye; empty when neither has one.
     */
    public static String profile(LivingEntity entity) {
        String result = "";
        for (int slot = 0; slot < 2; slot++) {
            EyePower t = assigned(DojutsuSockets.stack(entity, slot));
            if (t != null) result += "/" + slot + ":" + t.key();
        }
        return result;
    }
}
