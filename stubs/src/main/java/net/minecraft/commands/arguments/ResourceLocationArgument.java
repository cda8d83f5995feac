// Stand-in for Minecraft 1.20.1: net.minecraft.commands.arguments.ResourceLocationArgument, not the real class: an id such as
// minecraft:resistance (the namespace minecraft where none is written), read up to the first character an id cannot hold.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.ResourceLocation;

public class ResourceLocationArgument implements com.mojang.brigadier.arguments.ArgumentType<ResourceLocation> {
    public static ResourceLocationArgument m_106984_() { return new ResourceLocationArgument(); }
    public static ResourceLocation m_107011_(CommandContext<CommandSourceStack> c, String name) { return c.getArgument(name, ResourceLocation.class); }
    public ResourceLocation parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && ResourceLocation.m_135816_(reader.peek())) reader.skip();
        ResourceLocation id = ResourceLocation.m_135820_(reader.getString().substring(start, reader.getCursor()));
        if (id == null || reader.getCursor() == start) { reader.setCursor(start); throw new SimpleCommandExceptionType(new LiteralMessage("Invalid ID")).createWithContext(reader); }
        return id;
    }
}
