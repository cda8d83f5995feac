/*
 * Keeps a persisted awakening flag for the Rinne Sharingan and places the eye item in the player's
 * third_eye Curio slot. grant sets the flag in the player's persisted NBT compound, and restore
 * also sets it once TenTailsSourceState reports a consumed fruit source. For an awakened player,
 * restore applies TAG, removes the POWER superpower if present, and issues the eye. The eye is
 * issued once per player, recorded by THIRD_EYE_ISSUED, so an eye removed later is not put back.
 * restore runs at login, every 20 ticks and after a Clone event, which first copies both flags
 * from the original player.
 */
package com.galdetra;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.power.SuperpowerUtil;

import top.theillusivec4.curios.api.CuriosApi;

/** Tracks Rinne Sharingan awakening and issues the third-eye Curio. */
@Mod.EventBusSubscriber(modid = "galdetra")
public final class RinneSharinganProgression {
    public static final ResourceLocation POWER =
            new ResourceLocation("galdetra", "rinne_sharingan");
    /**
     * Awakening flag, stored inside the Player.PERSISTED_NBT_TAG compound next to
     * THIRD_EYE_ISSUED.
     */
    private static final String SAVED = "galdetra:naruto_earth_rinne_sharingan";
    private static final String THIRD_EYE_ISSUED = "galdetra:rinne_sharingan_eye_issued";
    /**
     * A fixed modifier UUID lets restoreThirdEye recognise the slot modifier it added and avoid
     * adding it twice.
     */
    private static final java.util.UUID THIRD_EYE_SLOT =
            java.util.UUID.fromString("c5a7c70d-6cb6-4b7a-908f-9bbda2787ac5");
    public static final String TAG = "galdetra_rinne_sharingan_unlocked";

    private RinneSharinganProgression() {}

    public static boolean awakened(Player player) {
        return player.getPersistentData().m_128469_(net.minecraft.world.entity.player.Player.PERSISTED_NBT_TAG)
                .m_128471_(SAVED);
    }

    public static void grant(ServerPlayer player) {
        // Undoes a command removal first, so available no longer refuses the power after a grant.
        CommandPowerRemoval.restore(player, POWER);
        CompoundTag data = player.getPersistentData().m_128469_(net.minecraft.world.entity.player.Player.PERSISTED_NBT_TAG);
        data.m_128379_(SAVED, true);
        // Writes the compound back under the same key after setting the flag.
        player.getPersistentData().m_128365_(net.minecraft.world.entity.player.Player.PERSISTED_NBT_TAG, data);
        restore(player);
    }

    static void restore(ServerPlayer player) {
        // A player who consumed the fruit source becomes awakened on the next restore without
        // calling grant.
        if (!awakened(player) && TenTailsSourceState.consumedFruitSource(player) != null) {
            CompoundTag data = player.getPersistentData().m_128469_(net.minecraft.world.entity.player.Player.PERSISTED_NBT_TAG);
            data.m_128379_(SAVED, true);
            player.getPersistentData().m_128365_(net.minecraft.world.entity.player.Player.PERSISTED_NBT_TAG, data);
        }
        // The awakened check is repeated here because the block above may have just set the flag.
        if (!awakened(player)) return;
        player.m_20049_(TAG);
        // While awakened, the POWER superpower is removed on every restore, so it is removed again
        // whenever it returns.
        if (SuperpowerUtil.hasSuperpower(player, POWER))
            SuperpowerUtil.removeSuperpower(player, POWER);
        restoreThirdEye(player);
    }

    private static void restoreThirdEye(ServerPlayer player) {
        CuriosApi.getCuriosInventory(player).ifPresent(curios -> curios.getStacksHandler("third_eye").ifPresent(slot -> {
            // Grants a third-eye slot when the player has none.
            if (!slot.getModifiers().containsKey(THIRD_EYE_SLOT) && slot.getSlots() == 0)
                slot.addPermanentModifier(new AttributeModifier(THIRD_EYE_SLOT,
                        "Rinne Sharingan awakening", 1D, AttributeModifier.Operation.ADDITION));
            // A handler still at zero slots stops here, and a later restore tries again.
            if (slot.getSlots() == 0) return;
            CompoundTag persisted = player.getPersistentData().m_128469_(net.minecraft.world.entity.player.Player.PERSISTED_NBT_TAG);
            // Once this flag is set, an emptied slot is never refilled.
            if (persisted.m_128471_(THIRD_EYE_ISSUED)) return;

            ItemStack current = slot.getStacks().getStackInSlot(0);
            // An occupied slot is left alone, and the flag is set below only if it already holds
            // the eye.
            if (current.m_41619_()) {
                // Prefer an eye the player already carries over creating a new one.
                ItemStack owned = ItemStack.f_41583_;
                // Removes the first matching stack from the player's inventory slot and uses it,
                // so the eye moves instead of being duplicated.
                for (int i = 0; i < player.m_150109_().m_6643_(); i++)
                    if (player.m_150109_().m_8020_(i).m_150930_(GaldeTra.RINNE_SHARINGAN.get())) {
                        owned = player.m_150109_().m_8016_(i);
                        break;
                    }
                if (owned.m_41619_()) owned = new ItemStack(GaldeTra.RINNE_SHARINGAN.get());
                slot.getStacks().setStackInSlot(0, owned);
            }
            // The flag is set only when slot 0 ends up holding the eye, so a different item in the
            // slot leaves issuing open for later restores.
            if (slot.getStacks().getStackInSlot(0).m_150930_(GaldeTra.RINNE_SHARINGAN.get())) {
                persisted.m_128379_(THIRD_EYE_ISSUED, true);
                player.getPersistentData().m_128365_(net.minecraft.world.entity.player.Player.PERSISTED_NBT_TAG, persisted);
                player.f_36095_.m_38946_();
            }
        }));
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Runs only in the END phase and only when f_19797_ is a multiple of 20, for example at 0,
        // 20 and 40.
        if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player
                && player.f_19797_ % 20 == 0) restore(player);
    }
    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) restore(player);
    }
    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        // Only an awakened original passes its flags on; otherwise the new player keeps whatever
        // it has.
        if (!awakened(event.getOriginal())) return;
        CompoundTag data = event.getEntity().getPersistentData().m_128469_(net.minecraft.world.entity.player.Player.PERSISTED_NBT_TAG);
        data.m_128379_(SAVED, true);
        event.getEntity().getPersistentData().m_128365_(net.minecraft.world.entity.player.Player.PERSISTED_NBT_TAG, data);
        // THIRD_EYE_ISSUED is carried over only when the original had it, so the new player is not
        // issued a second eye.
        if (event.getOriginal().getPersistentData().m_128469_(net.minecraft.world.entity.player.Player.PERSISTED_NBT_TAG)
                .m_128471_(THIRD_EYE_ISSUED)) data.m_128379_(THIRD_EYE_ISSUED, true);
        if (event.getEntity() instanceof ServerPlayer player) restore(player);
    }
}
