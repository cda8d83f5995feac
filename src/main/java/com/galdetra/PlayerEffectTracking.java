/*
 * Sends status effects registered in the galdetra namespace to the clients tracking the affected
 * entity. Outside callers report each change or removal through changed and removed. When a player
 * starts tracking an entity, it is sent every such effect that entity already has. All updates use
 * the standard add-or-update and remove effect packets. Effects from other namespaces are left to
 * the normal handling.
 */
package com.galdetra;

import net.minecraft.network.protocol.game.ClientboundRemoveMobEffectPacket;
import net.minecraft.network.protocol.game.ClientboundUpdateMobEffectPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Sends this mod's status effects on living entities to the clients tracking them,
 * using the normal effect packets.
 */
@Mod.EventBusSubscriber(modid = "galdetra")
public final class PlayerEffectTracking {
    private PlayerEffectTracking() {}

    /**
     * Matches only on the registry namespace; an unregistered effect has no key and is rejected.
     */
    public static boolean supports(MobEffect effect) {
        ResourceLocation id = ForgeRegistries.MOB_EFFECTS.getKey(effect);
        return id != null && "galdetra".equals(id.m_135827_());
    }

    /**
     * Sends the entity's current instance rather than the one passed in, so clients get the stored
     * amplifier and duration; nothing is sent if the effect is gone.
     */
    public static void changed(LivingEntity entity, MobEffectInstance effect) {
        if (!(entity.m_9236_() instanceof ServerLevel level) || !supports(effect.m_19544_())) return;
        MobEffectInstance current = entity.m_21124_(effect.m_19544_());
        if (current != null) level.m_7726_().m_8445_(
                entity, new ClientboundUpdateMobEffectPacket(entity.m_19879_(), current));
    }

    public static void removed(LivingEntity entity, MobEffectInstance effect) {
        if (entity.m_9236_() instanceof ServerLevel level && supports(effect.m_19544_()))
            level.m_7726_().m_8445_(
                    entity, new ClientboundRemoveMobEffectPacket(entity.m_19879_(), effect.m_19544_()));
    }

    @SubscribeEvent
    public static void tracking(PlayerEvent.StartTracking event) {
        // Skips observers without a network connection and targets that cannot hold effects.
        if (!(event.getEntity() instanceof ServerPlayer observer) || observer.f_8906_ == null
                || !(event.getTarget() instanceof LivingEntity tracked)) return;
        for (MobEffectInstance effect : tracked.m_21220_())
            if (supports(effect.m_19544_()))
                observer.f_8906_.m_9829_(new ClientboundUpdateMobEffectPacket(tracked.m_19879_(), effect));
    }
}
