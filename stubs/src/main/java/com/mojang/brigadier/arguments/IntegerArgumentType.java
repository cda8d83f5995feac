// Stand-in for Brigadier, as Minecraft 1.20.1 ships it: com.mojang.brigadier.arguments.IntegerArgumentType, as the mod uses it. Not the real class.
package com.mojang.brigadier.arguments;

public class IntegerArgumentType implements com.mojang.brigadier.arguments.ArgumentType<java.lang.Integer> {
}
