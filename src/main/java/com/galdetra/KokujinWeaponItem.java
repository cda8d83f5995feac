/*
 * The summoned Kokujin weapon: a netherite-tier sword whose damage and speed come from its Form,
 * and which cannot survive outside its holder. On the server, each inventory tick empties the
 * stack unless a KageSoseiEntity owns it or Kokujin.valid accepts it for the holding player. A
 * dropped item entity is discarded at once.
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

public final class KokujinWeaponItem extends SwordItem {
  public final Kokujin.Form form;
  public final int kind;

  public KokujinWeaponItem(final Kokujin.Form form, final int kind) {
    // Damage bonus is form.damage - 5, and speed is 20 / cooldown - 4, so a cooldown of 8 gives
    // 2.5 - 4 = -1.5.
    super(Tiers.NETHERITE, form.damage - 5, 20F / form.cooldown - 4F,
        new Item.Properties().m_41487_(1).m_41486_());
    this.form = form;
    this.kind = kind;
  }

  @Override
  public void m_6883_(final ItemStack stack, final Level level, final Entity entity, final int slot, final boolean held) {
    // This runs for any slot, so a weapon moved off the hands fails valid's identity check and is
    // set to count 0.
    if (!level.f_46443_
        && !(entity instanceof KageSoseiEntity soldier && soldier.ownsWeapon(stack))
        && !(entity instanceof ServerPlayer p && Kokujin.valid(p, stack))) stack.m_41764_(0);
  }

  @Override
  public boolean onEntityItemUpdate(final ItemStack stack, final ItemEntity entity) {
    // The server discards the dropped entity, so thrown weapons vanish instead of lying on the
    // ground.
    if (!entity.m_9236_().f_46443_) entity.m_146870_();
    return true;
  }

  @Override
  public void initializeClient(final Consumer<IClientItemExtensions> consumer) {
    // Every form uses the same shared renderer instance.
    consumer.accept(new IClientItemExtensions() {
      @Override
      public BlockEntityWithoutLevelRenderer getCustomRenderer() {
        return RaiChakraWeaponItemRenderer.instance();
      }
    });
  }
}
