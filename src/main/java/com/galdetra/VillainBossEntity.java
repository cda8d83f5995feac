/*
 * A boss mob built on SasukeEntity whose stats, weapon, goals and per-tick effects come from the
 * VillainBosses.Profile given to its constructor. createAttributes sets the profile's base values,
 * and m_7378_ reapplies Isshiki's values on load while stripping friendly and companion data.
 * Isshiki runs KokuganTechniques each server tick and clears them on death and on removal; Toneri
 * keeps GaldeTra.TENSEIGAN_CHAKRA_MODE_EFFECT up while it has a target.
 */
package com.galdetra;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

public class VillainBossEntity extends SasukeEntity {

    private final VillainBosses.Profile profile;

    public VillainBossEntity(EntityType<? extends VillainBossEntity> type, Level level, VillainBosses.Profile profile) {
        super(type, level, "entity.galdetra." + profile.id, "chakra", BossEvent.BossBarColor.RED);
        this.profile = profile;
        // These three swap every MeleeAttackGoal for NpcSupplementalJutsus.combatGoal at priority
        // 2; other profiles keep the inherited goals.
        if (profile == VillainBosses.Profile.KINSHIKI || profile == VillainBosses.Profile.ISSHIKI || profile == VillainBosses.Profile.TONERI) {
            f_21345_.m_262460_(goal -> goal instanceof MeleeAttackGoal);
            f_21345_.m_25352_(2, NpcSupplementalJutsus.combatGoal(this));
        }
        // Health / 7, truncated: Kinshiki's 1024 gives 146 and Jirobo's 280 gives 40.
        f_21364_ = (int) (profile.health / 7.0);
        m_8061_(EquipmentSlot.MAINHAND, getBossWeapon());
        m_8061_(EquipmentSlot.OFFHAND, ItemStack.f_41583_);
        m_21409_(EquipmentSlot.MAINHAND, 2.0F);
        m_21409_(EquipmentSlot.OFFHAND, 0.0F);
    }

    public VillainBosses.Profile profile() {
        return profile;
    }

    public static AttributeSupplier.Builder createAttributes(VillainBosses.Profile profile) {
        AttributeSupplier.Builder builder = SasukeEntity.createAttributes()
                .m_22268_(Attributes.f_22276_, profile.health).m_22268_(Attributes.f_22281_, profile.attack)
                .m_22268_(Attributes.f_22284_, profile.armor).m_22268_(Attributes.f_22279_, profile.speed)
                .m_22268_(Attributes.f_22277_, 48.0);
        // Only Kinshiki and Isshiki add these two attributes, 10.0 and 0.9 or 12.0 and 0.95.
        // m_7378_ repeats Isshiki's pair, so both places must change together.
        if (profile == VillainBosses.Profile.KINSHIKI || profile == VillainBosses.Profile.ISSHIKI)
            builder.m_22268_(Attributes.f_22285_, profile == VillainBosses.Profile.ISSHIKI ? 12.0 : 10.0)
                    .m_22268_(Attributes.f_22278_, profile == VillainBosses.Profile.ISSHIKI ? 0.95 : 0.9);
        return builder;
    }

    @Override
    protected void m_8099_() {
        super.m_8099_();
        // Added at priority 2 among target goals, so every profile hunts players.
        f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    protected boolean canUseSusanoo() {
        return false;
    }

    @Override
    protected void tickExclusiveAbility() {
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!m_9236_().f_46443_ && profile == VillainBosses.Profile.ISSHIKI) {
            KokuganTechniques.maintain(this);
        }
        // Toneri renews the 40-tick effect every 20 ticks, or at once if it is missing, so it is
        // renewed well before it ends while alive, targeting and with m_21525_ false.
        if (!m_9236_().f_46443_ && profile == VillainBosses.Profile.TONERI && m_6084_() && !m_21525_()
                && m_5448_() != null && (f_19797_ % 20 == 0
                || !m_21023_(GaldeTra.TENSEIGAN_CHAKRA_MODE_EFFECT.get()))) {
            m_7292_(new MobEffectInstance(GaldeTra.TENSEIGAN_CHAKRA_MODE_EFFECT.get(), 40, 0,
                    false, false, true));
        }
        // Any no-gravity flag on Toneri is turned off again each server tick.
        if (!m_9236_().f_46443_ && profile == VillainBosses.Profile.TONERI && m_20068_())
            m_20242_(false);
    }

    @Override
    public void m_6667_(DamageSource source) {
        // Clearing before super drops KokuganTechniques state on death as well as on the removal
        // path below.
        if (profile == VillainBosses.Profile.ISSHIKI) KokuganTechniques.clear(this);
        super.m_6667_(source);
    }

    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        if (profile == VillainBosses.Profile.ISSHIKI) KokuganTechniques.clear(this);
        super.m_142687_(reason);
    }

    private ItemStack weapon(String id) {
        // Ids resolve under the galdetra namespace; an empty id or an unregistered one gives an
        // empty stack.
        if (id.isEmpty()) return ItemStack.f_41583_;
        var item = ForgeRegistries.ITEMS.getValue(new ResourceLocation("galdetra", id));
        return item == null ? ItemStack.f_41583_ : item.m_7968_();
    }

    @Override
    protected ItemStack getBossWeapon() {
        return weapon(profile.weapon);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (profile == VillainBosses.Profile.ISSHIKI) {
            // Health is saved first and set back afterwards, so the loaded value survives
            // resetting the maximum.
            float hp = m_21223_();
            m_21051_(Attributes.f_22276_).m_22100_(profile.health);
            m_21051_(Attributes.f_22281_).m_22100_(profile.attack);
            m_21051_(Attributes.f_22284_).m_22100_(profile.armor);
            m_21051_(Attributes.f_22279_).m_22100_(profile.speed);
            m_21051_(Attributes.f_22285_).m_22100_(12.0);
            m_21051_(Attributes.f_22278_).m_22100_(0.95);
            m_21153_(hp);
        }
        // Whatever the saved data held, a boss does not stay a friendly NPC or companion after
        // loading.
        m_20137_("galdetra:friendly_npc");
        getPersistentData().m_128473_("galdetra:sasuke_companion_owner");
        getPersistentData().m_128473_("galdetra:sasuke_companion_stay");
    }
}
