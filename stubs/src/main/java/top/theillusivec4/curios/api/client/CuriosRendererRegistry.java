// Stand-in for Curios API 5 (Forge 1.20.1): top.theillusivec4.curios.api.client.CuriosRendererRegistry, as the mod uses it. Not the real class.
// The renderer made for each registered item.
package top.theillusivec4.curios.api.client;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.world.item.Item;

public final class CuriosRendererRegistry {
    private static final Map<Item, Supplier<ICurioRenderer>> SUPPLIERS = new HashMap<>();
    private static final Map<Item, ICurioRenderer> RENDERERS = new HashMap<>();

    private CuriosRendererRegistry() {}

    public static void register(Item item, Supplier<ICurioRenderer> renderer) { SUPPLIERS.put(item, renderer); RENDERERS.remove(item); }

    public static Optional<ICurioRenderer> getRenderer(Item item) {
        Supplier<ICurioRenderer> supplier = SUPPLIERS.get(item);
        return supplier == null ? Optional.empty() : Optional.of(RENDERERS.computeIfAbsent(item, i -> supplier.get()));
    }
}
