/*
 * A Curios item bound to the soul slot, plus a pickup hook that equips marks directly. Items built
 * with the TOGGLE action are the equippable marks, while other actions make inert items that only
 * show a hint. When a player collects a mark, pickup runs after other listeners and calls equip to
 * place one copy in soul slot 0, ejecting a sealed tailed-beast item already there. It then
 * carries out the usual pickup event, animation and stat itself. Removing a TOGGLE item from the
 * slot clears the player's karma through onUnequip.
 */
package com.galdetra;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurio;
import top.theillusivec4.curios.api.type.capability.ICurioItem;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

@Mod.EventBusSubscriber(modid = "galdetra")
public final class KaguyaKarmaItem extends Item implements ICurioItem {
    /**
     * Curios slot identifier; every check reads and writes index 0 of this slot only.
     */
    public static final String SLOT = "soul";
    private final KaguyaKarma.Action action;

    public KaguyaKarmaItem(KaguyaKarma.Action action, Properties properties) {
        super(properties); this.action = action;
    }

    /**
     * True only when slot 0 holds the MOMOSHIKI_MARK item; a missing inventory or slot handler
     * gives false.
     */
    public static boolean momoshikiEquipped(Player player) {
        return CuriosApi.getCuriosInventory(player).resolve()
                .flatMap(inventory -> inventory.getStacksHandler(SLOT))
                .map(handler -> handler.getStacks().getSlots() > 0
                        && handler.getStacks().getStackInSlot(0).m_150930_(KaguyaKarma.MOMOSHIKI_MARK.get()))
                .orElse(false);
    }

    private static boolean isMark(ItemStack stack) {
        return stack.m_150930_(KaguyaKarma.MARK.get())
                || stack.m_150930_(KaguyaKarma.MOMOSHIKI_MARK.get());
    }

    /**
     * Unlike isMark, this checks the equipped item's action, so only a TOGGLE item in slot 0
     * counts as equipped.
     */
    public static boolean equipped(Player player) {
        return CuriosApi.getCuriosInventory(player).resolve()
                .flatMap(inventory -> inventory.getStacksHandler(SLOT))
                .map(handler -> handler.getStacks().getSlots() > 0
                        && handler.getStacks().getStackInSlot(0).m_41720_() instanceof KaguyaKarmaItem item
                        && item.action == KaguyaKarma.Action.TOGGLE)
                .orElse(false);
    }

    public static boolean equip(ServerPlayer player, ItemStack source) {
        // Refuses dead or spectating players, stacks that are not marks, and players that already
        // wear a TOGGLE mark.
        if (!player.m_6084_() || player.m_5833_() || !isMark(source) || equipped(player)) return false;
        ICuriosItemHandler inventory = CuriosApi.getCuriosInventory(player).resolve().orElse(null);
        ICurioStacksHandler slot = inventory == null ? null : inventory.getStacksHandler(SLOT).orElse(null);
        if (slot == null || slot.getStacks().getSlots() == 0) return false;
        IDynamicStackHandler stacks = slot.getStacks();
        // One-item copy; the source itself is shrunk only after the slot change has fully
        // succeeded.
        ItemStack installed = source.m_255036_(1);
        if (!stacks.isItemValid(0, installed)) return false;
        ItemStack previous = stacks.getStackInSlot(0);
        // An occupied slot may be replaced only when baryon mode is off and the occupant is a
        // sealed tailed-beast item; any other occupant blocks equipping.
        if (!previous.m_41619_() && ChakraModeEvents.baryonActive(player)) return false;
        if (!previous.m_41619_() && !(previous.m_41720_() instanceof SealedTailedBeastItem)) return false;
        // The slot is written before the old item is spawned, so a failed spawn below puts the
        // previous stack back and returns without consuming the source.
        stacks.setStackInSlot(0, installed);
        if (!previous.m_41619_()) {
            ItemEntity removed = new ItemEntity(player.m_9236_(), player.m_20185_(), player.m_20186_() + 0.6,
                    player.m_20189_(), previous.m_41777_());
            Vec3 look = player.m_20154_();
            // Tosses the old item forward at 0.3 times the horizontal look vector and 0.22 upward,
            // with a 40-tick pickup delay, and passes the player's UUID to it.
            removed.m_20334_(look.f_82479_ * 0.3, 0.22, look.f_82481_ * 0.3);
            removed.m_32010_(40); removed.m_32052_(player.m_20148_());
            if (!player.m_284548_().m_7967_(removed)) {
                stacks.setStackInSlot(0, previous); return false;
            }
            // The ejected seal is unequipped and chakra mode is stopped only when an item was
            // actually removed.
            if (TenTailsSourceState.isSeal(removed.m_32055_())) TenTailsSourceState.unequip(player, removed.m_32055_());
            ChakraModeEvents.stop(player);
        }
        source.m_41774_(1);
        // After one item is consumed, sealed chakra and power are refreshed, the inventory menu is
        // broadcast, and the karma state is sent to clients.
        SealedBeastChakra.refresh(player); KaguyaKarma.ensurePower(player);
        player.f_36095_.m_38946_(); KaguyaKarmaNetwork.sync(player); return true;
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void pickup(EntityItemPickupEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || event.getItem().m_213877_()
                || event.getItem().m_32063_()) return;
        ItemEntity entity = event.getItem(); ItemStack source = entity.m_32055_();
        if (!isMark(source) || equipped(player)) return;
        // Reads the entity's saved data for an Owner UUID, and a mark owned by another player is
        // left to normal pickup handling.
        CompoundTag data = new CompoundTag(); entity.m_7380_(data);
        if (data.m_128403_("Owner") && !data.m_128342_("Owner").equals(player.m_20148_())) return;
        // Copied before equip shrinks the source, so result still holds one item for the event,
        // animation and stat below.
        ItemStack result = source.m_255036_(1);
        if (!equip(player, source)) return;
        // Cancelling stops the default pickup from also adding the stack to the inventory, and the
        // following lines carry out its event, pickup animation, stat and callback.
        event.setCanceled(true);
        ForgeEventFactory.firePlayerItemPickupEvent(player, entity, result);
        player.m_7938_(entity, 1);
        // An emptied entity is discarded and given the one-item copy; otherwise it keeps the
        // remaining stack, so picking from a stack of 3 leaves 2 on the ground.
        if (source.m_41619_()) { entity.m_146870_(); entity.m_32045_(result); } else entity.m_32045_(source);
        player.m_6278_(Stats.f_12984_.m_12902_(result.m_41720_()), 1);
        player.m_21053_(entity);
    }

