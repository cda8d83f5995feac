// Stand-in for Brigadier (com.mojang:brigadier, as Minecraft 1.20.1 ships it): com.mojang.brigadier.Message, as the mod uses it. Not the real class.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
