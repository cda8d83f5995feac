// Stand-in for Minecraft 1.20.1 (with Forge's builder additions): net.minecraft.world.item.CreativeModeTab, as the mod uses it. Not the real class.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ItemLike;

public class CreativeModeTab {
    private final Component displayName;
    private final Supplier<ItemStack> iconGenerator;
    private final DisplayItemsGenerator displayItemsGenerator;
    private final List<ResourceLocation> tabsBefore;
    private final List<ItemStack> displayItems = new ArrayList<>();

    CreativeModeTab(Builder b) { displayName = b.displayName; iconGenerator = b.iconGenerator; displayItemsGenerator = b.displayItemsGenerator; tabsBefore = b.tabsBefore; }

    public static Builder builder() { return new Builder(); }
    public Component m_40786_() { return displayName; } // getDisplayName
    /**
     * The supplier runs on every call, unlike the game, which keeps the first icon it makes.
     */
    public ItemStack m_40787_() { return iconGenerator.get(); } // getIconItem
    public List<ResourceLocation> getTabsBefore() { return tabsBefore; }
    // runs the tab's generator again and keeps what it outputs
    public void m_269498_(ItemDisplayParameters parameters) { // buildContents
        displayItems.clear();
        // Every stack is kept, whatever its visibility and even twice, unlike the game, which
        // leaves SEARCH_TAB_ONLY stacks out of the tab and throws when the same stack is added
        // twice.
        displayItemsGenerator.m_257865_(parameters, (stack, visibility) -> displayItems.add(stack));
    }
    public Collection<ItemStack> m_260957_() { return displayItems; } // getDisplayItems

    public record ItemDisplayParameters(boolean hasPermissions) {}
    public enum TabVisibility { PARENT_AND_SEARCH_TABS, PARENT_TAB_ONLY, SEARCH_TAB_ONLY }

    @FunctionalInterface
    public interface DisplayItemsGenerator { void m_257865_(ItemDisplayParameters parameters, Output output); } // accept

    @FunctionalInterface
    public interface Output {
        void m_246267_(ItemStack stack, TabVisibility visibility); // accept
        default void m_246342_(ItemStack stack) { m_246267_(stack, TabVisibility.PARENT_AND_SEARCH_TABS); } // accept
        default void m_246326_(ItemLike item) { m_246342_(new ItemStack(item)); } // accept
    }

    public static class Builder {
        private Component displayName = Component.m_237119_();
        private Supplier<ItemStack> iconGenerator = () -> ItemStack.f_41583_;
        private DisplayItemsGenerator displayItemsGenerator = (p, o) -> {};
        private final List<ResourceLocation> tabsBefore = new ArrayList<>();

        public Builder m_257941_(Component title) { displayName = title; return this; } // title
        public Builder m_257737_(Supplier<ItemStack> icon) { iconGenerator = icon; return this; } // icon
        public Builder m_257501_(DisplayItemsGenerator generator) { displayItemsGenerator = generator; return this; } // displayItems
        public Builder withTabsBefore(ResourceLocation... tabs) { tabsBefore.addAll(List.of(tabs)); return this; }
        public CreativeModeTab m_257652_() { return new CreativeModeTab(this); } // build
    }
}
