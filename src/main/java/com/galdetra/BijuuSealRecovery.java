/*
 * Tracks which players carry Bijuu seals and lets them take one back with a command. Pickups, and
 * each recovery attempt, scan the player's inventory item list and pass every matching seal stack
 * to the level's BijuuChakraLedger under the player's id. A recovery first records all carried and
 * Curios-equipped seals, then asks the ledger for a stack for the chosen beast and inserts it. The
 * command tree is "bijuu recover <beast>", plus ten_tails and wither_storm handled by
 * TenTailsSourceState, and a "bijuu recover_legacy <beast>" branch that passes op=true.
 */
package com.galdetra;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.items.IItemHandlerModifiable;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;

/** Records Bijuu seals held by players and registers the seal recovery commands. */
@Mod.EventBusSubscriber(modid = "galdetra")
public final class BijuuSealRecovery {
  private BijuuSealRecovery() {}

  @SubscribeEvent
  public static void pickup(PlayerEvent.ItemPickupEvent event) {
    // Only server players picking up a stack that fromStack maps to a beast get past this guard,
    // which is what makes the second fromStack call below non-null.
    if (!(event.getEntity() instanceof ServerPlayer p) || GedoBijuu.fromStack(event.getStack()) == null) return;
    GedoBijuu sealed = GedoBijuu.fromStack(event.getStack());
    // Every stack in the scanned list that matches the picked-up beast is remembered, not just the
    // new one.
    for (ItemStack seal : p.m_150109_().f_35974_) {
      if (sealed.matches(seal)) BijuuChakraLedger.get(p.m_284548_()).remember(seal, p.m_20148_());
    }
  }

  @SubscribeEvent
  public static void commands(RegisterCommandsEvent event) {
    LiteralArgumentBuilder<CommandSourceStack> root = Commands.m_82127_("bijuu");
    LiteralArgumentBuilder<CommandSourceStack> recover = Commands.m_82127_("recover");
    // The permission check at level 2 gates the whole branch, and only this branch passes op=true
    // to the ledger.
    LiteralArgumentBuilder<CommandSourceStack> op = Commands
        .m_82127_("recover_legacy").requires(source -> source.m_6761_(2));
    for (GedoBijuu beast : GedoBijuu.values()) {
      recover.then(Commands.m_82127_(beast.key).executes(ctx -> recover(ctx.getSource().m_81375_(), beast, false)));
      op.then(Commands.m_82127_(beast.key).executes(ctx -> recover(ctx.getSource().m_81375_(), beast, true)));
    }
    // ten_tails and wither_storm hang only off the plain recover branch, so recover_legacy has no
    // subcommand for them.
    recover.then(Commands.m_82127_("ten_tails")
        .executes(ctx -> TenTailsSourceState.recoverSeal(ctx.getSource().m_81375_())));
    recover.then(Commands.m_82127_("wither_storm")
        .executes(ctx -> TenTailsSourceState.recoverSeal(ctx.getSource().m_81375_(), true)));
    // Both branches are attached to the root before registration, giving "bijuu recover ..." and
    // "bijuu recover_legacy ...".
    event.getDispatcher().register(root.then(recover).then(op));
  }

  /** Records every seal the player carries or wears, then gives back a recovered seal for the beast. */
  static int recover(ServerPlayer p, GedoBijuu beast, boolean op) {
    // Returning 0 reports failure to Brigadier; these two checks fail silently, while the later
    // failures send a message.
    if (!p.m_6084_() || p.m_5833_()) return 0;
    // A negative slot index means no free slot, so this fails before the ledger is touched and a
    // recovered seal is never made with nowhere to go.
    if (p.m_150109_().m_36062_() < 0) {
      p.m_213846_(Component.m_237113_  ("Make an empty inventory slot before recovering a Bijuu seal."));
      return 0;
    }
    // Seals are recorded before recover runs so that stacks held right now are known to the ledger
    // when it decides what to return.
    BijuuChakraLedger ledger = BijuuChakraLedger.get(p.m_284548_());
    for (ItemStack seal : p.m_150109_().f_35974_) {
      if (GedoBijuu.fromStack(seal) != null) ledger.remember(seal, p.m_20148_());
    }
    // Curios slots add to the ledger only when the player has a Curios inventory; otherwise only
    // the main list counts.
    CuriosApi.getCuriosInventory(p).ifPresent((ICuriosItemHandler handler) -> {
      IItemHandlerModifiable equipped = handler.getEquippedCurios();
      for (int i = 0; i < equipped.getSlots(); i++) {
        if (GedoBijuu.fromStack(equipped.getStackInSlot(i)) != null) {
          ledger.remember(equipped.getStackInSlot(i), p.m_20148_());
        }
      }
    });
    ItemStack recovered = ledger.recover(beast, p.m_20148_(), op);
    // An empty stack from the ledger means nothing recoverable was found for this player and
    // beast.
    if (recovered.m_41619_()) {
      p.m_213846_(Component.m_237113_  ("No recoverable "
          + beast.displayName + " seal chakra is recorded for you."));
      return 0;
    }
    // The free slot was checked above, so this insert has room unless the ledger call changed the
    // inventory.
    p.m_150109_().m_36054_(recovered);
    p.f_36095_.m_38946_();
    p
        .m_213846_(Component.m_237113_  ("Recovered " + beast.displayName
        + ". Previous copies of your recovered seals are now empty."
        + " Chakra in other players' seals or Gedo Mazo is unchanged."));
    return 1;
  }
}
