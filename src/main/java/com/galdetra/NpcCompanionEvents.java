/*
 * Turns companion deaths, Sharingan awakenings and flower gifts into player progress. A friendly
 * companion's death is traced back to its online owner and reported to SharinganAwakeningPressure.
 * awakenEyes and awakenMangekyo both read and rewrite the owner's first two "eyes" curio slots,
 * but only the slots PlayerClans marks as awakening slots. Both work only for players in the
 * "uchiha" clan. Tomoe counts are stored in each eye stack's NBT, and SharinganNetwork is then
 * cleared or re-activated so it matches the changed stacks.
 */
package com.galdetra;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

@Mod.EventBusSubscriber(modid = "galdetra", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class NpcCompanionEvents {
    // Percent chances for a fresh awakening to land on one, two or three tomoe,
    // plus the chance for a one-tomoe eye to jump straight to three.
    enum Severity {
        MODERATE(90, 10, 0, 10),
        SEVERE(65, 30, 5, 30),
        EXTREME(50, 35, 15, 50);
        final int one;
        final int two;
        final int three;
        final int oneTomoeSkip;
        Severity(int one, int two, int three, int oneTomoeSkip) {
            this.one = one;
            this.two = two;
            this.three = three;
            this.oneTomoeSkip = oneTomoeSkip;
        }
    }
    /**
     * Callers that pass no severity get EXTREME, which has the highest chances of two and three
     * tomoe.
     */
    static int rollTomoe(int current, RandomSource random) {
        return rollTomoe(current, random, Severity.EXTREME);
    }
    /**
     * An eye already at two tomoe or more always becomes three without drawing a roll. Otherwise a
     * single roll out of 100 is drawn and handed to selectTomoe.
     */
    static int rollTomoe(int current, RandomSource random, Severity severity) {
        return current >= 2 ? 3 : selectTomoe(current, random.m_188503_(100), severity);
    }
    static int selectTomoe(int current, int roll) {
        return selectTomoe(current, roll, Severity.EXTREME);
    }
    /**
     * Turns a percent roll into the next tomoe stage; the result is always between 1 and 3. For a
     * fresh eye (current 0) under EXTREME, rolls 0 to 49 give 1, rolls 50 to 84 give 2, and rolls
     * 85 and up give 3.
     */
    static int selectTomoe(int current, int roll, Severity severity) {
        if (current >= 2) {
            return 3;
        }
        if (current == 1) {
            // A one-tomoe eye skips to three only when the roll lands in the top oneTomoeSkip
            // percent. Under SEVERE, for example, a roll of 69 gives 2 and a roll of 70 gives 3.
            return roll < 100 - severity.oneTomoeSkip ? 2 : 3;
        }
        if (roll < severity.one) {
            return 1;
        }
        // Any roll at or above one plus two falls through to three tomoe. Under MODERATE that cut
        // is 100, so a fresh eye there never reaches three.
        if (roll < severity.one + severity.two) {
            return 2;
        }
        return 3;
    }
    private NpcCompanionEvents() {}
    /**
     * Lowest priority and the cancel check mean this handler runs after every other listener, so a
     * death that one of them cancelled never adds awakening pressure.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onCompanionDeath(LivingDeathEvent event) {
        if (event.isCanceled()) {
            return;
        }
        ServerPlayer owner = companionOwner(event.getEntity());
        if (owner != null) {
            SharinganAwakeningPressure.companionDeath(owner);
        }
    }
    /**
     * The owner comes from SasukeCompanions first and falls back to a tamed animal's owner. It is
     * then looked up in the server's player list by UUID. Null is returned on the client side, for
     * non-mobs, for unfriendly NPCs and when no owner is found.
     */
    static ServerPlayer companionOwner(LivingEntity entity) {
        if (entity.m_9236_() instanceof ServerLevel level && entity instanceof Mob companion
            && ShindoNpcRelations.isFriendlyNpc(companion)) {
            UUID ownerId = SasukeCompanions.ownerId(companion);
            if (ownerId == null && companion instanceof TamableAnimal tame && tame.m_21824_()) {
                ownerId = tame.m_21805_();
            }
            return ownerId == null ? null : level.m_7654_().m_6846_().m_11259_(ownerId);
        }
        return null;
    }
    /**
     * Returns -1 for non-Uchiha players, when no eyes handler exists, or when the handler has zero
     * slots. Otherwise it gives the tomoe count of the first naturally awakened three-tomoe
     * Sharingan found in an awakening slot.
     */
    static int currentTomoe(ServerPlayer owner) {
        if (!PlayerClans.hasClan(owner, "uchiha")) {
            return -1;
        }
        return CuriosApi.getCuriosInventory(owner).resolve()
            .flatMap(inv -> inv.getStacksHandler("eyes"))
            .map(eyes -> {
                IDynamicStackHandler stacks = eyes.getStacks();
                if (stacks.getSlots() == 0) {
                    return -1;
                }
                // The empty flag is checked only after the loop ends, so an empty slot yields 0
                // only if no later awakening slot holds a natural Sharingan. Slots filled with any
                // other item yield -1.
                boolean empty = false;
                for (int slot = 0; slot < stacks.getSlots(); slot++) {
                    if (!PlayerClans.sharinganAwakeningSlot(owner, slot)) continue;
                    ItemStack stack = stacks.getStackInSlot(slot);
                    if (stack.m_41619_()) {
                        empty = true;
                    } else if (stack.m_150930_(GaldeTra.THREE_TOMOE_SHARINGAN.get())
                        && EyeCurioItem.isNaturallyAwakened(stack)) {
                        return EyeCurioItem.awakenedTomoe(stack);
                    }
                }
                return empty ? 0 : -1;
            })
            .orElse(-1);
    }
    static boolean awakenEyes(ServerPlayer owner) {
        return awakenEyes(owner, Severity.EXTREME);
    }
    static boolean awakenMangekyo(ServerPlayer owner) {
        return awakenMangekyo(owner, false);
    }
    static boolean forceAwakenMangekyo(ServerPlayer owner) {
        return awakenMangekyo(owner, true);
    }
    /**
     * Only the first two eye slots are walked. The first eye that qualifies fixes a single roll,
     * and the second eye reuses it so both eyes show the same design. The method returns true once
     * at least one slot has been rewritten, and SharinganNetwork is then cleared.
     */
    private static boolean awakenMangekyo(ServerPlayer owner, boolean forced) {
        if (!PlayerClans.hasClan(owner, "uchiha")) {
            return false;
        }
        return CuriosApi.getCuriosInventory(owner).resolve()
            .flatMap(inv -> inv.getStacksHandler("eyes"))
            .map(eyes -> {
                IDynamicStackHandler stacks = eyes.getStacks();
                RandomMangekyo.Roll roll = null;
                for (int slot = 0; slot < Math.min(2, stacks.getSlots()); slot++) {
                    if (!PlayerClans.sharinganAwakeningSlot(owner, slot)) continue;
                    ItemStack old = stacks.getStackInSlot(slot);
                    boolean naturalSharingan = old.m_150930_(GaldeTra.THREE_TOMOE_SHARINGAN.get())
                        && EyeCurioItem.isNaturallyAwakened(old);
                    // Without force, a slot qualifies only if it holds a natural Sharingan at
                    // exactly three tomoe. With force, the tomoe check is skipped, and an empty
                    // slot qualifies as well.
                    if (!naturalSharingan && !(forced && old.m_41619_())
                        || !forced && EyeCurioItem.awakenedTomoe(old) != 3) {
                        continue;
                    }
                    // 1 - slot is the opposite eye: slot 0 pairs with 1 and slot 1 pairs with 0.
                    // When only one slot exists, an empty stack stands in for the opposite eye.
                    ItemStack other = 1 - slot < stacks.getSlots()
                        ? stacks.getStackInSlot(1 - slot)
                        : ItemStack.f_41583_;
                    if (roll == null) {
                        // Reuse the other eye's roll so both eyes match, swapping sides if needed.
                        if (EyeCurioItem.isNaturallyAwakened(other)) {
                            roll = RandomMangekyo.previousRoll(other);
                            if (roll != null
                                && RandomMangekyo.assigned(other).equals(slot == 0 ? roll.left() : roll.right())) {
                                roll = new RandomMangekyo.Roll(roll.design(), roll.right(), roll.left(), roll.susanooStyle(), roll.eyeColor(), roll.weapon());
                            }
                        }
                        if (roll == null) {
                            roll = RandomMangekyo.roll(owner.m_217043_());
                        }
                    }
                    // Runs for each slot, including the second one, so the shared roll may be
                    // adjusted per side against whatever the opposite eye holds.
                    roll = RandomMangekyo.avoidDuplicateAmaterasu(roll, slot, other, owner.m_217043_());
                    ItemStack awakened = RandomMangekyo.awaken(old, slot, roll);
                    stacks.setStackInSlot(slot, awakened);
                    if (!forced) {
                        owner.m_5661_(Component.m_237110_("message.galdetra.companion_eye_awakening", awakened.m_41720_().m_41466_()), true);
                    }
                }
                // roll stays null only when no slot qualified, so nothing was changed and the
                // network is left alone.
                if (roll == null) {
                    return false;
                }
                SharinganNetwork.clear(owner);
                return true;
            })
            .orElse(false);
    }
    /**
     * Takes two passes. The first advances the natural Sharingan already equipped, and the second
     * fills empty awakening slots with new natural Sharingan at the highest stage reached. After
     * that, the network state and a chat message are updated for the changed eyes.
     */
    static boolean awakenEyes(ServerPlayer owner, Severity severity) {
        if (!PlayerClans.hasClan(owner, "uchiha")) {
            return false;
        }
        return CuriosApi.getCuriosInventory(owner).resolve()
            .flatMap(inv -> inv.getStacksHandler("eyes"))
            .map(eyes -> {
                IDynamicStackHandler stacks = eyes.getStacks();
                int slots = Math.min(2, stacks.getSlots());
                // Caches one roll per starting stage (index 0 to 2), so two eyes at the same tomoe
                // count advance to the same result. rollTomoe never returns 0, so a 0 entry means
                // no roll has been made yet.
                int[] nextStages = new int[4];
                int highestStage = 0;
                boolean advanced = false;
                boolean created = false;
                for (int slot = 0; slot < slots; slot++) {
                    if (!PlayerClans.sharinganAwakeningSlot(owner, slot)) {
                        continue;
                    }
                    ItemStack equipped = stacks.getStackInSlot(slot);
                    if (!equipped.m_150930_(GaldeTra.THREE_TOMOE_SHARINGAN.get()) || !EyeCurioItem.isNaturallyAwakened(equipped)) {
                        continue;
                    }
                    int current = EyeCurioItem.awakenedTomoe(equipped);
                    int next = current;
                    if (current < 3) {
                        // For example, if both eyes sit at 1 tomoe, only the first one rolls. If
                        // that roll gives 3, the second eye is set to 3 from the cache.
                        if (nextStages[current] == 0) {
                            nextStages[current] = rollTomoe(current, owner.m_217043_(), severity);
                        }
                        next = nextStages[current];
                        equipped.m_41784_().m_128405_("galdetra:awakened_tomoe", next);
                        advanced = true;
                    }
                    highestStage = Math.max(highestStage, next);
                }
                for (int slot = 0; slot < slots; slot++) {
                    if (!PlayerClans.sharinganAwakeningSlot(owner, slot) || !stacks.getStackInSlot(slot).m_41619_()) {
                        continue;
                    }
                    // With no existing natural eye to copy, a fresh eye is rolled from zero. Every
                    // empty slot filled in this call then gets that same stage.
                    if (highestStage == 0) {
                        highestStage = rollTomoe(0, owner.m_217043_(), severity);
                    }
                    ItemStack awakened = GaldeTra.THREE_TOMOE_SHARINGAN.get().m_7968_();
                    awakened.m_41784_().m_128379_("galdetra:naturally_awakened_dojutsu", true);
                    awakened.m_41784_().m_128405_("galdetra:awakened_tomoe", highestStage);
                    stacks.setStackInSlot(slot, awakened);
                    created = true;
                }
                if (!advanced && !created) {
                    return false;
                }
                // The tomoe display is refreshed only when an existing eye advanced while the
                // Sharingan effect is active. Independent sockets resync each eye separately, and
                // otherwise the shared stage is activated. Newly created eyes clear the network
                // instead.
                if (advanced && owner.m_21023_(GaldeTra.SHARINGAN_ACTIVE.get())) {
                    if (DojutsuSockets.independent(owner)) {
                        DojutsuSockets.sync(owner);
                    } else {
                    SharinganNetwork.activateTomoe(owner, highestStage);
                    }
                } else if (created) {
                    SharinganNetwork.clear(owner);
                }
                owner.m_5661_(Component.m_237110_("message.galdetra.tomoe_awakening", highestStage), true);
                return true;
            })
            .orElse(false);
    }
    /**
     * Highest priority lets a flower gift be handled and cancelled before other listeners see it.
     * Sasuke and NPCs that are already tamed are left to other handlers.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onFlowerGiven(PlayerInteractEvent.EntityInteract event) {
        if (SasukeCompanions.isSasuke(event.getTarget())) return;
        if (!(event.getTarget() instanceof TamableAnimal npc)
            || !ShindoNpcRelations.isFriendlyNpc(npc) || !npc.m_6084_()
            || !event.getEntity().m_6084_() || event.getEntity().m_5833_()
            || npc.m_21824_()
            || !event.getItemStack().m_204117_(ItemTags.f_13149_)) {
            return;
        }
        // State changes run only on the server, and the flower is consumed unless the player's
        // ability flag is set. The cancel below runs on both sides, so the client also treats the
        // click as used.
        if (!npc.m_9236_().f_46443_) {
            if (!event.getEntity().m_150110_().f_35937_) {
                event.getItemStack().m_41774_(1);
            }
            npc.m_21828_(event.getEntity());
            FriendshipAwakening.befriended(event.getEntity(), npc);
            npc.m_21839_(false);
            npc.m_21573_().m_26573_();
            npc.m_6710_(null);
            npc.m_9236_().m_7605_(npc, (byte)7);
            event.getEntity().m_5661_(Component.m_237110_("message.galdetra.character.friend", npc.m_5446_()), true);
        }
        event.setCancellationResult(InteractionResult.m_19078_(npc.m_9236_().f_46443_));
        event.setCanceled(true);
    }
}
