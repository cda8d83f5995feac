// Stand-in for Minecraft 1.20.1: net.minecraft.client.OptionInstance, as the mod uses it. Not the real class.
package net.minecraft.client;

public final class OptionInstance<T> {
    private T value;
    public OptionInstance(T value) { this.value = value; }
    public T m_231551_() { return value; }
    public void m_231514_(T value) { this.value = value; }
}
