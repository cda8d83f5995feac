/*
 * Builds on the friendly Sasuke entity with its own chakra power, a harder Chidori that
 * electrocutes longer, and an Amaterasu cast driven from the per-tick fireball hook. A cooldown
 * counts down every tick. A 30-tick cast holds the Palladium "amaterasu" ability pressed only
 * while it runs. On creation and after loading, an empty hand or the old Sasuke sword is swapped
 * for the katana.
 */
package com.galdetra;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.ability.AbilityInstance;

/**
 * Adult Sasuke variant. Uses an onyx Chidori and, instead of the fireball jutsu, an Amaterasu
 * cast that holds a distant target in sight and sets it ablaze with black flame.
 */
public class AdultSasukeEntity extends FriendlySasukeEntity {

    public static AttributeSupplier.Builder createAttributes() {
        return FriendlySasukeEntity.createAttributes()
                .m_22268_(Attributes.f_22277_, 48.0)
                .m_22268_(Attributes.f_22278_, 0.8);
    }

    @Override
    protected ResourceLocation chakraPowerId() {
        return new ResourceLocation("galdetra", "adult_sasuke_chakra");
    }

    @Override
    protected String chidoriAbilityId() {
        return "onyx_chidori";
    }

    @Override
    protected float chidoriDamage() {
        return 28.0F;
    }

    @Override
    protected int chidoriElectrocutionDuration() {
        return 140;
    }

    @Override
    protected void spawnChidoriParticles(int count) {
        // Particles are sent from the server so watching clients see them; on a client level the
        // method does nothing.
        if (!(m_9236_() instanceof ServerLevel server)) return;
        server.m_8767_(ParticleTypes.f_123760_, m_20185_(), m_20186_() + 1.0, m_20189_(), count, 0.25, 0.25, 0.25, 0.08);
    }

    /** Amaterasu: stare down the target while black flame burns it. */
    private int amaterasuCooldown = 25;
    /**
     * Ticks left in the current cast; zero means no cast is running.
     */
    private int amaterasuTicks;
    @Override
    protected void tickFireballJutsu() {
        // The cooldown drops on every tick, even when the guard below aborts, so it also runs
        // while no cast is possible.
        if (amaterasuCooldown > 0) amaterasuCooldown--;
        LivingEntity target = m_5448_();
        // Several checks cancel any cast and release the ability key: no live, visible target, a
        // running or pressed Chidori, or a target beyond 48 blocks (compared squared, 2304).
        if (m_21827_() || target == null || !target.m_6084_() || !m_142582_(target)
                || isPalladiumChidoriActive() || isPalladiumChidoriPressed()
                || m_20280_(target) > 48.0 * 48.0) {
            amaterasuTicks = 0;
            setPalladiumAbilityPressed("amaterasu", false);
            return;
        }
        // The 70-tick cooldown starts with the cast, so after a 30-tick cast the next can begin 40
        // ticks later; targets closer than 5 blocks never start one.
        if (amaterasuTicks == 0 && amaterasuCooldown == 0 && m_20280_(target) >= 5.0 * 5.0) {
            amaterasuTicks = 30;          // short, deliberate cast
            amaterasuCooldown = 70;
            setPalladiumAbilityPressed("amaterasu", true);
            
        }
        // The ability is looked up under this entity's own chakra power; if it is missing or
        // disabled, the cast body below is skipped.
        IPowerHolder holder = PowerManager.getPowerHandler(this)
                .map(ph -> ph.getPowerHolders().get(chakraPowerId())).orElse(null);
        AbilityInstance amaterasu =
                holder == null ? null : holder.getAbilities().get("amaterasu");
        if (amaterasuTicks > 0 && amaterasu != null && amaterasu.isEnabled()) {
            // Keeps looking at the target and halts pathing while the cast lasts.
            m_21563_().m_24960_(target, 90.0F, 90.0F);
            m_21573_().m_26573_();
            // Damage is checked before the countdown drops, so it lands at 30, 20 and 10 ticks
            // left: three hits of 6, 18 in all, each only when applying Amaterasu succeeds.
            if (SharinganEvents.applyAmaterasu(target, false) && amaterasuTicks % 10 == 0)
                target.m_6469_(m_269291_().m_269333_(this), 6.0F);
            if (m_9236_() instanceof ServerLevel s)
                s.m_8767_(GaldeTra.BLACK_FLAME.get(), target.m_20185_(), target.m_20186_() + 1.0, target.m_20189_(), 12, 0.3, 0.5, 0.3, 0.01);
            // Releasing the key when the countdown reaches zero ends the cast.
            if (--amaterasuTicks == 0) setPalladiumAbilityPressed("amaterasu", false);
        }
    }

    public AdultSasukeEntity(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
        equipAdultKatana();
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Re-run after loading so a saved entity still holding the old sword gets the katana.
        equipAdultKatana();
    }

    /** Arm the adult-era katana; carries over the old sword's tag and proportional damage. */
    void equipAdultKatana() {
        // Any other held item is left alone.
        ItemStack current = m_21205_();
        if (!current.m_41619_() && !current.m_150930_(GaldeTra.SASUKE_SWORD.get())) return;
        ItemStack katana = GaldeTra.ONE_HANDED_KATANA.get().m_7968_();
        if (current.m_41782_())
            katana.m_41751_(current.m_41783_().m_6426_());
        if (current.m_41763_()) {
            // Wear carries over as a fraction: a sword at 250 of 1000 damage gives 500 on a
            // 2000-durability katana; the cap at max minus one keeps the copy from arriving
            // broken.
            int remaining = (int) ((double) current.m_41773_() / current.m_41776_() * katana.m_41776_());
            katana.m_41721_(Math.min(katana.m_41776_() - 1, remaining));
        }
        m_8061_(EquipmentSlot.MAINHAND, katana);
        // A drop chance of zero keeps the katana from dropping.
        m_21409_(EquipmentSlot.MAINHAND, 0.0F);
    }
}
