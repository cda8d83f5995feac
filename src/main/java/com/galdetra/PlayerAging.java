/*
 * Tracks each player's lifetime earned experience in a long stored in the Forge persisted player
 * tag, separate from spendable experience. It turns that total into a growth fraction that scales
 * the model, hitbox and eye height from child size up to adult size. Positive experience gains
 * raise the total and start a 20-tick scale transition. Login, respawn and dimension changes
 * reapply the scale at once. Cloning copies the total to the new player entity, and the shiner
 * command reports the derived age.
 */
package com.galdetra;

import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerXpEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import virtuoel.pehkui.api.ScaleData;
import virtuoel.pehkui.api.ScaleType;
import virtuoel.pehkui.api.ScaleTypes;

@Mod.EventBusSubscriber(modid = "galdetra")
public final class PlayerAging {

    /**
     * Holds the cumulative positive experience gained; it never drops when experience is spent,
     * because only positive changes are added.
     */
    private static final String XP = "galdetra:age_xp";
    static final float CHILD_SCALE = 8f / 15f; // child model and eye scale

    /**
     * Seeds the counter once from a player field, clamped to zero, and writes the compound back so
     * a freshly created tag is stored. Later reads return the stored value, clamped to zero.
     */
    static long earnedXp(Player player) {
        CompoundTag persisted = player.getPersistentData().m_128469_(Player.PERSISTED_NBT_TAG);
        if (!persisted.m_128441_(XP)) {
            persisted.m_128356_(XP, Math.max(0, player.f_36079_));
            player.getPersistentData().m_128365_(Player.PERSISTED_NBT_TAG, persisted);
        }
        return Math.max(0L, persisted.m_128454_(XP));
    }

    static float growth(Player player) {
        // Linear progress capped at 1; with an adult threshold of 1000, 500 earned XP gives 0.5.
        return Math.min(1f, (float) earnedXp(player) / Config.playerAdultXp);
    }

    static int age(Player player) {
        // Maps growth onto ages 12 to 18 with truncation; growth 0.5 gives 12 + 3 = 15, and full
        // growth gives 18.
        return 12 + (int) (6f * growth(player));
    }

    /**
     * Lowest priority lets handlers at any other priority cancel or change the amount before it is
     * counted.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void earned(PlayerXpEvent.XpChange event) {
        Player player = event.getEntity();
        // Client side, dead players, cancelled events and zero or negative changes are ignored.
        if (player.m_9236_().f_46443_ || !player.m_6084_() || event.isCanceled() || event.getAmount() <= 0) {
            return;
        }
        long current = earnedXp(player);
        CompoundTag persisted = player.getPersistentData().m_128469_(Player.PERSISTED_NBT_TAG);
        // Adds no more than the room left below Long.MAX_VALUE, so the sum saturates instead of
        // wrapping negative.
        persisted.m_128356_(XP, current + Math.min(event.getAmount(), Long.MAX_VALUE - current));
        player.getPersistentData().m_128365_(Player.PERSISTED_NBT_TAG, persisted);
        apply(player, false);
    }

    static void apply(Player player, boolean immediate) {
        if (player.m_9236_().f_46443_) {
            return;
        }
        float growth = growth(player);

        for (ScaleType type : new ScaleType[]{
                ScaleTypes.MODEL_WIDTH, ScaleTypes.MODEL_HEIGHT,
                ScaleTypes.HITBOX_WIDTH, ScaleTypes.HITBOX_HEIGHT, ScaleTypes.EYE_HEIGHT
        }) {
            // Hitboxes start from their own child fractions; model and eye scales use CHILD_SCALE.
            // At growth 0.5 the hitbox width is 0.5 + 0.5 × 0.5 = 0.75.
            float child = type == ScaleTypes.HITBOX_WIDTH ? 0.5f
                    : type == ScaleTypes.HITBOX_HEIGHT ? 0.5416667f : CHILD_SCALE;
            float scale = child + (1f - child) * growth;
            ScaleData data = type.getScaleData(player);
            data.setPersistence(true);
            // Immediate mode snaps the scale; otherwise a transition starts only when the target
            // really changes, and unchanged types skip the sync.
            if (immediate) {
                data.setScale(scale);
            } else if (Math.abs(data.getTargetScale() - scale) > 0.000001f) {
                data.setScaleTickDelay(20); // 20-tick interpolated transition
                data.setTargetScale(scale);
            } else {
                continue;
            }
            data.markForSync(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        apply(event.getEntity(), true);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
        apply(event.getEntity(), true);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        apply(event.getEntity(), true);
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        if (event.getEntity().m_9236_().f_46443_) return;
        long xp = earnedXp(event.getOriginal());
        CompoundTag persisted = event.getEntity().getPersistentData()
                .m_128469_(Player.PERSISTED_NBT_TAG);
        persisted.m_128356_(XP, xp);
        event.getEntity().getPersistentData().m_128365_(Player.PERSISTED_NBT_TAG, persisted);
    }

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("shinobiage")
                .executes(context -> {
                    ServerPlayer player = context.getSource().m_81375_();
                    player.m_213846_(Component.m_237113_(
                            "Age: " + age(player)
                                    + " | Earned XP: " + earnedXp(player)
                                    + " | Adult size at " + Config.playerAdultXp + " XP"));
                    return 1;
                }));
    }
}
