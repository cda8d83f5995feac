// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.fml.common.Mod, as the mod uses it. Not the real class.
package net.minecraftforge.fml.common;

@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
public @interface Mod {
    @java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
    public @interface EventBusSubscriber {
        public enum Bus {
            ;
        }
    }
}
