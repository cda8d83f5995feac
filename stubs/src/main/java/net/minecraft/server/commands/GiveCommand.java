// Stand-in for Minecraft 1.20.1: net.minecraft.server.commands.GiveCommand, not the real class: /give <targets> <item>[{data}] [count],
// the item's data in the game's text form (SNBT); each target gets the items in full stacks, what his inventory cannot hold drops at him.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.Collection;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public class GiveCommand {
    private static final int MAX_STACKS = 100;
    /** The item argument: its id, then its data if a '{' follows; one item of it. */
    private static final ArgumentType<ItemStack> ITEM = reader -> {
        int start = reader.getCursor();
        ResourceLocation id = ResourceLocationArgument.m_106984_().parse(reader);
        if (!ForgeRegistries.ITEMS.containsKey(id)) {
            reader.setCursor(start);
            throw new SimpleCommandExceptionType(Component.m_237110_("argument.item.id.invalid", id)).createWithContext(reader);
        }
        ItemStack stack = new ItemStack(ForgeRegistries.ITEMS.getValue(id));
        if (reader.canRead() && reader.peek() == '{') stack.m_41751_(new TagParser(reader).readStruct());
        return stack;
    };

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("give").requires(s -> s.m_6761_(2))
                .then(Commands.m_82129_("targets", EntityArgument.m_91470_()).then(Commands.m_82129_("item", ITEM)
                        .executes(c -> give(c.getSource(), c.getArgument("item", ItemStack.class), EntityArgument.m_91477_(c, "targets"), 1))
                        .then(Commands.m_82129_("count", IntegerArgumentType.integer(1))
                                .executes(c -> give(c.getSource(), c.getArgument("item", ItemStack.class), EntityArgument.m_91477_(c, "targets"), IntegerArgumentType.getInteger(c, "count")))))));
    }

    private static int give(CommandSourceStack source, ItemStack item, Collection<ServerPlayer> targets, int count) throws CommandSyntaxException {
        int stackSize = item.m_41741_();
        if (count > stackSize * MAX_STACKS)
            throw new SimpleCommandExceptionType(Component.m_237110_("commands.give.failed.toomanyitems", stackSize * MAX_STACKS, item.m_41786_())).create();
        for (ServerPlayer player : targets) {
            for (int left = count; left > 0; ) {
                ItemStack stack = item.m_41777_();
                stack.m_41764_(Math.min(stackSize, left));
                left -= stack.m_41613_();
                player.m_150109_().m_36054_(stack);
                // When the whole stack fits, the game's command drops a fake one-item stack at the
                // player and plays the pickup sound so he sees it arrive. This stub spawns nothing
                // and plays no sound, and drops only a leftover that did not fit.
                ItemEntity dropped = stack.m_41619_() ? null : player.m_36176_(stack, false); // what did not fit lies at his feet, his to pick up at once
                if (dropped != null) { dropped.m_32010_(0); dropped.m_266426_(player.m_20148_()); }
            }
            player.f_36096_.m_38946_();
        }
        if (targets.size() == 1) source.m_288197_(() -> Component.m_237110_("commands.give.success.single", count, item.m_41786_(), targets.iterator().next().m_5446_()), true);
        else source.m_288197_(() -> Component.m_237110_("commands.give.success.multiple", count, item.m_41786_(), targets.size()), true);
        return targets.size();
    }
}
