/*
 * Returns players to a remembered body size through Pehkui's base scale type. remember stores the
 * size to return to in the player's persistent data, and finish applies it and removes the key.
 * Logout and login both call finish, so a pending size is applied when the player leaves and again
 * on joining. On login it also resets two other form systems. Once per player it returns a base
 * and target scale stuck at a fixed legacy value to normal size, marking that in the persisted
 * tag. The tick handler drops the stored size once the scale already matches it.
 */
package com.galdetra;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import virtuoel.pehkui.api.ScaleData;
import virtuoel.pehkui.api.ScaleTypes;

@Mod.EventBusSubscriber(modid = "galdetra")
public final class TransformationScaleRecovery {
    private static final String RETURN_SIZE = "galdetra:transformation_return_scale";
    private static final String MIGRATED = "galdetra:transformation_scale_repaired";

    /**
     * Non-finite, zero or negative sizes are stored as 1.0, the normal scale.
     */
    static void remember(Player player, float size) {
        player.getPersistentData().m_128350_(RETURN_SIZE, Float.isFinite(size) && size > 0.0F ? size : 1.0F);
    }

    /**
     * Returns false when no size is pending. After setting the scale it ticks the scale data and
     * marks it for sync so clients receive the new size.
     */
    private static boolean finish(Player player) {
        CompoundTag data = player.getPersistentData();
        if (!data.m_128441_(RETURN_SIZE)) {
            return false;
        }
        float size = data.m_128457_(RETURN_SIZE);
        ScaleData scale = ScaleTypes.BASE.getScaleData(player);
        scale.setScale(Float.isFinite(size) && size > 0.0F ? size : 1.0F);
        scale.tick();
        scale.markForSync(true);
        data.m_128473_(RETURN_SIZE);
        return true;
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        finish(event.getEntity());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        Player player = event.getEntity();
        PerfectSusanooEvents.resetOnLogin(player);
        ChakraModeEvents.resetOnLogin(player);
        boolean restored = finish(player);
        CompoundTag persisted = player.getPersistentData().m_128469_(Player.PERSISTED_NBT_TAG);
        // Migration runs only when no pending size was restored and the flag was never set. Both
        // base and target must match the legacy value within 0.0001 before the player is reset to
        // 1.0.
        if (!restored && !persisted.m_128471_(MIGRATED)) {
            ScaleData scale = ScaleTypes.BASE.getScaleData(player);
            float size = scale.getBaseScale();
            if (isLegacyGiantSize(size) && isLegacyGiantSize(scale.getTargetScale())) {
                remember(player, 1.0F);
                finish(player);
            }
        }
        // The flag is set even when no reset was needed, so the check runs once per player.
        persisted.m_128379_(MIGRATED, true);
        // getCompound returns a new empty tag when the key is absent, so the tag is put back to
        // keep the flag.
        player.getPersistentData().m_128365_(Player.PERSISTED_NBT_TAG, persisted);
    }

    private static boolean isLegacyGiantSize(float size) {
        return Math.abs(size - 4.4444447F) < 0.0001F;
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void tick(TickEvent.PlayerTickEvent event) {
        Player player = event.player;
        if (event.phase != TickEvent.Phase.END || player.m_9236_().f_46443_) {
            return;
        }
        CompoundTag data = player.getPersistentData();
        if (!data.m_128441_(RETURN_SIZE)) {
            return;
        }

        ScaleData scale = ScaleTypes.BASE.getScaleData(player);
        // Exact float comparison clears the key only once base equals the stored size and target
        // equals base; otherwise it stays for finish at logout.
        if (scale.getBaseScale() == data.m_128457_(RETURN_SIZE) && scale.getTargetScale() == scale.getBaseScale()) {
            data.m_128473_(RETURN_SIZE);
        }
    }
}
