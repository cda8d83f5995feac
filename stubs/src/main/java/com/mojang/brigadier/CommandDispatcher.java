// Stand-in for Brigadier, as Minecraft 1.20.1 ships it: com.mojang.brigadier.CommandDispatcher, as the mod uses it. Not the real class.
package com.mojang.brigadier;

public class CommandDispatcher<S> {
}
