// Stand-in for Minecraft 1.20.1: net.minecraft.commands.arguments.EntityAnchorArgument, as the mod uses it. Not the real class.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class EntityAnchorArgument implements com.mojang.brigadier.arguments.ArgumentType<EntityAnchorArgument.Anchor> {
    public Anchor parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor(); String name = reader.readUnquotedString();
        for (Anchor a : Anchor.values()) if (a.name.equals(name)) return a;
        reader.setCursor(start);
        // The message here is a fixed English string; the game reports a translatable
        // argument.anchor.invalid error that carries the name.
        throw new SimpleCommandExceptionType(new LiteralMessage("Invalid entity anchor position " + name)).createWithContext(reader);
    }
    public enum Anchor {
        FEET("feet"), EYES("eyes");
        final String name;
        Anchor(String name) { this.name = name; }
        public Vec3 m_90377_(Entity e) { return this == FEET ? e.m_20182_() : e.m_20182_().m_82520_(0, e.m_20192_(), 0); }
    }
}
