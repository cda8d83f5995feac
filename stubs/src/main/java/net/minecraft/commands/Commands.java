// Stand-in for Minecraft 1.20.1: net.minecraft.commands.Commands, as the mod uses it: the server's command dispatcher. Not the real class.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.network.chat.Component;

public class Commands {
    public static final int LEVEL_ALL = 0, LEVEL_MODERATORS = 1, LEVEL_GAMEMASTERS = 2, LEVEL_ADMINS = 3, LEVEL_OWNERS = 4;
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    /** The game's own commands that the mods' players reach here: kill (the source's entity, or the targets), give and effect. */
    public Commands() {
        dispatcher.register(m_82127_("kill").requires(s -> s.m_6761_(2)).executes(c -> { c.getSource().m_81373_().m_6074_(); return 1; })
                .then(m_82129_("targets", net.minecraft.commands.arguments.EntityArgument.m_91460_()).executes(c -> {
                    java.util.Collection<? extends net.minecraft.world.entity.Entity> targets = net.minecraft.commands.arguments.EntityArgument.m_91461_(c, "targets");
                    targets.forEach(net.minecraft.world.entity.Entity::m_6074_);
                    return targets.size();
                })));
        net.minecraft.server.commands.GiveCommand.register(dispatcher);
        net.minecraft.server.commands.EffectCommand.register(dispatcher);
    }
    public CommandDispatcher<CommandSourceStack> m_82094_() { return dispatcher; }
    public static LiteralArgumentBuilder<CommandSourceStack> m_82127_(String name) { return LiteralArgumentBuilder.literal(name); }
    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> m_82129_(String name, ArgumentType<T> type) { return RequiredArgumentBuilder.argument(name, type); }
    /** Runs a command line (a leading '/' is dropped); syntax errors and failures go back to the source, as the server does. */
    public int m_230957_(CommandSourceStack source, String command) {
        if (command.startsWith("/")) command = command.substring(1);
        try { return dispatcher.execute(command, source); }
        catch (CommandSyntaxException e) {
            source.m_81352_(e.getRawMessage() instanceof Component c ? c : Component.m_237113_(e.getRawMessage().getString()));
            if (e.getContext() != null) source.m_81352_(Component.m_237113_(e.getContext()));
            return 0;
        } catch (RuntimeException e) {
            source.m_81352_(Component.m_237110_("command.failed", e.getMessage() == null ? e.getClass().getName() : e.getMessage()));
            com.mojang.logging.LogUtils.getLogger().error("Command exception: /{}", command, e);
            return 0;
        }
    }
}
