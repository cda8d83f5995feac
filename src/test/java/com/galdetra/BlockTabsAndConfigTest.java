/*
 * Checks, on a booted dedicated-server game, which items the mod's creative tabs list, and that
 * its config values load with their defaults and are read back into the mod's static fields after
 * a reload event. Each test boots with StandinLoader before it touches tabs, registries or
 * configs.
 */
package com.galdetra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.standin.StandinLoader;
import org.junit.jupiter.api.Test;

class BlockTabsAndConfigTest {
    @Test
    void theMainTabHoldsTheModsItemsButNotItsWeaponsOrScrolls() throws Exception {
        StandinLoader.boot(Dist.DEDICATED_SERVER);
        CreativeModeTab tab = GaldeTra.GALDETRA_TAB.get();
        tab.m_269498_(new CreativeModeTab.ItemDisplayParameters(false));
        assertTrue(tab.m_260957_().stream().anyMatch(stack -> stack.m_150930_(GaldeTra.HASHIRAMA_CELLS.get())));
        // A stack fails this check if it is the Kubikiribocho or if its item is any
        // JutsuScrollItem.
        assertTrue(tab.m_260957_().stream().noneMatch(stack -> stack.m_150930_(GaldeTra.KUBIKIRIBOCHO.get())
                || stack.m_41720_() instanceof JutsuScrollItem));
    }

    @Test
    void theFireReleaseTabHoldsTheFireJutsuScrollsAndTheJutsuTabDoesNot() throws Exception {
        StandinLoader.boot(Dist.DEDICATED_SERVER);
        List<String> fire = new ArrayList<>(), jutsu = new ArrayList<>();
        for (var entry : GaldeTra.CREATIVE_MODE_TABS.getEntries()) {
            // Only the tabs whose id path is fire_release or jutsu are collected; every other tab
            // maps to null and is skipped.
            List<String> ids = entry.getId().m_135815_().equals("fire_release") ? fire : entry.getId().m_135815_().equals("jutsu") ? jutsu : null;
            if (ids == null) continue;
            entry.get().m_269498_(new CreativeModeTab.ItemDisplayParameters(false));
            // Each stack is recorded by its item's registry path, so the asserts compare plain ids
            // such as fireball_jutsu_scroll.
            entry.get().m_260957_().forEach(stack -> ids.add(ForgeRegistries.ITEMS.getKey(stack.m_41720_()).m_135815_()));
        }
        assertTrue(fire.containsAll(List.of("fire_release_scroll", "fireball_jutsu_scroll", "phoenix_flower_jutsu_scroll")), fire::toString);
        // The fireball scroll must be absent from the jutsu tab, so a scroll listed in both tabs
        // fails this test.
        assertTrue(jutsu.contains("rasengan_scroll") && !jutsu.contains("fireball_jutsu_scroll"), jutsu::toString);
    }

    @Test
    void theConfigsLoadWithTheirDefaultsAndAReloadIsReadBack() throws Exception {
        StandinLoader.boot(Dist.DEDICATED_SERVER);
        assertEquals(60, MeisuiConfig.LEFT.cost().get());
        // Finds the registered ModConfig built from Config.SPEC, because the reload events below
        // must carry it.
        ModConfig common = ModLoadingContext.get().getConfigs().stream().filter(c -> c.getSpec() == Config.SPEC).findFirst().orElseThrow();
        @SuppressWarnings("unchecked")
        ForgeConfigSpec.ConfigValue<Integer> adultXp = (ForgeConfigSpec.ConfigValue<Integer>) Config.SPEC.getValues().stream()
                .filter(v -> v.getPath().contains("playerAdultXp")).findFirst().orElseThrow();
        int before = adultXp.get();
        try {
            adultXp.set(before + 7);
            // The next assert checks that posting Reloading copies the new spec value, e.g. the
            // default plus 7, into the static Config.playerAdultXp.
            FMLJavaModLoadingContext.get().getModEventBus().post(new ModConfigEvent.Reloading(common));
            assertEquals(before + 7, Config.playerAdultXp);
        } finally {
            // Restores the value and posts a second reload so the static field matches the spec
            // again, even when the assert failed.
            adultXp.set(before);
            FMLJavaModLoadingContext.get().getModEventBus().post(new ModConfigEvent.Reloading(common));
        }
    }
}
