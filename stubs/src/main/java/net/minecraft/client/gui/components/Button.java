// Stand-in for Minecraft 1.20.1: net.minecraft.client.gui.components.Button, as the mod uses it. Not the real class.
package net.minecraft.client.gui.components;

public class Button extends net.minecraft.client.gui.components.AbstractButton {
    public static class Builder {
    }
    public interface OnPress {
    }
}
