// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.client.event.InputEvent, as the mod uses it. Not the real class.
package net.minecraftforge.client.event;

import net.minecraft.client.KeyMapping;
import net.minecraft.world.InteractionHand;

public abstract class InputEvent extends net.minecraftforge.eventbus.api.Event {
    protected InputEvent() { }

    @net.minecraftforge.eventbus.api.Cancelable
    public static class InteractionKeyMappingTriggered extends net.minecraftforge.client.event.InputEvent {
        private final int button;
        private final KeyMapping keyMapping;
        private final InteractionHand hand;
        private boolean handSwing = true;

        public InteractionKeyMappingTriggered(int button, KeyMapping keyMapping, InteractionHand hand) { this.button = button; this.keyMapping = keyMapping; this.hand = hand; }
        public boolean isAttack() { return button == 0; }
        public boolean isUseItem() { return button == 1; }
        public boolean isPickBlock() { return button == 2; }
        public void setSwingHand(boolean value) { handSwing = value; }
        public boolean shouldSwingHand() { return handSwing; }
        public InteractionHand getHand() { return hand; }
        public KeyMapping getKeyMapping() { return keyMapping; }
    }
}
