/*
 * A stationary entity counts down a lifetime on the server and removes itself at zero. A player
 * below full health who interacts with it spends configured chakra to be healed to maximum. The
 * lifetime and an optional owner UUID are stored in entity NBT, and the three constructor flags
 * are set again after loading.
 */
package com.galdetra;

import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.energybar.EnergyBar;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/** Stationary, invulnerable King of Hell that fully heals interacting players for chakra and despawns after a set time. */
public class KingOfHellEntity extends PathfinderMob implements GeoEntity {
    private static final RawAnimation IDLE = RawAnimation.begin()
            .thenLoop("animation.king_of_hell.idle");

    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);
    /**
     * The config value is read when the entity is constructed; afterwards only the server side
     * decrements it.
     */
    private int remainingLife = Config.kingOfHellDurationTicks;
    /**
     * Set by setOwner and saved under "Owner" only when non-null.
     */
    private UUID ownerUuid;

    public KingOfHellEntity(EntityType<? extends KingOfHellEntity> type, Level level) {
        super(type, level);
        m_21557_(true);
        m_20242_(true);
        m_20331_(true);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 1.0D)
                .m_22268_(Attributes.f_22279_, 0.0D)
                .m_22268_(Attributes.f_22278_, 1.0D);
    }

    public void setOwner(LivingEntity owner) { ownerUuid = owner.m_20148_(); }

    /**
     * Registers no goals at all.
     */
    @Override protected void m_8099_() {}

    @Override public void m_8119_() {
        super.m_8119_();
        // Velocity is zeroed after super on every tick, so the entity does not drift.
        m_20256_(Vec3.f_82478_);
        // With a lifetime of 200, removal happens on the 200th server tick; the client never
        // counts down.
        if (!m_9236_().f_46443_ && --remainingLife <= 0) m_146870_();
    }

    @Override
    public InteractionResult m_6071_(Player player, InteractionHand hand) {
        // The client reports success without side effects; all healing happens on the server.
        if (m_9236_().f_46443_) return InteractionResult.SUCCESS;
        // A player already at full health gets a message and spends no chakra.
        if (player.m_21223_() >= player.m_21233_()) {
            player.m_5661_(Component.m_237115_(
                    "message.galdetra.king_of_hell.full_health"), true);
            return InteractionResult.CONSUME;
        }

        // Resolves the "chakra" bar of the ChakraEvents.CHAKRA_POWER holder; any missing link
        // gives null, which is handled like too little chakra.
        EnergyBar chakra = PowerManager.getPowerHandler(player)
                .map(handler -> handler.getPowerHolders().get(ChakraEvents.CHAKRA_POWER))
                .map(holder -> holder.getEnergyBars().get("chakra")).orElse(null);
        int cost = Config.kingOfHellHealingChakraCost;
        if (chakra == null || chakra.get() < cost) {
            player.m_5661_(Component.m_237110_(
                    "message.galdetra.king_of_hell.no_chakra", cost), true);
            return InteractionResult.CONSUME;
        }
        // Chakra is deducted before healing; sound and particles follow only on the paid path.
        chakra.set(chakra.get() - cost);
        player.m_21153_(player.m_21233_());
        m_9236_().m_5594_(null, m_20183_(), SoundEvents.f_12513_,
                SoundSource.PLAYERS, 0.8F, 0.65F);
        if (m_9236_() instanceof ServerLevel serverLevel) {
            serverLevel.m_8767_(ParticleTypes.f_123750_, player.m_20185_(), player.m_20186_() + 1.0D,
                    player.m_20189_(), 18, 0.45D, 0.7D, 0.45D, 0.08D);
        }
        return InteractionResult.CONSUME;
    }

    @Override public boolean m_6094_() { return false; }
    @Override protected void m_7324_(Entity entity) {}

    @Override public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // One controller loops IDLE with a 5-tick transition.
        controllers.add(new AnimationController<>(this, "idle", 5, state -> state.setAndContinue(IDLE)));
    }

    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return animationCache; }

    @Override public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("RemainingLife", remainingLife);
        if (ownerUuid != null) tag.m_128362_("Owner", ownerUuid);
    }

    @Override public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // A tag without "RemainingLife" gets a full lifetime from the current config.
        remainingLife = tag.m_128441_("RemainingLife") ? tag.m_128451_("RemainingLife")
                : Config.kingOfHellDurationTicks;
        ownerUuid = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
        // Reapplied after super reads the tag, so saved data cannot leave these flags changed.
        m_21557_(true);
        m_20242_(true);
        m_20331_(true);
    }
}
