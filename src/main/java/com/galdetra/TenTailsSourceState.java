/*
 * Keeps a sealed core's authoritative record (source, seal token, owner, tree and fruit progress)
 * in the per-level registry that slots returns, and checks seal item stacks against it so that
 * only the stack holding the current Source and SealToken counts as the seal. The Wither Storm
 * seal shares this logic through CoreSeal, which picks the tag keys and item from the state's
 * WitherStorm flag. Changes that hand over an item (soul equip, seal delivery, fruit delivery) run
 * in two steps: first a pending flag is committed, then the item is placed, player data is saved
 * through savePlayers, and only then is the flag cleared, if the token is still the one that was
 * handed out. All registry access goes through slots, which throws when it is called off the
 * server thread.
 */
package com.galdetra;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.RegistryObject;

import top.theillusivec4.curios.api.CuriosApi;

/**
 * Only static entry points; the private constructor keeps it from being instantiated. The string
 * constants name the Ten-Tails stack tag keys, which CoreSeal.TEN_TAILS also produces from its id.
 */
public final class TenTailsSourceState {
    static final String SOURCE = "galdetra:ten_tails_source", TOKEN = "galdetra:ten_tails_token",
            VALID = "galdetra:ten_tails_valid", HOST = "galdetra:ten_tails_host";
    // Guards against re-entrant player saves triggered while a save is already running.
    private static final ThreadLocal<Boolean> SAVING_PLAYERS = ThreadLocal.withInitial(() -> false);

    private TenTailsSourceState() {
    }

    /**
     * Shortcut to the Ten-Tails registry. The storm flag in the other overload selects the Wither
     * Storm registry.
     */
    private static GedoMazoEntity.Summons slots(ServerLevel level) {
        return slots(level, false);
    }

    private static GedoMazoEntity.Summons slots(ServerLevel level, boolean storm) {
        // State tags are read, edited in place and committed without locking, so every transaction
        // has to run on the server thread; this check turns a call from anywhere else into an
        // IllegalStateException instead of a race.
        if (!level.m_7654_().m_18695_()) {
            throw new IllegalStateException(
                    "Core transactions are server-thread only");
        }
        return GedoMazoEntity.Summons.get(level, storm);
    }

    /**
     * Returns false, without saving, when a save is already running on this thread. Callers read
     * false as "not acknowledged" and leave their pending flags set, so the handover is finished
     * on a later call.
     */
    private static boolean savePlayers(ServerPlayer player) {
        if (SAVING_PLAYERS.get()) {
            return false;
        }
        SAVING_PLAYERS.set(true);
        try {
            player.m_20194_().m_6846_().m_11302_();
            return true;
        } finally {
            SAVING_PLAYERS.set(false);
        }
    }

    /**
     * An empty stack is never a seal, and neither is a Wither Storm seal; only the Ten-Tails item
     * counts here.
     */
    public static boolean isSeal(ItemStack stack) {
        return !stack.m_41619_() && stack.m_150930_(
                GaldeTra.SEALED_TEN_TAILS.get());
    }

    /**
     * A stack matches only when it is the kind's item, passes the stack-count check, and its tag
     * carries source and token values equal to the state's Source and SealToken. A new SealToken
     * in the state therefore makes every older copy of the seal fail, even though its Source is
     * still correct.
     */
    private static boolean matches(CompoundTag state, ItemStack stack) {
        CoreSeal kind = CoreSeal.from(state);
        return stack.m_150930_(kind.item.get()) && stack.m_41613_() == 1
                && stack.m_41782_() && state.m_128403_("Source")
                && state.m_128403_("SealToken")
                && stack.m_41783_().m_128403_(kind.source)
                && stack.m_41783_().m_128403_(kind.token)
                && state.m_128342_("Source")
                        .equals(stack.m_41783_().m_128342_(kind.source))
                && state.m_128342_("SealToken")
                        .equals(stack.m_41783_().m_128342_(kind.token));
    }

