// Stand-in for PlayerAnimator 1.0.2 (Forge 1.20.1): dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess, as the mod uses it. Not the real class.
// Each client player's AnimationStack and its layers by id, kept here per player; the stack ticks
// at the start of the player's tick, as PlayerAnimator does.
package dev.kosmx.playerAnim.minecraftApi;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import dev.kosmx.playerAnim.api.layered.AnimationStack;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.impl.animation.AnimationApplier;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;

public final class PlayerAnimationAccess {
    private static final Map<AbstractClientPlayer, PlayerAssociatedAnimationData> PLAYERS = new WeakHashMap<>();

    static {
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, TickEvent.PlayerTickEvent.class, event -> {
            PlayerAssociatedAnimationData data = event.phase == TickEvent.Phase.START ? PLAYERS.get(event.player) : null;
            if (data != null) data.stack.tick();
        });
    }

    private PlayerAnimationAccess() {}

    /**
     * Any player is accepted here, with its data made on first use; PlayerAnimator instead throws
     * IllegalArgumentException when the player does not carry its mixin.
     */
    public static AnimationStack getPlayerAnimLayer(AbstractClientPlayer player) { return getPlayerAssociatedData(player).stack; }

    public static AnimationApplier getPlayerAnimationApplier(AbstractClientPlayer player) { return getPlayerAssociatedData(player).applier; }

    public static PlayerAssociatedAnimationData getPlayerAssociatedData(AbstractClientPlayer player) {
        return PLAYERS.computeIfAbsent(player, PlayerAssociatedAnimationData::new);
    }

    public static class PlayerAssociatedAnimationData {
        private final AnimationStack stack = new AnimationStack();
        private final AnimationApplier applier = new AnimationApplier(stack);
        private final Map<ResourceLocation, IAnimation> data = new HashMap<>();

        PlayerAssociatedAnimationData(AbstractClientPlayer player) {
            PlayerAnimationFactory.ANIMATION_DATA_FACTORY.prepareAnimations(player, stack, data);
        }

        public IAnimation get(ResourceLocation id) { return data.get(id); }

        public IAnimation set(ResourceLocation id, IAnimation animation) {
            return animation == null ? data.remove(id) : data.put(id, animation);
        }
    }
}
