/*
 * Server-side storage reading for a player using the Byakugan. ByakuganEvents calls tick on every
 * END player tick. tick first drops a view whose target is no longer valid, then detects the tick
 * on which the storage_read ability turns on and sends a snapshot of the aimed entity's items.
 * PRESSED provides that edge detection so one activation gives one read, and VIEWING maps each
 * reader to the entity being watched. forget clears both at logout. snapshot builds at most
 * MAX_SLOTS labelled entries from the inventory, equipment, Curios, exam items or entity storage.
 */
package com.galdetra;

import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.npc.InventoryCarrier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.threetag.palladium.power.PowerManager;

import top.theillusivec4.curios.api.CuriosApi;

final class ByakuganStorageRead {
    /**
     * Base reach in blocks. range doubles it to 24 when EyeCurioItem.otsutsukiByakuganActive
     * holds.
     */
    static final double RANGE = 12D;
    /**
     * Shared cap: snapshot stops at 256 entries and StoragePacket.decode rejects larger counts.
     */
    static final int MAX_SLOTS = 256;
    private static final ResourceLocation POWER = new ResourceLocation("galdetra", "byakugan");
    /**
     * Readers whose storage_read ability was enabled on the previous tick. add returning false
     * means the press was already handled.
     */
    private static final java.util.Set<UUID> PRESSED = new java.util.HashSet<>();
    private static final java.util.Map<UUID, UUID> VIEWING = new java.util.HashMap<>();

    static double range(net.minecraft.server.level.ServerPlayer player) {
        return EyeCurioItem.otsutsukiByakuganActive(player)
                ? 24D : RANGE;
    }

    /**
     * Requires the player to be alive and m_5833_ false. The byakugan power must be in
     * DojutsuSockets socket 0 or 1, and its "byakugan" ability must be both unlocked and enabled.
     */
    static boolean active(ServerPlayer player) {
        return player.m_6084_() && !player.m_5833_()
                && (POWER.equals(com.galdetra.DojutsuSockets.activePower(player, 0))
                || POWER.equals(com.galdetra.DojutsuSockets.activePower(player, 1)))
                && PowerManager.getPowerHandler(player)
                .map(h -> h.getPowerHolders().get(POWER))
                .map(h -> h.getAbilities().get("byakugan"))
                .map(a -> a.isUnlocked() && a.isEnabled()).orElse(false);
    }

    /**
     * Distance is compared squared. With range 12 the limit is 144, so a target 13 blocks away
     * (169) fails.
     */
    static boolean valid(ServerPlayer player, LivingEntity target) {
        return active(player) && target != player && target.m_6084_() && !target.m_5833_()
                && target.m_9236_() == player.m_9236_()
                && player.m_20280_(target) <= range(player) * range(player)
                && player.m_142582_(target);
    }

