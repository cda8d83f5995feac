/*
 * A boss built on the parent boss class that never uses Susanoo, wields a kunai, gives 70
 * experience and also targets players.
 */
package com.galdetra;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class TobiEntity extends SasukeEntity {
    public TobiEntity(EntityType<? extends TobiEntity> type, Level level) {
        super(type, level, "entity.galdetra.tobi", "chakra",
                BossEvent.BossBarColor.RED);
        f_21364_ = 70;
    }

    @Override protected boolean canUseSusanoo() {
        return false;
    }

    @Override protected ItemStack getBossWeapon() {
        return GaldeTra.KUNAI.get().m_7968_();
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // After loading, the kunai is put back if the main hand came back empty outside the
        // Susanoo phase.
        if (!isSusanooPhase() && m_21205_().m_41619_())
            m_8061_(EquipmentSlot.MAINHAND, getBossWeapon());
    }

    @Override protected void m_8099_() {
        super.m_8099_();
        // Player targeting at priority 2 is added on top of whatever targeting the parent
        // registers.
        f_21346_.m_25352_(2, new NearestAttackableTargetGoal(this, Player.class, true));
    }
}
