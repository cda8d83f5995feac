// Stand-in for Minecraft 1.20.1: net.minecraft.commands.CommandSourceStack, as the mod uses it: who runs a command, where, with what permission. Not the real class.
package net.minecraft.commands;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.function.Supplier;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack implements SharedSuggestionProvider {
    private final CommandSource source;
    private final Vec3 position;
    private final ServerLevel level;
    private final int permission;
    private final String textName;
    private final Component displayName;
    private final MinecraftServer server;
    private final Entity entity;
    public CommandSourceStack(CommandSource source, Vec3 position, ServerLevel level, int permission, String textName, Component displayName, MinecraftServer server, Entity entity) {
        this.source = source; this.position = position; this.level = level; this.permission = permission;
        this.textName = textName; this.displayName = displayName; this.server = server; this.entity = entity;
    }
    public boolean m_6761_(int level) { return permission >= level; }
    public Vec3 m_81371_() { return position; }
    public ServerLevel m_81372_() { return level; }
    public MinecraftServer m_81377_() { return server; }
    public Entity m_81373_() { return entity; }
    public Entity m_81381_() throws CommandSyntaxException {
        if (entity == null) throw new SimpleCommandExceptionType(Component.m_237115_("permissions.requires.entity")).create();
        return entity;
    }
    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer p) return p;
        throw new SimpleCommandExceptionType(Component.m_237115_("permissions.requires.player")).create();
    }
    /**
     * The broadcastToAdmins argument is ignored here, so the message goes only to this source when
     * it accepts success output. The game, when that argument is true, also relays the message to
     * online operators.
     */
    public void m_288197_(Supplier<Component> message, boolean broadcastToAdmins) { if (source.m_6999_()) source.m_213846_(message.get()); }
    public void m_81352_(Component message) { if (source.m_7028_()) source.m_213846_(Component.m_237119_().m_7220_(message).m_130940_(ChatFormatting.RED)); }
}
