/*
 * Hashirama cells item. Using it directly only shows a message; the real effect goes through
 * implant, which needs an OrochimaruEntity working for the player. implant upgrades the first
 * eligible eyes curio into a Rinnegan, or else unlocks wood release, and each success ends in
 * consume. The WOOD_TAG entity tag marks the unlock, and restoreWood re-applies it from the clone
 * and login handlers.
 */
package com.galdetra;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.power.SuperpowerUtil;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityReference;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

@Mod.EventBusSubscriber(modid = "galdetra")
public final class HashiramaCellsItem extends Item {
    static final String WOOD_TAG = "galdetra_hashirama_wood_release";
    public HashiramaCellsItem(Properties properties) { super(properties); }
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack cells = player.m_21120_(hand);
        if (!level.f_46443_) player.m_5661_(Component.m_237115_("message.galdetra.implant_requires_orochimaru"), true);
        return InteractionResultHolder.m_19100_(cells);
    }
    static InteractionResultHolder<ItemStack> implant(OrochimaruEntity surgeon, Player player, InteractionHand hand) {
        ItemStack cells = player.m_21120_(hand);
        Level level = player.m_9236_();
        // Any failed guard returns m_19100_ with nothing changed: client side, surgeon not usable
        // or not working for this player, a different level, an m_20280_ value above 64, the wrong
        // item, or a player who fails the checks.
        if (level.f_46443_ || !surgeon.m_6084_() || surgeon.m_213877_() || !surgeon.worksFor(player) || surgeon.m_9236_() != level || surgeon.m_20280_(player) > 64D || !cells.m_150930_(GaldeTra.HASHIRAMA_CELLS.get()) || !player.m_6084_() || player.m_5833_()) return InteractionResultHolder.m_19100_(cells);
        ICurioStacksHandler eyes = CuriosApi.getCuriosInventory(player).resolve().flatMap(inventory -> inventory.getStacksHandler("eyes")).orElse(null);
        if (eyes != null) {
            var stacks = eyes.getStacks();
            // Slots are scanned in order, and the first slot with an upgradable eye is handled and
            // returned from, so one use upgrades at most one slot.
            for (int slot = 0; slot < stacks.getSlots(); slot++) {
                ItemStack old = stacks.getStackInSlot(slot);
                if (MangekyoEyes.isBlind(old)) continue;
                // Sasuke and eternal mangekyo become SASUKE_RINNEGAN, Madara's two become
                // RINNEGAN, and any other eye gives null and is skipped.
                Item awakened = MangekyoEyes.is(old, GaldeTra.SASUKE_MANGEKYO_SHARINGAN.get()) || MangekyoEyes.is(old, GaldeTra.ETERNAL_MANGEKYO_SHARINGAN.get()) ? GaldeTra.SASUKE_RINNEGAN.get() : MangekyoEyes.is(old, GaldeTra.MADARA_MANGEKYO_SHARINGAN.get()) || MangekyoEyes.is(old, GaldeTra.MADARA_ETERNAL_MANGEKYO_SHARINGAN.get()) ? GaldeTra.RINNEGAN.get() : null;
                if (awakened == null) continue;
                if (!level.f_46443_) {
                    unlockWood(player);
                    ItemStack awakenedEyes = awakened.m_7968_();
                    // The new stack takes the old eye's RandomMangekyo data, records the source
                    // eye family, and keeps the naturally-awakened flag when the old eye had it.
                    RandomMangekyo.copy(old, awakenedEyes);
                    awakenedEyes.m_41784_().m_128359_("galdetra:rinnegan_source_eye", MangekyoEyes.family(old).toString());
                    if (EyeCurioItem.isNaturallyAwakened(old)) awakenedEyes.m_41784_().m_128379_("galdetra:naturally_awakened_dojutsu", true);
                    stacks.setStackInSlot(slot, awakenedEyes);
                    consume(player, cells);
                    player.m_5661_(Component.m_237110_("message.galdetra.rinnegan_awakened", awakened.m_41466_()), true);
                }
                return InteractionResultHolder.m_19092_(cells, level.f_46443_);
            }
        }
        // Without an eye upgrade, a player who already has the tag or an unlocked wood_release
        // just uses up the cells, with no message.
        AbilityInstance wood = new AbilityReference(ChakraEvents.CHAKRA_POWER, "wood_release").getEntry(player);
        if (player.m_19880_().contains(WOOD_TAG) || wood != null && wood.isUnlocked()) {
            if (!level.f_46443_) consume(player, cells);
            return InteractionResultHolder.m_19092_(cells, level.f_46443_);
        }
        if (!level.f_46443_) {
            unlockWood(player);
            consume(player, cells);
            player.m_5661_(Component.m_237115_("message.galdetra.hashirama_wood_unlocked"), true);
        }
        return InteractionResultHolder.m_19092_(cells, level.f_46443_);
    }
    private static void consume(Player player, ItemStack cells) {
        // Every successful implant heals half of m_21233_ and applies m_6756_(100). The stack
        // shrinks by one only when the f_35937_ flag is false.
        player.m_5634_(player.m_21233_() * 0.5F);
        player.m_6756_(100);
        if (!player.m_150110_().f_35937_) cells.m_41774_(1);
    }
    /**
     * restore runs first, so restoreWood's isRemoved check no longer blocks re-adding the chakra
     * power.
     */
    private static void unlockWood(Player player) { CommandPowerRemoval.restore(player, ChakraEvents.CHAKRA_POWER); restoreWood(player); }
    /**
     * The power is added only when no command removal is recorded and the player lacks it, so it
     * is never added twice.
     */
    private static void restoreWood(Player player) { player.m_20049_(WOOD_TAG); if (!CommandPowerRemoval.isRemoved(player, ChakraEvents.CHAKRA_POWER) && !SuperpowerUtil.hasSuperpower(player, ChakraEvents.CHAKRA_POWER)) SuperpowerUtil.addSuperpower(player, ChakraEvents.CHAKRA_POWER); }
    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) { if (event.getOriginal().m_19880_().contains(WOOD_TAG)) restoreWood(event.getEntity()); }
    @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent event) { if (event.getEntity().m_19880_().contains(WOOD_TAG)) restoreWood(event.getEntity()); }
    @Override public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) { tooltip.add(Component.m_237115_("tooltip.galdetra.hashirama_cells")); }
}
