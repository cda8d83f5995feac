// Stand-in for Minecraft 1.20.1: net.minecraft.world.item.ArmorItem, as the mod uses it. Not the real class.
package net.minecraft.world.item;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import java.util.UUID;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class ArmorItem extends Item {
    protected final Type f_265916_; // type
    protected final ArmorMaterial f_40384_; // material
    private final int defense;
    private final float toughness;
    private final Multimap<Attribute, AttributeModifier> modifiers;

    public ArmorItem(ArmorMaterial material, Type type, Item.Properties properties) {
        super(properties.m_41499_(material.m_266425_(type)));
        this.f_40384_ = material; this.f_265916_ = type;
        this.defense = material.m_7366_(type); this.toughness = material.m_6651_();
        UUID id = UUID.nameUUIDFromBytes(("armor:" + type.name).getBytes());
        // Only armour and toughness are given, unlike the game, which also adds knockback
        // resistance when the material has any, as netherite does.
        this.modifiers = ImmutableMultimap.of(
                Attributes.f_22284_, new AttributeModifier(id, "Armor modifier", defense, AttributeModifier.Operation.ADDITION),
                Attributes.f_22285_, new AttributeModifier(id, "Armor toughness", toughness, AttributeModifier.Operation.ADDITION));
    }

    public Type m_266204_() { return f_265916_; } // getType
    public EquipmentSlot m_40402_() { return f_265916_.m_266308_(); } // getEquipmentSlot
    public ArmorMaterial m_40401_() { return f_40384_; } // getMaterial
    public int m_40404_() { return defense; } // getDefense
    public float m_40405_() { return toughness; } // getToughness
    /** use: swaps the held piece with the one worn in its slot, as the game's right click does (the same piece worn already fails). */
    @Override public net.minecraft.world.InteractionResultHolder<ItemStack> m_7203_(net.minecraft.world.level.Level level, net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) {
        ItemStack held = player.m_21120_(hand), worn = player.m_6844_(m_40402_());
        // Only an equal worn stack stops the swap, unlike the game, which also refuses when the
        // worn piece has Curse of Binding.
        if (ItemStack.m_41728_(held, worn)) return net.minecraft.world.InteractionResultHolder.m_19100_(held);
        ItemStack back = worn.m_41619_() ? ItemStack.f_41583_ : worn.m_41777_();
        player.m_8061_(m_40402_(), held.m_41777_());
        held.m_41764_(0);
        return net.minecraft.world.InteractionResultHolder.m_19092_(back, level.f_46443_);
    }
    @Override public Multimap<Attribute, AttributeModifier> m_7167_(EquipmentSlot slot) { return slot == m_40402_() ? modifiers : super.m_7167_(slot); }

    public enum Type {
        HELMET(EquipmentSlot.HEAD, "helmet"), CHESTPLATE(EquipmentSlot.CHEST, "chestplate"), LEGGINGS(EquipmentSlot.LEGS, "leggings"), BOOTS(EquipmentSlot.FEET, "boots");

        private final EquipmentSlot slot;
        private final String name;

        Type(EquipmentSlot slot, String name) { this.slot = slot; this.name = name; }

        public EquipmentSlot m_266308_() { return slot; } // getSlot
        public String m_266355_() { return name; } // getName
    }
}
