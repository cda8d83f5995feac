/*
 * Counts how many distinct friendly NPCs owned by a player have been befriended, and once there
 * are five, or the player belongs purely to the hyuga clan, awakens a Byakugan by placing it in
 * the player's allowed empty eye curio slots. All progress lives in one compound nested under the
 * player's persisted data tag, created on demand by data. A server-side tick handler retries the
 * awakening every 20 ticks until the Awakened flag is set. The clone handler copies that compound
 * onto the new player entity.
 */
package com.galdetra;

import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import top.theillusivec4.curios.api.CuriosApi;

@Mod.EventBusSubscriber(modid = "galdetra")
public final class FriendshipAwakening {
    private static final String KEY = "galdetra:friendship_awakening";
    private FriendshipAwakening() {}
    /**
     * Builds any missing level of the nested compound before returning it, so callers can write
     * into the result directly.
     */
    private static CompoundTag data(Player player) {
        CompoundTag root = player.getPersistentData();
        if (!root.m_128441_(Player.PERSISTED_NBT_TAG)) root.m_128365_(Player.PERSISTED_NBT_TAG, new CompoundTag());
        CompoundTag persisted = root.m_128469_(Player.PERSISTED_NBT_TAG);
        if (!persisted.m_128441_(KEY)) persisted.m_128365_(KEY, new CompoundTag());
        return persisted.m_128469_(KEY);
    }
    /**
     * The count is the number of entries in Friends; a player with no Friends entry counts zero.
     */
    static int friends(Player player) { return data(player).m_128469_("Friends").m_128440_(); }
    static void befriended(Player player, Mob npc) {
        if (!(player instanceof ServerPlayer self) || !player.m_6084_() || player.m_5833_()
                || !npc.m_6084_() || !ShindoNpcRelations.isFriendlyNpc(npc)) return;
        // The owner comes from the companion registry, falling back to the tame owner; if both are
        // null, the equals check below fails and nothing is recorded.
        UUID owner = SasukeCompanions.ownerId(npc);
        if (owner == null && npc instanceof TamableAnimal tamed) owner = tamed.m_21805_();
        if (!self.m_20148_().equals(owner)) return;
        CompoundTag d = data(self);
        // Recording stops after awakening or at five friends, so the list never grows past five.
        if (d.m_128471_("Awakened") || friends(self) >= 5) return;
        if (!d.m_128441_("Friends")) d.m_128365_("Friends", new CompoundTag());
        CompoundTag friends = d.m_128469_("Friends");
        String id = npc.m_20148_().toString();
        // Each NPC is keyed by its UUID, so befriending the same NPC again adds nothing.
        if (friends.m_128441_(id)) return;
        friends.m_128379_(id, true);
        if (PlayerClans.hasClan(self, "hyuga")) {
            // Friends are counted for every player, but only hyuga clan members see the progress
            // message.
            self.m_213846_(Component.m_237110_("message.galdetra.friendship.progress", friends.m_128440_()));
        }
        // Only the fifth new friend triggers this; later calls return early above.
        if (friends.m_128440_() == 5) awaken(self);
    }
    static boolean awaken(ServerPlayer self) { return awaken(self, false); }
    static boolean eligible(Player self) {
        return PlayerClans.hasClan(self, "hyuga")
                && (PlayerClans.pureClan(self, "hyuga") || friends(self) >= 5);
    }
    static boolean forceAwaken(ServerPlayer self) { return awaken(self, true); }
    /**
     * Forcing skips the spectator and already-awakened checks, but eligibility and being alive are
     * still required.
     */
    private static boolean awaken(ServerPlayer self, boolean forced) {
        CompoundTag d = data(self);
        if (!eligible(self) || !self.m_6084_() || !forced && (self.m_5833_() || d.m_128471_("Awakened"))) return false;
        var eyes = CuriosApi.getCuriosInventory(self).resolve().flatMap(i -> i.getStacksHandler("eyes")).orElse(null);
        if (eyes == null) return waiting(self, d, forced);
        var stacks = eyes.getStacks();
        int empty = -1;
        // Only the first two eye slots are considered, and only those the clan rules allow.
        for (int i = 0; i < Math.min(2, stacks.getSlots()); i++) {
            if (!PlayerClans.byakuganAwakeningSlot(self, i)) continue;
            ItemStack stack = stacks.getStackInSlot(i);
            // A naturally awakened Byakugan already in an allowed slot marks the player awakened;
            // an unforced call stops here without adding another.
            if (stack.m_150930_(GaldeTra.BYAKUGAN.get()) && EyeCurioItem.isNaturallyAwakened(stack)) {
                d.m_128379_("Awakened", true);
                if (!forced) return false;
            }
            // Only whether some allowed slot is empty matters here; the loop below fills them all.
            if (stack.m_41619_() && empty < 0) empty = i;
        }
        if (empty < 0) return waiting(self, d, forced);
        ItemStack awakened = GaldeTra.BYAKUGAN.get().m_7968_();
        awakened.m_41784_().m_128379_("galdetra:naturally_awakened_dojutsu", true);
        // Every allowed empty slot gets its own copy, so with slots 0 and 1 both allowed and empty
        // the player receives two items.
        for (int i = 0; i < Math.min(2, stacks.getSlots()); i++) {
            if (PlayerClans.byakuganAwakeningSlot(self, i) && stacks.getStackInSlot(i).m_41619_())
                stacks.setStackInSlot(i, awakened.m_41777_());
        }
        d.m_128379_("Awakened", true);
        SharinganNetwork.clear(self);
        if (!forced) self.m_213846_(Component.m_237115_("message.galdetra.friendship.awakened"));
        self.m_284548_().m_8767_(ParticleTypes.f_123750_, self.m_20185_(), self.m_20188_(), self.m_20189_(), 12, .5, .4, .5, .01);
        return true;
    }
    // Tells the player once that the awakening is waiting for a free eye slot.
    private static boolean waiting(ServerPlayer self, CompoundTag d, boolean forced) {
        // The flag is never reset here, so the retries every 20 ticks stay silent after the first
        // notice.
        if (!forced && !d.m_128471_("WaitingNotice")) {
            d.m_128379_("WaitingNotice", true);
            self.m_213846_(Component.m_237115_("message.galdetra.friendship.waiting"));
        }
        return false;
    }
    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // With tickCount 40, 40 % 20 is 0 and the check runs; at tickCount 41 it is skipped.
        if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player
                && player.f_19797_ % 20 == 0 && eligible(player)
                && !data(player).m_128471_("Awakened")) awaken(player);
    }
    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        // The original's compound is copied before merging into the new entity's compound.
        CompoundTag original = data(event.getOriginal()).m_6426_();
        CompoundTag replacement = data(event.getEntity());
        replacement.m_128391_(original);
    }
}
