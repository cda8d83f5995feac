/*
 * Records lasting divine-nature unlock flags for a player and marks the matching Palladium release
 * abilities as bought. restore sets each of three flags (Rinnegan, SixPaths, RinneSharingan) once
 * its condition holds, saves them under SAVED in persisted data, and then applies all flags. Flags
 * are only ever set, never cleared. Unlocks therefore survive removing the eyes or losing
 * progression, and apply re-marks the abilities on every call. restore is triggered by eye-slot
 * changes, every tenth tick and login, while clone copies the flags onto the new player.
 */
package com.galdetra;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.condition.BuyableCondition;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityReference;
import net.threetag.palladium.util.property.SyncType;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.event.CurioChangeEvent;

/** Records divine nature unlocks from equipment and progression and marks the matching Palladium releases as bought. */
@Mod.EventBusSubscriber(modid = "galdetra")
public final class DivineNatureUnlocks {
    /**
     * Key of the flag compound inside the player's persisted data.
     */
    static final String SAVED = "galdetra:divine_nature_unlocks";
    /**
     * Granted by either the Rinnegan or the RinneSharingan flag.
     */
    public static final List<String> BASIC = List.of("fire_release", "water_release",
            "earth_release", "wind_release", "lightning_release");
    /**
     * Granted by the SixPaths flag only.
     */
    public static final List<String> SPIRITUAL = List.of("yin_release", "yang_release",
            "yin_yang_release");
    /**
     * Granted by the RinneSharingan flag only.
     */
    public static final List<String> COMBINED = List.of("magnet_release", "lava_release",
            "boil_release", "storm_release", "wood_release", "ice_release",
            "explosion_release", "scorch_release", "crystal_release", "dust_release",
            "dark_release", "steel_release", "swift_release", "mud_release",
            "typhoon_release");

    private DivineNatureUnlocks() {}

    static void restore(ServerPlayer player) {
        // Players failing either state check are skipped and nothing changes.
        if (!player.m_6084_() || player.m_5833_()) return;
        // Both compounds are written back below when a flag changes, so a compound obtained here
        // that was missing still gets stored.
        CompoundTag persisted = player.getPersistentData().m_128469_(Player.PERSISTED_NBT_TAG);
        CompoundTag saved = persisted.m_128469_(SAVED);
        boolean changed = false;
        if (!saved.m_128471_("Rinnegan") && hasRinnegan(player)) {
            saved.m_128379_("Rinnegan", true); changed = true;
        }
        if (!saved.m_128471_("SixPaths")
                && SenjutsuProgression.unlocked(player, "six_paths_sage_mode")) {
            saved.m_128379_("SixPaths", true); changed = true;
        }
        if (!saved.m_128471_("RinneSharingan")
                && RinneSharinganProgression.awakened(player) && hasThirdEye(player)) {
            saved.m_128379_("RinneSharingan", true); changed = true;
        }
        // Writes happen only when a flag was newly set, which avoids rewriting NBT on each
        // ten-tick call.
        if (changed) {
            persisted.m_128365_(SAVED, saved);
            player.getPersistentData().m_128365_(Player.PERSISTED_NBT_TAG, persisted);
        }
        // Runs even when nothing changed, which restores bought state the abilities may have lost.
        apply(player, saved);
    }

    private static boolean hasRinnegan(Player player) {
        return CuriosApi.getCuriosInventory(player).resolve()
                .flatMap(inventory -> inventory.getStacksHandler("eyes")).map(eyes -> {
                    // Only the first two eye slots (at most) are checked, and one Rinnegan-family
                    // eye is enough.
                    for (int i = 0; i < Math.min(2, eyes.getSlots()); i++) {
                        if (SharinganPowerProvider.isRinnegan(
                                MangekyoEyes.family(eyes.getStacks().getStackInSlot(i))))
                            return true;
                    }
                    return false;
                }).orElse(false);
    }

    private static boolean hasThirdEye(Player player) {
        return CuriosApi.getCuriosInventory(player).resolve()
                .flatMap(i -> i.getStacksHandler("third_eye"))
                .map(slot -> slot.getSlots() > 0
                        && slot.getStacks().getStackInSlot(0)
                        .m_150930_(GaldeTra.RINNE_SHARINGAN.get())).orElse(false);
    }

    private static void apply(Player player, CompoundTag saved) {
        // RinneSharingan grants BASIC as well as COMBINED, so it does not depend on the Rinnegan
        // flag.
        if (saved.m_128471_("Rinnegan") || saved.m_128471_("RinneSharingan")) learn(player, BASIC);
        if (saved.m_128471_("SixPaths")) learn(player, SPIRITUAL);
        if (saved.m_128471_("RinneSharingan")) learn(player, COMBINED);
    }

    private static void learn(Player player, List<String> abilities) {
        // Does nothing while this level flag is set, so calls on that side only update NBT.
        if (player.m_9236_().f_46443_) return;
        for (String id : abilities) {
            AbilityInstance ability = new AbilityReference(NormalChakra.POWER, id).getEntry(player);
            // Abilities that are missing or lack a BOUGHT property are skipped. Ones already
            // bought are left alone, so each ability syncs once.
            if (ability != null && ability.getPropertyManager().isRegistered(BuyableCondition.BOUGHT)
                    && !(boolean) ability.getProperty(BuyableCondition.BOUGHT)) {
                ability.setUniqueProperty(BuyableCondition.BOUGHT, true);
                ability.syncProperty(BuyableCondition.BOUGHT, player, SyncType.SELF);
            }
        }
    }

    @SubscribeEvent
    public static void equipment(CurioChangeEvent event) {
        // Only changes to the eyes or third_eye slots trigger a restore.
        if (event.getEntity() instanceof ServerPlayer player
                && (event.getIdentifier().equals("eyes")
                || event.getIdentifier().equals("third_eye"))) restore(player);
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Every tenth player tick, at END, catches progression unlocks that fire no event.
        if (event.phase == TickEvent.Phase.END
                && event.player instanceof ServerPlayer player && player.f_19797_ % 10 == 0)
            restore(player);
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) restore(player);
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        CompoundTag oldData = event.getOriginal().getPersistentData()
                .m_128469_(Player.PERSISTED_NBT_TAG);
        // Nothing is copied when the old player never recorded a flag.
        if (!oldData.m_128441_(SAVED)) return;
        CompoundTag newData = event.getEntity().getPersistentData()
                .m_128469_(Player.PERSISTED_NBT_TAG);
        // The copy is written onto the new player and applied directly, without rechecking the
        // unlock conditions.
        CompoundTag saved = oldData.m_128469_(SAVED).m_6426_();
        newData.m_128365_(SAVED, saved);
        event.getEntity().getPersistentData().m_128365_(Player.PERSISTED_NBT_TAG, newData);
        apply(event.getEntity(), saved);
    }
}
