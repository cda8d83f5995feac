/*
 * Central rules for the sided Mangekyo eye items: a left and a right item are registered per
 * family, sided and legacy ids are reduced to one family id, and the code decides which eye slot
 * (0 left, 1 right) may drive which ability of a power. sides gives each ability a role mask,
 * powerSides gives the role mask a socketed eye contributes, and allowed, allowedInSlot and
 * hasBothPowerSides combine the two. spendForActivation picks the paying slots through sourceSlots
 * and wears those eyes. An eye blinded by that spend is recorded in LAST_USES, so inactive still
 * accepts it for that player until finishActivations clears the record.
 */
package com.galdetra;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class MangekyoEyes {
    /**
     * Keyed by stack identity rather than contents, so two equal stacks are tracked apart; maps a
     * stack to the player whose spend blinded it, and is read by inactive and emptied by
     * finishActivations.
     */
    private static final Map<ItemStack, ServerPlayer> LAST_USES = new IdentityHashMap<>();

    public static final int NORMAL_DURABILITY = 100;
    /**
     * Each entry yields a left_ and a right_ item, so the 24 families register 48 items. An entry
     * containing "eternal" becomes an EyeCurioItem and the rest become NormalMangekyoItem, the
     * only type that wears down or goes blind.
     */
    public static final String[] FAMILIES = {"sasuke", "itachi", "obito", "madara", "izuna", "rin",
            "shisui", "artificial", "eternal", "madara_eternal", "fugaku", "rai", "geo", "naka",
            "baru", "ale", "hikari", "obito_rai_eternal", "hikari_naka_eternal",
            "shin_baru_eternal", "geo_ale_eternal", "shisui_naori_eternal", "sarada",
            "sarada_fugaku_eternal"};

    private MangekyoEyes() {
    }

    public static Map<String, RegistryObject<Item>> register(DeferredRegister<Item> registry) {
        // Insertion order is kept, so families appear in FAMILIES order with left before right,
        // each keyed by its bare path such as "left_sasuke_mangekyo_sharingan".
        Map<String, RegistryObject<Item>> result = new LinkedHashMap<>();
        for (String entry : FAMILIES) {
            for (String side : new String[]{"left", "right"}) {
                String id = side + "_" + entry + "_mangekyo_sharingan";
                result.put(id, registry.register(id, entry.contains("eternal")
                        ? () -> new EyeCurioItem(new Item.Properties().m_41487_(1).m_41486_())
                        : NormalMangekyoItem::new));
            }
        }
        return result;
    }

    /**
     * Only NormalMangekyoItem stacks can be blind, once their damage reaches the maximum; other
     * items, eternal eyes included, never are.
     */
    public static boolean isBlind(ItemStack eye) {
        return eye.m_41720_() instanceof NormalMangekyoItem
                && eye.m_41773_() >= eye.m_41776_();
    }

    /**
     * Adds one point of damage per call and stops at the maximum because blind eyes are skipped;
     * e.g. damage 99 of 100 becomes 100, isBlind turns true, and further calls change nothing.
     */
    public static void wear(ItemStack eye) {
        if (eye.m_41720_() instanceof NormalMangekyoItem && !isBlind(eye)) {
            eye.m_41721_(eye.m_41773_() + 1);
        }
    }

    /**
     * Removes the side prefix, so "galdetra:right_obito_mangekyo_sharingan" becomes
     * "galdetra:obito_mangekyo_sharingan". A null id, a foreign id or a non-Mangekyo id is
     * returned as it is.
     */
    public static ResourceLocation family(ResourceLocation id) {
        if (id == null || !id.m_135827_().equals("galdetra")
                || !id.m_135815_().endsWith("mangekyo_sharingan")) {
            return id;
        }
        String path = id.m_135815_();
        if (path.startsWith("left_")) {
            path = path.substring("left_".length());
        } else if (path.startsWith("right_")) {
            path = path.substring("right_".length());
        }
        // An unprefixed Mangekyo id, such as "galdetra:eternal_mangekyo_sharingan", passes both
        // checks and comes back as an equal new location.
        return new ResourceLocation(id.m_135827_(), path);
    }

    /**
     * Stacks of this one vanilla item report GREEN_RINNEGAN instead of their registry id; forSlot
     * performs the matching swap in the other direction.
     */
    public static ResourceLocation family(ItemStack stack) {
        return stack.m_150930_(net.minecraft.world.item.Items.f_42545_)
                ? SharinganPowerProvider.GREEN_RINNEGAN
                : family(ForgeRegistries.ITEMS.getKey(stack.m_41720_()));
    }

    /**
     * Both the sided items and the unsided legacy item of a family match, because the stack's id
     * is reduced to its family before the comparison.
     */
    public static boolean is(ItemStack stack, Item legacy) {
        return family(stack).equals(ForgeRegistries.ITEMS.getKey(legacy));
    }

    /**
     * Returns 0 for a left_ id, 1 for right_, and -1 for anything else, including foreign items
     * and unsided Mangekyo ids.
     */
    public static int side(ItemStack stack) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        if (id == null || !id.m_135827_().equals("galdetra")
                || !id.m_135815_().endsWith("mangekyo_sharingan")) {
            return -1;
        }
        return id.m_135815_().startsWith("left_") ? 0
                : id.m_135815_().startsWith("right_") ? 1 : -1;
    }

    /**
     * The stack is ignored: any item fits, but only slots 0 and 1 exist.
     */
    public static boolean fits(ItemStack stack, int slot) {
        return slot >= 0 && slot < 2;
    }

    /**
     * Converts a stack into the form a slot stores, keeping its count and carrying over its tag.
     * Any slot other than 0 picks the right side; e.g. "galdetra:obito_mangekyo_sharingan" in slot
     * 1 is looked up as "right_obito_mangekyo_sharingan" in GaldeTra.SIDED_MANGEKYO.
     */
    public static ItemStack forSlot(ItemStack original, int slot) {
        if (original.m_150930_(GaldeTra.GREEN_RINNEGAN.get())) {
            ItemStack stack = new ItemStack(net.minecraft.world.item.Items.f_42545_, original.m_41613_());
            if (original.m_41782_()) {
                stack.m_41751_(original.m_41783_().m_6426_());
            }
            return stack;
        }
        ResourceLocation id = family(original);
        // Already-sided stacks and non-Mangekyo items come back unchanged, so calling again on the
        // result leaves it as it is.
        if (side(original) >= 0 || id == null || !id.m_135827_().equals("galdetra")
                || !id.m_135815_().endsWith("mangekyo_sharingan")) {
            return original;
        }
        String sided = (slot == 0 ? "left_" : "right_") + id.m_135815_();
        RegistryObject<Item> item = GaldeTra.SIDED_MANGEKYO.get(sided);
        if (item == null) {
            return original;
        }
        ItemStack stack = new ItemStack(item.get(), original.m_41613_());
        if (original.m_41782_()) {
            stack.m_41751_(original.m_41783_().m_6426_());
        }
        return stack;
    }

    /**
     * Sided Mangekyo only provides one side of a power. These roles describe
     * which side of the ability is represented by either eye.
     */
    public static int sides(ResourceLocation inputPower, String ability) {
        ResourceLocation power = family(inputPower);
        if (power == null || !power.m_135827_().equals("galdetra")) {
            return 0b11;
        }
        // Results are role masks: 1 is the left role, 2 the right and 3 both. E.g. itachi's
        // tsukuyomi is 1, so only a left role can use it, while an unlisted itachi ability falls
        // to 3.
        return switch (power.m_135815_()) {
            case "sasuke_mangekyo_sharingan", "eternal_mangekyo_sharingan", "sasuke_rinnegan" ->
                    switch (ability) {
                case "flamethrower", "tsukuyomi" -> 1;
                case "kagutsuchi_katana", "amaterasu_flame_wall", "kagutsuchi_flame_spikes",
                        "blaze_release" -> 2;
                default -> 3;
            };
            case "itachi_mangekyo_sharingan" -> switch (ability) {
                case "tsukuyomi" -> 1;
                case "flamethrower" -> 2;
                default -> 3;
            };
            case "fugaku_mangekyo_sharingan" -> switch (ability) {
                case "spectral_flame_ring" -> 1;
                case "ketsudan" -> 2;
                default -> 3;
            };
            // Rai and geo have no shared default: every ability other than the named ones is
            // left-only.
            case "rai_mangekyo_sharingan" -> ability.equals("chakra_detonation") ? 2 : 1;
            case "geo_mangekyo_sharingan" -> ability.equals("full_counter_absorb")
                    || ability.equals("full_counter_return") ? 2 : 1;
            // For naka, baru, ale and sarada the right-side set comes from the jutsu classes' own
            // predicates rather than from a list here.
            case "naka_mangekyo_sharingan" -> ability.equals("meisui")
                    ? 1 : MeisuiJutsus.isDominion(ability) ? 2 : 3;
            case "baru_mangekyo_sharingan" -> ability.equals("raimei")
                    ? 1 : RaimeiJutsus.isDominion(ability) ? 2 : 3;
            case "ale_mangekyo_sharingan" -> ability.equals("kokuyo")
                    ? 1 : KokuyoJutsus.isShaping(ability) ? 2 : 3;
            case "hikari_mangekyo_sharingan" -> switch (ability) {
                case "yachihoko_branding", "yachihoko_absorption", "yachihoko_domination",
                        "yachihoko_transfer", "yachihoko_memory_erasure" -> 1;
                case "engraved_tsukuyomi" -> 2;
                default -> 3;
            };
            case "obito_mangekyo_sharingan" -> switch (ability) {
                case "kamui_snipe", "kamui_lightning_cutter" -> 1;
                case "kamui_portal", "kamui_intangibility", "kamui_self_teleportation" -> 2;
                default -> 3;
            };
            case "madara_mangekyo_sharingan", "madara_eternal_mangekyo_sharingan" ->
                    switch (ability) {
                case "blink_counter", "tenchi_gyakuten" -> 1;
                case "mangekyo_mark", "korin" -> 2;
                default -> 3;
            };
            case "izuna_mangekyo_sharingan" -> switch (ability) {
                case "blink_counter" -> 1;
                case "mangekyo_mark" -> 2;
                default -> 3;
            };
            case "rin_mangekyo_sharingan" -> ability.equals("echo")
                    ? 1 : ability.equals("recurrence") ? 2 : 3;
            case "sarada_mangekyo_sharingan" -> ability.equals("ohirume_creation")
                    ? 1 : OhirumeJutsus.control(ability) ? 2 : 3;
            case "artificial_mangekyo_sharingan" -> switch (ability) {
                case "weapon_mark", "weapon_disarm" -> 1;
                case "telekinetic_throw", "weapon_recall", "weapon_storm" -> 2;
                default -> 3;
            };
            // Unlisted galdetra powers, such as the combined eternal families, may use every
            // ability from either side.
            default -> 0b11;
        };
    }

    /**
     * Because << binds tighter than &, this tests the slot's own bit; e.g. a mask of 2 belongs to
     * slot 1 but not to slot 0.
     */
    public static boolean belongsTo(ResourceLocation power, String ability, int slot) {
        return (sides(power, ability) & 1 << slot) != 0;
    }

    /**
     * Builds the role mask the eye in one slot contributes to power, or 0 for a slot outside 0..1
     * or a power that slot does not have active. The eye's printed side sets its role, falling
     * back to the slot for unsided eyes. A random assignment can override this for the primary
     * power, combined eternal components take the origin role, and a donor adds its side, or both
     * roles when that side is negative. E.g. an unsided eye in slot 1 whose primary matches, with
     * no assignment, yields 1 << 1 = 2.
     */
    private static int powerSides(LivingEntity entity, ResourceLocation power, int slot) {
        if (slot < 0 || slot > 1) {
            return 0;
        }
        if (!DojutsuSockets.activePowers(entity, slot).contains(power)) {
            return 0;
        }
        ItemStack eye = DojutsuSockets.stack(entity, slot);
        ResourceLocation primary = DojutsuSockets.stagePower(entity, slot);
        int origin = side(eye) >= 0 ? side(eye) : slot;
        int roles = 0;
        if (power.equals(primary)) {
            RandomMangekyo.EyePower assigned = RandomMangekyo.assigned(eye);
            roles |= 1 << (assigned != null && power.equals(assigned.power()) ? assigned.side() : origin);
        }
        if (CombinedEternalMangekyo.components(primary).contains(power)) {
            roles |= 1 << origin;
        }
        InheritedMangekyo.Donor donor = InheritedMangekyo.donor(eye);
        if (donor != null && power.equals(donor.power())) {
            roles |= donor.side() < 0 ? 0b11 : 1 << donor.side();
        }
        return roles;
    }

    /**
     * The two slots must together cover both roles: left giving 1 and right giving 2 makes 0b11,
     * while two left-role eyes make only 1.
     */
    public static boolean hasBothPowerSides(LivingEntity entity, ResourceLocation power) {
        return entity.m_6084_() && !entity.m_5833_()
                && (powerSides(entity, power, 0) | powerSides(entity, power, 1)) == 0b11;
    }

    public static boolean allowedInSlot(LivingEntity entity, ResourceLocation power, String ability, int slot) {
        return (powerSides(entity, power, slot) & sides(power, ability)) != 0;
    }

    /**
     * A blind eye is inactive except for the player recorded against this exact stack, who can
     * keep using it until finishActivations runs; non-player wearers get no exception.
     */
    static boolean inactive(LivingEntity wearer, ItemStack eye) {
        return isBlind(eye) && (!(wearer instanceof ServerPlayer player) || LAST_USES.get(eye) != player);
    }

    /**
     * Until this runs, a stack blinded during a spend still counts as active for the player who
     * spent it.
     */
    static void finishActivations() {
        LAST_USES.clear();
    }

    /**
     * Five power and ability pairs need both roles, which may come from one eye or from the two
     * eyes combined.
     */
    private static boolean needsBothRoles(ResourceLocation power, String ability) {
        return (power.equals(KokuyoJutsus.POWER) && ability.equals("kokuyo_jigoku"))
                || (power.equals(RaimeiJutsus.POWER) && ability.equals("raijin_no_sabaki"))
                || (power.equals(MeisuiJutsus.POWER) && ability.equals("meikai_no_uzu"))
                || (power.equals(KotoamatsukamiEvents.POWER)
                && ability.equals("kotoamatsukami_area"))
                || (power.equals(FugakuMangekyoEvents.POWER)
                && ability.equals("enkoku_ketsudan"));
    }

    /** @return whether the activation can resolve. */
    public static boolean spendForActivation(ServerPlayer player, ResourceLocation power, String ability) {
        // Powers without a trigger bar resolve at no eye cost.
        if (!SusanooPower.hasTriggerBar(power)) {
            return true;
        }
        boolean susanoo = SusanooPower.isStage(ability) || ability.equals("yasaka_magatama");
        // Outside Susanoo, only power paths ending in mangekyo_sharingan cost durability, so
        // sasuke_rinnegan abilities cost nothing here.
        if (!susanoo && !power.m_135815_().endsWith("mangekyo_sharingan")) {
            return true;
        }
        // slots is a slot mask (1 left, 2 right, 3 both); each chosen eye loses one durability,
        // and an eye that this spend blinds is recorded for inactive.
        int slots = sourceSlots(player, power, ability, susanoo);
        for (int slot = 0; slot < 2; slot++) {
            if ((slots & 1 << slot) != 0) {
                ItemStack eye = DojutsuSockets.stack(player, slot);
                wear(eye);
                if (isBlind(eye)) {
                    LAST_USES.put(eye, player);
                }
            }
        }
        // Zero slots means no unblind eye could supply the roles, so the activation is refused and
        // no eye was worn.
        return slots != 0;
    }

    /**
     * Picks the paying eyes as a slot mask and ignores blind eyes. Susanoo needs and spends both
     * eyes. A both-roles ability prefers one eye holding both roles, left first, and otherwise
     * uses both eyes together. Any other ability uses the left eye if it covers a needed role,
     * else the right. E.g. tsukuyomi for itachi needs role 1, so an unblind left eye contributing
     * 1 returns 1 and only that eye wears.
     */
    private static int sourceSlots(
            ServerPlayer player, ResourceLocation power, String ability, boolean susanoo) {
        boolean leftBlind = isBlind(DojutsuSockets.stack(player, 0));
        boolean rightBlind = isBlind(DojutsuSockets.stack(player, 1));
        if (susanoo) {
            return !leftBlind && !rightBlind ? 0b11 : 0;
        }
        int left = leftBlind ? 0 : powerSides(player, power, 0);
        int right = rightBlind ? 0 : powerSides(player, power, 1);
        if (needsBothRoles(power, ability)) {
            if (left == 0b11) {
                return 1;
            }
            if (right == 0b11) {
                return 2;
            }
            return (left | right) == 0b11 ? 0b11 : 0;
        }
        int roles = sides(power, ability);
        if ((left & roles) != 0) {
            return 1;
        }
        return (right & roles) != 0 ? 2 : 0;
    }

    public static boolean allowed(LivingEntity entity, ResourceLocation power, String ability) {
        // Non-players and non-galdetra powers are never restricted here.
        if (!(entity instanceof Player) || power == null || !power.m_135827_().equals("galdetra")) {
            return true;
        }
        // For geo and rai this runs ahead of the Susanoo branch, so even a Susanoo stage or
        // yasaka_magatama needs a slot whose roles match.
        if ((power.m_135815_().equals("geo_mangekyo_sharingan")
                || power.m_135815_().equals("rai_mangekyo_sharingan"))
                && !allowedInSlot(entity, power, ability, 0)
                && !allowedInSlot(entity, power, ability, 1)) {
            return false;
        }
        // Both-roles abilities skip the per-slot test and are judged on the union of both slots.
        if (needsBothRoles(power, ability)) {
            return hasBothPowerSides(entity, power);
        }
        if (SusanooPower.isStage(ability) || ability.equals("yasaka_magatama")) {
            return SusanooPower.available(entity)
                    && SharinganPowerProvider.activePowers(entity).contains(power);
        }
        // Powers other than the Mangekyo ids and sasuke_rinnegan are not limited by eye side.
        if (!power.m_135815_().endsWith("mangekyo_sharingan")
                && !power.m_135815_().equals("sasuke_rinnegan")) {
            return true;
        }
        // Otherwise a single slot whose roles overlap the ability's roles is enough.
        for (int slot = 0; slot < 2; slot++) {
            if (allowedInSlot(entity, power, ability, slot)) {
                return true;
            }
        }
        return false;
    }
}
