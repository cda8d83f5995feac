// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.client.event.RenderGuiEvent, as the mod uses it. Not the real class.
package net.minecraftforge.client.event;

import net.minecraft.client.gui.GuiGraphics;

public abstract class RenderGuiEvent extends net.minecraftforge.eventbus.api.Event {
    private final GuiGraphics guiGraphics;
    private final float partialTick;

    protected RenderGuiEvent(GuiGraphics guiGraphics, float partialTick) { this.guiGraphics = guiGraphics; this.partialTick = partialTick; }
    public GuiGraphics getGuiGraphics() { return guiGraphics; }
    public float getPartialTick() { return partialTick; }

    public static class Post extends net.minecraftforge.client.event.RenderGuiEvent {
        public Post(GuiGraphics guiGraphics, float partialTick) { super(guiGraphics, partialTick); }
    }
    @net.minecraftforge.eventbus.api.Cancelable
    public static class Pre extends net.minecraftforge.client.event.RenderGuiEvent {
        public Pre(GuiGraphics guiGraphics, float partialTick) { super(guiGraphics, partialTick); }
    }
}
