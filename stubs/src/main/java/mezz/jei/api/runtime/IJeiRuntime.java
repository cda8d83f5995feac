// Stand-in for JEI 15 (Forge 1.20.1): mezz.jei.api.runtime.IJeiRuntime, as the mod uses it. Not the real class.
package mezz.jei.api.runtime;

public interface IJeiRuntime {
    IIngredientManager getIngredientManager();
}
