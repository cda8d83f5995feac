// Stand-in for PlayerAnimator 1.0.2 (Forge 1.20.1): dev.kosmx.playerAnim.minecraftApi.PlayerAnimationFactory, as the mod uses it. Not the real class.
// Factories registered by id and priority; each player's layers are made from them on first use.
package dev.kosmx.playerAnim.minecraftApi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import dev.kosmx.playerAnim.api.layered.AnimationStack;
import dev.kosmx.playerAnim.api.layered.IAnimation;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;

@FunctionalInterface
public interface PlayerAnimationFactory {
    FactoryHolder ANIMATION_DATA_FACTORY = new FactoryHolder();

    IAnimation invoke(AbstractClientPlayer player);

    final class FactoryHolder {
        private record Entry(ResourceLocation id, int priority, PlayerAnimationFactory factory) {}

        private final List<Entry> factories = new ArrayList<>();

        private FactoryHolder() {}

        public void registerFactory(ResourceLocation id, int priority, PlayerAnimationFactory factory) {
            factories.add(new Entry(id, priority, factory));
        }

        void prepareAnimations(AbstractClientPlayer player, AnimationStack stack, Map<ResourceLocation, IAnimation> data) {
            for (Entry entry : factories) {
                IAnimation animation = entry.factory().invoke(player);
                if (animation == null) continue;
                stack.addAnimLayer(entry.priority(), animation);
                if (entry.id() != null) data.put(entry.id(), animation);
            }
        }
    }
}
