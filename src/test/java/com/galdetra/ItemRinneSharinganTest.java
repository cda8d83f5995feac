/*
 * Tests the Rinne Sharingan's third-eye slot and the chakra fruit. Before
 * RinneSharinganProgression.grant the eye item is not valid for third_eye. After it, the slot
 * holds the eye, RinneSharinganEvents reports the techniques available and the same stack becomes
 * valid. A fruit created from two random UUIDs is refused as having no unconsumed source, and the
 * player does not start using it.
 */
package com.galdetra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.standin.StandinLoader;
import org.junit.jupiter.api.Test;
import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;

class ItemRinneSharinganTest {
    @Test
    void awakeningFromTheFruitIssuesTheThirdEyeAndItsTechniques() throws Exception {
        StandinLoader game = StandinLoader.boot(Dist.DEDICATED_SERVER);
        var p = game.player();
        ItemStack eye = new ItemStack(GaldeTra.RINNE_SHARINGAN.get());
        // Validity is asked through a SlotContext for third_eye index 0 rather than by equipping.
        // The answer reflects the slot's rules alone, before and after the grant.
        assertFalse(CuriosApi.isStackValid(new SlotContext("third_eye", p, 0, false, true), eye));
        var thirdEye = CuriosApi.getCuriosInventory(p).resolve().get().getStacksHandler("third_eye").get().getStacks();
        try {
            RinneSharinganProgression.grant(p);
            assertTrue(thirdEye.getStackInSlot(0).m_150930_(GaldeTra.RINNE_SHARINGAN.get()));
            assertTrue(RinneSharinganEvents.available(p));
            assertTrue(CuriosApi.isStackValid(new SlotContext("third_eye", p, 0, false, true), eye));
        } finally {
            thirdEye.setStackInSlot(0, ItemStack.f_41583_);
            // The grant leaves two persisted flags and an entity tag behind. All three are removed
            // so that a later grant starts from nothing.
            p.getPersistentData().m_128469_(Player.PERSISTED_NBT_TAG).m_128473_("galdetra:naruto_earth_rinne_sharingan");
            p.getPersistentData().m_128469_(Player.PERSISTED_NBT_TAG).m_128473_("galdetra:rinne_sharingan_eye_issued");
            p.m_20137_(RinneSharinganProgression.TAG);
        }
    }

    @Test
    void aFruitWhoseSourceWasNeverHarvestedCannotBeEaten() throws Exception {
        StandinLoader game = StandinLoader.boot(Dist.DEDICATED_SERVER);
        // Freshly generated UUIDs make sure the fruit points at a source that was never harvested.
        game.player().m_21008_(InteractionHand.MAIN_HAND, NarutoEarthChakraFruitItem.create(UUID.randomUUID(), UUID.randomUUID()));
        try {
            assertEquals(List.of("[action bar] This Chakra Fruit has no unconsumed source.", "(FAIL)"), game.act("use"));
            assertFalse(game.player().m_6117_());
        } finally {
            game.player().m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        }
    }
}
