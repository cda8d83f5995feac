// Stand-in for JEI 15 (Forge 1.20.1): mezz.jei.api.ingredients.IIngredientType, as the mod uses it. Not the real class.
package mezz.jei.api.ingredients;

public interface IIngredientType<T> {
    Class<? extends T> getIngredientClass();
}
