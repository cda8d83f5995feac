/*
 * Summons a group of temporary shadow soldiers around a player, each holding a Kokujin weapon.
 * Only a living, non-spectator player on the server who passes the Mangekyo permission check can
 * summon. Candidate spots lie on rings around the player. A soldier is placed at the first spot
 * where the ground below it and the space around it allow. A cooldown, stored as a game time in
 * the player's persistent data, starts only if at least one soldier spawned.
 */
package com.galdetra;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** Summons up to four timed shadow soldiers armed with Kokujin, with a cooldown. */
public final class KageSosei {
    public static final int COUNT = 4;
    /**
     * 300 ticks; also used as each soldier's lifespan, so the cooldown ends when the first group
     * expires.
     */
    public static final int LIFETIME = 20 * 15;
    private static final String UNTIL = "galdetra:shadow_army_until";

    private KageSosei() {}

    public static boolean summon(LivingEntity user) {
        if (!(user instanceof Player player) || !(user.m_9236_() instanceof ServerLevel level)
                || !player.m_6084_() || player.m_5833_()
                || !MangekyoEyes.allowed(player, Kokujin.POWER, "geo_dragon")) return false;
        long now = level.m_46467_();
        // The cooldown holds until the stored game time; a missing key reads as zero and never
        // blocks.
        if (player.getPersistentData().m_128454_(UNTIL) > now) return false;
        int created = 0;
        // Up to 48 tries: n % 16 picks one of 16 angles spaced π/8 apart, and n / 16 picks a ring
        // at 2.5, 4.5 or 6.5 blocks. For example, n = 17 tries angle π/8 at distance 4.5.
        for (int n = 0; n < 48 && created < COUNT; n++) {
            double angle = n % 16 * Math.PI / 8;
            double distance = 2.5 + n / 16 * 2;
            BlockPos column = BlockPos.m_274561_(player.m_20185_() + Math.cos(angle) * distance,
                    player.m_20186_(), player.m_20189_() + Math.sin(angle) * distance);
            if (!level.m_46805_(column)) continue;
            KageSoseiEntity soldier = GaldeTra.KAGE_SOSEI.get().m_20615_(level);
            // No entity could be created, so further tries are pointless.
            if (soldier == null) break;
            boolean placed = false;
            // Heights are tried nearest first, alternating up and down, with one extra step
            // downward.
            for (int dy : new int[]{0, 1, -1, 2, -2, -3}) {
                BlockPos position = column.m_7918_(0, dy, 0);
                soldier.m_7678_(position.m_123341_() + 0.5, position.m_123342_(),
                        position.m_123343_() + 0.5, player.m_146908_(), 0);
                // Accepted only inside the world border, on a block whose top face is sturdy, with
                // no other entity in the way and no block colliding with the hitbox.
                if (level.m_6857_().m_61935_(soldier.m_20191_())
                        && level.m_8055_(position.m_7495_()).m_60783_(level, position.m_7495_(), Direction.UP)
                        && level.m_45786_(soldier) && !level.m_46855_(soldier.m_20191_())) {
                    placed = true; break;
                }
            }
            // Unplaced or unadded soldiers are discarded so no half-set-up entity remains.
            if (!placed) { soldier.m_146870_(); continue; }
            // Forms cycle in declaration order by the count of soldiers already placed.
            soldier.configure(player, Kokujin.Form.values()[created % Kokujin.Form.values().length]);
            if (!level.m_7967_(soldier)) { soldier.m_146870_(); continue; }
            level.m_8767_(ParticleTypes.f_123762_, soldier.m_20185_(), soldier.m_20186_() + 0.8,
                    soldier.m_20189_(), 8, 0.3, 0.6, 0.3, 0.03);
            created++;
        }
        if (created == 0) return false;
        player.getPersistentData().m_128356_(UNTIL, now + LIFETIME);
        return true;
    }
}
