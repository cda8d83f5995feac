package com.galdetra;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.standin.StandinLoader;
import net.threetag.palladium.power.PowerManager;
import org.junit.jupiter.api.Test;
import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;

class ItemSealedBeastTest {
    static final ResourceLocation DRAGON = new ResourceLocation("galdetra", "ender_dragon_jinchuriki");

    static Set<ResourceLocation> wearInSoulAndTick(StandinLoader game, ItemStack seal) {
        game.player().m_21008_(net.minecraft.world.InteractionHand.MAIN_HAND, seal);
        game.act("equip soul 0");
        game.player().m_21008_(net.minecraft.world.InteractionHand.MAIN_HAND, ItemStack.f_41583_);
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
    void aDrainedSealGivesNoPowerAndASealFitsOnlyTheSoulSlot() throws Exception {
        StandinLoader game = StandinLoader.boot(Dist.DEDICATED_SERVER);
        ItemStack drained = new ItemStack(GaldeTra.SEALED_ENDER_DRAGON.get());
        drained.m_41784_().m_128405_("galdetra:bijuu_chakra", 0);
        assertFalse(wearInSoulAndTick(game, drained).contains(DRAGON));
        wearInSoulAndTick(game, ItemStack.f_41583_);
        assertFalse(CuriosApi.isStackValid(new SlotContext("eyes", game.player(), 0, false, true), drained));
    }
}
