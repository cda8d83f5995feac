// Stand-in for JEI 15 (Forge 1.20.1): its client start and its runtime. Not the real classes.
// JEI, a client mod of its own in the game, finds the @JeiPlugin classes of the loaded mods and, once the client has
// joined a world, makes its runtime and hands it to each plugin's onRuntimeAvailable. Here the runtime's ingredient
// list holds one stack of each registered item; hiding ingredients takes them out of that list and records them.
package mezz.jei.library.runtime;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public final class JeiRuntime implements IJeiRuntime {
    private static JeiRuntime current;
    private final IngredientManager ingredients = new IngredientManager();

    /** The running runtime, null before the client start. */
    public static JeiRuntime current() { return current; }

    /** The client's start: one instance of each @JeiPlugin class among the mods' classes, each given the new runtime. */
    public static void start(Collection<Class<?>> classes) throws ReflectiveOperationException {
        current = new JeiRuntime();
        for (Class<?> c : classes)
            if (c.isAnnotationPresent(JeiPlugin.class) && IModPlugin.class.isAssignableFrom(c))
                ((IModPlugin) c.getConstructor().newInstance()).onRuntimeAvailable(current);
    }

    @Override public IngredientManager getIngredientManager() { return ingredients; }

    public static final class IngredientManager implements IIngredientManager {
        private final List<ItemStack> stacks = new ArrayList<>(ForgeRegistries.ITEMS.getValues().stream().map(Item::m_7968_).filter(s -> !s.m_41619_()).toList());
        private final List<ItemStack> hidden = new ArrayList<>();

        @Override public Collection<ItemStack> getAllItemStacks() { return List.copyOf(stacks); }

        @Override
        public <V> void removeIngredientsAtRuntime(IIngredientType<V> ingredientType, Collection<V> ingredients) {
            for (V ingredient : ingredients)
                if (ingredient instanceof ItemStack stack && stacks.removeIf(listed -> ItemStack.m_150942_(listed, stack))) hidden.add(stack);
        }

        /** What the plugins hid, in order. */
        public List<ItemStack> hidden() { return List.copyOf(hidden); }
    }
}
