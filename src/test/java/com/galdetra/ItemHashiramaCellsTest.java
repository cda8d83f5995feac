/*
 * Checks that Hashirama cells are implanted only through an Orochimaru entity. The entity is
 * summoned and then hired by loading a tag that names the player as its employer. When the player,
 * wearing a left Sasuke mangekyo in the eyes slot, interacts with it while holding the cells, the
 * eye becomes the Sasuke Rinnegan and the cells are used up. Used without that surgeon, the cells
 * stay in hand and an action-bar message explains why. The first test snapshots the experience
 * fields and the age experience before acting, so that finally can write them back.
 */
package com.galdetra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.standin.StandinLoader;
import org.junit.jupiter.api.Test;
import top.theillusivec4.curios.api.CuriosApi;

class ItemHashiramaCellsTest {
    @Test
    void orochimaruImplantsTheCellsAndASasukeMangekyoAwakensTheRinnegan() throws Exception {
        StandinLoader game = StandinLoader.boot(Dist.DEDICATED_SERVER);
        game.act("summon galdetra:orochimaru");
        // The surgeon is the first OrochimaruEntity found in the player's bounding box inflated by
        // 8.
        Entity surgeon = game.level().m_6443_(OrochimaruEntity.class, game.player().m_20191_().m_82400_(8), e -> true).get(0);
        CompoundTag hired = new CompoundTag();
        // Loading a tag whose ServiceEmployer is the player's UUID is how the test ties the
        // surgeon to this player before the interaction.
        hired.m_128362_("ServiceEmployer", game.player().m_20148_());
        ((OrochimaruEntity) surgeon).m_7378_(hired);
        var eyes = CuriosApi.getCuriosInventory(game.player()).resolve().get();
        // The mangekyo goes into the main hand first because the equip action moves the held item
        // into eyes slot 0. The hand is then free to take the cells.
        game.player().m_21008_(InteractionHand.MAIN_HAND, new ItemStack(GaldeTra.SIDED_MANGEKYO.get("left_sasuke_mangekyo_sharingan").get()));
        game.act("equip eyes 0");
        game.player().m_21008_(InteractionHand.MAIN_HAND, new ItemStack(GaldeTra.HASHIRAMA_CELLS.get()));
        var p = game.player();
        // Level, total and progress are captured before interacting, so the finally block can put
        // back exactly what the implant changed.
        long earned = PlayerAging.earnedXp(p);
        int level = p.f_36078_, total = p.f_36079_;
        float progress = p.f_36080_;
        try {
            game.act("interact");
            // The eyes slot now holds the Rinnegan and the main hand is empty, which shows the
            // cells were consumed in the swap.
            assertTrue(eyes.getStacksHandler("eyes").get().getStacks().getStackInSlot(0).m_150930_(GaldeTra.SASUKE_RINNEGAN.get()));
            assertTrue(game.player().m_21205_().m_41619_());
        } finally {
            surgeon.m_146870_();
            game.player().m_20137_(HashiramaCellsItem.WOOD_TAG);
            p.f_36078_ = level; // the implant's 100 experience taken back
            p.f_36079_ = total;
            p.f_36080_ = progress;
            // Age experience is kept under its own key in the persisted player tag, so it is
            // restored separately from the three experience fields above.
            p.getPersistentData().m_128469_(net.minecraft.world.entity.player.Player.PERSISTED_NBT_TAG).m_128356_("galdetra:age_xp", earned);
            eyes.setEquippedCurio("eyes", 0, ItemStack.f_41583_);
            game.player().m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        }
    }

    @Test
    void usedWithoutASurgeonTheCellsStayAndThePlayerIsToldSo() throws Exception {
        StandinLoader game = StandinLoader.boot(Dist.DEDICATED_SERVER);
        game.player().m_21008_(InteractionHand.MAIN_HAND, new ItemStack(GaldeTra.HASHIRAMA_CELLS.get()));
        try {
            // The check uses contains rather than an exact list, so other lines may come with the
            // message.
            assertTrue(game.act("use").contains("[action bar] Only Orochimaru can implant these cells."));
            assertEquals(1, game.player().m_21205_().m_41613_());
        } finally {
            game.player().m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        }
    }
}
