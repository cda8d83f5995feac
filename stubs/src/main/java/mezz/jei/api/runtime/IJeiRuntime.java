// Stand-in for JEI: mezz.jei.api.runtime.IJeiRuntime, as the mod uses it. Not the real class.
package mezz.jei.api.runtime;

public interface IJeiRuntime {
}
