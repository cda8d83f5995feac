/*
 * Maps a player's owned powers and active effects, or the item in a dojutsu socket, to one eye
 * appearance and its texture locations. Each constant builds a regular and a compact texture path
 * in the "galdetra" namespace from its name, and NONE has neither. Both resolve methods and
 * forPower pass a name-matching predicate to select, which holds the one priority order they
 * share. They then refine its result: Sasuke's Rinnegan may become the natural Rinnegan, and the
 * three-tomoe form becomes one or two tomoe when effects or item data say so.
 */
package com.galdetra;

import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.threetag.palladium.power.PowerManager;

public enum PlayerEyeAppearance {
    /**
     * NONE passes a null name, so texture(...) returns null for it whether or not compact is
     * requested.
     */
    NONE(null), THREE_TOMOE("three_tomoe_sharingan"), SASUKE("sasuke_sharingan"), OBITO("obito_sharingan"),
    ITACHI("itachi_sharingan"), MADARA("madara_sharingan"), SHISUI("shisui_sharingan"),
    ARTIFICIAL("artificial_sharingan"), ETERNAL("eternal_sharingan"), RINNEGAN("rinnegan"),
    SASUKE_RINNEGAN("sasuke_rinnegan"), BYAKUGAN("byakugan"), IZUNA("izuna_sharingan"), RIN("rin_sharingan"),
    SASUKE_NATURAL_RINNEGAN("sasuke_natural_rinnegan"), ONE_TOMOE("one_tomoe_sharingan"),
    TWO_TOMOE("two_tomoe_sharingan"), MADARA_ETERNAL("madara_eternal_sharingan"),
    FUGAKU("fugaku_sharingan"), RAI("rai_sharingan"), GEO("geo_sharingan"), NAKA("naka_sharingan"),
    BARU("baru_sharingan"), ALE("ale_sharingan"), HIKARI("hikari_sharingan"),
    OBITO_RAI_ETERNAL("obito_rai_eternal_sharingan"), HIKARI_NAKA_ETERNAL("hikari_naka_eternal_sharingan"),
    SHIN_BARU_ETERNAL("shin_baru_eternal_sharingan"), GEO_ALE_ETERNAL("geo_ale_eternal_sharingan"),
    SHISUI_NAORI_ETERNAL("shisui_naori_eternal_sharingan"), SARADA("sarada_sharingan"),
    SARADA_FUGAKU_ETERNAL("sarada_fugaku_eternal_sharingan"), TENSEIGAN("tenseigan"),
    GOLDEN_RINNEGAN("golden_rinnegan"), RED_RINNEGAN("red_rinnegan"), BLUE_RINNEGAN("blue_rinnegan"),
    URASHIKI_RINNEGAN("urashiki_rinnegan"), KOKUGAN("kokugan"), GREEN_RINNEGAN("green_rinnegan");

    public final ResourceLocation texture;
    /**
     * Null for NONE and ARTIFICIAL; texture is null only for NONE.
     */
    public final ResourceLocation compactTexture;

    /** The compact texture when requested and available, the regular one otherwise. */
    public ResourceLocation texture(boolean compact) {
        // For example, ARTIFICIAL.texture(true) falls back to its regular texture because it has
        // no compact one.
        return compact && compactTexture != null ? compactTexture : texture;
    }

    PlayerEyeAppearance(String name) {
        // For "sasuke_sharingan" this gives
        // galdetra:textures/entity/compact/sasuke_sharingan_eyes.png and
        // galdetra:textures/entity/sasuke_sharingan_eyes.png.
        compactTexture = name == null || name.equals("artificial_sharingan") ? null
                : new ResourceLocation("galdetra", "textures/entity/compact/" + name + "_eyes.png");
        texture = name == null ? null
                : new ResourceLocation("galdetra", "textures/entity/" + name + "_eyes.png");
    }

