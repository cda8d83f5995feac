/*
 * Invisible melee clone bound to a TenTailsMadaraEntity by UUID. Each server tick it looks up its
 * owner, removes itself when its 240-tick lifetime runs out or the owner is missing or dead, and
 * otherwise takes the owner's current target. Only players passing the senjutsu or Rinnegan power
 * check can see it, and owner and remaining lifetime are saved with the entity.
 */
package com.galdetra;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.threetag.palladium.power.PowerHandler;
import net.threetag.palladium.power.PowerManager;

public final class MadaraLimboEntity extends Monster {
    private UUID owner;
    /**
     * Remaining ticks: 20 × 12 = 240.
     */
    private int lifetime = 20 * 12;

    public MadaraLimboEntity(EntityType<? extends MadaraLimboEntity> type, Level level) {
        super(type, level);
        this.m_6842_(true);
        this.f_21364_ = 0;
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 50.0)
                .m_22268_(Attributes.f_22281_, 8.0)
                .m_22268_(Attributes.f_22279_, 0.35)
                .m_22268_(Attributes.f_22277_, 48.0);
    }

    /**
     * With no owner set, the clone removes itself on its first server tick.
     */
    void setOwner(TenTailsMadaraEntity boss) {
        this.owner = boss.m_20148_();
    }

    UUID ownerId() {
        return owner;
    }

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(1, new MeleeAttackGoal(this, 1.2, true));
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!(this.m_9236_() instanceof ServerLevel level)) return;
        // If the boss is not loaded in this level the lookup yields null and the clone is removed.
        Entity boss = this.owner == null ? null : level.m_8791_(this.owner);
        if (--this.lifetime <= 0 || !(boss instanceof TenTailsMadaraEntity madara) || !madara.m_6084_()) {
            this.m_146870_();
            return;
        }
        // The target is copied every tick, so the clone switches whenever the boss does.
        this.m_6710_(madara.m_5448_());
    }

    @Override
    public boolean m_20145_() {
        // Returns true unconditionally instead of reading the stored flag.
        return true;
    }

    // only players with senjutsu or a rinnegan can see the clone
    @Override
    public boolean m_20177_(Player player) {
        if (SageModeNetwork.hasSenjutsu(player)) return false;

        // A player with no power handler falls through to orElse(false) and so cannot see the
        // clone.
        return !PowerManager.getPowerHandler(player).map(PowerHandler::getPowerHolders).map(powers -> powers.keySet().stream().anyMatch(id -> {
            return id.m_135827_().equals("galdetra")
                    && (id.m_135815_().equals("rinnegan") || id.m_135815_().equals("sasuke_rinnegan"));
        })).orElse(false);
    }

    @Override
    public void m_7380_(CompoundTag nbt) {
        super.m_7380_(nbt);
        // The owner is written only when set; the lifetime is always written.
        if (this.owner != null) nbt.m_128362_("LimboOwner", this.owner);
        nbt.m_128405_("LimboLife", this.lifetime);
    }

    @Override
    public void m_7378_(CompoundTag nbt) {
        super.m_7378_(nbt);
        this.owner = nbt.m_128403_("LimboOwner") ? nbt.m_128342_("LimboOwner") : null;
        // A tag without LimboLife reads 0, so the clone is removed on its next server tick.
        this.lifetime = nbt.m_128451_("LimboLife");
        // Reapplies the invisible flag after loading.
        this.m_6842_(true);
    }
}
