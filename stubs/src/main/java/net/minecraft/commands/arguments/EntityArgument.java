// Stand-in for Minecraft 1.20.1: net.minecraft.commands.arguments.EntityArgument, as the mod uses it. Not the real class.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Collection;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Only parse is defined here, so Brigadier's default listSuggestions offers no completions and
 * getExamples returns an empty list, unlike the game's entity argument, which suggests selectors
 * and online player names as the command is typed.
 */
public class EntityArgument implements com.mojang.brigadier.arguments.ArgumentType<EntitySelector> {
    private final boolean single, playersOnly;
    private EntityArgument(boolean single, boolean playersOnly) { this.single = single; this.playersOnly = playersOnly; }
    public static EntityArgument m_91449_() { return new EntityArgument(true, false); }
    public static EntityArgument m_91460_() { return new EntityArgument(false, false); }
    public static EntityArgument m_91466_() { return new EntityArgument(true, true); }
    public static EntityArgument m_91470_() { return new EntityArgument(false, true); } // players
    public static Entity m_91452_(CommandContext<CommandSourceStack> c, String name) throws CommandSyntaxException { return c.getArgument(name, EntitySelector.class).m_121139_(c.getSource()); }
    public static Collection<? extends Entity> m_91461_(CommandContext<CommandSourceStack> c, String name) throws CommandSyntaxException { return c.getArgument(name, EntitySelector.class).m_121160_(c.getSource(), true); }
    public static ServerPlayer m_91474_(CommandContext<CommandSourceStack> c, String name) throws CommandSyntaxException { return c.getArgument(name, EntitySelector.class).m_121163_(c.getSource()); }
    /** getPlayers: at least one. */
    public static Collection<ServerPlayer> m_91477_(CommandContext<CommandSourceStack> c, String name) throws CommandSyntaxException {
        Collection<ServerPlayer> players = c.getArgument(name, EntitySelector.class).m_121166_(c.getSource());
        if (players.isEmpty()) throw new com.mojang.brigadier.exceptions.SimpleCommandExceptionType(net.minecraft.network.chat.Component.m_237115_("argument.entity.notfound.player")).create();
        return players;
    }
    public EntitySelector parse(StringReader reader) throws CommandSyntaxException { return EntitySelector.parse(reader, single, playersOnly); }
}
