/*
 * Defines a hostile monster with a purple boss bar that filters incoming damage by its kind.
 * Damage from a MadaraLimboEntity or another TenTailsMadaraEntity is refused outright. Physical
 * hits, sources in one damage-type tag, and attackers with senjutsu are passed to the parent
 * handler. Everything else is absorbed with a particle puff. The per-tick override refreshes the
 * bar's fill, two overrides taking a ServerPlayer pass that player on to the bar, and cast maps an
 * attack index to a jutsu request only while the given target is still current.
 */
package com.galdetra;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class TenTailsMadaraEntity extends Monster {
    /**
     * One bar is shared by every player handed to it by the two ServerPlayer overrides below, and
     * the PROGRESS overlay draws a single continuous fill.
     */
    private final ServerBossEvent boss = new ServerBossEvent(
            Component.m_237115_("entity.galdetra.ten_tails_madara"), BossEvent.BossBarColor.PURPLE,
            BossEvent.BossBarOverlay.PROGRESS);
    private int cooldown = 40;
    private int windup;
    private int nextAttack;
    private int gravityTicks;
    private Vec3 gravityCenter;

    public TenTailsMadaraEntity(EntityType<? extends TenTailsMadaraEntity> type, Level level) {
        super(type, level);
        f_21364_ = 400;
        m_21530_();
        m_8061_(EquipmentSlot.MAINHAND, GaldeTra.MADARA_SIX_PATHS_STAFF.get().m_7968_());
        m_21409_(EquipmentSlot.MAINHAND, 0.0F);
    }

    /**
     * Starts from Monster's default builder and replaces six attribute values, such as 1000.0 and
     * 0.8.
     */
    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_().m_22268_(Attributes.f_22276_, 1000.0).m_22268_(Attributes.f_22281_, 14.0)
                .m_22268_(Attributes.f_22284_, 14.0).m_22268_(Attributes.f_22279_, 0.29)
                .m_22268_(Attributes.f_22277_, 48.0).m_22268_(Attributes.f_22278_, 0.8);
    }

    /**
     * Lower priority numbers win. Floating (0) beats melee (2), which beats strolling (5) and
     * looking at players (6). For targeting, retaliation (1) beats hunting the nearest player (2).
     */
    @Override protected void m_8099_() {
        f_21345_.m_25352_(0, new FloatGoal(this));
        f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.1, true));
        f_21345_.m_25352_(5, new WaterAvoidingRandomStrollGoal(this, 0.7));
        f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 16.0F));
        // The extra classes are ignored for retaliation, so hits from Limbo clones or another
        // instance of this boss do not turn the entity against them.
        f_21346_.m_25352_(1, new HurtByTargetGoal(this, MadaraLimboEntity.class, TenTailsMadaraEntity.class));
        f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    /**
     * True only when the target is this boss type and the attacker is null or lacks senjutsu, so
     * any other target never blocks.
     */
    public static boolean blocksNinjutsu(LivingEntity target, LivingEntity attacker) {
        return target instanceof TenTailsMadaraEntity && (attacker == null || !SageModeNetwork.hasSenjutsu(attacker));
    }

    @Override public boolean m_6469_(DamageSource source, float amount) {
        // Damage from a Limbo clone or another instance is refused before any other check, with no
        // particles.
        if (source.m_7639_() instanceof MadaraLimboEntity || source.m_7639_() instanceof TenTailsMadaraEntity) return false;
        // Physical means one of three specific damage types, and every other type starts as
        // non-physical.
        boolean physical = source.m_276093_(DamageTypes.f_268464_)
                || source.m_276093_(DamageTypes.f_268566_)
                || source.m_276093_(DamageTypes.f_268511_);
        // A melee hit that ChakraEvents treats as a hand-jutsu strike loses physical status, so it
        // must then pass by tag or senjutsu.
        if (physical && source.m_7639_() instanceof LivingEntity caster && ChakraEvents.isHandJutsuMelee(caster)) physical = false;
        Entity projectile = source.m_7640_();
        // Projectile checks come last and force physical to true whatever earlier steps decided.
        // ChakraArrowEntity is left out of the arrow case, so it is judged by the other tests.
        if ((projectile instanceof AbstractArrow && !(projectile instanceof ChakraArrowEntity))
                || projectile instanceof ShurikenEntity || projectile instanceof FlyingRaijinKunaiEntity
                || projectile instanceof AirPalmEntity) physical = true;
        // Any one of the three conditions is enough. For example, an attacker with senjutsu gets
        // through even with a non-physical source.
        if (physical || source.m_269533_(DamageTypeTags.f_268738_)
                || source.m_7639_() instanceof LivingEntity caster && SageModeNetwork.hasSenjutsu(caster)) {
            return super.m_6469_(source, amount);
        }
        // Rejected sources spawn eight particles one block above the entity's position and report
        // the damage as not taken.
        if (m_9236_() instanceof ServerLevel server) {
            server.m_8767_(ParticleTypes.f_123809_, m_20185_(), m_20186_() + 1.0, m_20189_(), 8,
                    0.5, 0.8, 0.5, 0.1);
        }
        return false;
    }

    @Override public void m_8119_() {
        super.m_8119_();
        // Runs only when f_46443_ is false. The bar receives m_21223_() / m_21233_(), so 500 over
        // 1000 gives 0.5.
        if (!m_9236_().f_46443_) boss.m_142711_(m_21223_() / m_21233_());
    }

    private boolean enemy(LivingEntity entity) {
        return entity != this && entity.m_6084_() && !(entity instanceof MadaraLimboEntity)
                && !(entity instanceof TenTailsMadaraEntity) && !entity.m_5833_()
                && !(entity instanceof Player player && player.m_7500_());
    }

    /**
     * Drops the request if target is no longer what m_5448_() returns, so a delayed cast cannot
     * fire at a changed target. Indexes 0, 1, 3 and 4 map to jutsu ids, and 2 or any other value
     * does nothing.
     */
    void cast(int attack, LivingEntity target) {
        if (m_5448_() != target) return;
    switch (attack) {
        case 0 -> NpcJutsuCasting.request(this, "rinnegan", "almighty_push");
        case 1 -> NpcJutsuCasting.request(this, "rinnegan", "almighty_pull");
        case 3 -> NpcJutsuCasting.request(this, "rinnegan", "black_receivers");
        case 4 -> NpcJutsuCasting.request(this, "chakra", "storm_light_fang");
        default -> {
        }
    }
}

    @Override public void m_6457_(ServerPlayer player) { super.m_6457_(player); boss.m_6543_(player); }
    @Override public void m_6452_(ServerPlayer player) { super.m_6452_(player); boss.m_6539_(player); }
}
