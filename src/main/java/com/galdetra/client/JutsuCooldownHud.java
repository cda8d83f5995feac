/*
 * Keeps server-sent jutsu cooldowns in the client player's persistent data so the HUD can draw
 * them. receive turns each remaining-tick count into an absolute end game time plus a bar maximum,
 * and remaining and maximum read those back against the current game time, giving 0 when there is
 * no local player.
 */
package com.galdetra.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;

public final class JutsuCooldownHud {
    private static final String DATA = "galdetra:hud_jutsu_cooldowns";
    private JutsuCooldownHud(){}

    public static void receive(CompoundTag timers) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null || timers == null) return;
        CompoundTag previous = player.getPersistentData().m_128469_(DATA);
        CompoundTag next = new CompoundTag();
        long now = player.m_9236_().m_46467_();
        for (String id : timers.m_128431_()) {
            int remaining = timers.m_128451_(id);
            CompoundTag old = previous.m_128469_(id);
            CompoundTag timer = new CompoundTag();
            // With no earlier entry for this id the stored end reads as 0, so this goes negative
            // and the maximum restarts at the new remaining value.
            long oldRemaining = old.m_128454_("end") - now;
            timer.m_128356_("end", now + remaining);
            // A still-running cooldown keeps its original maximum so the bar does not jump
            timer.m_128405_("max", oldRemaining > 0 && remaining <= oldRemaining + 10 ? Math.max(remaining, old.m_128451_("max")) : remaining);
            next.m_128365_(id, timer);
        }
        // Replacing the whole tag drops any cooldown id that the latest packet did not list.
        player.getPersistentData().m_128365_(DATA, next);
    }

    public static int remaining(String id) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null) return 0;
        CompoundTag timer = player.getPersistentData().m_128469_(DATA).m_128469_(id);
        // Clamped at 0 once the end tick has passed; an unknown id reads end 0 and also yields 0.
        return (int) Math.max(0, timer.m_128454_("end") - player.m_9236_().m_46467_());
    }

    public static int maximum(String id) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        return player == null ? 0 : player.getPersistentData().m_128469_(DATA).m_128469_(id).m_128451_("max");
    }
}