    /** The eyes a living, non-spectating player shows, based on the powers they own and active effects. */
    public static PlayerEyeAppearance resolve(Player player) {
        // Dead or spectating players show no eyes, even if they own eye powers.
        if (!player.m_6084_() || player.m_5833_()) return NONE;
        // A player with no power handler gets NONE through orElse. Ownership is checked against
        // galdetra:<name> in the handler's power holders. The sharingan and mangekyo flags come
        // from the two active effects, so a player who owns "sasuke_mangekyo_sharingan" and
        // "sharingan" but has only the sharingan effect shows THREE_TOMOE. That result is then
        // narrowed by the one-tomoe effect first and the two-tomoe effect second.
        return PowerManager.getPowerHandler(player).map(handler -> select(name -> handler.getPowerHolders()
                        .containsKey(new ResourceLocation("galdetra", name)),
                player.m_21023_(GaldeTra.SHARINGAN_ACTIVE.get()),
                player.m_21023_(GaldeTra.MANGEKYO_ACTIVE.get())))
                // Sasuke's own power shows the natural Rinnegan while the Rinnegan can be toggled.
                .map(appearance -> appearance == SASUKE_RINNEGAN
                        && SasukePowerAccess.POWER.equals(SharinganPowerProvider.equipped(player))
                        && SharinganPowerProvider.canToggleRinnegan(player) ? SASUKE_NATURAL_RINNEGAN : appearance)
                .map(appearance -> appearance != THREE_TOMOE ? appearance
                        : player.m_21023_(GaldeTra.ONE_TOMOE_ACTIVE.get()) ? ONE_TOMOE
                        : player.m_21023_(GaldeTra.TWO_TOMOE_ACTIVE.get()) ? TWO_TOMOE : THREE_TOMOE)
                .orElse(NONE);
    }

    /** The eye a dojutsu socket shows: Byakugan in slot 0 once Kaguya's karma has
     *  awakened (unless removed), otherwise the socket's eye for its active power. */
    public static PlayerEyeAppearance resolve(Player player, int slot) {
        // This check runs before the socket item is read, so slot 0 shows Byakugan after the karma
        // awakens even when the socket is empty.
        if (slot == 0 && player.m_6084_() && !player.m_5833_() && KaguyaKarma.awakened(player)) {
            // Removal hides the eye without falling back to the socket's item.
            return CommandPowerRemoval.isRemoved(player, SharinganPowerProvider.BYAKUGAN) ? NONE : BYAKUGAN;
        }
        ItemStack stack = DojutsuSockets.stack(player, slot);
        // An empty socket shows nothing, whatever power is recorded for it.
        if (stack.m_41619_()) return NONE;
        ResourceLocation power = DojutsuSockets.activePower(player, slot);
        if (power == null) return NONE;
        return forPower(power, stack);
    }

    /** The appearance of an eye item for the given power; randomly assigned mangekyo
     *  eyes show their assigned family instead. */
    public static PlayerEyeAppearance forPower(ResourceLocation power, ItemStack stack) {
        // Only a stack with an assigned random mangekyo whose power path ends in
        // "mangekyo_sharingan" is redirected. Its family is used, or the item's Rinnegan mangekyo
        // when that family is a Rinnegan. Every other power is matched as it is.
        ResourceLocation visual = RandomMangekyo.assigned(stack) != null
                && power.m_135815_().endsWith("mangekyo_sharingan")
                ? SharinganPowerProvider.isRinnegan(MangekyoEyes.family(stack))
                    ? EyeCurioItem.rinneganMangekyo(stack) : MangekyoEyes.family(stack)
                : power;
        // Both flags are true, so every form in select can match. Matching compares the full
        // location, so a power outside the "galdetra" namespace yields NONE.
        PlayerEyeAppearance appearance = select(name -> visual.equals(
                new ResourceLocation("galdetra", name)), true, true);
        if (appearance == THREE_TOMOE) {
            // Only the three-tomoe sharingan item carries an awakened count. Any other item that
            // maps to the plain sharingan counts as three.
            int tomoe = stack.m_150930_(GaldeTra.THREE_TOMOE_SHARINGAN.get())
                    ? EyeCurioItem.awakenedTomoe(stack) : 3;
            // An awakened count of 2 gives TWO_TOMOE; any value other than 1 or 2 gives
            // THREE_TOMOE.
            return tomoe == 1 ? ONE_TOMOE : tomoe == 2 ? TWO_TOMOE : THREE_TOMOE;
        }
        // Unlike resolve(Player), a socket always shows the natural Rinnegan for Sasuke's
        // Rinnegan, without checking the equipped power or toggling.
        return appearance == SASUKE_RINNEGAN ? SASUKE_NATURAL_RINNEGAN : appearance;
    }

