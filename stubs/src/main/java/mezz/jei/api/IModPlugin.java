// Stand-in for JEI: mezz.jei.api.IModPlugin, as the mod uses it. Not the real class.
package mezz.jei.api;

public interface IModPlugin {
}
