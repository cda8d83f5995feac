/*
 * Turns the Hiramekarei greatsword into a matched pair of dual blades and back, each time the
 * player's Palladium "transform" ability switches on. The server-side player tick compares the
 * ability state with a flag kept in the player's persistent data, and calls transform only on the
 * off-to-on change. transform picks the direction from the main-hand item. Splitting tags both
 * blades with one shared random UUID. Joining requires that shared UUID and equal tag data apart
 * from damage.
 */
package com.galdetra;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.power.PowerManager;

@Mod.EventBusSubscriber(modid = "galdetra")
public final class HiramekareiEvents {
    /**
     * Power holder whose "transform" ability is looked up on every tick.
     */
    static final ResourceLocation POWER = new ResourceLocation("galdetra", "hiramekarei");
    /**
     * Tag key for the UUID that links two dual blades. Splitting writes it to both blades, and
     * joining checks it and then strips it from the greatsword.
     */
    static final String PAIR = "galdetra:hiramekarei_pair";
    /**
     * Stores the previous tick's ability state, so the change from off to on can be seen.
     */
    private static final String PRESSED = "galdetra:hiramekarei_pressed";

    private HiramekareiEvents() {
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Runs only once per tick, in the END phase, and only for server-side players.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        // A missing handler, holder or ability collapses to null, which keeps keyPressed false.
        var ability = PowerManager.getPowerHandler(player).map(handler -> handler.getPowerHolders().get(POWER)).map(holder -> holder.getAbilities().get("transform")).orElse(null);
        boolean keyPressed = player.m_6084_() && !player.m_5833_()
                && ability != null && ability.isEnabled();
        boolean previous = player.getPersistentData().m_128471_(PRESSED);
        player.getPersistentData().m_128379_(PRESSED, keyPressed);
        // Only transform on the tick the ability becomes enabled
        if (keyPressed && !previous) transform(player);
    }

    /**
     * Returns true only when the hands changed. Every refusal that fail reports also returns
     * false.
     */
    static boolean transform(ServerPlayer player) {
        if (!player.m_6084_() || player.m_5833_()) return false;
        ItemStack main = player.m_21205_();
        ItemStack off = player.m_150109_().f_35976_.get(0);
        if (main.m_150930_(GaldeTra.HIRAMEKAREI.get())) {
            // Splitting needs a free off hand, so that no item there is overwritten.
            if (!off.m_41619_()) return fail(player, "empty_offhand");
            ItemStack blade = new ItemStack(GaldeTra.HIRAMEKAREI_DUAL.get());
            if (main.m_41782_()) blade.m_41751_(main.m_41783_().m_6426_());
            // A fresh UUID for each split means that blades from two different splits never count
            // as a pair.
            blade.m_41784_().m_128362_(PAIR, UUID.randomUUID());
            player.m_21008_(InteractionHand.MAIN_HAND, blade);
            player.m_21008_(InteractionHand.OFF_HAND, blade.m_41777_());
        } else if (main.m_150930_(GaldeTra.HIRAMEKAREI_DUAL.get())) {
            // Both stacks must be dual blades, both must have tags holding PAIR, and the two UUIDs
            // must be equal.
            if (!off.m_150930_(GaldeTra.HIRAMEKAREI_DUAL.get()) || !main.m_41782_() || !off.m_41782_() || !main.m_41783_().m_128403_(PAIR) || !off.m_41783_().m_128403_(PAIR)
                    || !main.m_41783_().m_128342_(PAIR).equals(off.m_41783_().m_128342_(PAIR))) return fail(player, "matching_pair");
            // Damage is left out of the comparison, so unevenly worn blades still join, while any
            // other tag difference blocks the join.
            if (!metadata(main).equals(metadata(off))) return fail(player, "different_data");
            ItemStack joined = new ItemStack(GaldeTra.HIRAMEKAREI.get());
            joined.m_41751_(main.m_41783_().m_6426_());
            joined.m_41783_().m_128473_(PAIR);
            // The greatsword keeps the larger of the two m_41773_ values; for example, 120 and 45
            // give 120.
            joined.m_41721_(Math.max(main.m_41773_(), off.m_41773_()));
            player.m_21008_(InteractionHand.OFF_HAND, ItemStack.f_41583_);
            player.m_21008_(InteractionHand.MAIN_HAND, joined);
        } else return false;
        player.f_36095_.m_38946_();
        // Passing null as the player makes the sound reach everyone nearby, including the player
        // who transforms.
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11679_, SoundSource.PLAYERS, 0.8f, 1.0f);
        return true;
    }

    // Tag data compared between the two blades, ignoring damage
    private static CompoundTag metadata(ItemStack stack) {
        CompoundTag tag = stack.m_41783_().m_6426_();
        tag.m_128473_("Damage");
        return tag;
    }

    private static boolean fail(ServerPlayer player, String reason) {
        // The reason picks the message key, e.g. "empty_offhand" gives
        // message.galdetra.hiramekarei.empty_offhand.
        player.m_5661_(Component.m_237115_("message.galdetra.hiramekarei." + reason), true);
        // Always false, so a caller can return fail(...) directly as its own result.
        return false;
    }
}
