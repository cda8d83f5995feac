package com.galdetra;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

/** A sealed tailed beast or mob boss worn in the Curios "soul" slot. */
public class SealedTailedBeastItem extends Item implements ICurioItem {
    public SealedTailedBeastItem(Item.Properties properties) { super(properties); }

    @Override public boolean canEquip(SlotContext context, ItemStack stack) { return "soul".equals(context.identifier()); }

    /** While worn, the seal is hosted: its releases are learned and it counts towards the nine (learn guards the client side). */
    @Override public void curioTick(SlotContext context, ItemStack stack) {
        if (context.entity() instanceof Player player) TailedBeastReleaseEvents.learn(player, stack);
    }

    /**
     * Chakra the seal still holds, 0 to BijuuChakraLedger.FULL. On the server the ledger is the
     * truth (a beast seal through its conserved account, a boss seal through its boss account, the
     * Ten-Tails seal only while its core record matches); a client reads the units mirrored on the
     * stack.
     */
    public static int chakra(ItemStack stack, Level level) {
        if (!(stack.m_41720_() instanceof SealedTailedBeastItem)) return 0;
        if (!(level instanceof ServerLevel server)) return BijuuChakraLedger.snapshot(stack);
        if (TenTailsSourceState.isSeal(stack)) return TenTailsSourceState.validSeal(stack, level) ? BijuuChakraLedger.snapshot(stack) : 0;
        GedoBijuu beast = GedoBijuu.fromStack(stack);
        if (beast != null) return BijuuChakraLedger.get(server).amount(stack);
        HuskBoss boss = HuskBoss.fromStack(stack);
        return boss != null ? BijuuChakraLedger.get(server).bossAmount(stack, boss) : BijuuChakraLedger.snapshot(stack);
    }
}