    /**
     * On a ServerLevel this compares the stack with the registry and writes the result into the
     * stack's valid key, and for Ten-Tails it also copies the IronArmour flag onto the stack. On
     * any other level there is no registry, so it falls back to the valid flag already cached on
     * the stack.
     */
    public static boolean validSeal(ItemStack stack, Level level) {
        boolean storm = stack.m_150930_(GaldeTra.SEALED_WITHER_STORM.get());
        if (!storm && !isSeal(stack)) {
            return false;
        }
        CoreSeal kind = storm ? CoreSeal.WITHER_STORM : CoreSeal.TEN_TAILS;
        if (level instanceof ServerLevel server) {
            CompoundTag state = slots(server, storm).coreState();
            boolean valid = matches(state, stack);
            stack.m_41784_().m_128379_(kind.valid, valid);
            if (valid && !storm) {
                IronArmourSealing.setIronArmour(stack,
                        state.m_128471_("IronArmour"));
            }
            return valid;
        }
        return hasSealToken(stack);
    }

    /**
     * Checks only what the stack carries: the kind's item, source and token keys present, and the
     * cached valid flag set. It never compares against the registry, so a stale flag is reported
     * as it stands.
     */
    static boolean hasSealToken(ItemStack stack) {
        CoreSeal kind = stack
                .m_150930_(GaldeTra.SEALED_WITHER_STORM.get())
                        ? CoreSeal.WITHER_STORM
                        : CoreSeal.TEN_TAILS;
        return stack.m_150930_(kind.item.get()) && stack.m_41613_() == 1
                && stack.m_41782_() && stack.m_41783_().m_128403_(kind.source)
                && stack.m_41783_().m_128403_(kind.token)
                && stack.m_41783_().m_128471_(kind.valid);
    }

    /**
     * Returns the first Ten-Tails seal found in the Curios "soul" stacks handler, or the empty
     * stack when the player has no Curios inventory, no such handler, or no seal in it.
     */
    private static ItemStack soulSeal(Player player) {
        return CuriosApi.getCuriosInventory(player).map(inventory -> inventory
                .getStacksHandler("soul").map(soul -> {
                    for (int i = 0; i < soul.getStacks().getSlots(); i++) {
                        ItemStack stack = soul.getStacks().getStackInSlot(i);
                        if (isSeal(stack)) {
                            return stack;
                        }
                    }
                    return ItemStack.f_41583_;
                }).orElse(ItemStack.f_41583_)).orElse(ItemStack.f_41583_);
    }

