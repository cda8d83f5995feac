/*
 * Checks that the shipped data does what the mod's code expects: the power definitions, the Curios
 * eyes and soul sockets, and the accessories. The player comes from Systems.game(). Each test
 * equips items through the same equip command a player uses, then advances ticks with act so power
 * providers and abilities update. It asserts on power holders, abilities or attributes, then
 * unequips and ticks again so later tests start clean.
 */
package com.galdetra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.threetag.palladium.condition.BuyableCondition;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.energybar.EnergyBar;
import org.junit.jupiter.api.Test;

/** The shipped power, Curios slot and accessory data, as the mod's jobs read them through the stand-in loader. */
class PalladiumDataTest {
    /**
     * Taken once per test instance; checked exceptions from Systems are wrapped in
     * IllegalStateException.
     */
    private final ServerPlayer player = boot();

    private static ServerPlayer boot() {
        try { return Systems.game().player(); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /** Swaps the stack into the slot's socket as the player does (equip), leaving the hand empty. */
    private void wear(String slot, int index, ItemStack stack) throws Exception {
        // The equip command swaps the hand stack with the numbered socket of the slot; passing an
        // empty stack takes the worn item out.
        player.m_21008_(net.minecraft.world.InteractionHand.MAIN_HAND, stack);
        Systems.game().act("equip " + slot + " " + index);
        player.m_21008_(net.minecraft.world.InteractionHand.MAIN_HAND, ItemStack.f_41583_);
    }

    /**
     * Returns null when the player does not hold the power, which the karma test asserts after
     * taking the mark off.
     */
    private IPowerHolder held(ResourceLocation power) throws Exception {
        return PowerManager.getPowerHandler(player).orElseThrow().getPowerHolders().get(power);
    }

    @Test
    void everyPowerTheCodeNamesIsDefined() {
        // Gathers every power id the code names as a constant, then the families and strings that
        // are built from names below.
        List<ResourceLocation> ids = new ArrayList<>(List.of(NormalChakra.POWER, ChakraBodyEnhancementEvents.POWER, SenjutsuProgression.POWER,
                ToadSageModeNetwork.POWER, SharinganPowerProvider.BASE, SharinganPowerProvider.BYAKUGAN, SharinganPowerProvider.TENSEIGAN,
                KokuganTechniques.POWER, SharinganPowerProvider.GOLDEN_RINNEGAN, SharinganPowerProvider.RED_RINNEGAN,
                SharinganPowerProvider.URASHIKI_RINNEGAN, SharinganPowerProvider.BLUE_RINNEGAN, SharinganPowerProvider.GREEN_RINNEGAN,
                SasukePowerAccess.POWER, MixedMangekyoPower.ID, CreationOfAllThings.POWER, RinneSharinganProgression.POWER,
                KaguyaKarma.POWER, KaguyaKarma.MOMOSHIKI_POWER, SageModeNetwork.TRUTH_SEEKING_ORBS, SusanooPower.ID, HiramekareiEvents.POWER,
                JinchurikiPowerProvider.DRAGON, JinchurikiPowerProvider.WITHER, JinchurikiPowerProvider.ELDER_GUARDIAN,
                JinchurikiPowerProvider.WARDEN, JinchurikiPowerProvider.TEN_TAILS));
        // One id per Mangekyo family, formed as "<family>_mangekyo_sharingan".
        for (String family : MangekyoEyes.FAMILIES) ids.add(new ResourceLocation("galdetra", family + "_mangekyo_sharingan"));
        // Each tailed beast carries its own power id.
        for (GedoBijuu beast : GedoBijuu.values()) ids.add(beast.power);
        for (String path : List.of("rinnegan", "snake_sage_mode", "slug_sage_mode", "adult_sasuke_chakra", "friendly_sasuke_chakra",
                "kid_sasuke_chakra", "sasuke_chakra", "naruto_chakra", "hashirama_chakra", "jiraiya_chakra", "kakashi_chakra", "madara_chakra",
                "minato_chakra", "obito_chakra", "pain_chakra")) ids.add(new ResourceLocation("galdetra", path));
        // Comparing against an empty list makes a failure print exactly the ids that have no
        // definition.
        List<ResourceLocation> missing = ids.stream().filter(id -> PowerManager.getInstance(null).getPower(id) == null).toList();
        assertEquals(List.of(), missing);
    }

    @Test
    void aSealedShukakuInTheSoulSlotGrantsTheOneTailsPower() throws Exception {
        wear("soul", 0, new ItemStack(GaldeTra.SEALED_SHUKAKU.get()));
        try {
            // A tick lets the providers grant the power of the newly worn seal.
            Systems.game().act("tick 1");
            assertTrue(held(GedoBijuu.SHUKAKU.power).getAbilities().containsKey("shukaku_chakra_mode"));
        } finally {
            wear("soul", 0, ItemStack.f_41583_);
            Systems.game().act("tick 1");
        }
    }

    @Test
    void aWornKarmaMarkGrantsItsKarmaPowerUntilTakenOff() throws Exception {
        wear("soul", 0, new ItemStack(KaguyaKarma.MARK.get()));
        try {
            Systems.game().act("tick 1");
            assertTrue(held(KaguyaKarma.POWER).getAbilities().containsKey("kaguya_karma_toggle"));
        } finally {
            wear("soul", 0, ItemStack.f_41583_);
            Systems.game().act("tick 1");
        }
        // After the mark is taken off and a tick passes, the holder is gone altogether.
        assertEquals(null, held(KaguyaKarma.POWER));
    }

    @Test
    void aRinneganHasChibakuTensei() throws Exception {
        wear("eyes", 0, new ItemStack(GaldeTra.RINNEGAN.get()));
        try {
            Systems.game().act("tick 1");
            assertTrue(held(new ResourceLocation("galdetra", "rinnegan")).getAbilities().containsKey("chibaku_tensei"));
        } finally {
            wear("eyes", 0, ItemStack.f_41583_);
            Systems.game().act("tick 1");
        }
    }

    @Test
    void twoMangekyoInTheLeftAndRightSocketsMakeSusanooAvailable() throws Exception {
        wear("eyes", 0, new ItemStack(GaldeTra.SIDED_MANGEKYO.get("left_sasuke_mangekyo_sharingan").get()));
        wear("eyes", 1, new ItemStack(GaldeTra.SIDED_MANGEKYO.get("right_sasuke_mangekyo_sharingan").get()));
        try {
            Systems.game().act("tick 1");
            DojutsuSockets.cycle(player, -1); // the K key: both Sharingan sockets turn Mangekyo
            // The first tick grants the powers of the two eyes; this second one follows the cycle
            // to the Mangekyo state.
            Systems.game().act("tick 1");
            assertTrue(SusanooPower.available(player));
        } finally {
            wear("eyes", 0, ItemStack.f_41583_);
            wear("eyes", 1, ItemStack.f_41583_);
            Systems.game().act("tick 1");
        }
    }

    @Test
    void aFreshPlayerChargesPastOneHundredAndCastsAJutsuOf150Chakra() throws Exception {
        AbilityInstance charge = held(NormalChakra.POWER).getAbilities().get("charge_chakra");
        AbilityInstance mirrors = held(NormalChakra.POWER).getAbilities().get("ice_mirrors");
        EnergyBar chakra = NormalChakra.get(player);
        // Starts from 100 to show that charging can go past that value.
        chakra.set(100);
        try {
            charge.keyPressed(player, true);
            // Holds the charge key for at most 40 ticks, stopping early once the bar reaches 200.
            for (int i = 0; i < 40 && chakra.get() < 200; i++) Systems.game().act("tick 1");
            charge.keyPressed(player, false);
            // Releases the key and ticks once so the charge has ended before the cast.
            Systems.game().act("tick 1");
            int charged = chakra.get();
            assertTrue(charged >= 200, "charged to " + charged);
            // Marks ice_mirrors as bought so it can be cast at all.
            mirrors.setUniqueProperty(BuyableCondition.BOUGHT, true);
            Systems.game().act("tick 1");
            Systems.press(held(NormalChakra.POWER), "ice_mirrors"); // through its hand signs
            Systems.game().act("tick 2");
            // The jutsu costs 150, checked within 2: for example, a charge of 200 must leave
            // between 48 and 52.
            assertEquals(charged - 150, chakra.get(), 2);
        } finally {
            mirrors.setUniqueProperty(BuyableCondition.BOUGHT, false);
            player.getPersistentData().m_128473_("galdetra:jutsu_cooldown_ice_mirrors");
            // Refills the bar so later tests do not start drained.
            chakra.set(chakra.getMax());
        }
    }

    @Test
    void woodReleaseUnlocksWithTheHashiramaCellsTagOrOnceGrantedAsBought() throws Exception {
        AbilityInstance wood = held(NormalChakra.POWER).getAbilities().get("wood_release");
        Systems.game().act("tick 1");
        // With neither the tag nor a purchase, wood release stays locked.
        assertFalse(wood.isUnlocked());
        player.m_20049_(HashiramaCellsItem.WOOD_TAG);
        try {
            Systems.game().act("tick 1");
            assertTrue(wood.isUnlocked());
            // The tag is removed before the bought flag is set, so the unlock that follows rests
            // on the purchase alone: either route is enough.
            player.m_20137_(HashiramaCellsItem.WOOD_TAG);
            wood.setUniqueProperty(BuyableCondition.BOUGHT, true); // as the Rinne Sharingan's natures grant it
            Systems.game().act("tick 1");
            assertTrue(wood.isUnlocked());
        } finally {
            player.m_20137_(HashiramaCellsItem.WOOD_TAG);
            wood.setUniqueProperty(BuyableCondition.BOUGHT, false);
        }
    }

    @Test
    void theHokageCloakAccessoryGivesItsArmorWhileWorn() throws Exception {
        var game = Systems.game();
        // Armor without the cloak, used as the baseline.
        double bare = player.m_21133_(Attributes.f_22284_);
        try {
            // An empty reply list means the command succeeded; the unknown id below gets a
            // one-line message instead.
            assertEquals(List.of(), game.act("accessory galdetra:hokage_cloak on"));
            // Gives the worn accessory 20 ticks to apply its attribute.
            game.act("tick 20");
            assertEquals(bare + 3, player.m_21133_(Attributes.f_22284_));
        } finally {
            game.act("accessory galdetra:hokage_cloak off");
            game.act("tick 1");
        }
        // Taking the cloak off brings armor back to the baseline.
        assertEquals(bare, player.m_21133_(Attributes.f_22284_));
        assertEquals(List.of("(no accessory galdetra:missing to put on)"), game.act("accessory galdetra:missing on"));
    }
}
