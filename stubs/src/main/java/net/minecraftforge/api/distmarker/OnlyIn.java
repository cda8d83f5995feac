// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.api.distmarker.OnlyIn, as the mod uses it. Not the real class.
package net.minecraftforge.api.distmarker;

@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
public @interface OnlyIn {
    Dist value();
}