    static LivingEntity aimedTarget(ServerPlayer player) {
        Vec3 eye = player.m_146892_();
        Vec3 end = eye.m_82549_(player.m_20154_().m_82490_(range(player)));
        // The ray ends at the first block collider, so entities behind a wall are never picked.
        end = player.m_9236_().m_45547_(new ClipContext(eye, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).m_82450_();
        EntityHitResult hit = ProjectileUtil.m_37304_(player.m_9236_(), player, eye, end,
                player.m_20191_().m_82369_(end.m_82546_(eye)).m_82400_(1D),
                entity -> entity instanceof LivingEntity living && living.m_6084_() && !living.m_5833_());
        return hit != null && hit.m_82443_() instanceof LivingEntity living ? living : null;
    }

    static void tick(ServerPlayer player) {
        UUID reader = player.m_20148_();
        UUID viewedId = VIEWING.get(reader);
        // This runs before the press check, so a view closes as soon as the target disappears,
        // stops being living or fails valid, even while the ability is off.
        if (viewedId != null && (!(player.m_284548_().m_8791_(viewedId) instanceof LivingEntity viewed)
                || !valid(player, viewed))) {
            VIEWING.remove(reader);
            ByakuganNetwork.sendStorage(player, net.minecraft.network.chat.Component.m_237119_(), java.util.List.of());
        }
        boolean pressed = PowerManager.getPowerHandler(player)
                .map(h -> h.getPowerHolders().get(POWER))
                .map(h -> h.getAbilities().get("storage_read"))
                .map(a -> a.isUnlocked() && a.isEnabled()).orElse(false);
        if (!pressed) {
            PRESSED.remove(reader);
            return;
        }
        // PRESSED.add runs before active, so a press made while the Byakugan is inactive is still
        // used up and needs a release before another read.
        if (!PRESSED.add(reader) || !active(player)) {
            return;
        }
        LivingEntity target = aimedTarget(player);
        if (target == null || !valid(player, target)) {
            // The range is cut to an int for display, for example 24.0 shows as 24.
            player.m_5661_(net.minecraft.network.chat.Component.m_237113_(
                    "Look at a player or NPC within " + (int) range(player) + " blocks and clear sight."), true);
        } else {
            // When ChuninExams.allowStorageRead refuses, any current view is cleared and the
            // client gets the empty title and list.
            if (!ChuninExams.allowStorageRead(player, target)) {
                VIEWING.remove(reader);
                ByakuganNetwork.sendStorage(player, net.minecraft.network.chat.Component.m_237119_(), java.util.List.of());
                return;
            }
            var slots = snapshot(target);
            ByakuganNetwork.sendStorage(player, target.m_5446_(), slots);
            // Storing the target lets later ticks revalidate it and close the view.
            VIEWING.put(reader, target.m_20148_());
        }
    }

    static void forget(UUID reader) {
        PRESSED.remove(reader);
        VIEWING.remove(reader);
    }

    /**
     * Entry order is: for players, main inventory then hotbar; then equipment; then Curios sorted
     * by slot key, with cosmetic slots added only when non-empty; then exam items; then storage
     * for non-players only. Every entry goes through add, so the list never passes MAX_SLOTS.
     */
    static java.util.List<ByakuganNetwork.StorageSlot> snapshot(LivingEntity target) {
        var slots = new java.util.ArrayList<ByakuganNetwork.StorageSlot>();
        if (target instanceof Player player) {
            for (int index = 9; index < 36; index++) {
                // Indices 9 to 35 are labelled 1 to 27, so index 35 becomes "Main inventory 27".
                add(slots, "Main inventory " + (index - 8), player.m_150109_().m_8020_(index));
            }
            for (int index = 0; index < 9; index++) {
                add(slots, "Hotbar " + (index + 1), player.m_150109_().m_8020_(index));
            }
        }
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            // For players the MAINHAND entry is skipped. Every other equipment slot, and all slots
            // for non-players, is listed.
            if (!(target instanceof Player) || slot != EquipmentSlot.MAINHAND) {
                add(slots, slot.m_20751_(), target.m_6844_(slot));
            }
        }
        CuriosApi.getCuriosInventory(target).ifPresent(curios -> curios.getCurios().entrySet().stream()
                .sorted(Map.Entry.comparingByKey()).forEach(entry -> {
                    var handler = entry.getValue();
                    for (int index = 0; index < handler.getStacks().getSlots() && slots.size() < MAX_SLOTS; index++) {
                        add(slots, "Curios: " + entry.getKey() + " " + (index + 1),
                                handler.getStacks().getStackInSlot(index));
                    }
                    for (int index = 0; index < handler.getCosmeticStacks().getSlots() && slots.size() < MAX_SLOTS; index++) {
                        if (!handler.getCosmeticStacks().getStackInSlot(index).m_41619_()) {
                            add(slots, "Cosmetic: " + entry.getKey() + " " + (index + 1),
                                    handler.getCosmeticStacks().getStackInSlot(index));
                        }
                    }
                }));
        ItemStack writtenNotes = ChuninExams.storageWrittenNote(target);
        if (!writtenNotes.m_41619_()) {
            add(slots, "Written-exam notes (read only)", writtenNotes);
        }
        ItemStack examScroll = ChuninExams.storageScroll(target);
        if (!examScroll.m_41619_()) {
            add(slots, "Exam team scroll (shared)", examScroll);
        }
        if (!(target instanceof Player)) {
            // An InventoryCarrier is read directly. Other entities fall back to the ITEM_HANDLER
            // capability, if they have one.
            if (target instanceof InventoryCarrier carrier) {
                var inventory = carrier.m_35311_();
                for (int index = 0; index < inventory.m_6643_() && slots.size() < MAX_SLOTS; index++) {
                    add(slots, "Storage " + (index + 1), inventory.m_8020_(index));
                }
            } else {
                target.getCapability(ForgeCapabilities.ITEM_HANDLER).ifPresent(handler -> {
                    for (int index = 0; index < handler.getSlots() && slots.size() < MAX_SLOTS; index++) {
                        add(slots, "Storage " + (index + 1), handler.getStackInSlot(index));
                    }
                });
            }
        }
        return java.util.List.copyOf(slots);
    }

    private static void add(java.util.List<ByakuganNetwork.StorageSlot> slots, String label, ItemStack stack) {
        // Entries past 256 are dropped here. This is the only cap for the fixed player and
        // equipment loops, which do not check the size themselves.
        if (slots.size() < MAX_SLOTS) {
            slots.add(new ByakuganNetwork.StorageSlot(label, stack.m_41777_()));
        }
    }
}
