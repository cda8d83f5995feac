package com.galdetra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.standin.StandinLoader;
import org.junit.jupiter.api.Test;

class BlockTabsAndConfigTest {
    @Test
    void theMainTabHoldsTheModsItemsButNotItsWeaponsOrScrolls() throws Exception {
        StandinLoader.boot(Dist.DEDICATED_SERVER);
        CreativeModeTab tab = GaldeTra.GALDETRA_TAB.get();
        tab.m_269498_(new CreativeModeTab.ItemDisplayParameters(false));
        assertTrue(tab.m_260957_().stream().anyMatch(stack -> stack.m_150930_(GaldeTra.HASHIRAMA_CELLS.get())));
        assertTrue(tab.m_260957_().stream().noneMatch(stack -> stack.m_150930_(GaldeTra.KUBIKIRIBOCHO.get())
                || stack.m_41720_() instanceof JutsuScrollItem));
    }

    @Test
    void theConfigsLoadWithTheirDefaultsAndAReloadIsReadBack() throws Exception {
        StandinLoader.boot(Dist.DEDICATED_SERVER);
        assertEquals(60, MeisuiConfig.LEFT.cost().get());
        ModConfig common = ModLoadingContext.get().getConfigs().stream().filter(c -> c.getSpec() == Config.SPEC).findFirst().orElseThrow();
        @SuppressWarnings("unchecked")
        ForgeConfigSpec.ConfigValue<Integer> adultXp = (ForgeConfigSpec.ConfigValue<Integer>) Config.SPEC.getValues().stream()
                .filter(v -> v.getPath().contains("playerAdultXp")).findFirst().orElseThrow();
        int before = adultXp.get();
        try {
            adultXp.set(before + 7);
            FMLJavaModLoadingContext.get().getModEventBus().post(new ModConfigEvent.Reloading(common));
            assertEquals(before + 7, Config.playerAdultXp);
        } finally {
            adultXp.set(before);
            FMLJavaModLoadingContext.get().getModEventBus().post(new ModConfigEvent.Reloading(common));
        }
    }
}
