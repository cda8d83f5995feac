// Stand-in for Minecraft 1.20.1 (with Forge's IForgeItem hooks): net.minecraft.world.item.Item, as the mod uses it. Not the real class.
package net.minecraft.world.item;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

public class Item implements ItemLike {
    public static final Map<Block, Item> f_41373_ = new HashMap<>(); // BY_BLOCK
    private final int maxStackSize, maxDamage;
    private final boolean fireResistant;
    private final FoodProperties foodProperties;
    private final Item craftingRemainingItem;
    private String descriptionId;
    private final java.util.Set<net.minecraft.tags.TagKey<Item>> tags = new java.util.HashSet<>();

    public Item(Properties properties) {
        this.maxStackSize = properties.maxStackSize; this.maxDamage = properties.maxDamage; this.fireResistant = properties.fireResistant;
        this.foodProperties = properties.foodProperties; this.craftingRemainingItem = properties.craftingRemainingItem;
    }

    // the tags this item belongs to (what a data pack's tag files would bind)
    public java.util.Set<net.minecraft.tags.TagKey<Item>> tags() { return tags; }
    public static Item m_41439_(Block block) { Item i = f_41373_.get(block); return i == null ? Items.f_41852_ : i; } // byBlock
    @Override public Item m_5456_() { return this; } // asItem
    public ItemStack m_7968_() { return new ItemStack(this); } // getDefaultInstance
    public ItemStack getDefaultInstance() { return m_7968_(); }
    public int m_41459_() { return maxStackSize; } // getMaxStackSize
    public int m_41462_() { return maxDamage; } // getMaxDamage
    public boolean m_41465_() { return maxDamage > 0; } // canBeDepleted
    public boolean m_41475_() { return fireResistant; } // isFireResistant
    public boolean m_41472_() { return foodProperties != null; } // isEdible
    public FoodProperties m_41473_() { return foodProperties; } // getFoodProperties
    public FoodProperties getFoodProperties(ItemStack stack, LivingEntity entity) { return m_41473_(); }
    public Item m_41469_() { return craftingRemainingItem; } // getCraftingRemainingItem
    public boolean m_41470_() { return craftingRemainingItem != null; } // hasCraftingRemainingItem

    // the translation key item.namespace.path, from the registry name the item was registered under
    public String m_5524_() { // getDescriptionId
        if (descriptionId == null) {
            var key = net.minecraftforge.registries.ForgeRegistries.ITEMS.getResourceKey(this);
            if (key.isEmpty()) return "item.unregistered";
            descriptionId = "item." + key.get().m_135782_().m_135827_() + "." + key.get().m_135782_().m_135815_().replace('/', '.');
        }
        return descriptionId;
    }
    public String m_5671_(ItemStack stack) { return m_5524_(); } // getDescriptionId(stack)
    public Component m_41466_() { return Component.m_237115_(m_5524_()); } // getDescription
    public Component m_7626_(ItemStack stack) { return Component.m_237115_(m_5671_(stack)); } // getName

    // what a stack asks its item; subclasses override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) { // use
        ItemStack stack = player.m_21120_(hand);
        if (!m_41472_()) return InteractionResultHolder.m_19098_(stack);
        if (!player.m_36391_(m_41473_().m_38747_())) return InteractionResultHolder.m_19100_(stack); // a full player eats only what can always be eaten
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(stack);
    }
    public InteractionResult m_6225_(UseOnContext context) { return InteractionResult.PASS; } // useOn
    public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity entity) { // finishUsingItem: food is eaten (what eating gives the eater is the entity's part)
        return m_41472_() ? entity.m_5584_(level, stack) : stack;
    }
    public void m_5551_(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {} // releaseUsing
    public void m_5929_(Level level, LivingEntity entity, ItemStack stack, int remaining) {} // onUseTick
    public int m_8105_(ItemStack stack) { return m_41472_() ? (foodProperties.m_38748_() ? 16 : 32) : 0; } // getUseDuration
    public UseAnim m_6164_(ItemStack stack) { return m_41472_() ? UseAnim.EAT : UseAnim.NONE; } // getUseAnimation
    public boolean m_7579_(ItemStack stack, LivingEntity target, LivingEntity attacker) { return false; } // hurtEnemy
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {} // inventoryTick
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {} // appendHoverText
    public boolean m_5812_(ItemStack stack) { return stack.m_41793_(); } // isFoil
    public boolean m_8120_(ItemStack stack) { return m_41459_() == 1 && m_41465_(); } // isEnchantable
    public Multimap<Attribute, AttributeModifier> m_7167_(EquipmentSlot slot) { return ImmutableMultimap.of(); } // getDefaultAttributeModifiers
    public Multimap<Attribute, AttributeModifier> getAttributeModifiers(EquipmentSlot slot, ItemStack stack) { return m_7167_(slot); }

    // Forge's IForgeItem hooks the mod overrides
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {}
    public String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, String type) { return null; }
    public boolean onEntityItemUpdate(ItemStack stack, ItemEntity entity) { return false; }

    /**
     * Takes the text after the last dot of the translation key, so a registry path containing a
     * slash keeps only its last segment, whereas the game's Item returns the whole registry path.
     */
    @Override public String toString() { String d = m_5524_(); return d.substring(d.lastIndexOf('.') + 1); }

    public static class Properties {
        int maxStackSize = 64, maxDamage;
        boolean fireResistant;
        FoodProperties foodProperties;
        Item craftingRemainingItem;

        public Properties m_41487_(int max) { if (maxDamage > 0) throw new RuntimeException("Unable to have damage AND stack."); maxStackSize = max; return this; } // stacksTo
        public Properties m_41499_(int damage) { return maxDamage == 0 ? m_41503_(damage) : this; } // defaultDurability
        public Properties m_41503_(int damage) { maxDamage = damage; maxStackSize = 1; return this; } // durability
        public Properties m_41486_() { fireResistant = true; return this; } // fireResistant
        public Properties m_41489_(FoodProperties food) { foodProperties = food; return this; } // food
        public Properties m_41495_(Item remainder) { craftingRemainingItem = remainder; return this; } // craftRemainder
    }
}
