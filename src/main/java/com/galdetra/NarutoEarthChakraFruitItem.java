/*
 * Defines an edible Chakra Fruit that grants the Rinne Sharingan only when its stamped source UUID
 * and token still match an unconsumed harvest record. Use is refused for unstamped stacks, and on
 * the server for tokens that don't match the record. Finishing the meal calls
 * TenTailsSourceState.consumeFruit, and only if that succeeds is the grant applied and the fruit
 * eaten.
 */
package com.galdetra;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public final class NarutoEarthChakraFruitItem extends Item {
    /**
     * NBT key for the UUID of the source record; TOKEN holds the UUID that this particular fruit
     * must match.
     */
    public static final String SOURCE = "galdetra:shinju_source";
    public static final String TOKEN = "galdetra:shinju_fruit";

    public NarutoEarthChakraFruitItem(Properties properties) {
        // Food properties are set here, so every fruit item is edible through the normal eating
        // flow.
        super(properties.m_41489_(new FoodProperties.Builder().m_38760_(4).m_38758_(.8f).m_38765_().m_38767_()));
    }

    public static ItemStack create(UUID source, UUID token) {
        var stack = new ItemStack(GaldeTra.NARUTO_EARTH_CHAKRA_FRUIT.get());
        stack.m_41784_().m_128362_(SOURCE, source);
        stack.m_41784_().m_128362_(TOKEN, token);
        return stack;
    }

    private static boolean stamped(ItemStack stack) {
        // Both UUID keys must be present; a fruit missing either can never start being eaten.
        return stack.m_41782_() && stack.m_41783_().m_128403_(SOURCE) && stack.m_41783_().m_128403_(TOKEN);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (!stamped(stack)) return InteractionResultHolder.m_19100_(stack);
        if (player instanceof ServerPlayer server) {
            // Eating may start only if the source is harvested and not yet consumed, and its
            // stored FruitToken equals this fruit's token; a copy with a stale token is refused.
            var source = TenTailsSourceState.read(server.m_284548_(), stack.m_41783_().m_128342_(SOURCE));
            if (!source.m_128471_("FruitHarvested") || source.m_128471_("FruitConsumed")
                    || !source.m_128403_("FruitToken")
                    || !source.m_128342_("FruitToken").equals(stack.m_41783_().m_128342_(TOKEN))) {
                // The refusal is shown on the action bar rather than in chat.
                player.m_5661_(Component.m_237113_("This Chakra Fruit has no unconsumed source."), true);
                return InteractionResultHolder.m_19100_(stack);
            }
        }
        // On the client no record is checked, so eating starts and the server's checks decide the
        // outcome.
        return super.m_7203_(level, player, hand);
    }

    @Override
    public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity entity) {
        if (level.f_46443_) return super.m_5922_(stack, level, entity);
        // consumeFruit is the step that must succeed; the use-time check only stops eating from
        // starting.
        if (entity instanceof ServerPlayer player
                && stamped(stack)
                && TenTailsSourceState.consumeFruit(player, stack.m_41783_().m_128342_(SOURCE), stack.m_41783_().m_128342_(TOKEN))) {
            RinneSharinganProgression.grant(player);
            return super.m_5922_(stack, level, entity);
        }
        // Returning the stack unchanged leaves the fruit in hand, ungranted and uneaten.
        return stack;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237113_("Naruto Earth's planetary Chakra Fruit.").m_130940_(ChatFormatting.LIGHT_PURPLE));
        tooltip.add(Component.m_237113_("Unlocks and equips Rinne Sharingan in a new Third Eye Curios slot, preserving your other eyes and sealed beast.").m_130940_(ChatFormatting.GRAY));
    }
}