    /** Picks the first matching appearance in priority order over the owned power names;
     *  mangekyo and sharingan forms only count when the matching flag is set. */
    static PlayerEyeAppearance select(Predicate<String> owns, boolean sharingan, boolean mangekyo) {
        // The first match wins. Kokugan, Tenseigan and every Rinnegan form outrank all sharingan
        // forms and ignore both flags. A player owning both "rinnegan" and "sasuke_rinnegan" gets
        // SASUKE_RINNEGAN.
        if (owns.test("kokugan")) return KOKUGAN;
        if (owns.test("green_rinnegan")) return GREEN_RINNEGAN;
        if (owns.test("urashiki_rinnegan")) return URASHIKI_RINNEGAN;
        if (owns.test("blue_rinnegan")) return BLUE_RINNEGAN;
        if (owns.test("red_rinnegan")) return RED_RINNEGAN;
        if (owns.test("golden_rinnegan")) return GOLDEN_RINNEGAN;
        if (owns.test("tenseigan")) return TENSEIGAN;
        if (owns.test("sasuke_rinnegan")) return SASUKE_RINNEGAN;
        if (owns.test("rinnegan")) return RINNEGAN;
        // Combined eternal forms come before the plain eternal one, and "madara_eternal" is tested
        // before "madara". Reordering these lines changes which eye a player with several powers
        // shows.
        if (mangekyo) {
            if (owns.test("sarada_fugaku_eternal_mangekyo_sharingan")) return SARADA_FUGAKU_ETERNAL;
            if (owns.test("sarada_mangekyo_sharingan")) return SARADA;
            if (owns.test("shisui_naori_eternal_mangekyo_sharingan")) return SHISUI_NAORI_ETERNAL;
            if (owns.test("geo_ale_eternal_mangekyo_sharingan")) return GEO_ALE_ETERNAL;
            if (owns.test("shin_baru_eternal_mangekyo_sharingan")) return SHIN_BARU_ETERNAL;
            if (owns.test("hikari_naka_eternal_mangekyo_sharingan")) return HIKARI_NAKA_ETERNAL;
            if (owns.test("obito_rai_eternal_mangekyo_sharingan")) return OBITO_RAI_ETERNAL;
            if (owns.test("eternal_mangekyo_sharingan")) return ETERNAL;
            if (owns.test("sasuke_mangekyo_sharingan")) return SASUKE;
            if (owns.test("obito_mangekyo_sharingan")) return OBITO;
            if (owns.test("itachi_mangekyo_sharingan")) return ITACHI;
            if (owns.test("madara_eternal_mangekyo_sharingan")) return MADARA_ETERNAL;
            if (owns.test("madara_mangekyo_sharingan")) return MADARA;
            if (owns.test("izuna_mangekyo_sharingan")) return IZUNA;
            if (owns.test("rin_mangekyo_sharingan")) return RIN;
            if (owns.test("geo_mangekyo_sharingan")) return GEO;
            if (owns.test("naka_mangekyo_sharingan")) return NAKA;
            if (owns.test("baru_mangekyo_sharingan")) return BARU;
            if (owns.test("ale_mangekyo_sharingan")) return ALE;
            if (owns.test("hikari_mangekyo_sharingan")) return HIKARI;
            if (owns.test("fugaku_mangekyo_sharingan")) return FUGAKU;
            if (owns.test("rai_mangekyo_sharingan")) return RAI;
            if (owns.test("shisui_mangekyo_sharingan")) return SHISUI;
            if (owns.test("artificial_mangekyo_sharingan")) return ARTIFICIAL;
        }
        // This only yields the base three-tomoe form; callers may lower it to one or two tomoe.
        if (sharingan && owns.test("sharingan")) return THREE_TOMOE;
        // Byakugan has the lowest priority and needs no flag.
        if (owns.test("byakugan")) return BYAKUGAN;
        return NONE;
    }
}
