// Stand-in for Brigadier, as Minecraft 1.20.1 ships it: com.mojang.brigadier.Command, as the mod uses it. Not the real class.
package com.mojang.brigadier;

public interface Command<S> {
}
