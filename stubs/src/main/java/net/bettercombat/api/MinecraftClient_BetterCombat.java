// Stand-in for BetterCombat: net.bettercombat.api.MinecraftClient_BetterCombat, as the mod uses it. Not the real class.
package net.bettercombat.api;

public interface MinecraftClient_BetterCombat {
}
