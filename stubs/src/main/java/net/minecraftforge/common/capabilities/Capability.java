// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.common.capabilities.Capability. Not the real class.
package net.minecraftforge.common.capabilities;

/** A named kind of data an object may expose through getCapability. */
public final class Capability<T> {
    private final String name;

    public Capability(String name) { this.name = name; }
    public String getName() { return name; }
    @Override public String toString() { return "Capability[" + name + "]"; }
}
