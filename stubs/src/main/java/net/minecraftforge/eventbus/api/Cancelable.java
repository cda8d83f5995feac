// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.eventbus.api.Cancelable, as the mod uses it. Not the real class.
package net.minecraftforge.eventbus.api;

@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
@java.lang.annotation.Target(java.lang.annotation.ElementType.TYPE)
public @interface Cancelable {
}
