// Stand-in for Mojang authlib, as Minecraft 1.20.1 ships it: com.mojang.authlib.GameProfile, as the mod uses it. Not the real class.
package com.mojang.authlib;

import java.util.UUID;

public class GameProfile {
    private final UUID id;
    private final String name;
    public GameProfile(UUID id, String name) { this.id = id; this.name = name; }
    public UUID getId() { return id; }
    public String getName() { return name; }
    @Override public boolean equals(Object o) { return o instanceof GameProfile g && java.util.Objects.equals(g.id, id) && java.util.Objects.equals(g.name, name); }
    @Override public int hashCode() { return java.util.Objects.hash(id, name); }
    @Override public String toString() { return "GameProfile[id=" + id + ", name=" + name + "]"; }
}
