/*
 * Sword item for one weapon kind, with stats set by the kind, that exists only while it is held
 * validly. Each server inventory tick, a non-momoshiki stack carried by a Rai-family
 * UchihaBossEntity is kept while its KagekajiOwner matches the boss and KagekajiExpires is still
 * ahead. Otherwise any stack not held by a ServerPlayer for whom KagekajiEvents.valid accepts it
 * is emptied. Dropped on the ground, it is removed on the server.
 */
package com.galdetra;

import com.galdetra.client.RaiChakraWeaponItemRenderer;

import java.util.function.Consumer;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

/**
 * Sword form of Rai's chakra weapons. Damage and speed depend on the weapon kind; the stack
 * removes itself when it is not validly held and vanishes when dropped.
 */
public final class RaiChakraWeaponItem extends SwordItem {
    /**
     * Kinds other than 1, 2, 3 and 16 get the default stats.
     */
    public final int kind;
    private final boolean momoshiki;

    public RaiChakraWeaponItem(int kind) { this(kind, false); }

    public RaiChakraWeaponItem(int kind, boolean momoshiki) {
        // Bonus damage and speed per kind: 2 gives 9 and -3.0, 1 gives 7 and -2.6, 3 and 16 give 5
        // and -1.8, any other gives 6 and -2.2; stacks hold one item.
        super(Tiers.NETHERITE, kind == 2 ? 9 : kind == 1 ? 7
                : kind == 3 || kind == 16 ? 5 : 6, kind == 2 ? -3.0F
                : kind == 1 ? -2.6F : kind == 3 || kind == 16 ? -1.8F : -2.2F,
                new Item.Properties().m_41487_(1).m_41486_());
        this.kind = kind;
        this.momoshiki = momoshiki;
    }

    public boolean momoshiki() { return momoshiki; }

    @Override public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        // The boss exception needs all of these: not momoshiki, family "rai", a KagekajiOwner UUID
        // equal to the boss's, and game time before KagekajiExpires.
        if (!momoshiki && !level.f_46443_ && entity instanceof UchihaBossEntity boss && (boss.profile().family.equals("rai")
                && stack.m_41782_() && stack.m_41783_().m_128403_("KagekajiOwner") && boss.m_20148_()
                .equals(stack.m_41783_().m_128342_("KagekajiOwner")) && level.m_46467_()
                < stack.m_41783_().m_128454_("KagekajiExpires"))) return;
        if (!level.f_46443_ && (!(entity instanceof ServerPlayer player) || !KagekajiEvents.valid(player, stack))) {
            // A count of 0 empties the stack where it lies.
            stack.m_41764_(0);
        }
    }

    @Override public boolean onEntityItemUpdate(ItemStack stack, ItemEntity entity) {
        // Returning true skips the normal item-entity update for the removed entity.
        if (!entity.m_9236_().f_46443_) entity.m_146870_();
        return true;
    }


    /**
     * Supplies a custom renderer for this item on the client.
     */
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            @Override public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                return RaiChakraWeaponItemRenderer.instance();
            }
        });
    }
}