    @Override public boolean canEquip(SlotContext context, ItemStack stack) {
        // Allows Curios equipping only for TOGGLE items in non-cosmetic soul slot index 0 of a
        // player; canEquipFromUse adds the default use rule on top of this.
        return action == KaguyaKarma.Action.TOGGLE && SLOT.equals(context.identifier()) && context.index() == 0
                && !context.cosmetic() && context.entity() instanceof Player;
    }

    @Override public boolean canEquipFromUse(SlotContext context, ItemStack stack) {
        return canEquip(context, stack) && ICurioItem.super.canEquipFromUse(context, stack);
    }

    @Override public ICurio.DropRule getDropRule(SlotContext context, DamageSource source, int looting,
                                          boolean recentlyHit, ItemStack stack) {
        // TOGGLE marks stay in the slot on death, and other actions follow the Curios default
        // rule.
        return action == KaguyaKarma.Action.TOGGLE ? ICurio.DropRule.ALWAYS_KEEP : ICurio.DropRule.DEFAULT;
    }

    @Override public void onUnequip(SlotContext context, ItemStack newStack, ItemStack oldStack) {
        // Clears karma for a server player only when a TOGGLE item leaves the non-cosmetic soul
        // slot; a new stack that ItemStack's comparison treats as the same item keeps the karma.
        if (action == KaguyaKarma.Action.TOGGLE && SLOT.equals(context.identifier())
                && !context.cosmetic() && context.entity() instanceof ServerPlayer player
                && !ItemStack.m_41656_(oldStack, newStack)) KaguyaKarma.clear(player);
    }

    @Override public boolean m_41475_() { return action == KaguyaKarma.Action.TOGGLE || super.m_41475_(); }
    @Override public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // TOGGLE items return at once on use, while other actions only post an action-bar hint on
        // the server side and return a different result.
        if (action == KaguyaKarma.Action.TOGGLE) return InteractionResultHolder.m_19098_(stack);
        if (player instanceof ServerPlayer server) server.m_5661_(Component.m_237113_(
                "Legacy control item. Open U, select Kaguya Karma and bind its Palladium abilities."), true);
        return InteractionResultHolder.m_19100_(stack);
    }

    @Override public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip,
                                  TooltipFlag flag) {
        // TOGGLE items list auto-equip and seal ejection and show the loadout key through a
        // translatable component; other actions get a legacy notice instead.
        if (action == KaguyaKarma.Action.TOGGLE) {
            tooltip.add(Component.m_237113_("Automatically equips in your Soul slot when collected."));
            tooltip.add(Component.m_237113_("Ejects the equipped tailed-beast seal as an item."));
            tooltip.add(Component.m_237110_("tooltip.galdetra.karma.bind_techniques", Component.m_237117_(
                    "key.galdetra.open_ability_loadout")));
            return;
        }
        tooltip.add(Component.m_237113_("Legacy item: does not activate powers."));
        tooltip.add(Component.m_237113_("Defeat Kaguya, then bind the abilities in U / Kaguya Karma."));
    }
}
