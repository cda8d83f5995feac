// Stand-in for JEI: mezz.jei.api.JeiPlugin, as the mod uses it. Not the real class.
package mezz.jei.api;

@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
public @interface JeiPlugin {
}
