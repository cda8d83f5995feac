// Stand-in for Minecraft 1.20.1 (with Forge's IForgeItemStack hooks): net.minecraft.world.item.ItemStack, as the mod uses it. Not the real class:
// an item, a count and an optional tag (damage lives in the tag's "Damage", as in the game).
package net.minecraft.world.item;

import com.google.common.collect.Multimap;
import java.util.Objects;
import java.util.function.Consumer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

public final class ItemStack {
    public static final ItemStack f_41583_ = new ItemStack((ItemLike) null); // EMPTY
    public static final ItemStack EMPTY = f_41583_;
    private final Item item;
    private int count;
    private CompoundTag tag;
    private Component hoverName; // the custom name as set; its JSON is also kept in the tag

    public ItemStack(ItemLike item) { this(item, 1); }
    public ItemStack(ItemLike item, int count) { this.item = item == null ? null : item.m_5456_(); this.count = count; }

    public static ItemStack m_41712_(CompoundTag tag) { // of
        Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(tag.m_128461_("id")));
        if (item == null) return f_41583_;
        ItemStack s = new ItemStack(item, tag.m_128445_("Count"));
        if (tag.m_128425_("tag", 10)) s.tag = tag.m_128469_("tag").m_6426_();
        return s;
    }
    public static ItemStack of(CompoundTag tag) { return m_41712_(tag); }
    public CompoundTag m_41739_(CompoundTag out) { // save
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(m_41720_());
        out.m_128359_("id", id == null ? "minecraft:air" : id.toString());
        out.m_128344_("Count", (byte) count);
        if (tag != null) out.m_128365_("tag", tag.m_6426_());
        return out;
    }
    public CompoundTag save(CompoundTag out) { return m_41739_(out); }

    public boolean m_41619_() { return this == f_41583_ || item == null || item == Items.f_41852_ || count <= 0; } // isEmpty
    public boolean isEmpty() { return m_41619_(); }
    public Item m_41720_() { return m_41619_() ? Items.f_41852_ : item; } // getItem
    public Item getItem() { return m_41720_(); }
    public boolean m_150930_(Item i) { return m_41720_() == i; } // is
    public boolean is(Item i) { return m_150930_(i); }
    /**
     * Checks the tag set that items fill in code, not tags loaded from data packs as the game
     * does.
     */
    public boolean m_204117_(TagKey<Item> t) { return m_41720_().tags().contains(t); } // is(tag)
    public int m_41613_() { return m_41619_() ? 0 : count; } // getCount
    public void m_41764_(int c) { count = c; } // setCount
    public void m_41769_(int n) { count += n; } // grow
    public void m_41774_(int n) { count -= n; } // shrink
    public int m_41741_() { return m_41720_().m_41459_(); } // getMaxStackSize
    public boolean m_41753_() { return m_41741_() > 1 && (!m_41763_() || !m_41768_()); } // isStackable

    public ItemStack m_41777_() { // copy
        if (m_41619_()) return f_41583_;
        ItemStack s = new ItemStack(item, count);
        if (tag != null) s.tag = tag.m_6426_();
        s.hoverName = hoverName;
        return s;
    }
    public ItemStack copy() { return m_41777_(); }
    public ItemStack m_255036_(int c) { if (m_41619_()) return f_41583_; ItemStack s = m_41777_(); s.count = c; return s; } // copyWithCount
    public ItemStack m_41620_(int n) { int k = Math.min(n, count); ItemStack s = m_255036_(k); m_41774_(k); return s; } // split

    public boolean m_41782_() { return !m_41619_() && tag != null && !tag.m_128456_(); } // hasTag
    public boolean hasTag() { return m_41782_(); }
    public CompoundTag m_41783_() { return tag; } // getTag
    public CompoundTag getTag() { return m_41783_(); }
    public CompoundTag m_41784_() { if (tag == null) tag = new CompoundTag(); return tag; } // getOrCreateTag
    public CompoundTag getOrCreateTag() { return m_41784_(); }
    /**
     * Only stores the tag, whereas the game's setTag also rewrites the damage value for items that
     * can wear out and lets the item check the loaded tag.
     */
    public void m_41751_(CompoundTag t) { tag = t; } // setTag
    public CompoundTag m_41698_(String key) { // getOrCreateTagElement
        if (tag != null && tag.m_128425_(key, 10)) return tag.m_128469_(key);
        CompoundTag c = new CompoundTag(); m_41784_().m_128365_(key, c); return c;
    }
    public CompoundTag m_41737_(String key) { return tag != null && tag.m_128425_(key, 10) ? tag.m_128469_(key) : null; } // getTagElement
    public void m_41749_(String key) { if (tag != null) { tag.m_128473_(key); if (tag.m_128456_()) tag = null; } } // removeTagKey

    public boolean m_41763_() { return !m_41619_() && item.m_41462_() > 0 && (tag == null || !tag.m_128471_("Unbreakable")); } // isDamageableItem
    public boolean m_41768_() { return m_41763_() && m_41773_() > 0; } // isDamaged
    public int m_41773_() { return tag == null ? 0 : tag.m_128451_("Damage"); } // getDamageValue
    public void m_41721_(int d) { m_41784_().m_128405_("Damage", Math.max(0, d)); } // setDamageValue
    public int m_41776_() { return m_41720_().m_41462_(); } // getMaxDamage
    /**
     * Applies the full amount on either side and for any entity, whereas the game's version does
     * nothing on the client or for creative-mode players, lets Unbreaking cancel points and awards
     * a broken-item stat.
     */
    public <T extends LivingEntity> void m_41622_(int amount, T entity, Consumer<T> onBroken) { // hurtAndBreak
        if (!m_41763_() || amount <= 0) return;
        int d = m_41773_() + amount;
        m_41721_(d);
        if (d >= m_41776_()) { onBroken.accept(entity); m_41774_(1); m_41721_(0); }
    }

    public boolean m_41793_() { return tag != null && tag.m_128425_("Enchantments", 9) && !tag.m_128437_("Enchantments", 10).isEmpty(); } // isEnchanted
    public boolean m_41790_() { return m_41720_().m_5812_(this); } // hasFoil
    /**
     * Reads only the field set through setHoverName, which copy carries along, whereas the game
     * reads display.Name from the tag; so here a name in a tag loaded by of or setTag is not
     * shown.
     */
    public Component m_41786_() { return hoverName != null ? hoverName : m_41720_().m_7626_(this); } // getHoverName
    public ItemStack m_41714_(Component name) { // setHoverName
        hoverName = name;
        if (name == null) { CompoundTag d = m_41737_("display"); if (d != null) d.m_128473_("Name"); }
        else m_41698_("display").m_128365_("Name", StringTag.m_129297_(Component.Serializer.m_130703_(name)));
        return this;
    }
    /**
     * Gives just the name and the item's own lines, whereas the game's tooltip also adds
     * enchantments and attribute modifiers and, in advanced mode, the id and durability.
     */
    public java.util.List<Component> m_41651_(Player player, TooltipFlag flag) { // getTooltipLines
        java.util.List<Component> lines = new java.util.ArrayList<>();
        lines.add(m_41786_());
        m_41720_().m_7373_(this, player == null ? null : player.m_9236_(), lines, flag);
        return lines;
    }
    public boolean m_41788_() { return hoverName != null; } // hasCustomHoverName
    public String m_41778_() { return m_41720_().m_5671_(this); } // getDescriptionId
    public FoodProperties getFoodProperties(LivingEntity entity) { return m_41720_().getFoodProperties(this, entity); }
    public Multimap<Attribute, AttributeModifier> m_41638_(EquipmentSlot slot) { return m_41720_().getAttributeModifiers(slot, this); } // getAttributeModifiers

    // use, delegated to the item
    public InteractionResultHolder<ItemStack> m_41682_(Level level, Player player, InteractionHand hand) { return m_41720_().m_7203_(level, player, hand); } // use
    public InteractionResult m_41661_(UseOnContext ctx) { return m_41720_().m_6225_(ctx); } // useOn
    public ItemStack m_41671_(Level level, LivingEntity entity) { return m_41720_().m_5922_(this, level, entity); } // finishUsingItem
    public void m_41674_(Level level, LivingEntity entity, int timeLeft) { m_41720_().m_5551_(this, level, entity, timeLeft); } // releaseUsing
    public void m_41731_(Level level, LivingEntity entity, int remaining) { m_41720_().m_5929_(level, entity, this, remaining); } // onUseTick
    public int m_41779_() { return m_41720_().m_8105_(this); } // getUseDuration
    public UseAnim m_41780_() { return m_41720_().m_6164_(this); } // getUseAnimation
    public void m_41666_(Level level, Entity entity, int slot, boolean selected) { if (!m_41619_()) m_41720_().m_6883_(this, level, entity, slot, selected); } // inventoryTick
    public void m_41640_(LivingEntity target, Player attacker) { m_41720_().m_7579_(this, target, attacker); } // hurtEnemy

    public static boolean m_41656_(ItemStack a, ItemStack b) { return a.m_150930_(b.m_41720_()); } // isSameItem
    public static boolean m_150942_(ItemStack a, ItemStack b) { return m_41656_(a, b) && Objects.equals(a.m_41619_() ? null : a.tag, b.m_41619_() ? null : b.tag); } // isSameItemSameTags
    public static boolean m_41728_(ItemStack a, ItemStack b) { // matches
        return a.m_41619_() && b.m_41619_() || !a.m_41619_() && !b.m_41619_() && a.count == b.count && m_150942_(a, b);
    }

    @Override public String toString() { return m_41613_() + " " + m_41720_(); }
}
