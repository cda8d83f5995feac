/*
 * Turns each UchihaBosses.Profile into a SasukeEntity variant that keeps the parent's behaviour
 * but swaps in profile-specific gear and also targets players. Its normal weapon is drawn from a
 * pool of 13 iron weapons and stored in persistent data, so later calls reuse it. Its phase weapon
 * is chosen per profile and tagged with a palette colour from the profile's style. After data is
 * read, equipment is rebuilt to match whichever phase isSusanooPhase() reports.
 */
package com.galdetra;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

public final class UchihaBossEntity extends SasukeEntity {
    private final UchihaBosses.Profile profile;

    public UchihaBossEntity(EntityType<? extends UchihaBossEntity> type, Level level, UchihaBosses.Profile profile) {
        // Passes SasukeEntity a translation key built from the profile id (e.g.
        // entity.galdetra.uchiha_izuna), the string "chakra" and a red bar colour.
        super(type, level, "entity.galdetra." + profile.id, "chakra", BossEvent.BossBarColor.RED);
        this.profile = profile;
        // f_21364_ is the profile health divided by 7 and truncated, e.g. IZUNA 480 / 7 = 68.57
        // gives 68, and ALE 820 gives 117.
        this.f_21364_ = (int)(profile.health / 7.0D);
    }

    public UchihaBosses.Profile profile() {
        return profile;
    }

    // Picks a random iron weapon once and remembers it in persistent data.
    @Override
    protected ItemStack getBossWeapon() {
        // Reads the stored id under NORMAL_WEAPON; if it does not parse, saved and item stay null,
        // which the contains check below rejects.
        var saved = ResourceLocation.m_135820_(getPersistentData().m_128461_(NORMAL_WEAPON));
        var item = saved == null ? null : ForgeRegistries.ITEMS.getValue(saved);
        // The 9 listed items plus 4 extra iron weapons from ADDITIONAL_MATERIAL_WEAPONS give 13
        // choices, each drawn with equal chance.
        var choices = new ArrayList<Item>(List.of(GaldeTra.IRON_KATANA.get(), GaldeTra.IRON_SPEAR.get(),
                GaldeTra.IRON_BATTLE_AXE.get(), GaldeTra.IRON_CLAWS.get(), GaldeTra.IRON_CLAYMORE.get(),
                GaldeTra.IRON_HAMMER.get(), GaldeTra.KUNAI.get(), GaldeTra.FLYING_RAIJIN_KUNAI_ITEM.get(), GaldeTra.SAI.get()));
        for (var name : List.of("kama", "tetsubo", "scythe", "jumonji_yari")) {
            choices.add(GaldeTra.ADDITIONAL_MATERIAL_WEAPONS.get("iron_" + name).get());
        }
        // A stored item outside the pool, or a null, triggers a new pick that overwrites the
        // stored key; a valid stored item is reused on every call.
        if (!choices.contains(item)) {
            item = choices.get(m_217043_().m_188503_(choices.size()));
            getPersistentData().m_128359_(NORMAL_WEAPON, ForgeRegistries.ITEMS.getKey(item).toString());
        }
        return item.m_7968_();
    }

    @Override
    protected ItemStack getSusanooSword() {
        // The switch covers every profile, so no default is needed; ALE and SARADA share one
        // sword.
        var item = switch (profile) {
            case IZUNA -> GaldeTra.SUSANOO_IZUNA_SWORD.get();
            case RIN -> GaldeTra.NETHERITE_SAI.get();
            case SHISUI -> GaldeTra.SHISUIS_SUSANOO_DRILL_SWORD.get();
            case ARTIFICIAL -> GaldeTra.SUSANOO_ARTIFICIAL_SWORD.get();
            case FUGAKU -> GaldeTra.TRIPLE_BLADE_SCYTHE.get();
            case RAI -> GaldeTra.NETHERITE_HAMMER.get();
            case NAKA -> GaldeTra.BLACK_BRASS_SPEAR.get();
            case BARU -> GaldeTra.NETHERITE_CLAWS.get();
            case HIKARI -> GaldeTra.NETHERITE_KATANA.get();
            case ALE, SARADA -> GaldeTra.SUSANOO_SASUKE_SWORD.get();
        };
        var weapon = item.m_7968_();
        // Each call builds a fresh stack carrying the style colour and two boolean tags, so
        // callers get independent stacks.
        weapon.m_41784_().m_128405_("SusanooWeaponColor", SusanooPalette.color(profile.style()));
        weapon.m_41784_().m_128379_("galdetra:manifested_susanoo_sword", true);
        weapon.m_41784_().m_128379_("Unbreakable", true);
        return weapon;
    }

    @Override
    protected ItemStack getSusanooOffhand() {
        return switch (profile) {
            // Six profiles wield a second copy of their phase sword in the off hand; the rest get
            // an empty stack.
            case IZUNA, RIN, ARTIFICIAL, BARU, ALE, SARADA -> getSusanooSword();
            default -> ItemStack.f_41583_;
        };
    }

    @Override
    public void m_7378_(CompoundTag data) {
        super.m_7378_(data);
        // Outside the phase, a main hand holding Items.f_42383_ is replaced by the remembered
        // weapon.
        if (!isSusanooPhase() && m_21205_().m_150930_(Items.f_42383_)) {
            m_8061_(EquipmentSlot.MAINHAND, getBossWeapon());
        }
        // In the phase both hands are rebuilt from the profile and their m_21409_ values are set
        // to 0.
        if (isSusanooPhase()) {
            m_8061_(EquipmentSlot.MAINHAND, getSusanooSword());
            m_8061_(EquipmentSlot.OFFHAND, getSusanooOffhand());
            m_21409_(EquipmentSlot.MAINHAND, 0F);
            m_21409_(EquipmentSlot.OFFHAND, 0F);
        }
    }

    @Override
    protected void m_8099_() {
        super.m_8099_();
        // Adds a player target at priority 2 on top of every target goal the parent registers.
        f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    /**
     * Persistent-data key holding the registry id of the chosen normal weapon.
     */
    private static final String NORMAL_WEAPON = "galdetra:uchiha_normal_weapon";
}
