/*
 * Checks sealed tailed-beast items worn in the Curios soul slot. The helper equips a stack there
 * through the main hand, runs two ticks and returns the ids of the Palladium powers the player
 * then holds, so each test compares those sets. A sealed Ender Dragon grants the jinchuriki power
 * until the slot is emptied. A Shukaku seal leaves earth, wind and magnet release bought even
 * after removal and a relog. A seal with zero bijuu chakra grants nothing and is not valid for the
 * eyes slot.
 */
package com.galdetra;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.standin.StandinLoader;
import net.threetag.palladium.condition.BuyableCondition;
import net.threetag.palladium.power.PowerManager;
import org.junit.jupiter.api.Test;
import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;

class ItemSealedBeastTest {
    static final ResourceLocation DRAGON = new ResourceLocation("galdetra", "ender_dragon_jinchuriki");

    /**
     * Passing the empty stack equips nothing, which is how a test takes a seal back out. The
     * returned set is a copy, so later ticks cannot change what a test compares.
     */
    static Set<ResourceLocation> wearInSoulAndTick(StandinLoader game, ItemStack seal) {
        game.player().m_21008_(net.minecraft.world.InteractionHand.MAIN_HAND, seal);
        game.act("equip soul 0");
        game.player().m_21008_(net.minecraft.world.InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        // Two ticks give the powers time to follow the slot change before they are read.
        game.act("tick 2");
        return Set.copyOf(PowerManager.getPowerHandler(game.player()).get().getPowerHolders().keySet());
    }

    @Test
    void aSealedEnderDragonInTheSoulSlotMakesAJinchurikiUntilTakenOut() throws Exception {
        StandinLoader game = StandinLoader.boot(Dist.DEDICATED_SERVER);
        assertTrue(wearInSoulAndTick(game, new ItemStack(GaldeTra.SEALED_ENDER_DRAGON.get())).contains(DRAGON));
        assertFalse(wearInSoulAndTick(game, ItemStack.f_41583_).contains(DRAGON));
    }

    @Test
    void aWornShukakuSealTeachesEarthWindAndMagnetReleaseForGood() throws Exception {
        StandinLoader game = StandinLoader.boot(Dist.DEDICATED_SERVER);
        game.act("tick 1");
        List<String> releases = List.of("earth_release", "wind_release", "magnet_release");
        // none of them from the starting natures' roll
        game.player().getPersistentData().m_128469_("PlayerPersisted").m_128365_(StartingChakraNatures.KEY, new net.minecraft.nbt.CompoundTag());
        // BOUGHT is cleared on each of the three releases, so any release found bought at the end
        // was taught by the seal.
        releases.forEach(id -> LoaderHostJobsTest.chakraAbility(game.player(), id).setUniqueProperty(BuyableCondition.BOUGHT, false));
        // The seal is worn and then removed before the relog, so the final check tests kept state
        // rather than a live effect.
        wearInSoulAndTick(game, new ItemStack(GaldeTra.SEALED_SHUKAKU.get()));
        wearInSoulAndTick(game, ItemStack.f_41583_);
        game.act("relog");
        game.act("tick 20");
        for (String id : releases) assertTrue(LoaderHostJobsTest.chakraAbility(game.player(), id).getProperty(BuyableCondition.BOUGHT), id);
    }

    @Test
    void aDrainedSealGivesNoPowerAndASealFitsOnlyTheSoulSlot() throws Exception {
        StandinLoader game = StandinLoader.boot(Dist.DEDICATED_SERVER);
        ItemStack drained = new ItemStack(GaldeTra.SEALED_ENDER_DRAGON.get());
        // Writing 0 to galdetra:bijuu_chakra in the stack's tag is what makes this seal drained.
        drained.m_41784_().m_128405_("galdetra:bijuu_chakra", 0);
        assertFalse(wearInSoulAndTick(game, drained).contains(DRAGON));
        wearInSoulAndTick(game, ItemStack.f_41583_);
        assertFalse(CuriosApi.isStackValid(new SlotContext("eyes", game.player(), 0, false, true), drained));
    }
}