    /**
     * Grants the seal only when the stack passed in is the very instance in the soul slot
     * (identity, not equality) and no other player is recorded as Owner.
     */
    static boolean equip(Player player, ItemStack stack) {
        if (!(player.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        if (soulSeal(player) != stack) {
            return false;
        }
        GedoMazoEntity.Summons registry = slots(level);
        CompoundTag state = registry.tenTailsState();
        // Accepts a stack that still holds the pre-rotation token while this player's soul
        // handover is pending, so a save that has not yet acknowledged the new token cannot lock
        // the player out.
        boolean pending = state.m_128403_("PendingSoulOwner") && state
                .m_128342_("PendingSoulOwner").equals(player.m_20148_())
                && state.m_128403_("PendingSoulOldToken")
                && stack.m_41782_()
                && stack.m_41783_()
                        .m_128403_("galdetra:ten_tails_source")
                && stack.m_41783_()
                        .m_128403_("galdetra:ten_tails_token")
                && state.m_128342_("Source")
                        .equals(stack.m_41783_()
                                .m_128342_("galdetra:ten_tails_source"))
                && state.m_128342_("PendingSoulOldToken")
                        .equals(stack.m_41783_()
                                .m_128342_("galdetra:ten_tails_token"));
        // On rejection the stack's valid flag is cleared, so client-side checks stop treating this
        // copy as the seal.
        if ((!matches(state, stack) && !pending) || (state.m_128403_("Owner")
                && !state.m_128342_("Owner").equals(player.m_20148_()))) {
            if (isSeal(stack)) {
                stack.m_41784_().m_128379_(
                        "galdetra:ten_tails_valid", false);
            }
            return false;
        }
        // First claim by this host: the token is rotated and the old one is kept under
        // PendingSoulOldToken, and the whole change is committed before the stack is updated. For
        // example, old token A becomes B, and until the handshake finishes a stack holding A or B
        // is accepted.
        if (!state.m_128403_("Owner")) {
            UUID token = UUID.randomUUID();
            state.m_128362_("PendingSoulOldToken",
                    state.m_128342_("SealToken"));
            state.m_128362_("PendingSoulOwner", player.m_20148_());
            state.m_128362_("SealToken", token);
            state.m_128362_("Owner", player.m_20148_());
            state.m_128362_("LastOwner", player.m_20148_());
            registry.commitCoreState(state, true);
        }
        // The stack always gets the state's current token, valid flag and host, including when the
        // player is already the recorded Owner.
        stack.m_41784_().m_128362_("galdetra:ten_tails_token",
                state.m_128342_("SealToken"));
        stack.m_41784_().m_128379_(
                "galdetra:ten_tails_valid", true);
        stack.m_41784_().m_128362_(
                "galdetra:ten_tails_host", player.m_20148_());
        // Second step of the handshake. Once player data has been saved with the new token, the
        // registry is read again and the pending keys are cleared, but only if the pending owner
        // and SealToken are still the ones written above. If the save is refused, the keys stay
        // and a later equip retries.
        if (state.m_128403_("PendingSoulOwner") && state
                .m_128342_("PendingSoulOwner").equals(player.m_20148_())
                && player instanceof ServerPlayer host && savePlayers(host)) {
            CompoundTag acknowledged = registry.tenTailsState();
            if (acknowledged.m_128403_("PendingSoulOwner") && acknowledged
                    .m_128342_("PendingSoulOwner")
                    .equals(player.m_20148_())
                    && acknowledged.m_128342_("SealToken").equals(stack
                            .m_41783_().m_128342_(
                                    "galdetra:ten_tails_token"))) {
                acknowledged.m_128473_("PendingSoulOwner");
                acknowledged.m_128473_("PendingSoulOldToken");
                registry.commitCoreState(acknowledged,
                        acknowledged.m_128403_("Owner"));
            }
        }
        return true;
    }

    /**
     * Releases ownership only when the stack is the current seal and this player is the Owner.
     * LastOwner is kept, which lets owner and recoverSeal still name this player.
     */
    static void unequip(Player player, ItemStack stack) {
        if (!(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        GedoMazoEntity.Summons registry = slots(level);
        CompoundTag state = registry.tenTailsState();
        if (!matches(state, stack) || !state.m_128403_("Owner")
                || !state.m_128342_("Owner").equals(player.m_20148_())) {
            return;
        }
        state.m_128473_("Owner");
        registry.commitCoreState(state, false);
        stack.m_41784_().m_128473_("galdetra:ten_tails_host");
    }

    /**
     * Drops a stale Owner when this player no longer has the matching seal in the soul slot. It is
     * skipped while a soul handover is pending, because the stack may still hold the old token
     * then.
     */
    static void refreshOwner(ServerPlayer player) {
        GedoMazoEntity.Summons registry = slots(player.m_284548_());
        CompoundTag state = registry.tenTailsState();
        if (state.m_128403_("Owner")
                && state.m_128342_("Owner").equals(player.m_20148_())
                && !state.m_128403_("PendingSoulOwner")
                && !matches(state, soulSeal(player))) {
            state.m_128473_("Owner");
            registry.commitCoreState(state, false);
        }
    }

    /**
     * Returns null while the beast is cooling down or the Ten-Tails power has been removed by
     * command; otherwise it defers to equippedSource.
     */
    @javax.annotation.Nullable
    public static UUID sourceForJinchuriki(Player player) {
        return ChakraModeEvents.beastCoolingDown(player)
                || CommandPowerRemoval.isRemoved(player,
                        JinchurikiPowerProvider.TEN_TAILS)
                                ? null
                                : equippedSource(player);
    }

    /**
     * Dead players and players for whom m_5833_ is true get no source.
     */
    @javax.annotation.Nullable
    static UUID equippedSource(Player player) {
        if (!player.m_6084_() || player.m_5833_()) {
            return null;
        }
        ItemStack stack = soulSeal(player);
        // When the level's f_46443_ flag is set, only the cached stack data is consulted: the seal
        // must be valid and its host key must name this player.
        if (player.m_9236_().f_46443_) {
            return validSeal(stack, player.m_9236_())
                    && stack.m_41783_().m_128403_("galdetra:ten_tails_host")
                    && stack.m_41783_().m_128342_("galdetra:ten_tails_host")
                            .equals(player.m_20148_())
                                    ? stack.m_41783_()
                                            .m_128342_(
                                                    "galdetra:ten_tails_source")
                                    : null;
        }
        // Otherwise equip runs, so reading the source here may also claim ownership and rotate the
        // token as a side effect.
        return equip(player, stack)
                ? stack.m_41783_()
                        .m_128342_("galdetra:ten_tails_source")
                : null;
    }

    /**
     * Returns the live registry tag when its Source equals the given source, otherwise a fresh
     * empty tag, so a caller asking about a different source sees no keys at all.
     */
    public static CompoundTag read(ServerLevel level, UUID source) {
        CompoundTag state = slots(level).tenTailsState();
        return state.m_128403_("Source")
                && state.m_128342_("Source").equals(source) ? state
                        : new CompoundTag();
    }

    /**
     * Falls back to LastOwner, so a host who has unequipped is still reported; null only when
     * neither key is present.
     */
    @javax.annotation.Nullable
    public static UUID owner(ServerLevel level, UUID source) {
        CompoundTag state = read(level, source);
        return state.m_128403_("Owner") ? state.m_128342_("Owner")
                : state.m_128403_("LastOwner")
                        ? state.m_128342_("LastOwner")
                        : null;
    }

    static ItemStack seal(TenTailsFirstFormEntity boss, ServerPlayer player) {
        return seal(boss, player, false);
    }

    /**
     * Builds a new core record for the defeated boss with a fresh token, a pending delivery to the
     * sealing player, and the boss's own UUID under OriginalBody. When the registry's sealCore
     * refuses the record, no item is produced and the empty stack is returned.
     */
    static ItemStack seal(GedoMazoEntity boss, ServerPlayer player,
            boolean ironArmour) {
        boolean storm = boss instanceof WitherStormHuskEntity;
        CompoundTag state = new CompoundTag();
        if (storm) {
            state.m_128379_("WitherStorm", true);
        }
        state.m_128362_("Source", boss.getChakraIdentity());
        state.m_128362_("SealToken", UUID.randomUUID());
        state.m_128362_("LastOwner", player.m_20148_());
        state.m_128362_("PendingOwner", player.m_20148_());
        state.m_128379_("DeliveryPending", true);
        state.m_128362_("OriginalBody", boss.m_20148_());
        state.m_128379_("IronArmour", ironArmour);
        GedoMazoEntity.Summons registry = slots(player.m_284548_(), storm);
        if (!registry.sealCore(boss, state)) {
            return ItemStack.f_41583_;
        }
        return sealStack(state);
    }

    /**
     * Builds a seal item from the state alone. The tag values come from the state's Source and
     * SealToken, so the stack matches the record that was current when it was built.
     */
    private static ItemStack sealStack(CompoundTag state) {
        CoreSeal kind = CoreSeal.from(state);
        ItemStack stack = new ItemStack(kind.item.get());
        stack.m_41784_().m_128362_(kind.source, state.m_128342_("Source"));
        stack.m_41784_().m_128362_(kind.token,
                state.m_128342_("SealToken"));
        stack.m_41784_().m_128379_(kind.valid, true);
        if (kind == CoreSeal.TEN_TAILS) {
            IronArmourSealing.setIronArmour(stack,
                    state.m_128471_("IronArmour"));
        }
        return stack;
    }

    /**
     * Scans the soul slot and then every slot of the player's inventory for a stack that matches
     * the current token.
     */
    private static boolean carriesSeal(ServerPlayer player, CompoundTag state) {
        if (matches(state, soulSeal(player))) {
            return true;
        }
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            if (matches(state, player.m_150109_().m_8020_(i))) {
                return true;
            }
        }
        return false;
    }

    @javax.annotation.Nullable
    static String sealLocation(ServerPlayer player) {
        return sealLocation(player, false);
    }

    /**
     * Same search order as carriesSeal, but it reports where the seal is. Index 0 to 8 is a hotbar
     * slot, index 40 the off hand, and every other index an inventory slot; for example, index 12
     * gives "inventory slot 13".
     */
    @javax.annotation.Nullable
    static String sealLocation(ServerPlayer player, boolean storm) {
        CompoundTag state = slots(player.m_284548_(), storm).coreState();
        if (matches(state, soulSeal(player))) {
            return "your Soul slot";
        }
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            if (matches(state, player.m_150109_().m_8020_(i))) {
                return i < 9 ? "hotbar slot " + (i + 1)
                        : i == 40 ? "your off hand"
                                : "inventory slot " + (i + 1);
            }
        }
        return null;
    }

    static int recoverSeal(ServerPlayer player) {
        return recoverSeal(player, false);
    }

    /**
     * Returns 1 only when the new seal actually reached the player. Every refusal sends a chat
     * message and returns 0.
     */
    static int recoverSeal(ServerPlayer player, boolean storm) {
        if (!player.m_6084_() || player.m_5833_()) {
            return 0;
        }
        GedoMazoEntity.Summons registry = slots(player.m_284548_(), storm);
        CompoundTag state = registry.coreState();
        String name = (storm ? CoreSeal.WITHER_STORM : CoreSeal.TEN_TAILS).displayName;
        if (!state.m_128403_("Source") || !state.m_128403_("SealToken")) {
            return recoveryMessage(player,
                    "No sealed " + name + " source is recorded for recovery.");
        }
        if (state.m_128403_("Owner")
                && !state.m_128342_("Owner").equals(player.m_20148_())) {
            return recoveryMessage(player,
                    "The " + name + " is already hosted by another player.");
        }
        // Runs equippedSource first so that a seal already in the soul slot is synced, and any
        // pending soul handover finished, before the location check. The state is then read again
        // because this call may have committed changes.
        if (!storm && !ChakraModeEvents.beastCoolingDown(player)) {
            equippedSource(player);
        }
        state = registry.coreState();
        String location = sealLocation(player, storm);
        if (location != null) {
            return recoveryMessage(player,
                    "Your Sealed " + name + " is already in " + location + ".");
        }
        // The claimant is the first one present of Owner, PendingOwner and LastOwner. With no
        // Owner, a PendingOwner from an undelivered seal outranks an older LastOwner.
        UUID claimant = state.m_128403_("Owner")
                ? state.m_128342_("Owner")
                : state.m_128403_("PendingOwner")
                        ? state.m_128342_("PendingOwner")
                        : state.m_128403_("LastOwner")
                                ? state.m_128342_("LastOwner")
                                : null;
        if (!player.m_20148_().equals(claimant)) {
            return recoveryMessage(player,
                    "No recoverable " + name + " seal is recorded for you.");
        }
        for (ServerPlayer other : player.m_20194_().m_6846_().m_11314_()) {
            if (other != player && carriesSeal(other, state)) {
                return recoveryMessage(player,
                        "Another player is carrying the existing " + name + " seal.");
            }
        }
        // A free slot is required up front so the rotated seal can be delivered at once rather
        // than only being left pending.
        if (player.m_150109_().m_36062_() < 0) {
            return recoveryMessage(player,
                    "Make an empty inventory slot before recovering the "
                            + name + " seal.");
        }
        // Rotating SealToken invalidates every existing copy of the seal. The soul handover keys
        // are cleared along with Owner, so the old token stops being accepted too; the player then
        // has to equip the new stack to host again.
        state.m_128362_("SealToken", UUID.randomUUID());
        state.m_128362_("LastOwner", player.m_20148_());
        state.m_128362_("PendingOwner", player.m_20148_());
        state.m_128379_("DeliveryPending", true);
        state.m_128473_("Owner");
        state.m_128473_("PendingSoulOwner");
        state.m_128473_("PendingSoulOldToken");
        registry.commitCoreState(state, false);
        deliverPending(player, storm);
        location = sealLocation(player, storm);
        // If the delivery did not land (for example because player data could not be saved), the
        // pending state stays committed and deliverPending can finish it later.
        if (location == null) {
            return recoveryMessage(player,
                    name + " recovery is saved and pending delivery. Keep an inventory slot free.");
        }
        player.m_213846_(Component.m_237113_(
                "Recovered your Sealed " + name + " into " + location + "."));
        return 1;
    }

    private static int recoveryMessage(ServerPlayer player, String message) {
        player.m_213846_(Component.m_237113_(message));
        return 0;
    }

    static void deliverPending(ServerPlayer player) {
        deliverPending(player, false);
    }

    /**
     * Does nothing unless a delivery is pending for this very player.
     */
    static void deliverPending(ServerPlayer player, boolean storm) {
        GedoMazoEntity.Summons registry = slots(player.m_284548_(), storm);
        CompoundTag state = registry.coreState();
        if (!state.m_128471_("DeliveryPending")
                || !state.m_128403_("PendingOwner") || !state
                        .m_128342_("PendingOwner").equals(player.m_20148_())) {
            return;
        }
        // The inventory is checked again after the stack is added, because the add may fail when
        // the inventory is full. In that case the flags stay set for a later attempt.
        if (!carriesSeal(player, state)) {
            player.m_150109_().m_36054_(sealStack(state));
            if (!carriesSeal(player, state)) {
                return;
            }
        }
        if (!savePlayers(player)) {
            return;
        }
        // The state is read again after the save, and the pending keys are cleared only if the
        // token is still the one that was delivered. A recovery that rotated the token in the
        // meantime is therefore left pending.
        CompoundTag acknowledged = registry.coreState();
        if (acknowledged.m_128403_("PendingOwner")
                && acknowledged.m_128342_("PendingOwner")
                        .equals(player.m_20148_())
                && acknowledged.m_128342_("SealToken")
                        .equals(state.m_128342_("SealToken"))) {
            acknowledged.m_128473_("DeliveryPending");
            acknowledged.m_128473_("PendingOwner");
            registry.commitCoreState(acknowledged,
                    acknowledged.m_128403_("Owner"));
        }
        player.f_36095_.m_38946_();
    }

    /**
     * Only a player with an active Ten-Tails source can reserve a tree, and only in the
     * Level.f_46428_ dimension they are standing in. The core keeps at most one tree and refuses
     * it after the fruit has been harvested.
     */
    public static boolean reserveTree(ServerPlayer player, UUID tree,
            ResourceKey<Level> dimension, BlockPos position) {
        UUID source = sourceForJinchuriki(player);
        if (source == null || !dimension.equals(Level.f_46428_)
                || !dimension.equals(player.m_9236_().m_46472_()))
            return false;
        CompoundTag state = read(player.m_284548_(), source);
        if (state.m_128403_("Tree") || state.m_128471_("FruitHarvested"))
            return false;
        state.m_128362_("Tree", tree);
        state.m_128362_("TreeOwner", player.m_20148_());
        state.m_128359_("TreeDimension", dimension.m_135782_().toString());
        state.m_128356_("TreePos", position.m_121878_());
        // ManifestedAt is written only once, so a tree that is cancelled and reserved again keeps
        // the earliest time. That value is the starting point for the fruit's age.
        if (!state.m_128441_("ManifestedAt")) {
            state.m_128356_("ManifestedAt", player.m_20194_().m_129783_()
                    .m_46467_());
        }
        slots(player.m_284548_()).commitCoreState(state, true);
        return true;
    }

    /**
     * A tree is valid only while its UUID is recorded and the level being asked is the dimension
     * the tree was reserved in.
     */
    public static boolean treeValid(ServerLevel level, UUID source, UUID tree) {
        CompoundTag state = read(level, source);
        return state.m_128403_("Tree") && state.m_128342_("Tree").equals(tree)
                && level.m_46472_().m_135782_().toString()
                        .equals(state.m_128461_("TreeDimension"));
    }

    public static void cancelTree(ServerLevel level, UUID source, UUID tree) {
        CompoundTag state = read(level, source);
        if (treeValid(level, source, tree)) {
            state.m_128473_("Tree");
            state.m_128473_("TreeDimension");
            state.m_128473_("TreePos");
            slots(level).commitCoreState(state,
                    state.m_128403_("Owner"));
        }
    }

    /**
     * A zero or negative amount, or an invalid tree, changes nothing and returns the stored total.
     */
    public static long addMaturation(ServerLevel level, UUID source,
            UUID tree, long chakra) {
        CompoundTag state = read(level, source);
        if (!treeValid(level, source, tree) || chakra <= 0L)
            return state.m_128454_("AbsorbedChakra");
        // Stored negatives are treated as 0, and the sum saturates instead of overflowing. For
        // example, with before = Long.MAX_VALUE - 5 and chakra = 10, only 5 is added and the total
        // is Long.MAX_VALUE.
        long before = Math.max(0L, state.m_128454_("AbsorbedChakra"));
        long total = before + Math.min(chakra, Long.MAX_VALUE - before);
        state.m_128356_("AbsorbedChakra", total);
        slots(level).commitCoreState(state, state.m_128403_("Owner"));
        return total;
    }

    public static boolean harvestFruit(ServerLevel level, UUID source,
            UUID tree, long minAgeTicks, long minChakra) {
        return harvestFruit(level, source, tree, minAgeTicks, minChakra, null);
    }

    /**
     * The player overload requires a live player with a free inventory slot and records that
     * player as recipient. The level overload harvests with no recipient, so no delivery is
     * queued.
     */
    public static boolean harvestFruit(ServerPlayer player, UUID source,
            UUID tree, long minAgeTicks, long minChakra) {
        if (!player.m_6084_() || player.m_5833_()
                || player.m_150109_().m_36062_() < 0) {
            return false;
        }
        return harvestFruit(player.m_284548_(), source, tree, minAgeTicks,
                minChakra, player.m_20148_());
    }

    private static boolean harvestFruit(ServerLevel level, UUID source,
            UUID tree, long minAgeTicks, long minChakra,
            @javax.annotation.Nullable UUID recipient) {
        CompoundTag state = read(level, source);
        // Age is the server time minus ManifestedAt. For example, with ManifestedAt 1000, time
        // 1500 and minAgeTicks 600, the age of 500 is below 600 and harvesting is refused. The
        // fruit can be harvested only once per core.
        if (!treeValid(level, source, tree) || state.m_128471_("FruitHarvested")
                || !state.m_128441_("ManifestedAt")
                || level.m_7654_().m_129783_().m_46467_()
                        - state.m_128454_("ManifestedAt") < minAgeTicks
                || state.m_128454_("AbsorbedChakra") < minChakra) {
            return false;
        }
        state.m_128379_("FruitHarvested", true);
        state.m_128362_("FruitToken", UUID.randomUUID());
        if (recipient != null) {
            state.m_128362_("FruitRecipient", recipient);
            state.m_128379_("FruitDeliveryPending", true);
        }
        slots(level).commitCoreState(state,
                state.m_128403_("Owner"));
        return true;
    }

    /**
     * Same two-step pattern as deliverPending: place the fruit, confirm it is carried, save the
     * player, then clear FruitDeliveryPending only if recipient and FruitToken are unchanged.
     */
    public static void deliverFruit(ServerPlayer player, UUID source) {
        GedoMazoEntity.Summons registry = slots(player.m_284548_());
        CompoundTag state = read(player.m_284548_(), source);
        if (!state.m_128471_("FruitDeliveryPending")
                || !state.m_128403_("FruitRecipient") || !state
                        .m_128342_("FruitRecipient").equals(player.m_20148_())) {
            return;
        }
        // A fruit that has already been consumed counts as delivered, so no second fruit is made
        // while the pending flag is still cleared.
        boolean found = state.m_128471_("FruitConsumed")
                || carriesFruit(player, state, source);
        if (!found) {
            ItemStack fruit = new ItemStack(
                    GaldeTra.NARUTO_EARTH_CHAKRA_FRUIT.get());
            fruit.m_41784_().m_128362_("galdetra:shinju_source",
                    source);
            fruit.m_41784_().m_128362_("galdetra:shinju_fruit",
                    state.m_128342_("FruitToken"));
            player.m_150109_().m_36054_(fruit);
            if (!carriesFruit(player, state, source)) {
                return;
            }
        }
        if (!savePlayers(player)) {
            return;
        }
        CompoundTag acknowledged = registry.tenTailsState();
        if (acknowledged.m_128403_("FruitRecipient")
                && acknowledged.m_128342_("FruitRecipient")
                        .equals(player.m_20148_())
                && acknowledged.m_128342_("FruitToken")
                        .equals(state.m_128342_("FruitToken"))) {
            acknowledged.m_128473_("FruitDeliveryPending");
            registry.commitCoreState(acknowledged,
                    acknowledged.m_128403_("Owner"));
        }
        player.f_36095_.m_38946_();
    }

    /**
     * A fruit counts only when it carries both the given source and the current FruitToken, so
     * fruit from another core or an older harvest is ignored.
     */
    private static boolean carriesFruit(ServerPlayer player, CompoundTag state,
            UUID source) {
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack item = player.m_150109_().m_8020_(i);
            if (item.m_150930_(
                    GaldeTra.NARUTO_EARTH_CHAKRA_FRUIT.get())
                    && item.m_41782_()
                    && item.m_41783_().m_128403_("galdetra:shinju_source")
                    && item.m_41783_().m_128403_("galdetra:shinju_fruit")
                    && source.equals(item.m_41783_().m_128342_(
                            "galdetra:shinju_source"))
                    && state.m_128342_("FruitToken").equals(item.m_41783_()
                            .m_128342_("galdetra:shinju_fruit"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Retries a pending fruit delivery for whatever source the Ten-Tails registry currently holds.
     */
    static void deliverPendingFruit(ServerPlayer player) {
        CompoundTag state = slots(player.m_284548_()).tenTailsState();
        if (state.m_128403_("Source")) {
            deliverFruit(player, state.m_128342_("Source"));
        }
    }

    /**
     * Names the source of the fruit only for the player who consumed it, and only on a
     * ServerLevel.
     */
    @javax.annotation.Nullable
    public static UUID consumedFruitSource(Player player) {
        if (!(player.m_9236_() instanceof ServerLevel level))
            return null;
        CompoundTag state = slots(level).tenTailsState();
        return state.m_128471_("FruitConsumed")
                && state.m_128403_("FruitConsumer")
                && state.m_128342_("FruitConsumer").equals(player.m_20148_())
                        ? state.m_128342_("Source")
                        : null;
    }

    /**
     * The token must match the harvested fruit, and each core's fruit can be consumed only once;
     * the first consumer is recorded.
     */
    public static boolean consumeFruit(ServerPlayer player, UUID source,
            UUID fruitToken) {
        CompoundTag state = read(player.m_284548_(), source);
        if (!player.m_6084_() || player.m_5833_()
                || !state.m_128471_("FruitHarvested")
                || state.m_128471_("FruitConsumed")
                || !state.m_128403_("FruitToken")
                || !state.m_128342_("FruitToken").equals(fruitToken)) {
            return false;
        }
        state.m_128379_("FruitConsumed", true);
        state.m_128362_("FruitConsumer", player.m_20148_());
        slots(player.m_284548_()).commitCoreState(state,
                state.m_128403_("Owner"));
        return true;
    }

    /**
     * Only the current Jinchuriki of this source can absorb its valid tree. Absorbed and
     * AbsorbedBy are written only the first time, so later absorptions keep the first absorber,
     * while the tree keys are cleared every time.
     */
    public static boolean absorbTree(ServerPlayer player, UUID source,
            UUID tree) {
        if (!source.equals(sourceForJinchuriki(player))) {
            return false;
        }
        CompoundTag state = read(player.m_284548_(), source);
        if (!treeValid(player.m_284548_(), source, tree)) {
            return false;
        }
        if (!state.m_128471_("Absorbed")) {
            state.m_128379_("Absorbed", true);
            state.m_128362_("AbsorbedBy", player.m_20148_());
        }
        state.m_128473_("Tree");
        state.m_128473_("TreeDimension");
        state.m_128473_("TreePos");
        slots(player.m_284548_()).commitCoreState(state, true);
        return true;
    }

    /**
     * Selects, per core type, the item and the stack tag keys that the shared seal logic reads and
     * writes.
     */
    private enum CoreSeal {
        TEN_TAILS("ten_tails", "Ten-Tails",
                GaldeTra.SEALED_TEN_TAILS),
        WITHER_STORM("wither_storm", "Wither Storm",
                GaldeTra.SEALED_WITHER_STORM);

        final String displayName;
        final String source, token, valid;
        final RegistryObject<Item> item;

        CoreSeal(String id, String displayName, RegistryObject<Item> item) {
            this.displayName = displayName;
            this.item = item;
            // The tag keys follow from the id: "ten_tails" gives "galdetra:ten_tails_source",
            // "_token" and "_valid".
            source = "galdetra:" + id + "_source";
            token = "galdetra:" + id + "_token";
            valid = "galdetra:" + id + "_valid";
        }

        /**
         * Any state without the WitherStorm flag, including an empty tag, is treated as Ten-Tails.
         */
        static CoreSeal from(CompoundTag state) {
            return state.m_128471_("WitherStorm") ? WITHER_STORM
                    : TEN_TAILS;
        }
    }
}
