// Stand-in for Minecraft 1.20.1: net.minecraft.client.gui.components.Button, as the mod uses it. Not the real class.
package net.minecraft.client.gui.components;

import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class Button extends net.minecraft.client.gui.components.AbstractButton {
    protected static final CreateNarration f_252438_ = Supplier::get;
    protected final OnPress f_93717_;
    /**
     * Stored but never called here; Minecraft's button builds its narration message with it.
     */
    protected final CreateNarration f_252982_;

    protected Button(int x, int y, int width, int height, Component message, OnPress onPress, CreateNarration narration) {
        super(x, y, width, height, message);
        this.f_93717_ = onPress;
        this.f_252982_ = narration;
    }
    protected Button(Builder builder) {
        this(builder.x, builder.y, builder.width, builder.height, builder.message, builder.onPress, builder.narration);
        m_257544_(builder.tooltip);
    }

    public static Builder m_253074_(Component message, OnPress onPress) { return new Builder(message, onPress); }

    @Override public void m_5691_() { f_93717_.m_93750_(this); }

    public static class Builder {
        private final Component message;
        private final OnPress onPress;
        private Tooltip tooltip;
        private int x, y, width = 150, height = 20;
        private CreateNarration narration = f_252438_;

        public Builder(Component message, OnPress onPress) { this.message = message; this.onPress = onPress; }
        public Builder m_252794_(int x, int y) { this.x = x; this.y = y; return this; }
        public Builder m_252780_(int width) { this.width = width; return this; }
        public Builder m_253046_(int width, int height) { this.width = width; this.height = height; return this; }
        public Builder m_252987_(int x, int y, int width, int height) { return m_252794_(x, y).m_253046_(width, height); }
        public Builder m_257505_(Tooltip tooltip) { this.tooltip = tooltip; return this; }
        public Builder m_253211_(CreateNarration narration) { this.narration = narration; return this; }
        public Button m_253136_() { return new Button(this); }
        public Button build(java.util.function.Function<Builder, Button> factory) { return factory.apply(this); }
    }

    @FunctionalInterface
    public interface OnPress {
        void m_93750_(Button button);
    }

    @FunctionalInterface
    public interface CreateNarration {
        MutableComponent createNarrationMessage(Supplier<MutableComponent> defaultMessage);
    }
}
