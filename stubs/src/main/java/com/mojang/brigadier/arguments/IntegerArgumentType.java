// Stand-in for Brigadier (com.mojang:brigadier, as Minecraft 1.20.1 ships it): com.mojang.brigadier.arguments.IntegerArgumentType, as the mod uses it. Not the real class.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

public class IntegerArgumentType implements ArgumentType<Integer> {
    private final int minimum, maximum;
    private IntegerArgumentType(int minimum, int maximum) { this.minimum = minimum; this.maximum = maximum; }
    public static IntegerArgumentType integer() { return integer(Integer.MIN_VALUE); }
    public static IntegerArgumentType integer(int min) { return integer(min, Integer.MAX_VALUE); }
    public static IntegerArgumentType integer(int min, int max) { return new IntegerArgumentType(min, max); }
    public static int getInteger(CommandContext<?> context, String name) { return context.getArgument(name, Integer.class); }
    public int getMinimum() { return minimum; }
    public int getMaximum() { return maximum; }
    public Integer parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor(), v = reader.readInt();
        String err = v < minimum ? "Integer must not be less than " + minimum + ", found " + v : v > maximum ? "Integer must not be more than " + maximum + ", found " + v : null;
        // Unlike Brigadier, which throws from its shared built-in integer too-low and too-high
        // exception types, this stub makes a new SimpleCommandExceptionType for each failure; the
        // message text and the cursor reset to the start of the number are the same.
        if (err != null) { reader.setCursor(start); throw new SimpleCommandExceptionType(new LiteralMessage(err)).createWithContext(reader); }
        return v;
    }
}
