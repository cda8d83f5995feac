// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.fml.common.Mod, as the mod and the stand-in loader use it. Not the real class.
package net.minecraftforge.fml.common;

import net.minecraftforge.api.distmarker.Dist;

@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
@java.lang.annotation.Target(java.lang.annotation.ElementType.TYPE)
public @interface Mod {
    String value();

    @java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
    @java.lang.annotation.Target(java.lang.annotation.ElementType.TYPE)
    public @interface EventBusSubscriber {
        Dist[] value() default { Dist.CLIENT, Dist.DEDICATED_SERVER };
        String modid() default "";
        Bus bus() default Bus.FORGE;

        public enum Bus {
            FORGE, MOD;
            /** The bus this value names: MinecraftForge.EVENT_BUS or the mod bus of FMLJavaModLoadingContext. */
            public java.util.function.Supplier<net.minecraftforge.eventbus.api.IEventBus> bus() {
                return this == FORGE ? () -> net.minecraftforge.common.MinecraftForge.EVENT_BUS
                        : () -> net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext.get().getModEventBus();
            }
        }
    }
}
