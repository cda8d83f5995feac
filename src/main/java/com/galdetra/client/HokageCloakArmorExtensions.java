/*
 * Supplies a player-shaped armor model inflated by 0.20, picking slim or regular arms from the
 * wearing player's model type. Each extension instance builds each variant lazily the first time
 * it is needed and then reuses it. On every call the pose is copied from the default model and two
 * parts are hidden.
 */
package com.galdetra.client;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.ForgeHooksClient;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

public final class HokageCloakArmorExtensions implements IClientItemExtensions {
    private PlayerModel<LivingEntity> regular;
    private PlayerModel<LivingEntity> slim;

    /**
     * The model uses a 64 by 64 texture layout.
     */
    private static PlayerModel<LivingEntity> create(boolean smallArms) {
        return new PlayerModel<>(LayerDefinition
                .m_171565_(PlayerModel.m_170825_(new CubeDeformation(0.20F), smallArms), 64, 64)
                .m_171564_(), smallArms);
    }

    @Override
    public Model getGenericArmorModel(LivingEntity entity, ItemStack stack, EquipmentSlot slot,
                                      HumanoidModel<?> defaultModel) {
        // Entities that are not client players always get the regular-arm model.
        boolean smallArms = entity instanceof AbstractClientPlayer player
                && "slim".equals(player.m_108564_());
        if (smallArms && slim == null) slim = create(true);
        if (!smallArms && regular == null) regular = create(false);
        PlayerModel<LivingEntity> model = smallArms ? slim : regular;
        // The shared model takes its pose from the default model on every call, since one instance
        // serves every wearer.
        ForgeHooksClient.copyModelProperties(defaultModel, model);
        model.m_8009_(true);
        // These two parts are switched off before the model is returned.
        model.f_102808_.f_104207_ = false;
        model.f_102809_.f_104207_ = false;
        // Outer layers follow the base parts' poses.
        model.f_103378_.m_104315_(model.f_102810_);
        model.f_103374_.m_104315_(model.f_102812_);
        model.f_103375_.m_104315_(model.f_102811_);
        model.f_103376_.m_104315_(model.f_102814_);
        model.f_103377_.m_104315_(model.f_102813_);
        return model;
    }
}
