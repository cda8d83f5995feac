// Stand-in for Minecraft 1.20.1: net.minecraft.client.multiplayer.ClientLevel, as the mod uses it. Not the real class.
// The client's copy of a level: the Level stand-in's state, seen from the client side.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class ClientLevel extends net.minecraft.world.level.Level {
    public ClientLevel(ResourceKey<net.minecraft.world.level.Level> dimension) { super(dimension, true); }

    @Override public List<AbstractClientPlayer> m_6907_() {
        List<AbstractClientPlayer> out = new ArrayList<>();
        for (Player p : super.m_6907_()) if (p instanceof AbstractClientPlayer c) out.add(c);
        return out;
    }
    public Iterable<Entity> m_104735_() { return m_8583_(); }
}
