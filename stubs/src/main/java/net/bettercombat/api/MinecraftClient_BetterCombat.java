// Stand-in for Better Combat 1.8 (Forge 1.20.1): net.bettercombat.api.MinecraftClient_BetterCombat, as the mod uses it. Not the real class.
// What Better Combat adds to the Minecraft client.
package net.bettercombat.api;

public interface MinecraftClient_BetterCombat {
    void cancelUpswing();
}
