// Stand-in for Brigadier (com.mojang:brigadier, as Minecraft 1.20.1 ships it): com.mojang.brigadier.exceptions.CommandExceptionType. Not the real class.
package com.mojang.brigadier.exceptions;

public interface CommandExceptionType {}
